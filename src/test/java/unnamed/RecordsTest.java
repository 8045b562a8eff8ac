package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Reads one record of each type from bytes laid out as the record classes say: types 1-7 and
 * 10-13 through GameResources.readItem (the /i.dat decoder), types 8 and 9 as loadProps and
 * loadTiles read them (readItem does not take them).
 */
public class RecordsTest {
	private ByteArrayOutputStream bytes;
	private DataOutputStream out;

	/** Type byte plus the readBase header: id, name, description, cost, icon level. */
	private DataOutputStream record(int type, int id) throws IOException {
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		out.writeByte(type);
		out.writeShort(id);
		out.writeUTF("n" + id);
		out.writeUTF("d" + id);
		out.writeShort(120);
		out.writeByte(3);
		return out;
	}

	private DataInputStream input() {
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	private Skill readItem() throws Exception {
		Method m = GameResources.class.getDeclaredMethod("readItem", new Class[]{DataInputStream.class});
		m.setAccessible(true);
		DataInputStream in = input();
		Skill item = (Skill) m.invoke(null, new Object[]{in});
		if (item != null) {
			assertEquals("record fully read", 0, in.available());
		}
		return item;
	}

	private static void header(Skill s, int type, int id) {
		assertEquals(type, s.type);
		assertEquals(id, s.getId());
		assertEquals("n" + id, s.getName());
		assertEquals(120, s.cost);
		assertEquals(3, s.level);
	}

	@Test
	public void equipment2() throws Exception {
		DataOutputStream o = record(1, 101);
		o.writeBoolean(true); o.writeShort(7); o.writeByte(0); o.writeByte(2);
		o.writeShort(30); o.writeShort(4); o.writeShort(5); o.writeByte(6); o.writeByte(8); o.writeByte(9);
		Equipment2 e = (Equipment2) readItem();
		header(e, 1, 101);
		assertEquals(7, e.getSecondaryPower());
		assertEquals(1, e.requiredLevel);
		assertEquals(2, e.slot);
		assertEquals(30, e.attack);
		assertEquals(8, e.preemptiveCounter);
		assertEquals(9, e.getRange());
	}

	@Test
	public void equipment() throws Exception {
		DataOutputStream o = record(3, 102);
		o.writeBoolean(false); o.writeShort(11); o.writeByte(5); o.writeByte(1);
		o.writeShort(40); o.writeShort(2); o.writeShort(50); o.writeByte(3); o.writeByte(4); o.writeByte(2);
		Equipment e = (Equipment) readItem();
		header(e, 3, 102);
		assertEquals(11, e.getSecondaryPower());
		assertEquals(1, e.category);
		assertEquals(40, e.defense);
		assertEquals(50, e.health);
		assertEquals(4, e.preventCounter);
		assertEquals(2, e.getRange());
	}

	@Test
	public void skillEffect2() throws Exception {
		DataOutputStream o = record(6, 103);
		o.writeShort(12); o.writeByte(SkillEffect2.KIND_ALLY); o.writeByte(127); o.writeShort(25);
		o.writeShort(0); o.writeShort(300); o.writeByte(-7); o.writeByte(100); o.writeByte(2); o.writeByte(0);
		SkillEffect2 s = (SkillEffect2) readItem();
		header(s, 6, 103);
		assertEquals(12, s.getCapacity());
		assertEquals(SkillEffect2.KIND_ALLY, s.kind);
		assertEquals(127, s.getTargets());
		assertEquals(25, s.getPower());
		assertEquals(0, s.getDamagePercent());
		assertEquals(300, s.getHealAmount());
		assertTrue(s.canTargetDead());
		assertTrue(s.hasStatusEffect());
		assertEquals(0, s.getDivisor());
	}

	@Test
	public void skillEffect() throws Exception {
		DataOutputStream o = record(7, 104);
		o.writeShort(201); o.writeShort(202); o.writeByte(0); o.writeByte(1);
		o.writeShort(13); o.writeByte(0); o.writeByte(1); o.writeShort(40);
		o.writeShort(150); o.writeShort(0); o.writeByte(0); o.writeByte(0); o.writeByte(0); o.writeByte(1);
		o.writeBoolean(true);
		SkillEffect s = (SkillEffect) readItem();
		header(s, 7, 104);
		assertEquals(201, s.power2);
		assertEquals(202, s.range);
		assertEquals(1, s.toIndex);
		assertEquals(13, s.getCapacity());
		assertEquals(40, s.getPower());
		assertEquals(150, s.getDamagePercent());
		assertEquals(1, s.getDivisor());
		assertFalse(s.hasStatusEffect());
		assertTrue(s.isActive());
	}

	@Test
	public void byteItem() throws Exception {
		record(10, 51).writeByte(4);
		ByteItem b = (ByteItem) readItem();
		header(b, 10, 51);
		assertEquals(4, b.getValue());
	}

	@Test
	public void skillEffect3() throws Exception {
		DataOutputStream o = record(11, 17);
		o.writeByte(-1); o.writeShort(100); o.writeShort(20); o.writeShort(0);
		o.writeBoolean(true); o.writeBoolean(false);
		SkillEffect3 s = (SkillEffect3) readItem();
		header(s, 11, 17);
		assertEquals(-1, s.targetType);
		assertTrue(s.singleTarget);
		assertFalse(s.endsTurn);
	}

	@Test
	public void slotRecord() throws Exception {
		record(12, 1516);
		header((SlotRecord) readItem(), 12, 1516);
	}

	@Test
	public void setBonus() throws Exception {
		DataOutputStream o = record(13, 1100);
		o.writeByte(1);
		for (int i = 0; i < 5; i++) {
			o.writeShort(101 + i);
		}
		o.writeShort(10); o.writeShort(20); o.writeShort(30);
		SetBonus s = (SetBonus) readItem();
		header(s, 13, 1100);
		assertEquals(101, s.attackBonus);
		assertEquals(105, s.counterBonus);
		assertEquals(10, s.preventCounterBonus);
		assertEquals(30, s.speedModifier);
	}

	@Test
	public void byteRecordAsLoadPropsReadsIt() throws Exception {
		DataOutputStream o = record(8, 1017);
		o.writeByte(5); o.writeByte(9);
		DataInputStream in = input();
		ByteRecord r = new ByteRecord(in.readByte());
		r.read(in);
		header(r, 8, 1017);
		assertEquals(5, r.getMode());
		assertEquals(9, r.getCount());
		assertNull("readItem takes no type 8", readItem());
	}

	@Test
	public void skillEffect4AsLoadTilesReadsIt() throws Exception {
		DataOutputStream o = record(9, 1052);
		o.writeShort(30); o.writeByte(2); o.writeByte(10); o.writeShort(44); o.writeShort(5); o.writeByte(1);
		DataInputStream in = input();
		SkillEffect4 s = new SkillEffect4(in.readByte());
		s.read(in);
		header(s, 9, 1052);
		assertEquals(30, s.getPower());
		assertEquals(2, s.getMode());
		assertEquals(10, s.getCount());
		assertEquals(44, s.getCapacity());
		assertEquals(5, s.getInnerPower());
		assertEquals(1, s.getRange());
		assertNull("readItem takes no type 9", readItem());
	}
}

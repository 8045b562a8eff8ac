/*
 * Builds one record per type in memory and runs each through the private static
 * GameResources.readItem by reflection. Each check covers the exact class returned, a few derived
 * fields, and that the stream was used up. The shared bytes field carries a record from record()
 * to readItem(), so each record call must come before its readItem.
 */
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
 * The rules GameResources.readItem (the /i.dat decoder) holds: the type byte picks the record class, each
 * record is read to its end, an equipment level below 1 is raised to 1, a skill's flags come from its
 * status byte, and types 8 and 9 (read by loadProps and loadSpecialSkills) give null.
 */
public class RecordsTest {
	/**
	 * Replaced by every record call and read by the next readItem call.
	 */
	private ByteArrayOutputStream bytes;

	/** Type byte plus the readBase header: id, name, description, cost, icon level. */
	private DataOutputStream record(int type, int id) throws IOException {
		// A fresh buffer each time, so bytes from an earlier record never reach the next decode.
		bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(type);
		out.writeShort(id);
		out.writeUTF("n" + id);
		out.writeUTF("d" + id);
		// readItem asserts this cost of 120 on every non-null result.
		out.writeShort(120);
		out.writeByte(3);
		return out;
	}

	private Skill readItem() throws Exception {
		// The method is private, so it is looked up by its exact parameter type and made
		// accessible.
		Method m = GameResources.class.getDeclaredMethod("readItem", new Class[]{DataInputStream.class});
		m.setAccessible(true);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// The receiver is null because readItem is static.
		Skill item = (Skill) m.invoke(null, new Object[]{in});
		if (item != null) {
			// Zero bytes left means the decoder read exactly what was written; a decoder that
			// stops early fails here.
			assertEquals("record fully read", 0, in.available());
			assertEquals(120, item.cost);
		}
		// A null result skips both checks, so types 8 and 9 are not tested for leftover bytes.
		return item;
	}

	@Test
	public void readItemRules() throws Exception {
		DataOutputStream o = record(1, 101);
		o.writeBoolean(true); o.writeShort(7); o.writeByte(0); o.writeByte(2);
		// The only value below 1 in this record is the byte 0, so the asserted level of 1 must
		// come from the raise. The last byte, 9, is the asserted range.
		o.writeShort(30); o.writeShort(4); o.writeShort(5); o.writeByte(6); o.writeByte(8); o.writeByte(9);
		Weapon weapon = (Weapon) readItem();
		assertEquals(1, weapon.requiredLevel);
		assertEquals(9, weapon.getRange());

		o = record(3, 102);
		o.writeBoolean(false); o.writeShort(11); o.writeByte(5); o.writeByte(1);
		o.writeShort(40); o.writeShort(2); o.writeShort(50); o.writeByte(3); o.writeByte(4); o.writeByte(2);
		// getClass equality means type 3 must give plain Equipment, not a subclass.
		assertEquals(Equipment.class, readItem().getClass());

		o = record(6, 103);
		o.writeShort(12); o.writeByte(MartialSkill.KIND_ALLY); o.writeByte(127); o.writeShort(25);
		// readItem derives both asserted flags from this record's status byte.
		o.writeShort(0); o.writeShort(300); o.writeByte(-7); o.writeByte(100); o.writeByte(2); o.writeByte(0);
		MartialSkill revive = (MartialSkill) readItem();
		assertTrue(revive.canTargetDead());
		assertTrue(revive.hasStatusEffect());

		o = record(7, 104);
		o.writeShort(201); o.writeShort(202); o.writeByte(0); o.writeByte(1);
		o.writeShort(13); o.writeByte(0); o.writeByte(1); o.writeShort(40);
		o.writeShort(150); o.writeShort(0); o.writeByte(0); o.writeByte(0); o.writeByte(0); o.writeByte(1);
		o.writeBoolean(true);
		SkillEffect dual = (SkillEffect) readItem();
		// Unlike the type 6 skill above, this one reports no status effect.
		assertFalse(dual.hasStatusEffect());
		assertTrue(dual.isFullScreen());

		o = record(11, 17);
		o.writeByte(-1); o.writeShort(100); o.writeShort(20); o.writeShort(0);
		o.writeBoolean(true); o.writeBoolean(false);
		// Type 11 must give exactly Medicine.
		assertEquals(Medicine.class, readItem().getClass());

		o = record(13, 1100);
		o.writeByte(1);
		// Eight shorts, 101 to 108, follow the count byte 1.
		for (int i = 0; i < 8; i++) {
			o.writeShort(101 + i);
		}
		assertEquals(SetBonus.class, readItem().getClass());

		record(8, 1017).writeShort(0x0509);
		// The type 8 and type 9 bytes are written only so that a null result shows they were
		// refused, not that they were short.
		assertNull("readItem takes no type 8", readItem());
		record(9, 1052).writeShort(30);
		assertNull("readItem takes no type 9", readItem());
	}
}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type-11 medicine (药), used from the bag, on the map (item 17 raises 功力) and in battle.
 * Record layout in /i.dat after the type byte: the readBase header (short id, UTF name, UTF
 * description, short cost, byte level), then byte cureCode (0 none, or a cure code of
 * Skill.getStatusName: -1..-4 cure that ailment, -7 revives the fallen), short hpAmount, short
 * mpAmount, short powerAmount (功力), boolean singleTarget (false: the whole party), boolean
 * endsTurn (using it in battle ends the turn).
 */
public final class Medicine extends Skill {
	public byte cureCode = 0;
	private short hpAmount = 0;
	private short mpAmount = 0;
	private short powerAmount = 0;
	public boolean singleTarget = false;
	public boolean endsTurn = false;
	public Medicine(byte type) {
		super(type);
	}

	public final void read(DataInputStream in) throws IOException {
		super.readBase(in);
		this.cureCode = in.readByte();
		this.hpAmount = in.readShort();
		this.mpAmount = in.readShort();
		this.powerAmount = in.readShort();
		this.singleTarget = in.readBoolean();
		this.endsTurn = in.readBoolean();
	}

	/**
	 * Only type and id are written, like every other record.
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(this.type);
		out.writeShort(this.id);
	}

	/** Use outside battle (bag, map). */
	public final void apply(Hero target) {
		this.applyEffect(target);
	}

	/**
	 * Applies the item and returns [cure code shown, HP added, MP added, 功力 added]. Only a
	 * reviving item (-7) acts on a hero with no HP; a cure acts only on the matching ailment.
	 */
	public final int[] applyEffect(Hero target) {
		int[] results = {0, 0, 0, 0};
		// A fallen hero is touched only by a reviving item, and then it also gets the HP, MP and
		// 功力 below.
		if (target.getHp() <= 0) {
			if (this.cureCode != -7) {
				return results;
			}
			target.clearStatusEffect();
			results[0] = this.cureCode;
		}
		else if (this.cureCode < 0 && target.statusType + this.cureCode == 0) {
			target.clearStatusEffect();
			results[0] = this.cureCode;
		}
		// Zero or negative amounts change nothing and report 0.
		if (this.hpAmount > 0) {
			target.addHp(this.hpAmount);
			results[1] = this.hpAmount;
		}
		if (this.mpAmount > 0) {
			target.addMp(this.mpAmount);
			results[2] = this.mpAmount;
		}
		if (this.powerAmount > 0) {
			// 功力 is added through addLuck.
			target.addLuck(this.powerAmount);
			results[3] = this.powerAmount;
		}
		return results;
	}
}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SkillEffect extends MartialSkill {
	public byte fromIndex = 0;
	public short power2 = 0;
	public byte toIndex = 0;
	public short range = 0;
	private boolean active = false;
	public SkillEffect(byte type) {
		super(type);
	}

	/**
	 * Reads the fields in stream order, after the common header from readBase. The order must
	 * match the data exactly.
	 */
	public final void read(DataInputStream in) throws IOException {
		super.readBase(in);
		this.power2 = in.readShort();
		this.range = in.readShort();
		this.fromIndex = in.readByte();
		this.toIndex = in.readByte();
		this.cost2 = in.readShort();
		this.kind = in.readByte();
		this.targets = in.readByte();
		this.power = in.readShort();
		this.damageRate = in.readShort();
		this.healAmount = in.readShort();
		this.effect = in.readByte();
		this.chance = in.readByte();
		this.turns = in.readByte();
		this.divisor = in.readByte();
		this.active = in.readBoolean();
	}

	/**
	 * Only type and id are written. The full record is not written back, so saved data refers to
	 * the skill by id.
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(this.type);
		out.writeShort(this.id);
	}

	public final boolean isActive() {
		return this.active;
	}
}

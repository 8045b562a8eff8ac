/*
 * Martial skill that links two party slots, fromIndex and toIndex; SkillMenu uses it for type 7
 * skills. read takes the base header, then these fields in fixed order, ending with the
 * full-screen flag that isFullScreen reports.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SkillEffect extends MartialSkill {
	public byte fromIndex = 0;
	public short fromSkillId = 0;
	public byte toIndex = 0;
	public short toSkillId = 0;
	private boolean fullScreen = false;
	public SkillEffect(byte type) {
		super(type);
	}

	public final void read(DataInputStream in) throws IOException {
		super.readBase(in);
		this.fromSkillId = in.readShort();
		this.toSkillId = in.readShort();
		this.fromIndex = in.readByte();
		this.toIndex = in.readByte();
		this.animationId = in.readShort();
		this.kind = in.readByte();
		this.targets = in.readByte();
		this.mpCost = in.readShort();
		this.damageRate = in.readShort();
		this.healAmount = in.readShort();
		this.effect = in.readByte();
		this.chance = in.readByte();
		this.turns = in.readByte();
		this.divisor = in.readByte();
		this.fullScreen = in.readBoolean();
	}

	/**
	 * Writes only the type byte and id, not the fields that read loads.
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(this.type);
		out.writeShort(this.id);
	}

	public final boolean isFullScreen() {
		return this.fullScreen;
	}
}

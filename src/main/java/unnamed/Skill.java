/*
 * Base record for entries that are told apart by their type byte, such as equipment, gems and
 * medicine. Subclasses implement read and write, call readBase first for the shared header, and
 * override the zero-returning getters for their own stats. Static helpers turn status codes, sides
 * and target counts into display text. ensureSentenceEnd tidies description buffers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Skill {
	/**
	 * Type codes counted as medicine by isMedicine; gems use the separate type 10 test.
	 */
	private static byte[] medicineTypes = new byte[]{11};
	protected short id = -1;
	public byte type = -1;
	private String name = "";
	protected String description = "";
	public int cost = 0;
	public int level = 1;
	public Skill(byte type) {
		this.type = type;
	}

	public abstract void read(DataInputStream in) throws IOException;

	public abstract void write(DataOutputStream out) throws IOException;

	public byte getLearnCost() {
		return 0;
	}

	public short getMpCost() {
		return 0;
	}

	public byte getRequiredLevel() {
		return 0;
	}

	public byte getElementIcon() {
		return 0;
	}

	public short getSecondaryPower() {
		return 0;
	}

	/**
	 * Reads the shared header in a fixed order: id, name, description, cost as a short and level
	 * as a byte. A subclass read must call this before reading its own fields.
	 */
	protected final void readBase(DataInputStream in) throws IOException {
		this.id = in.readShort();
		this.name = in.readUTF();
		this.description = in.readUTF();
		this.cost = in.readShort();
		this.level = in.readByte();
	}

	/**
	 * Matches the type against Hero.equipTypes, so editing that array changes this result.
	 */
	public final boolean isEquipment() {
		for(int index = 0; index < Hero.equipTypes.length; ++index) {
			if(this.type == Hero.equipTypes[index]) {
				return true;
			}
		}

		return false;
	}

	public final boolean isGem() {
		return this.type == 10 ? true : false;
	}

	public final boolean isMedicine() {
		if(medicineTypes == null) {
			return false;
		}
		else {
			for(int index = medicineTypes.length - 1; index >= 0; --index) {
				if(this.type == medicineTypes[index]) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Codes not listed fall to the default, which returns the same text as code 0.
	 */
	public final static String getStatusName(int status) {
		switch(status) {
			case -7:
				return TipTexts.passThrough("复活");
			case -4:
				return TipTexts.passThrough("明目");
			case -3:
				return TipTexts.passThrough("解穴");
			case -2:
				return TipTexts.passThrough("解乱");
			case -1:
				return TipTexts.passThrough("解毒");
			case 0:
				return TipTexts.passThrough("正常");
			case 1:
				return TipTexts.passThrough("中毒");
			case 2:
				return TipTexts.passThrough("混乱");
			case 3:
				return TipTexts.passThrough("定身");
			case 4:
				return TipTexts.passThrough("盲目");
			case 5:
				return TipTexts.passThrough("沉默");
			case 6:
				return TipTexts.passThrough("睡眠");
			case 7:
				return TipTexts.passThrough("气绝");
			case 8:
				return TipTexts.passThrough("失误 ");
			case 11:
				return TipTexts.passThrough("攻击力下降");
			case 12:
				return TipTexts.passThrough("防守力下降");
			case 20:
				return TipTexts.passThrough("免疫");
			case 30:
				return TipTexts.passThrough("防御");
			case 99:
				return TipTexts.passThrough("恢复");
			case 100:
				return TipTexts.passThrough("状态:未知错误99!");
			default:
				return TipTexts.passThrough("正常");
		}
	}

	public final static String getSideName(byte side) {
		switch(side) {
			case 0:
				return TipTexts.passThrough("我方");
			case 1:
				return TipTexts.passThrough("敌方");
			default:
				return TipTexts.passThrough("我方");
		}
	}

	/**
	 * Counts 1 to 3 and any unlisted count become the number followed by a suffix, so 2 gives "2"
	 * plus the suffix; 0 and 127 have fixed texts.
	 */
	public final static String getTargetName(byte count) {
		switch(count) {
			case 0:
				return TipTexts.passThrough("单人自己");
			case 1:
			case 2:
			case 3:
				return (new StringBuffer()).append(count).append(TipTexts.passThrough("人")).toString();
			case 127:
				return TipTexts.passThrough("全体");
			default:
				return (new StringBuffer()).append(count).append(TipTexts.passThrough("人")).toString();
		}
	}

	public final static String getScopeName(boolean single) {
		return !single ? TipTexts.passThrough("全体") : TipTexts.passThrough("单人");
	}

	/**
	 * Makes the buffer end with one period: "a," becomes "a.", "ab" becomes "ab.", "ab.\n" becomes
	 * "ab.", and an empty buffer returns null. It edits and returns the same buffer, so callers
	 * must check the return value to catch the null cases.
	 */
	public static StringBuffer ensureSentenceEnd(StringBuffer buffer) {
		if(buffer.length() != 0) {
			char last = buffer.charAt(buffer.length() - 1);
			// A buffer holding only "\n" is empty after this delete and returns null.
			if("\n".equals(String.valueOf(last))) {
				buffer.deleteCharAt(buffer.length() - 1);
				if(buffer.length() == 0) {
					return null;
				}
				last = buffer.charAt(buffer.length() - 1);
			}

			if(",".equals(String.valueOf(last))) {
				buffer.setCharAt(buffer.length() - 1, '.');
			}
			else if(!".".equals(String.valueOf(last))) {
				buffer.append(".");
			}

			return buffer;
		}
		else {
			return null;
		}
	}

	public String getDescription() {
		return this.description;
	}

	public final String getName() {
		return this.name;
	}

	public final short getId() {
		return this.id;
	}

	/**
	 * Subclasses return their effect text here; the base returns null, so callers must handle
	 * null.
	 */
	public String getEffectText(Skill other, Hero hero) {
		return null;
	}

	public byte getRange() {
		return 0;
	}

	public short getAnimationId() {
		return 0;
	}

	public short getRecolourImage() {
		return 0;
	}

	public boolean isFullScreen() {
		return false;
	}
}

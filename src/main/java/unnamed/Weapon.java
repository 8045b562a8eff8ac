package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Weapon extends Skill {

	private boolean setBonus;// 是否能组成套装
	public byte counter;// 反制
	public short attack;// 攻击
	public short speed;// 速度
	public short strength;// 力量
	public byte preemptiveCounter;// 先制率
	private short durability;
	public byte requiredLevel;// 等级限制

	public byte slot = -1;

	private byte quality;

	public Weapon(byte itemType) {
		super(itemType);
		attack = 0;
		speed = 0;
		counter = 0;
		preemptiveCounter = 0;
	}

	/**
	 * Field order must match the stream exactly: base fields, set flag, durability, level, slot,
	 * three shorts, three bytes, quality; reordering shifts every later value.
	 */
	public final void read(DataInputStream dis) throws IOException {
		super.readBase(dis);
		setBonus = dis.readBoolean();// 是否是套装

		durability = dis.readShort();
		requiredLevel = dis.readByte();
		// A stored level of 0 or below is raised to 1, so requiredLevel is at least 1 after read
		// and the level line in getDescription always shows.
		if (requiredLevel < 1) {
			requiredLevel = 1;
		}
		slot = dis.readByte();

		attack = dis.readShort();// 攻击
		speed = dis.readShort();// 速度
		strength = dis.readShort();// 力量
		counter = dis.readByte();// 反制
		preemptiveCounter = dis.readByte();// 先制率
		quality = dis.readByte();
	}

	/**
	 * Only type and id are written, so read cannot consume this output; the rest is reloaded from
	 * resource data by id.
	 */
	public final void write(DataOutputStream dos) throws IOException {
		dos.writeByte(type);
		dos.writeShort(id);
	}

	public final short getSecondaryPower() {
		return durability;
	}

	// 获取简介
	public final String getDescription() {
		StringBuffer description = new StringBuffer();
		if (setBonus) {
			description.append("#24AB15");
			description.append(TipTexts.passThrough("套装装备"));
			description.append("#");
			description.append("\n");
		}
		if (attack != 0) {
			description.append(TipTexts.passThrough("攻击"));
			description.append("#24AB15");
			description.append("+");
			description.append(attack);
			description.append("#");
			description.append(",");
			description.append("\n");
		}
		if (speed != 0) {
			description.append(TipTexts.passThrough("速度"));
			description.append("#24AB15");
			description.append("+");
			description.append(speed);
			description.append("#");
			description.append(",");
			description.append("\n");
		}
		// Strength, counter and preemptive counter show only when positive, so the inner red
		// branch for negatives is never reached; attack and speed show for any nonzero value.
		if (strength > 0) {
			description.append(TipTexts.passThrough("力量"));
			if (strength > 0) {
				description.append("#24AB15");
				description.append("+");
			} else {
				// 负值用红色字体显示
				description.append("#E05A15");
			}
			description.append(strength);
			description.append("#");
			description.append(",");
			description.append("\n");
		}

		if (counter > 0) {
			description.append(TipTexts.passThrough("反击"));
			if (counter > 0) {
				description.append("#24AB15");
				description.append("+");
			} else {
				// 负值用红色字体显示
				description.append("#E05A15");
			}
			description.append(counter);
			description.append("#");
			description.append(",");
			description.append("\n");
		}

		if (preemptiveCounter > 0) {
			description.append(TipTexts.passThrough("先制反击"));
			if (preemptiveCounter > 0) {
				description.append("#24AB15");
				description.append("+");
			} else {
				// 负值用红色字体显示
				description.append("#E05A15");
			}
			description.append(preemptiveCounter);
			description.append("#");
			description.append(",");
			description.append("\n");
		}
		if (requiredLevel != 0) {
			description.append(TipTexts.passThrough("需要"));
			description.append(TipTexts.passThrough("等级"));
			description.append("#24AB15");
			description.append(requiredLevel);
			description.append("#");
			description.append(",");
			description.append("\n");
		}

		Skill.ensureSentenceEnd(description);
		return description.toString();
	}

	// 比较当前装备与另一件装备的属性区别
	public final String getEffectText(Skill equipment, Hero player) {
		if (equipment == null) {
			return getDescription();
		}
		Weapon targetEquip = (Weapon) equipment;
		StringBuffer result = new StringBuffer();
		// Same id means the same item, so a single "no improvement" line is returned.
		if (id == targetEquip.id) {
			result.append(TipTexts.passThrough("装备没有增强!"));
			result.append("\n");
			return result.toString();
		}
		int prevDamage = player.getAttackPower();
		short prevAccuracy = player.getTotalAttack();
		int prevEvasion = player.getTotalSpeed();
		int prevEvasionRate = player.getCounterChance();
		int prevCriticalRate = player.getPreemptChance();
		// Only the highest owned prop among 1004..1001 scales attack: x2, x7/4, x3/2, x5/4.
		// Integer division truncates, e.g. attack 10 with 1003 gives 70/4 = 17.
		int modifier = attack;
		if (player.hasInInventory(GameResources.findPropById(1004))) {
			modifier <<= 1;
		} else if (player.hasInInventory(GameResources.findPropById(1003))) {
			modifier = modifier * 7 / 4;
		} else if (player.hasInInventory(GameResources.findPropById(1002))) {
			modifier = modifier * 3 / 2;
		} else if (player.hasInInventory(GameResources.findPropById(1001))) {
			modifier = modifier * 5 / 4;
		}
		int baseDamage = modifier;
		// New totals replace the other item's bonus with this one's: current total plus this item
		// minus the other item.
		int totalSpeed = player.getTotalSpeed() + speed - targetEquip.speed;
		int baseAccuracy = player.getTotalAttack() + strength - targetEquip.strength;
		int baseEvasion = player.getCounterChance() + counter - targetEquip.counter;
		int baseEvasionRate = player.getPreemptChance()
				+ preemptiveCounter - targetEquip.preemptiveCounter;
		// 最终攻击 = （攻击力+力量）*（10+刚+柔的1/5）/10 +（攻击力+力量）*等级/5
		int damage = (short) ((baseDamage + baseAccuracy)
				* (10 + player.strength + player.vitality / 5) / 10
				+ (baseDamage + baseAccuracy) * player.level / 5);
		// Set bonuses are added only when this item completes a set with the current equipment,
		// after the short cast.
		if (GameScreen.formsSet(this, player.getEquipment())) {
			SetBonus setBonus = (SetBonus) GameResources
					.findEntryById(GameScreen.firstSetId + GameScreen.findSetIndex(this));
			damage += setBonus.preventCounterBonus;
			totalSpeed += setBonus.speedModifier;
		}

		result.append(TipTexts.passThrough("攻击"));
		result.append(":");
		result.append(prevDamage);
		// Attack is always listed; equal values get no color tag but still end with "#".
		if (prevDamage < damage) {
			result.append("#24AB15");
		} else if (prevDamage > damage) {
			result.append("#E05A15");
		}
		result.append("->");
		result.append(damage);
		result.append("#");
		result.append("\n");

		if (prevEvasion != totalSpeed) {
			result.append(TipTexts.passThrough("速度"));
			result.append(":");
			result.append(prevEvasion);
			if (prevEvasion < totalSpeed) {
				result.append("#24AB15");
			} else {
				result.append("#E05A15");
			}
			result.append("->");
			result.append(totalSpeed);
			result.append("#");
			result.append("\n");
		}

		if (prevAccuracy != baseAccuracy) {
			result.append(TipTexts.passThrough("力量"));
			result.append(":");
			result.append(prevAccuracy);
			if (prevAccuracy < baseAccuracy) {
				result.append("#24AB15");
			} else {
				result.append("#E05A15");
			}
			result.append("->");
			result.append(baseAccuracy);
			result.append("#");
			result.append("\n");
		}
		if (prevEvasionRate != baseEvasion) {
			result.append(TipTexts.passThrough("反击"));
			result.append(":");
			result.append(prevEvasionRate);
			if (prevEvasionRate < baseEvasion) {
				result.append("#24AB15");
			} else {
				result.append("#E05A15");
			}
			result.append("->");
			result.append(baseEvasion);
			result.append("#");
			result.append("\n");
		}
		if (prevCriticalRate != baseEvasionRate) {
			result.append(TipTexts.passThrough("先制反击"));
			result.append(":");
			result.append(prevCriticalRate);
			if (prevCriticalRate < baseEvasionRate) {
				result.append("#24AB15");
			} else {
				result.append("#E05A15");
			}
			result.append("->");
			result.append(baseEvasionRate);
			result.append("#");
			result.append("\n");
		}
		if (setBonus != targetEquip.setBonus) {
			result.append(TipTexts.passThrough("套装装备"));
			result.append(":");
			if (setBonus) {
				result.append(TipTexts.passThrough("否"));
				result.append("#24AB15");
				result.append("->");
				result.append(TipTexts.passThrough("是"));
			} else {
				result.append(TipTexts.passThrough("是"));
				result.append("#E05A15");
				result.append("->");
				result.append(TipTexts.passThrough("否"));
			}
			result.append("#");
			result.append("\n");
		}
		// This line reads from the other item's level to this one's, and a higher requirement is
		// colored green here.
		if (requiredLevel != targetEquip.requiredLevel) {
			result.append(TipTexts.passThrough("要求等级"));
			result.append(":");
			result.append(targetEquip.requiredLevel);
			if (requiredLevel > targetEquip.requiredLevel) {
				result.append("#24AB15");
			} else {

				result.append("#E05A15");
			}
			result.append("->");
			result.append(requiredLevel);
			result.append("#");
			result.append("\n");
		}

		return result.toString();
	}

	public final byte getRange() {
		return quality;
	}
}

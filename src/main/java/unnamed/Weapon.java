/*
 * Equipment item whose stat bonuses are loaded from a binary record and turned into text for item
 * screens. read takes the base item fields and then this item's own fields; write stores only the
 * type and id. getDescription lists this item's nonzero bonuses. getEffectText compares the item
 * with the one it would replace on a hero, recomputing attack from the hero's stats,
 * attack-boosting props in the inventory and any set bonus. In both strings a '#' plus six hex
 * digits opens a colour span and a lone '#' closes it. The first colour marks gains, the second
 * losses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Weapon extends Skill {

	private boolean suit;// 是否能组成套装
	public byte counter;// 反制
	public short attack;// 攻击
	public short speed;// 速度
	public short strength;// 力量
	public byte preemptiveCounter;// 先制率
	private short imageNumber;
	public byte requiredLevel;// 等级限制

	/**
	 * Stays -1 until read fills it from the record.
	 */
	public byte slot = -1;

	private byte paletteNumber;

	public Weapon(byte itemType) {
		super(itemType);
		attack = 0;
		speed = 0;
		counter = 0;
		preemptiveCounter = 0;
	}

	/**
	 * Field order must match the stream exactly: base fields, set flag, image number, level, slot,
	 * three shorts, three bytes, palette number; reordering shifts every later value.
	 */
	public final void read(DataInputStream dis) throws IOException {
		super.readBase(dis);
		suit = dis.readBoolean();// 是否是套装

		imageNumber = dis.readShort();
		requiredLevel = dis.readByte();
		// Levels below 1 are raised to 1, so every weapon loaded through read shows a level
		// requirement in getDescription.
		if (requiredLevel < 1) {
			requiredLevel = 1;
		}
		slot = dis.readByte();

		attack = dis.readShort();// 攻击
		speed = dis.readShort();// 速度
		strength = dis.readShort();// 力量
		counter = dis.readByte();// 反制
		preemptiveCounter = dis.readByte();// 先制率
		paletteNumber = dis.readByte();
	}

	public final void write(DataOutputStream dos) throws IOException {
		dos.writeByte(type);
		dos.writeShort(id);
	}

	public final short getSecondaryPower() {
		return imageNumber;
	}

	// 获取简介
	public final String getDescription() {
		StringBuffer description = new StringBuffer();
		// Each block below appends a label, the value in the gain colour, and a comma and newline;
		// a zero value skips its block.
		if (suit) {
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
	public final String getEffectText(Skill currentEquip, Hero player) {
		if (currentEquip == null) {
			return getDescription();
		}
		// The cast needs the compared item to be a Weapon as well, and player must be non-null
		// from here on.
		Weapon oldEquip = (Weapon) currentEquip;
		StringBuffer result = new StringBuffer();
		// Matching ids return a single no-improvement line without computing any stats.
		if (id == oldEquip.id) {
			result.append(TipTexts.passThrough("装备没有增强!"));
			result.append("\n");
			return result.toString();
		}
		int prevDamage = player.getAttackPower();
		short prevStrength = player.getTotalAttack();
		int prevSpeed = player.getTotalSpeed();
		int prevCounter = player.getCounterChance();
		int prevPreemptive = player.getPreemptChance();
		// Only the first owned prop, checked in the order 1004, 1003, 1002, 1001, scales attack,
		// by 2, 7/4, 3/2 or 5/4. Attack 40 with prop 1003 gives 70.
		int scaledAttack = attack;
		if (player.hasInInventory(GameResources.findPropById(1004))) {
			scaledAttack <<= 1;
		} else if (player.hasInInventory(GameResources.findPropById(1003))) {
			scaledAttack = scaledAttack * 7 / 4;
		} else if (player.hasInInventory(GameResources.findPropById(1002))) {
			scaledAttack = scaledAttack * 3 / 2;
		} else if (player.hasInInventory(GameResources.findPropById(1001))) {
			scaledAttack = scaledAttack * 5 / 4;
		}
		// Each new stat removes the old item's bonus and adds this item's on top of the hero's
		// current totals.
		int newSpeed = player.getTotalSpeed() + speed - oldEquip.speed;
		int newStrength = player.getTotalAttack() + strength - oldEquip.strength;
		int newCounter = player.getCounterChance() + counter - oldEquip.counter;
		int newPreemptive = player.getPreemptChance()
				+ preemptiveCounter - oldEquip.preemptiveCounter;
		// 最终攻击 = （攻击力+力量）*（10+刚+柔的1/5）/10 +（攻击力+力量）*等级/5
		int damage = (short) ((scaledAttack + newStrength)
				* (10 + player.strength + player.vitality / 5) / 10
				+ (scaledAttack + newStrength) * player.level / 5);
		// Damage above follows the code's formula. scaledAttack 70, newStrength 30, strength 5,
		// vitality 10 and level 10 give 100*17/10 = 170 plus 100*10/5 = 200, so 370, cut to short.
		// If this item completes a set with the hero's equipment, the set's entry at firstSetId
		// plus the set index adds its attack and speed bonuses.
		if (GameScreen.formsSet(this, player.getEquipment())) {
			SetBonus setBonus = (SetBonus) GameResources
					.findEntryById(GameScreen.firstSetId + GameScreen.findSetIndex(this));
			damage += setBonus.attackBonus;
			newSpeed += setBonus.speedBonus;
		}

		// The attack row is always shown. When the value is unchanged no colour opens, though the
		// closing '#' is still appended.
		result.append(TipTexts.passThrough("攻击"));
		result.append(":");
		result.append(prevDamage);
		if (prevDamage < damage) {
			result.append("#24AB15");
		} else if (prevDamage > damage) {
			result.append("#E05A15");
		}
		result.append("->");
		result.append(damage);
		result.append("#");
		result.append("\n");

		// The rows from here on appear only when a value changes, coloured by whether it rises or
		// falls.
		if (prevSpeed != newSpeed) {
			result.append(TipTexts.passThrough("速度"));
			result.append(":");
			result.append(prevSpeed);
			if (prevSpeed < newSpeed) {
				result.append("#24AB15");
			} else {
				result.append("#E05A15");
			}
			result.append("->");
			result.append(newSpeed);
			result.append("#");
			result.append("\n");
		}

		if (prevStrength != newStrength) {
			result.append(TipTexts.passThrough("力量"));
			result.append(":");
			result.append(prevStrength);
			if (prevStrength < newStrength) {
				result.append("#24AB15");
			} else {
				result.append("#E05A15");
			}
			result.append("->");
			result.append(newStrength);
			result.append("#");
			result.append("\n");
		}
		if (prevCounter != newCounter) {
			result.append(TipTexts.passThrough("反击"));
			result.append(":");
			result.append(prevCounter);
			if (prevCounter < newCounter) {
				result.append("#24AB15");
			} else {
				result.append("#E05A15");
			}
			result.append("->");
			result.append(newCounter);
			result.append("#");
			result.append("\n");
		}
		if (prevPreemptive != newPreemptive) {
			result.append(TipTexts.passThrough("先制反击"));
			result.append(":");
			result.append(prevPreemptive);
			if (prevPreemptive < newPreemptive) {
				result.append("#24AB15");
			} else {
				result.append("#E05A15");
			}
			result.append("->");
			result.append(newPreemptive);
			result.append("#");
			result.append("\n");
		}
		// Gaining set membership is shown in the gain colour, losing it in the loss colour.
		if (suit != oldEquip.suit) {
			result.append(TipTexts.passThrough("套装装备"));
			result.append(":");
			if (suit) {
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
		if (requiredLevel != oldEquip.requiredLevel) {
			result.append(TipTexts.passThrough("要求等级"));
			result.append(":");
			result.append(oldEquip.requiredLevel);
			// A higher level requirement than the old item's is shown in the gain colour, a lower
			// one in the loss colour.
			if (requiredLevel > oldEquip.requiredLevel) {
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
		return paletteNumber;
	}
}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type-6 skill (武功), used by heroes and by monsters (Enemy skill ids); the type-7 SkillEffect
 * extends it. Record layout in /i.dat after the type byte: the readBase header (short id, UTF name,
 * UTF description, short cost, byte level), then short animationId (animation "r"+N), byte kind
 * (0 attack, KIND_ALLY support), byte targets (0 self, 127 all, else a count), short mpCost (MP
 * cost), short damageRate (percent of attack), short healAmount, byte effect (status code, -7
 * revives), byte chance (percent), byte turns, byte divisor (side: 1 the enemy, else own party).
 * The same block the type-7 reader reads after its own four fields.
 */
public class MartialSkill extends Skill {
	public static final byte KIND_ALLY = 1;
	protected short animationId = 0;
	public byte kind = 0;
	protected byte targets = 0;
	protected short mpCost = 0;
	protected short damageRate = 0;
	protected short healAmount = 0;
	protected byte effect = 0;
	protected byte chance = 0;
	protected byte turns = 0;
	protected byte divisor = 0;
	public MartialSkill(byte type) {
		super(type);
	}

	/**
	 * Fields must be read in the order of the record layout; one wrong width shifts every field
	 * after it.
	 */
	public void read(DataInputStream in) throws IOException {
		super.readBase(in);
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
	}

	/**
	 * Only type and id are written, like every other record.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeByte(this.type);
		out.writeShort(this.id);
	}

	public final byte getTargets() {
		return this.targets;
	}

	public final byte getDivisor() {
		return this.divisor;
	}

	/** Status -7 revives, so only such a skill may pick the fallen. */
	public final boolean canTargetDead() {
		return this.effect == -7;
	}

	/** MP cost. */
	public final short getMpCost() {
		return this.mpCost;
	}

	public final short getDamagePercent() {
		return this.damageRate;
	}

	public final short getHealAmount() {
		return this.healAmount;
	}

	public final boolean hasStatusEffect() {
		return this.effect != 0;
	}

	/** Category 0 (attack) skills end buff 2 on the party members they hit. */
	public final byte getCategory() {
		return this.kind;
	}

	/** Animation number, "r"+N. */
	public final short getAnimationId() {
		return this.animationId;
	}

	/**
	 * Rolls chance percent. On success an ailment is set for turns, and a cure (negative code)
	 * clears the matching ailment; the code is returned for display. A failed roll returns 8 (miss).
	 */
	public final int applyStatus(Hero target) {
		if (GraphicsUtil.randomInt(100) < this.chance) {
			// A positive code always sets the ailment. A cure code applies only when statusType
			// equals its negation, for example -2 on status 2.
			if (this.effect > 0 || target.statusType + this.effect == 0) {
				target.setStatus(this.effect, this.turns);
			}
			return this.effect;
		}
		return 8;
	}

	/**
	 * Returns [status code to show, HP delta (negative = damage), 0, 0, 0]; the caller applies
	 * the HP. Damage is attack * damageRate / 100 minus defence, cut by the target's resist,
	 * floored at a quarter of attack, halved on a defending target, varied 95..105 percent, at
	 * least 1 and at most 9999 unless the caster owns prop 1019. Healing is raised by half with
	 * prop 1017 or doubled with 1018, as for the dual skills.
	 */
	public int[] computeEffect(Hero caster, Hero target, boolean firstHit) {
		int[] results = {0, 0, 0, 0, 0};
		if (this.damageRate > 0) {
			// For example, attack 100, rate 150 and defence 40 give 110; resist 20 leaves 88, and
			// defending halves it to 44, which then varies to about 41..46.
			int damage = caster.getAttackPower() * this.damageRate / 100 - target.getDefensePower();
			damage = damage * (100 - target.getResist()) / 100;
			// The quarter-of-attack floor comes before halving, so a defending target can take
			// less than a quarter.
			if (damage < caster.getAttackPower() / 4) {
				damage = caster.getAttackPower() / 4;
			}
			if (target.isSelected()) {
				damage /= 2;
			}
			damage = Math.max(1, damage * GraphicsUtil.randomRange(95, 105) / 100);
			if (!caster.hasInInventory(GameResources.findPropById(1019))) {
				damage = Math.min(damage, 9999);
			}
			results[1] = -damage;
		}
		// Status is rolled only on the first hit, so a multi-hit skill rolls once.
		if (this.hasStatusEffect() && firstHit) {
			results[0] = this.applyStatus(target);
		}
		// Healing overwrites results[1], so a skill with both damage and heal reports only the
		// heal.
		if (this.healAmount > 0) {
			int heal = this.healAmount;
			if (target.hasInInventory(GameResources.findPropById(1017))) {
				heal = heal * 3 / 2;
			} else if (target.hasInInventory(GameResources.findPropById(1018))) {
				heal <<= 1;
			}
			results[1] = Math.min(heal, 9999);
		}
		return results;
	}
}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type-9 special skill (ids 1052-1058), read from /ts.dat by GameResources.loadSpecialSkills: the type
 * byte, the readBase header, then the fields below. Told apart by id in applyEffect.
 */
public final class SpecialSkill extends Skill
{
	/**
	 * Fields are read in declaration order: short, byte, byte, short, short, byte after the base
	 * fields.
	 */
	private short mpCost;
	private byte learnCost;
	private byte requiredLevel;
	private short animationId;
	private short recolourImage;
	private byte recolourPalette;

	public SpecialSkill(byte t)
	{
		super(t);
		this.mpCost = 0;
		this.learnCost = 0;
		this.requiredLevel = 0;
		this.animationId = 0;
		this.recolourImage = 0;
		this.recolourPalette = 0;
	}

	public final void read(DataInputStream in)
			throws IOException
		{
			super.readBase(in);
			this.mpCost = in.readShort();
			this.learnCost = in.readByte();
			this.requiredLevel = in.readByte();
			this.animationId = in.readShort();
			this.recolourImage = in.readShort();
			this.recolourPalette = in.readByte();
		}

	/**
	 * Writes only type and id; the fields loaded in read are not written back.
	 */
	public final void write(DataOutputStream out)
			throws IOException
		{
			out.writeByte(this.type);
			out.writeShort(this.id);
		}

	public final int[] applyEffect(Hero caster, Hero targetUnit)
	{
		int[] results = { 0, 0, 0, 0, 0 };
		// Any other id, 1057 included, changes nothing and returns all zeros.
		if (this.id == 1052)
		{
			// 30% chance to refill MP to full, otherwise MP is drained to 0.
			if (GraphicsUtil.randomInt(100) < 30) {
				// All or nothing: 30% refills MP to the maximum and 70% drains it to 0.
				caster.setMp(caster.getMaxMp());
			}
			else
				caster.setMp(0);
		}
		else if (this.id == 1053)
		{
			int hp = caster.getHp();
			// Moves all of the caster's HP to the target; for example a caster at 80 HP falls to 0
			// and the target is set to 80 with its status cleared.
			caster.setHp(0);
			targetUnit.setHp(hp);
			targetUnit.clearStatusEffect();
		}
		else if (this.id == 1054)
		{
			int hp = caster.getHp();
			// At 10 HP or less nothing changes.
			if (hp > 10) {
				caster.setHp(10);
				// Converts HP above 10 into MP at 10 to 1; for example 55 HP leaves 10 HP and adds
				// 4 MP.
				caster.setMp(caster.getMp() + (hp - 10) / 10);
			}
		}
		else if (this.id == 1055)
		{
			// Buff 2 for 99 turns; 1058 sets buff 3 the same way.
			caster.setBuffTurns(2, 99);
		}
		else if (this.id == 1056)
		{
			// Works only while the caster has status 4, then hits with 40% chance; results[0] = 8
			// marks any miss.
			if (caster.statusType == 4) {
				if (GraphicsUtil.randomInt(100) < 40) {
					// Double attack minus defense, then reduced by the target's damageReduction percent,
					// halved on a defending target and at least 1; for example 100 * 2 - 50 = 150,
					// and damageReduction 20 leaves 120.
					int damage = (caster.getAttackPower() << 1) - targetUnit.getDefensePower();

					// Casts without a check, so the target must be an Enemy.
					Enemy target = (Enemy)targetUnit;
					damage -= damage * target.damageReduction / 100;

					if (targetUnit.isSelected()) {
						damage /= 2;
					}
					damage = Math.max(1, damage);

					targetUnit.addHp(-damage);

					results[1] = (-damage);
				} else {
					results[0] = 8;
				}
			} else {
				results[0] = 8;
			}
		}
		else if (this.id == 1058)
		{
			caster.setBuffTurns(3, 99);
		}

		return results;
	}

	public final short getMpCost()
	{
		return this.mpCost;
	}

	public final byte getLearnCost()
	{
		return this.learnCost;
	}

	public final byte getRequiredLevel()
	{
		return this.requiredLevel;
	}

	public final short getSecondaryPower()
	{
		return this.requiredLevel;
	}

	public final short getAnimationId()
	{
		return this.animationId;
	}

	public final byte getRange()
	{
		return this.recolourPalette;
	}

	public final short getRecolourImage()
	{
		return this.recolourImage;
	}
}

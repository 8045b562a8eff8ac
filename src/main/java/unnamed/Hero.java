/*
 * Models a combat unit: its base stats and the combat values derived from them, five equipment
 * slots, a card inventory, status and buff timers, and a rage gauge. Base values are loaded either
 * from a definition record (deserialize) or from a save block (fromStream, the counterpart of
 * toBytes). recalcStats then derives attack, defense, speed, counter chances and the HP/MP maxima
 * from base stats, gear and owned prop cards, and it must run again after any base or gear change;
 * most mutators here call it themselves. Battle code reads the derived values through calcDamage,
 * rollHit and the roll methods, and advances turns with tickStatus and tickBuffs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero extends SkillSprite {


    /**
     * Derived by recalcStats from baseMaxHp and intellect; the 100 here only lasts until the first
     * recalculation.
     */
    public int maxHp = 100;
    /**
     * Current HP, kept within [0, maxHp] by addHp and setHp, and pulled down by recalcStats
     * whenever maxHp shrinks below it.
     */
    public int hp ;
    /**
     * First of the four attribute points (index 0 for getStatAt and addStat); feeds counterChance
     * and the attackPower multiplier.
     */
    public short strength;
    /**
     * Set by recalcStats to basePower + vitality; rollHit compares this value between attacker and
     * defender.
     */
    public short power;
    /**
     * Derived in recalcStats, possibly raised by a full-set bonus; getAttackPower halves it while
     * buffTurns[0] is positive.
     */
    protected short attackPower;
    public short mp;
    public short maxMp = 100;
    /**
     * Feeds counterResist and the defense scale in recalcStats.
     */
    public short agility = 0;
    /**
     * Raised one step at a time by levelUp, which stops at GameLimits.maxLevel.
     */
    public byte level = 1;
    /**
     * Scales both maxHp and maxMp and feeds preemptChance.
     */
    public short intellect;
    /**
     * Added to power; a fifth of it joins the attack and defense multipliers and becomes
     * preemptResist.
     */
    public short vitality;
    /**
     * Sum of baseTotalSpeed and gear speed, plus any full-set speed bonus; gainRage adds it to
     * rage on each call.
     */
    public short totalSpeed = 0;
    /**
     * Exp toward the next level; processExp spends it in chunks of expNeeded.
     */
    public int expGained = 0;
    /**
     * Percent chance compared against randomInt(100) in rollCounter, after subtracting the
     * target's counterResist.
     */
    public byte counterChance;
    protected byte counterResist;
    protected byte preemptChance;
    protected byte preemptResist;
    public String name = "";
    /**
     * Gauge running from 0 to 600; setRage takes a percent and getRagePercent converts back.
     */
    private short rage;
    /**
     * Turns left for statusType; tickStatus counts it down and resets statusType to 0 when it
     * reaches zero.
     */
    public int statusTurns;
    /**
     * Current status; 7 marks death (handleDeath), and isDisabled treats 2, 3, 6 and 7 as unable
     * to act.
     */
    public int statusType;
    public Image portrait;
    /**
     * Four buff timers; a positive slot 0 halves attack and a positive slot 1 halves defense.
     */
    private int[] buffTurns= new int[4];
    /**
     * Base values raised by levelUp and stored in saves; recalcStats derives the visible stats
     * from these and never writes them.
     */
    private int baseMaxHp = 0;
    private short baseMaxMp= 0;
    private short baseTotalAttack = 0;
    private short baseTotalDefense;
    private short basePower;
    private short baseTotalSpeed;
   
    /**
     * Seven bytes; getAttribute exposes entries 0 to 5 as ids 1 to 6, and useItem raises them up
     * to 100.
     */
    protected byte[] attributeValues = {0,0,0,0,0,0,0};

    /**
     * Static, so one array is shared by every hero. toBytes writes it at the head of each block,
     * each fromStream overwrites it, and getStat/applyChange index it by hero id.
     */
    private static byte[] saveHeader = {0,0,0,0};
    
    /**
     * Upper bound that addStat applies to each attribute point; no lower bound is applied there.
     */
    public static short statCap=250;

    protected final void setAttributeMax(int index, byte value) {
        this.attributeValues[index] = 100;
    }

    /**
     * useItem calls this with 100 to fill every attribute.
     */
    protected final void setAllAttributes(byte value) {
        for (int i = 0; i < this.attributeValues.length; i++) {
            this.attributeValues[i] = value;
        }
    }
	
	/**
	 * Derived in recalcStats; getDefensePower halves it while buffTurns[1] is positive.
	 */
	protected int defensePower = 0;
	/**
	 * Exp threshold for the next level; grows 10% per level and is 0 once the level cap is
	 * reached.
	 */
	public int expNeeded = 0;
	protected byte rank = 0;

	public final byte getRank() {
		return this.rank;
	}

	public final void setRank(byte rank) {
		this.rank = rank;
	}
	/**
	 * Set together with id by both loaders.
	 */
	public short originId = -1;

	/**
	 * refreshAppearance walks these indices and passes position + 1 as the sprite slot number to
	 * updateSprite.
	 */
	public static final byte[] slotIndices = { 0, 1, 2, 3, 4 };
	/**
	 * Slot 0 holds a Weapon card and slots 1 to 4 hold Equipment cards; the casts in fromStream,
	 * recalcStats and getArmorBonus depend on this layout.
	 */
	private Skill[] equipment = new Skill[slotIndices.length];

	/**
	 * Skill type for each slot. equipItem puts a card of type equipTypes[i] into slot i, so type 1
	 * goes to slot 0, which recalcStats treats as the Weapon.
	 */
	public static byte[] equipTypes = { 1, 2, 3, 4, 5 };

    /**
     * Base values for the counter and preempt chances and their resists; levelUp raises each by 1
     * on every fifth level.
     */
    private byte growthCounter;
    private byte growthCounterResist;
    private byte growthPreempt;
    private byte growthPreemptResist;
    /**
     * Grows by 2 per level and is read straight by getLuck; recalcStats does not touch it.
     */
    private short baseLuck;

    private boolean selected = false;
	public final boolean isSelected() {
		return this.selected;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}
	/**
	 * Vector of Skill cards. fromStream and tryLinkPair admit only types 6 to 9 and skip cards
	 * already present. Several formulas scale when a given prop card is held here.
	 */
	private Vector inventory = new Vector();
	private boolean ready = false;
	private boolean shownOnMap = true;
	/**
	 * Four bytes that are saved and restored with the hero; nothing else in this class reads them.
	 */
	private byte extraA;
	private byte extraB;
	private byte extraC;
	private byte extraD;

    /**
     * Set by recalcStats to baseTotalAttack plus the weapon's strength.
     */
    private short totalAttack = 0;
	private short totalDefense = 0;
	/**
	 * Default percent returned by getCriticalChance, so rollCritical succeeds when randomInt(100)
	 * is below 10.
	 */
	private byte criticalChance = 10;

	/** Creates a new instance of Hero */
	public Hero() {
		// After the SkillSprite constructor runs, the body size is set to 39 by 54.
		super((byte) 2);
		this.bodyWidth = 39;
		this.bodyHeight = 54;
	}

	public final void setReady(boolean ready) {
		this.ready = ready;
	}

	public final void setShownOnMap(boolean shown) {
		this.shownOnMap = shown;
	}

    /**
     * Reads a definition record in this order: id, names, target level, ready flag, rank, five
     * equipment ids, base stats, growth bytes, expNeeded and the four attribute points. The target
     * level is not stored directly. Instead levelUp runs lv - 1 times from the current level, so
     * the per-level gains are applied. For example, lv 5 gives four calls and +40 baseMaxHp.
     */
    public void deserialize(DataInputStream in) throws IOException {
        this.originId = this.id = in.readShort();
        this.name = in.readUTF();
        this.resName = in.readUTF();
        byte lv = in.readByte();
        this.ready = in.readBoolean();
        rank = in.readByte();

        // Resolve each equipped item id:
        for (int i = 0; i < this.equipment.length; i++) {
            // Slot ids are read in slot order 0 to 4 and resolved through the shared resource
            // table.
            short eqId = in.readShort();
            this.equipment[i] = GameResources.findEntryById(eqId);
        }

        this.baseMaxHp = in.readShort();
        this.baseMaxMp = in.readShort();
        this.baseTotalAttack = in.readShort();
        this.baseTotalDefense = in.readShort();
        this.basePower = in.readShort();
        this.baseTotalSpeed = in.readShort();
        this.baseLuck = in.readShort();

        this.growthCounter = in.readByte();
        this.growthCounterResist = in.readByte();
        this.growthPreempt = in.readByte();
        this.growthPreemptResist = in.readByte();

        this.expNeeded = in.readShort();
        this.strength = in.readShort();
        this.agility = in.readShort();
        this.intellect = in.readShort();
        this.vitality = in.readShort();

        // Recalculating before restoreFull makes HP and MP fill to the maxima derived from the
        // values just read, not to the field defaults.
        recalcStats();
        restoreFull();

        // Level-up from 1 to target level:
        for (int j = 1; j < lv; j++) {
            // Each levelUp recalculates and refills on its own, so nothing else is needed after
            // the loop.
            levelUp();
        }
        this.setFacing(2);
    }

	/**
	 * Writes a save block whose field order must match fromStream exactly. After the scalars come,
	 * for each slot, a presence boolean followed by Skill.write output, then a one-byte card count
	 * and each card. Returns null if any write throws.
	 */
	public final byte[] toBytes() {
		ByteArrayOutputStream dst = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(dst);
		try {
			for (int i = 0; i < Hero.saveHeader.length; i++) {
				out.writeByte(Hero.saveHeader[i]);
			}
			out.writeShort(id);
			out.writeUTF(name);
			out.writeUTF(resName);
			out.writeBoolean(ready);
			out.writeBoolean(shownOnMap);
			out.writeByte(level);
			out.writeByte(rank);
			out.writeInt(hp);
			out.writeShort(mp);
			out.writeInt(expGained);
			out.writeInt(expNeeded);
			out.writeInt(baseMaxHp);
			out.writeShort(baseMaxMp);
			out.writeInt(maxHp);
			out.writeShort(maxMp);
			out.writeShort(baseTotalAttack);
			out.writeShort(baseTotalDefense);
			out.writeShort(basePower);
			out.writeShort(baseTotalSpeed);
			out.writeShort(baseLuck);
			out.writeByte(growthCounter);
			out.writeByte(growthCounterResist);
			out.writeByte(growthPreempt);
			out.writeByte(growthPreemptResist);
			out.writeByte(extraA);
			out.writeByte(extraB);
			out.writeByte(extraC);
			out.writeByte(extraD);
			out.writeShort(strength);
			out.writeShort(agility);
			out.writeShort(intellect);
			out.writeShort(vitality);

			// Empty slots take a single false byte, so a save block's length depends on which
			// slots are filled.
			for (int j = 0; j < equipment.length; j++) {
				if (equipment[j] == null) {
					out.writeBoolean(false);
				} else {
					out.writeBoolean(true);
					equipment[j].write(out);
				}
			}

			if (inventory.size() == 0) {
				out.writeByte(0);
			} else {
				out.writeByte(inventory.size());
				for (int k = 0; k < inventory.size(); k++) {
					Skill card = (Skill) inventory.elementAt(k);
					card.write(out);
				}
			}

			return dst.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
			return null;

		} finally {

			// Both streams are closed in the finally block, whether the write succeeded or threw.
			GraphicsUtil.closeOutputStream(dst);
			GraphicsUtil.closeOutputStream(out);

		}

	}

    /**
    * Restores the hero from a save block written by toBytes().
    *
    * @param in source
    */
    public final void fromStream(DataInputStream in) {
        // Any failure while reading, including a bad cast below, is rethrown as a RuntimeException
        // that carries only the original message text.
        try {
            // Shared per-hero counters.
            for (int i = 0; i < Hero.saveHeader.length; i++) {
                // Because saveHeader is static, loading any hero replaces the header for every
                // instance.
                Hero.saveHeader[i] = in.readByte();
            }
            this.originId = this.id = in.readShort();
            this.name = in.readUTF();
            this.resName = in.readUTF();
            this.ready = in.readBoolean();
            this.shownOnMap = in.readBoolean();
            this.level = in.readByte();
            this.rank = in.readByte();
            this.hp = in.readInt();
            this.mp = in.readShort();
            this.expGained = in.readInt();
            this.expNeeded = in.readInt();
            // HP maxima are read as ints and the MP maxima as shorts, matching the widths toBytes
            // wrote.
            this.baseMaxHp = in.readInt();
            this.baseMaxMp = in.readShort();
            this.maxHp = in.readInt();
            this.maxMp = in.readShort();
            this.baseTotalAttack = in.readShort();
            this.baseTotalDefense = in.readShort();
            this.basePower = in.readShort();
            this.baseTotalSpeed = in.readShort();
            this.baseLuck = in.readShort();
            this.growthCounter = in.readByte();
            this.growthCounterResist = in.readByte();
            this.growthPreempt = in.readByte();
            this.growthPreemptResist = in.readByte();
            this.extraA = in.readByte();
            this.extraB = in.readByte();
            this.extraC = in.readByte();
            this.extraD = in.readByte();
            this.strength = in.readShort();
            this.agility = in.readShort();
            this.intellect = in.readShort();
            this.vitality = in.readShort();

            // Equipment: slot 0 is a Weapon, slots 1-4 are Equipment.
            int j = 0;
            // Mirrors the equipment loop in toBytes: a false flag leaves the slot as it was before
            // loading.
            while (j < this.equipment.length) {
                if (in.readBoolean()) {
                    // Skips the leading byte that Skill.write emits before the id.
                    in.readByte(); // block type byte, discard
                    if (j == 0) {
                        // The cast throws ClassCastException if the id is not a Weapon entry. The
                        // outer catch then passes the failure on to the caller.
                        this.equipment[j] = (Weapon)GameResources.findEntryById(in.readShort());
                    } else {
                        Skill card = (Equipment)GameResources.findEntryById(in.readShort());
                        if (card == null) {
                            card = null;
                        }
                        this.equipment[j] = card;
                    }
                }
                j++;
            }

            // Inventory entries: only types 6-9, no duplicates.
            int k = in.readByte();
            if (k > 0) {
                int l = 0;
                while (l < k) {
                    in.readByte(); // marker byte
                    short cardId = in.readShort();
                    Skill card = GameResources.findEntryById(cardId);
                    // The same type filter and duplicate check as tryLinkPair, but without the
                    // pair linking.
                    if ((card != null) && ((card.type == 6 || card.type == 8 || card.type == 7 || card.type == 9)) && (!this.inventory.contains(card))) {
                        this.inventory.addElement(card);
                    }
                    l++;
                }
            }
            // Rederives attack, defense and maxima from the loaded base stats and gear. This also
            // re-evaluates set bonuses and may set GameScreen.unlockedSets flags.
            this.recalcStats();
            return;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
    /** Current level. */
    public final int getLevel() {
		return this.level;
	}

	/** HP as 0..100 percent. */
	public final int getHpPercent() {
		// Integer division; for example 37 HP out of 150 gives 24.
		return this.hp * 100 / this.maxHp;
	}

	/** MP as 0..100 percent. */
	public final int getMpPercent() {
		return this.mp * 100 / this.maxMp;
	}

	/** Adds HP delta with clamp to [0, maxHp]. */
	public final void addHp(int delta) {
		// GraphicsUtil.clampRange takes (value, max, min) in that order here, so the result is clamped to
		// [0, maxHp].
		this.hp = GraphicsUtil.clampRange(delta + this.hp, this.maxHp, 0x0);
	}

	/**
	 * The clamped value is cast to short to fit the mp field.
	 */
	public final void addMp(int delta) {
		this.mp = (short) GraphicsUtil.clampRange(delta + this.mp, this.maxMp, 0x0);
	}

	/** Sets HP with clamp. */
	public final void setHp(int value) {
		this.hp = GraphicsUtil.clampRange(value, this.maxHp, 0x0);
	}

	/** Sets MP with clamp. */
	public final void setMp(int value) {
		this.mp = (short) GraphicsUtil.clampRange(value, this.maxMp, 0x0);
	}

	public final int getExpNeeded() {
		return this.expNeeded;
	}

	public final boolean isReady() {
		return this.ready;
	}

	public final boolean isShownOnMap() {
		return this.shownOnMap;
	}

    /**
     * Whether this hero has the given card in the inventory.
     *
     * @param card item
     * @return true if present
     */
    public final boolean hasInInventory(Skill card) {
        // A null card, such as a prop id missing from the table, simply counts as not held.
        if (null == card) {
            return false;
        }
        return this.inventory.contains(card);
    }

    /** Applies the effect of a consumed item, then recalculates stats. */
    public final void useItem(Skill card) {
        if (card == null) {
            return;
        }
        // The effect is chosen by card id. 1006 adds 50 to each attribute with a ceiling of 100,
        // so 20 becomes 70 and 70 becomes 100. 1007 fills them all. 1008 to 1010 raise base speed.
        // Any other id changes nothing but still recalculates.
        switch (card.getId()) {
            case 1006:
                for (int i = 0; i < this.attributeValues.length; i++) {
                    int value = this.attributeValues[i] + 50;
                    if (value < 100) {
                        this.attributeValues[i] = (byte) value;
                    } else {
                        this.attributeValues[i] = 100;
                    }
                }
                break;
            case 1007:
                this.setAllAttributes((byte) 100);
                break;
            case 1008:
                this.baseTotalSpeed += 5;
                break;
            case 1009:
                this.baseTotalSpeed += 10;
                break;
            case 1010:
                this.baseTotalSpeed += 10;
                break;
            default:
                break;
        }
        // Recalculation folds any base speed change into totalSpeed.
        this.recalcStats();
    }

    /**
     * Maps key codes 50, 52, 54 and 56 to directions 3, 1, 0 and 2; any other code gives 4.
     */
    public static int keyToDirection(int code) {
        switch (code) {
            case 50: return 3;
            case 52: return 1;
            case 54: return 0;
            case 56: return 2;
            default: return 4;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        // Draws nothing until a player has been assigned.
        if (null != this.player) {
            this.player.paint(g, x, y);
        }
    }

    /**
     * Random access for stats used by UI.
     * 0 level, 1 exp, 2 hp, 4 mp, 12 per-hero counter
     */
    public final int getStat(int statIndex) {
        // Indices 3 and 5 to 11 fall through to 0.
        switch (statIndex) {
            case 0:
                return this.level;
            case 1:
                return this.expGained;
            case 2:
                return this.hp;
            case 4:
                return this.mp;
            case 12:
                return Hero.saveHeader[this.id];
            default:
                return 0;
        }
    }


    // valueType 0 adds delta to the stat chosen by targetType, valueType 1 sets it
    public final void applyChange(int targetType, int valueType, int delta) {
        // Target 7 is not handled in either mode. In add mode a zero delta does nothing, and for
        // the level target only a positive delta has any effect, because it loops levelUp delta
        // times.
        switch (valueType) {
            case 0:
                if (delta != 0) {
                    switch (targetType) {
                        case 0:
                            for (int i = 0; i < delta; i++) {
                                this.levelUp();
                            }
                            break;
                        case 1:
                            // Adding exp and then running processExp lets a gain cross thresholds
                            // at once. For example, 90 of 100 plus 30 gives a level with 20 exp
                            // left over.
                            this.addExp(delta);
                            this.processExp();
                            break;
                        case 2:
                            this.addHp(delta);
                            break;
                        case 3:
                            // The clamp limits come from GameLimits fields whose names do not match
                            // the stat they bound. Each pairing here is deliberate per target
                            // type, so keep these pairs when editing.
                            this.baseMaxHp = (short)GraphicsUtil.clampRange(this.baseMaxHp + delta, GameLimits.maxScore, 0);
                            // Recalculation turns the new base value into maxHp and trims the
                            // current HP if needed.
                            this.recalcStats();
                            break;
                        case 4:
                            this.addMp(delta);
                            break;
                        case 5:
                            this.baseMaxMp = (short)GraphicsUtil.clampRange(this.baseMaxMp + delta, GameLimits.maxHp, 0);
                            this.recalcStats();
                            break;
                        case 6:
                            // Luck in add mode is not clamped, unlike the set-mode branch.
                            this.baseLuck += delta;
                            break;
                        case 8:
                            this.strength = (short)GraphicsUtil.clampRange(this.strength + delta, GameLimits.maxMp, 0);
                            this.recalcStats();
                            break;
                        case 9:
                            this.agility = (short)GraphicsUtil.clampRange(this.agility + delta, GameLimits.maxAttack, 0);
                            this.recalcStats();
                            break;
                        case 10:
                            this.intellect = (short)GraphicsUtil.clampRange(this.intellect + delta, GameLimits.maxDefense, 0);
                            this.recalcStats();
                            break;
                        case 11:
                            this.vitality = (short)GraphicsUtil.clampRange(this.vitality + delta, GameLimits.maxAgility, 0);
                            this.recalcStats();
                            break;
                        case 12:
                            // Updates this hero's entry in the shared static header array, clamped
                            // to [0, GameLimits.maxLevelCap].
                            Hero.saveHeader[this.id] = (byte)GraphicsUtil.clampRange(Hero.saveHeader[this.id] + delta, GameLimits.maxLevelCap, 0);
                            break;
                    }
                }
                break;
            case 1:
                if (delta != 0) {
                    switch (targetType) {
                        case 0:
                            // Sets the level directly without levelUp, so base stats do not grow,
                            // expNeeded stays the same and no recalculation runs.
                            this.level = (byte)GraphicsUtil.clampRange(delta, GameLimits.maxLevel, 0);
                            break;
                        case 1:
                            // Sets exp outright, then processExp may raise several levels in one
                            // call.
                            this.expGained = delta;
                            this.processExp();
                            break;
                        case 2:
                            this.setHp(delta);
                            break;
                        case 3:
                            this.maxHp = (short)GraphicsUtil.clampRange(delta, GameLimits.maxScore, 0);
                            this.recalcStats();
                            break;
                        case 4:
                            this.setMp(delta);
                            break;
                        case 5:
                            this.maxMp = (short)GraphicsUtil.clampRange(delta, GameLimits.maxHp, 0);
                            this.recalcStats();
                            break;
                        case 6:
                            this.baseLuck = (short)GraphicsUtil.clampRange(delta, GameLimits.maxExp, 0);
                            break;
                        case 8:
                            this.strength = (short)GraphicsUtil.clampRange(delta, GameLimits.maxMp, 0);
                            this.recalcStats();
                            break;
                        case 9:
                            this.agility = (short)GraphicsUtil.clampRange(delta, GameLimits.maxAttack, 0);
                            this.recalcStats();
                            break;
                        case 10:
                            this.intellect = (short)GraphicsUtil.clampRange(delta, GameLimits.maxDefense, 0);
                            this.recalcStats();
                            break;
                        case 11:
                            this.vitality = (short)GraphicsUtil.clampRange(delta, GameLimits.maxAgility, 0);
                            this.recalcStats();
                            break;
                        case 12:
                            Hero.saveHeader[this.id] = (byte)GraphicsUtil.clampRange(delta, GameLimits.maxLevelCap, 0);
                    }
                }
        }
    }

    /**
     * Spends surplus exp one level at a time, so a large gain can cross several levels. It stops
     * at the cap GameLimits.maxLevel. If expNeeded is 0 below the cap, every pass levels up until the
     * cap is reached.
     */
    private void processExp() {
        while (this.expGained >= this.expNeeded && this.level < GameLimits.maxLevel) {
            // Subtracting before levelUp matters, because levelUp raises expNeeded. For example,
            // 250 exp needing 100 leaves 150; the need becomes 110, leaving 40; the need becomes
            // 121 and the loop stops after two levels.
            this.expGained -= this.expNeeded;
            this.levelUp();
        }
    }

	/** Basic damage formula with zero-floor rule. */
	public int calcDamage(Hero target) {
		// Attack minus defense, floored at 1. For example, 120 attack against 50 defense gives 70.
		// At or below a fifth of max HP, holding prop 0x3e8 first raises attack by half, giving
		// 180 - 50 = 130.
		if (target == null) {
			return 0x0;
		}
		int baseDmg = this.getAttackPower();
		if (this.hp <= this.maxHp / 0x5 && this.hasInInventory((Skill) GameResources.findPropById(0x3e8))) {
			baseDmg = baseDmg * 3 / 0x2;
		}
		int dmg = baseDmg - target.getDefensePower();
		if (dmg <= 0) {
			dmg = 1;
		}
		dmg = Math.max(1, dmg);
		return dmg;
	}

	/** Adds resist and slight randomization. */
	public int calcFinalDamage(Hero target) {
		if (target == null) {
			return 0x0;
		}
		int base = this.calcDamage(target);
		int after = base * (100 - target.getResist()) / 100;
		if (after < this.getAttackPower() / 0x4) {
			after = this.getAttackPower() / 0x4;
		}
		int randomized = after * GraphicsUtil.randomRange(97, 103) / 100;
		randomized = Math.max(1, randomized);
		if (!this.hasInInventory((Skill) GameResources.findPropById(1019))) {
			randomized = Math.min(randomized, 9999);
		}
		return randomized;
	}

	/** Base resist (subclasses may override). */
	protected short getResist() {
		// With the default 0, calcFinalDamage leaves the damage unscaled.
		return 0;
	}

	/**
	 * Returns the live array, so writes through it skip recalcStats.
	 */
	public final Skill[] getEquipment() {
		return this.equipment;
	}

	public final Skill getEquipAt(byte slotIndex) {
		return this.equipment[slotIndex];
	}

	/**
	 * Returns -6 for a missing or non-equipment item, -99 when no equipTypes entry matches the
	 * item type, and otherwise 0. The slot is found by matching the item type in equipTypes. An
	 * occupied slot's card is first offered back to the shared inventory. The new card is then
	 * removed from there and equipped, and the recalculation result drives the toasts.
	 */
	public final int equipItem(InventoryEntry inv) {
		if (inv == null || inv.item == null || !inv.item.isEquipment()) {
			return -6;
		}
		byte slot = -1;
		for (int i = 0; i < Hero.equipTypes.length; i++) {
			if (Hero.equipTypes[i] == inv.item.type) {
				slot = (byte) i;
				break;
			}
		}
		if (slot < 0 || slot >= this.equipment.length) {
			return -99;
		}
		if (this.equipment[slot] != null) {
			int addResult = GameScreen.instance
					.addItemToInventory(this.equipment[slot], 1);
			// A negative result from the shared inventory shows error message -3 as a toast.
			if (addResult < 0) {
				Toast notify = new Toast(GameScreen.getErrorMessage(-3), -1L);
				notify.run();
			} else {
				this.equipment[slot] = null;
				this.recalcStats();
			}
		}
		GameScreen.instance.removeItem(inv.item, 1);
		this.equipment[slot] = inv.item;

		// Null when any slot is still empty, in which case no set or bonus toasts appear.
		short[] deltas = this.recalcStats();
		if (deltas != null) {
			// Index 3 flags a set newly unlocked by any matching piece, and index 4 flags a
			// complete set. Indices 0 to 2 hold that set's attack, defense and speed bonuses,
			// which are shown only when positive.
			if (deltas[3] == 1) {
				Toast ts = new Toast(
						TipTexts.passThrough("套装装备") +
						TipTexts.passThrough("激活"), 2000L);
				ts.run();
			}
			if (deltas[4] == 1) {
				Toast ts = new Toast(
						TipTexts.passThrough("组成") +
						TipTexts.passThrough("套装装备"), 2000L);
				ts.run();
			}
			if (deltas[0] > 0) {
				Toast ts = new Toast(
						TipTexts.passThrough("攻击") + "+" + deltas[0], 2000L);
				ts.run();
			}
			if (deltas[1] > 0) {
				Toast ts = new Toast(
						TipTexts.passThrough("防御") + "+" + deltas[1], 2000L);
				ts.run();
			}
			if (deltas[2] > 0) {
				Toast ts = new Toast(
						TipTexts.passThrough("速度") + "+" + deltas[2], 2000L);
				ts.run();
			}
		}
		return 0;
	}
	/**
	 * Slot numbers 1 to 5 pick the resource prefix, and the name is prefix + hero id, with the
	 * secondary power appended when nonzero. For example, id 3, slot 2, secondary 4 and range 1
	 * give "head_s_34" and key "head_s_34_1" for applyImage. With range 0 it calls replaceImage
	 * instead.
	 */
	public final void updateSprite(byte slot, Skill card) {
		if (card == null) {
			return;
		}

		SpriteSet frames = this.getFrameSet();
		String prefix = "";
		switch (slot) {
		case 1: {
			prefix = "sword_";
			break;
		}
		case 2: {
			prefix = "head_s_";
			break;
		}
		case 3: {
			prefix = "body_s_";
			break;
		}
		case 4: {
			prefix = "hand_s_";
			break;
		}
		case 5: {
			prefix = "feet_s_";
			break;
		}
		}
		String res = prefix + this.id;
		if (card != null && card.getSecondaryPower() != 0) {
			res = res + card.getSecondaryPower();
		}
		if (card.getRange() != 0) {
			String k = res + "_" + card.getRange();
			frames.applyImage(prefix, res, k);
		} else {
			frames.replaceImage(prefix, res);
		}
	}

	/**
	 * Recalculates derived stats from base stats, equipment and owned items.
	 * Returns the set-bonus info, or null when an equipment slot is empty.
	 */
	public final short[] recalcStats() {
		// Starts from the base values, folds in the weapon and armor, then derives every combat
		// value. Its result reports set-bonus effects to equipItem.
		short baseAtk = this.baseTotalAttack;
		short baseDef = this.baseTotalDefense;
		short basePow = (short) (this.basePower + this.vitality);
		short baseSpd = this.baseTotalSpeed;
		byte counterBonus = this.growthCounter;
		byte preemptBonus = this.growthPreempt;
		byte counterResistBonus = this.growthCounterResist;
		byte preemptResistBonus = this.growthPreemptResist;
		short gearAtk = 0;
		short gearDef = 0;
		for (int i = 0; i < this.equipment.length; i++) {
			if (i == 0) {
				// Slot 0 must hold a Weapon card and slots 1..4 Equipment cards, or these casts
				// throw.
				Weapon wp = (Weapon) this.equipment[0];
				if (wp != null) {
					int wepAtk = wp.attack;
					// Only the first held prop in this chain scales the weapon's attack: ×2, ×7/4,
					// ×3/2 or ×5/4. For example, 40 attack with only prop 1002 held becomes 60.
					if (this.hasInInventory((Skill) GameResources.findPropById(1004))) {
						wepAtk <<= 1;
					} else if (this.hasInInventory((Skill) GameResources
							.findPropById(1003))) {
						wepAtk = wepAtk * 7 / 4;
					} else if (this.hasInInventory((Skill) GameResources
							.findPropById(1002))) {
						wepAtk = wepAtk * 3 / 2;
					} else if (this.hasInInventory((Skill) GameResources
							.findPropById(1001))) {
						wepAtk = wepAtk * 5 / 4;
					}
					gearAtk = (short) (gearAtk + wepAtk);
					// The weapon's strength goes into baseAtk, not gearAtk, so it reaches
					// attackPower through totalAttack.
					baseSpd = (short) (baseSpd + wp.speed);
					baseAtk = (short) (baseAtk + wp.strength);
					counterBonus += wp.counter;
					preemptBonus += wp.preemptiveCounter;
				}
			} else {
				Equipment eq = (Equipment) this.equipment[i];
				if (eq != null) {
					// Armor defense goes into gearDef, while each piece's health value adds to the
					// base defense.
					gearDef = (short) (gearDef + eq.defense);
					baseSpd = (short) (baseSpd + eq.speed);
					baseDef = (short) (baseDef + eq.health);
					counterResistBonus += eq.counter;
					preemptResistBonus += eq.preventCounter;
				}
			}
		}
		this.totalDefense = baseDef;
		this.power = basePow;
		this.totalSpeed = baseSpd;
		this.totalAttack = baseAtk;
		// Each chance is growth byte + gear + attribute / 5. For example, growth 3, weapon counter
		// 5 and strength 40 give a counterChance of 16, stored as a byte.
		this.counterChance = (byte) (counterBonus + this.strength / 5);
		this.preemptChance = (byte) (preemptBonus + this.intellect / 5);
		this.counterResist = (byte) (counterResistBonus + this.agility / 5);
		this.preemptResist = (byte) (preemptResistBonus + this.vitality / 5);

        // For example, gearAtk 60, totalAttack 20, strength 10, vitality 15 and level 5 give 80 ×
        // (10 + 13) / 10 = 184, plus 80 × 5 / 5 = 80, for 264 in total.
        this.attackPower = (short)(((gearAtk + this.totalAttack) * (10 + (this.strength + this.vitality / 5)) / 10) + (gearAtk + baseAtk) * this.level / 5);
        if (!this.hasInInventory((Skill)GameResources.findPropById(1019))) {
            this.attackPower = (short)Math.min(this.attackPower, 9999);
        }
        // Armor defense is scaled by ×5/4 if prop 0x3f3 is held, otherwise by ×3/2 if prop 1012 is
        // held.
        if (this.hasInInventory((Skill)GameResources.findPropById(0x3f3))) {
            gearDef = (short)(gearDef * 5 / 4);
        } else if (this.hasInInventory((Skill)GameResources.findPropById(1012))) {
            gearDef = (short)(gearDef * 3 / 2);
        }
        // For example, agility 10 and vitality 15 give a scale of 28. With gearDef 30 and
        // totalDefense 20, that gives (30 + 20 + 28) × 28 / 15 = 145.
        int defScale = 15 + (this.agility + this.vitality / 5);
        this.defensePower = (short)((gearDef + this.totalDefense + defScale) * defScale / 15);
        // maxHp comes from baseMaxHp, and maxMp from baseMaxMp, each scaled by intellect.
        this.maxHp = (baseMaxHp + 10 + (intellect << 2) / 5) * (10 + (intellect << 2) / 5) / 10;
        this.maxMp = (short)((this.baseMaxMp + 10 + (this.intellect / 4)) * (10 + (intellect / 4)) / 10);
        // Prop 0x3f5 raises max HP by half before the 9999 cap, which prop 1020 lifts.
        if (this.hasInInventory((Skill)GameResources.findPropById(0x3f5))) {
            this.maxHp = this.maxHp * 3 / 2;
        }
        if (!this.hasInInventory((Skill)GameResources.findPropById(1020))) {
            this.maxHp = Math.min(this.maxHp, 9999);
        }
        // Current HP and MP are only lowered to fit the new maxima, never raised.
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }

        // The empty-slot check sits inside the loop, so with zero set entries an all-zero array is
        // returned even when slots are empty.
        short[] deltas = new short[5];
        int i = 0;
        while (i < GameScreen.unlockedSets.length) {
            SetBonus ht = (SetBonus) GameResources.findEntryById(GameScreen.firstSetId + i);
            if (this.equipment[0] == null || this.equipment[1] == null || this.equipment[2] == null || this.equipment[3] == null || this.equipment[4] == null) {
                return null;
            }
            // any matching piece unlocks the set
            if (ht.weaponId == this.equipment[0].getId() || ht.headId == this.equipment[1].getId() || ht.bodyId == this.equipment[2].getId() || ht.handId == this.equipment[3].getId() || ht.feetId == this.equipment[4].getId()) {
                // A single matching piece marks the set unlocked in the static
                // GameScreen.unlockedSets; deltas[3] is set only on the first unlock, and the scan
                // continues.
                if (!GameScreen.unlockedSets[i]) {
                    GameScreen.unlockedSets[i] = true;
                    deltas[3] = 1;
                }
            }

            // the full set grants its bonus
            if (ht.weaponId == this.equipment[0].getId() && ht.headId == this.equipment[1].getId() && ht.bodyId == this.equipment[2].getId() && ht.handId == this.equipment[3].getId() && ht.feetId == this.equipment[4].getId()) {
                deltas[4] = 1;
                this.attackPower += ht.attackBonus;
                this.defensePower += ht.defenseBonus;
                this.totalSpeed += ht.speedBonus;
                deltas[0] = ht.attackBonus;
                deltas[1] = ht.defenseBonus;
                deltas[2] = ht.speedBonus;
                return deltas;
            }
            ++i;
        }

        return deltas;
    }

	/**
	 * Draws the exp/HP/MP bars and the level badge.
	 */
	public final void drawBars(Graphics g, int leftX, int topY,
			Image barExp, Image barHp, Image barMp,
			Image levelBadge) {
		// The panel is 50 pixels high and holds three rows of imgH spaced by gapY = (50 - 3 ×
		// imgH) / 4. For example, imgH 12 gives gapY 3 and rows starting 3, 18 and 33 below topY.
		int ph = 50;
		int barX = leftX + 52;
		int barW = 65;
		int imgH = GameResources.digitsImage.getHeight() + StatusPanel.hpBarColors.length + 3;
		int gapY = (ph - imgH * 3) / 4;
		int startY = topY + gapY;
		int halfH = imgH / 2;
		// Anchor 6 is Graphics.VCENTER | Graphics.LEFT, so each label is vertically centred on its
		// row.
		g.drawImage(barExp, barX - 3, startY + halfH, 6);
		StatusPanel.drawStatBar(g, GameResources.digitsImage, barX + barExp.getWidth(), startY, barW,
				StatusPanel.expBarColors, this.expGained, this.expNeeded);
		startY += gapY + imgH;
		g.drawImage(barHp, barX - 3, startY + halfH, 6);
		StatusPanel.drawStatBar(g, GameResources.digitsImage, barX + barHp.getWidth(), startY, barW,
				StatusPanel.hpBarColors, this.hp, this.maxHp);
		startY += gapY + imgH;
		g.drawImage(barMp, barX - 3, startY + halfH, 6);
		StatusPanel.drawStatBar(g, GameResources.digitsImage,
				barX + barMp.getWidth(), startY, barW,
				StatusPanel.mpBarColors, this.mp, this.maxMp);
		// The badge is centred in the gap between the end of the bars and leftX + 170, with anchor
		// HCENTER | TOP.
		int badgeX = leftX + 170;
		int space = badgeX - barX - barW - barHp.getWidth();
		badgeX -= space / 2;
		int totalH = levelBadge.getHeight()
				+ GameResources.bigDigitsImage.getHeight();
		int pad = (ph - totalH) / 3;
		startY = topY + pad;
		g.drawImage(levelBadge, badgeX, startY, 1 | 0x10);
		startY += pad + levelBadge.getHeight();
		GraphicsUtil.drawNumber(g, GameResources.bigDigitsImage, this.level, badgeX,
				startY, 1 | 0x10);
	}

	/** Raw HP (no percent). */
	public final int getHp() {
		return this.hp;
	}

	/** Raw MP (no percent). */
	public final int getMp() {
		return this.mp;
	}

	/** Base of max MP (before intellect scales it). */
	public final int getBaseMaxMp() {
		return this.baseMaxMp;
	}

	public final int getBaseMaxHp() {
		return this.baseMaxHp;
	}

	public final int getMaxHp() {
		return this.maxHp;
	}

	public final short getMaxMp() {
		return this.maxMp;
	}

	/** Exp progress as percent 0..100. */
	public final int getExpPercent() {
		// expNeeded 0 is the at-cap state set by levelUp, shown as a full bar.
		if (this.expNeeded == 0x0) {
			return 100;
		}
		return this.expGained * 100 / this.expNeeded;
	}

	/** Attack power, halved while buff slot 0 is active. */
	public final int getAttackPower() {
		if (this.buffTurns[0] > 0) {
			return this.attackPower / 0x2;
		}
		return this.attackPower;
	}

	public final short getTotalAttack() {
		return this.totalAttack;
	}

	/** Defense power, halved while buff slot 1 is active. */
	public final int getDefensePower() {
		if (this.buffTurns[1] > 0) {
			return this.defensePower / 0x2;
		}
		return this.defensePower;
	}

	/** Total speed. */
	public final int getTotalSpeed() {
		return this.totalSpeed;
	}

	/** Luck stat. */
	public final int getLuck() {
		return this.baseLuck;
	}

	/** Override in subclasses (used by rollCritical). */
	public int getCriticalChance() {
		return this.criticalChance;
	}

	/**
	 * Marks the hero as dead (status 7) when HP is depleted.
	 */
	public final boolean handleDeath() {
		// Clears status and buffs, then marks status 7 with no turns; applyStatusEffect skips
		// status 7.
		if (this.hp <= 0) {
			this.resetStatus();
			this.statusType = 7;
			this.statusTurns = 0x0;
			return true;
		}
		return false;
	}

	/** Average level of the given heroes, at least 1. */
	public static int averageLevel(Hero[] heroes) {
		if (heroes == null) {
			return 1;
		}
		int total = 0;
		int count = 0;
		for (int i = heroes.length - 1; i >= 0; i--) {
			if (heroes[i] != null) {
				total += heroes[i].level;
				count++;
			}
		}
		return count == 0 || total <= 0 ? 1 : total / count;
	}

    /**
     * Whether this hit lands based on speed ratio and status.
     *
     * @param target defender
     * @return true on hit
     */
    public final boolean rollHit(Hero target) {
        if (null == target) {
            return false;
        }
        // Compares power values, and 0 is replaced by 1 to avoid dividing by zero. At equal power
        // the chance is 90. Each 100% of power advantage adds 20, and status 4 takes away 50. The
        // result is clamped to the GameLimits limits.
        int defSpeed = target.power;
        if (defSpeed == 0) {
            defSpeed = 1;
        }
        // For example, power 150 against 100 gives 90 + 50 × 20 / 100 = 100 before clamping.
        int chance = 90 + (-defSpeed + this.power) * 0x14 / defSpeed;
        if (this.statusType == 4 && this.statusTurns > 0) {
            chance -= 0x32;
        }
        chance = Math.min(chance, GameLimits.maxChance);
        chance = Math.max(chance, GameLimits.minChance);
        if (GraphicsUtil.randomInt(100) < chance) {
            return true;
        }
        return false;
    }

	public final Vector getInventory() {
		return this.inventory;
	}

	/**
	 * For example, id 3 loads "/headimg3.png".
	 */
	public final Image loadHeadImage() {
		return GraphicsUtil.loadImage("/headimg" + this.id + ".png");
	}

	/** Counterattack chance 0..100. */
	public final int getCounterChance() {
		return this.counterChance;
	}

	/** Preemptive counterattack chance 0..100. */
	public final int getPreemptChance() {
		return this.preemptChance;
	}

	/**
	 * Ids 1 to 6 map to entries 0 to 5, so the seventh entry is never returned here.
	 */
	public final int getAttribute(int attributeId) {
		switch (attributeId) {
		case 1: {
			return this.attributeValues[0];
		}
		case 2: {
			return this.attributeValues[1];
		}
		case 3: {
			return this.attributeValues[2];
		}
		case 4: {
			return this.attributeValues[3];
		}
		case 5: {
			return this.attributeValues[4];
		}
		case 6: {
			return this.attributeValues[5];
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Returns false unless overridden.
	 */
	public boolean canAct() {
		return false;
	}

	/** Resets all status and buffs. */
	public final void resetStatus() {
		this.clearStatusEffect();
		this.clearBuffTurns();
	}

	/** Critical hit roll: randomInt(100) < getCriticalChance(). */
	public boolean rollCritical() {
		int chance = GraphicsUtil.randomInt(100);
		int threshold = this.getCriticalChance();
		if (chance < threshold) {
			return true;
		}
		return false;
	}

	/** Preemptive counter roll: randomInt(100) < (preemptChance - target.preemptResist). */
	public final boolean rollPreempt(Hero target) {
		int chance = GraphicsUtil.randomInt(100);
		int threshold = this.preemptChance - target.preemptResist;
		if (chance < threshold) {
			return true;
		}
		return false;
	}

	/**
	 * Counterattack roll: randomInt(100) < (counterChance - target.counterResist).
	 * Always succeeds for kind 3 (an enemy) that always counters.
	 */
	public final boolean rollCounter(Hero target) {
		if (target == null) {
			return false;
		}
		// A kind 3 unit whose alwaysCounters returns true skips the roll entirely.
		if (this.kind == 3 && this.alwaysCounters()) {
			return true;
		}
		int chance = GraphicsUtil.randomInt(100);
		int threshold = this.counterChance - target.counterResist;
		if (chance < threshold) {
			return true;
		}
		return false;
	}

	/** Overridden by enemies that counter every blow. */
	protected boolean alwaysCounters() {
		return false;
	}

	/** Resistance to counterattacks 0..100. */
	public final int getCounterResist() {
		return this.counterResist;
	}

	/** Resistance to preemptive counterattacks 0..100. */
	public final int getPreemptResist() {
		return this.preemptResist;
	}

    /**
     * At the cap, exp is pinned to GameLimits.maxExpGained and expNeeded is set to 0, which getExpPercent
     * shows as 100%. Below the cap, expNeeded grows by 10% per level, for example 1000 becomes
     * 1100. Every fifth level also raises each growth byte by 1. HP and MP are refilled and
     * statuses cleared.
     */
    public final void levelUp() {
        if (this.level >= GameLimits.maxLevel) {
            this.expGained = GameLimits.maxExpGained;
            this.expNeeded = 0;
            return;
        }
        ++this.level;
        if (this.level == GameLimits.maxLevel) {
            this.expGained = GameLimits.maxExpGained;
            this.expNeeded = 0;
        } else {
            this.expNeeded = Math.min(this.expNeeded + this.expNeeded * 10 / 100, GameLimits.maxExpGained);
        }
        // Fixed gains per level: +10 base HP, +5 base MP, +2 to base attack, defense, power and
        // luck.
        this.baseMaxHp += 10;
        this.baseMaxMp += 5;
        this.baseTotalAttack += 2;
        this.baseTotalDefense += 2;
        this.basePower += 2;
        this.baseLuck += 2;
        if (this.level % 5 == 0) {
            ++this.growthCounter;
            ++this.growthCounterResist;
            ++this.growthPreempt;
            ++this.growthPreemptResist;
        }

        // Recalculating before restoreFull makes the refill use the new maxima.
        this.recalcStats();
        this.restoreFull();
    }

	/** Restores HP/MP to max and clears statuses. */
	public final void restoreFull() {
		this.hp = this.maxHp;
		this.mp = this.maxMp;
		this.clearStatusEffect();
		this.clearBuffTurns();
	}

	/** Tick buff timers at turn end. */
	public final void tickBuffs() {
		for (int i = 0; i < this.buffTurns.length; i++) {
			if (this.buffTurns[i] > 0 || this.buffTurns[i] != 127) {
				this.buffTurns[i] = Math.max(0, this.buffTurns[i]
						- 1);
			}
		}
	}

	/** Starts/overrides a status effect for given turns. */
	public final void setStatus(int statusType, int duration) {
		if (this.statusType + statusType == 0) {
			this.clearStatusEffect();
			return;
		}
		this.statusType = statusType;
		this.statusTurns = Math.max(0, duration);
	}

	/** Ticks down the current status effect and clears it on expiry. */
	public final void tickStatus() {
		// A status set with zero turns is never counted down here, and applyStatusEffect ignores
		// it.
		if (this.statusTurns > 0) {
			this.statusTurns--;
			if (this.statusTurns == 0) {
				this.statusType = 0;
			}
		}
	}

	/**
	 * Applies the current status effect. Returns [type, damage] for the caller
	 * to display; status 1 deals damage over time.
	 */
	public final int[] applyStatusEffect() {
		int result[] = new int[ 0x2 ];

		// Returns [0, 0] when no turns remain or the hero is dead.
		if ( this.statusTurns <= 0 || (this.statusType == 7 ))
			return result;

		switch ( this.statusType )
		{
			case 1:
			
				byte pct = 3;
				if (this.kind == 2)
				{
					pct = 10;
				}
				// Status 1 drains 3% of max HP per tick, or 10% for kind 2. For example 500 max HP
				// gives 15 or 50. Integer division means a small max HP drains 0.
				int tickDmg = this.maxHp * pct / 100;
				this.addHp( -tickDmg );
				result[ 0x0 ] = 1;
				result[ 0x1 ] = tickDmg;
				break;
			case 2:
				result[ 0x0 ] = 2;
				break;
			case 3:
				result[ 0x0 ] = 3;
				break;
			case 4:
				result[ 0x0 ] = 4;
				break;
			case 5:
				result[ 0x0 ] = 5;
				break;
			case 6:
				result[ 0x0 ] = 6;
				break;
			case 7:
				result[ 0x0 ] = 7;
				break;
		}

		return result;
	}

	/** Whether the current status is one of 2, 3, 6 or 7 (dead). */
	public final boolean isDisabled() {
		return this.statusType == 2 || this.statusType == 3 || this.statusType == 6 || this.statusType == 7;
	}

	/** Clears status. */
	public final void clearStatusEffect() {
		this.statusType = 0;
		this.statusTurns = 0;
	}

	/** Clears all buff timers. */
	public final void clearBuffTurns() {
		for (int i = 0x0; i < this.buffTurns.length; i++) {
			this.buffTurns[i] = 0x0;
		}
	}

	/**
	 * Adds exp, no level-up yet.
	 */
	public final void addExp(int n) {
		// Zero or negative gains are ignored, and at the cap exp stays pinned to
		// GameLimits.maxExpGained.
		if (n <= 0) {
			return;
		}
		if (this.level >= GameLimits.maxLevel) {
			this.expGained = GameLimits.maxExpGained;
			return;
		}
		this.expGained += n;
	}

	public final int getTotalDefense() {
		return this.totalDefense;
	}

	/** Whether the collection already has a card with given id. */
	private boolean hasSameCard(Skill card) {
		if (card == null) {
			return false;
		}
		for (int i = 0; i < this.inventory.size(); i++) {
			Skill owned = (Skill) this.inventory.elementAt(i);
			if (owned.getId() == card.getId()) {
				return true;
			}
		}
		return false;
	}

    /**
     * Only cards of type 6..9 are added, once each. Returns null unless a type-6 card completes a
     * pair with the partner hero, in which case the pair entry itself is also added to both heroes
     * through recursion. It relies on every id in the scanned range being a SkillEffect and on
     * getReserveUnit returning a hero.
     */
    public final SkillEffect tryLinkPair(Skill card) {
        if (card == null) {
            return null;
        }
        if (card.type == 6 || card.type == 8 || card.type == 7 || card.type == 9) {
            if (this.inventory.contains(card)) {
                return null;
            }
            this.inventory.addElement(card);
            if (card.type == 6) {
                // Link with a hero that already owns the matching card of a pair
                for (int i = GameScreen.firstDualSkillId; i < GameScreen.lastDualSkillId + 1; ++i) {
                    SkillEffect dual = (SkillEffect) GameResources.findEntryById(i);
                    if (dual.fromIndex == this.id && card.getId() == dual.fromSkillId) {
                        Hero unit = GameScreen.instance.getReserveUnit(dual.toIndex);
                        if (unit.hasSameCard(GameResources.findEntryById(dual.toSkillId))) {
                            this.tryLinkPair(dual);
                            unit.tryLinkPair(dual);
                            return dual;
                        }
                    }
                    if (dual.toIndex == this.id && card.getId() == dual.toSkillId) {
                        Hero unit = GameScreen.instance.getReserveUnit(dual.fromIndex);
                        if (unit.hasSameCard(GameResources.findEntryById(dual.fromSkillId))) {
                            this.tryLinkPair(dual);
                            unit.tryLinkPair(dual);
                            return dual;
                        }
                    }
                }
                return null;
            }
        }
        return null;
    }

	public final void setRage(int value) {
		// Converts a percent to gauge units; 50 gives 300, and values are not clamped.
		this.rage = (short) (value * 600 / 100);
	}

	public final void clearRage() {
		this.rage = 0x0;
	}

	public final boolean isRageFull() {
		if (this.rage >= 600) {
			return true;
		}
		return false;
	}

	public final void gainRage() {
		// Adds totalSpeed and caps the gauge at 600; for example, speed 120 fills an empty gauge
		// in five calls.
		this.rage = (short) (this.rage + this.totalSpeed);
		if (this.rage > 600) {
			this.rage = 600;
		}
	}

	public final int getRagePercent() {
		// Converts back to a percent; 300 gives 50.
		return this.rage * 100 / 600;
	}

	public final short getPower() {
		return this.power;
	}

	public final void addLuck(int delta) {
		this.baseLuck += delta;
	}

	/**
	 * Stat access via index: 0=strength, 1=agility, 2=intellect, 3=vitality
	 */
	public final short getStatAt(int index) {
        switch (index) {
            case 0: return this.strength;
            case 1: return this.agility;
            case 2: return this.intellect;
            case 3: return this.vitality;
            default: return 0;
        }
	}

	/** Stat adjustment: 0=strength, 1=agility, 2=intellect, 3=vitality */
	public final void addStat(int index, int value) {
		// Each attribute is capped at statCap, and indices outside 0 to 3 change nothing but still
		// recalculate.
		switch (index) {
		case 0: {
			this.strength += value;
			this.strength = (short) Math.min(this.strength,
					statCap);
			break;
		}
		case 1: {
			this.agility += value;
			this.agility = (short) Math.min(this.agility,
					statCap);
			break;
		}
		case 2: {
			this.intellect += value;
			this.intellect = (short) Math.min(this.intellect,
					statCap);
			break;
		}
		case 3: {
			this.vitality += value;
			this.vitality = (short) Math.min(this.vitality,
					statCap);
			break;
		}
		}
		this.recalcStats();
	}

	/**
	 * Sum of armor slot (index 1-4) defense values, scaled by owned items.
	 */
	public final int getArmorBonus() {
		// Sums armor defense over slots 1 to 4. The scaling divides before multiplying, so 43
		// becomes 50 with prop 0x3f3, or 63 with prop 0x3f4.
		int sum = 0;
		for (int i = 0x1; i < this.equipment.length; i++) {
			Equipment eq = (Equipment) this.equipment[i];
			sum += eq.defense;
		}

		if (this.hasInInventory((Skill) GameResources
				.findPropById(0x3f3))) {
			sum = (short) (sum / 4 * 5);
		} else if (this.hasInInventory((Skill) GameResources
				.findPropById(0x3f4))) {
			sum = (short) (sum / 2 * 3);
		}
		return sum;
	}

	/** Gets buff turns remaining. */
	public final int getBuffTurns(int buffIndex) {
		return this.buffTurns[buffIndex];
	}

	/** Sets buff turns. */
	public final void setBuffTurns(int buffIndex, int value) {
		// Negative values are stored as 0.
		this.buffTurns[buffIndex] = Math.max(0, value);
	}

	/**
	 * Get equipment item by slot index (1-5).
	 */
	public final Skill getEquip(byte slot) {
		// Slot numbers start at 1, so slot 1 returns the weapon in array index 0.
		return this.equipment[slot - 1];
	}

	/**
	 * Update all equipment sprites for this hero.
	 */
	public final void refreshAppearance() {
		// Needs a loaded frame set. The special image stage is the sum of the four attribute
		// points divided by 250. For example, a total of 520 applies "special_<id>_2", and a total
		// below 250 applies none.
		if (this.getFrameSet() == null) {
			return;
		}
		for (byte bodyPart = 0; bodyPart < Hero.slotIndices.length; bodyPart++) {
			byte slot = Hero.slotIndices[bodyPart];
			this.updateSprite((byte) (bodyPart + 1),
					this.equipment[slot]);
		}
		int allAtt = this.strength + this.agility + this.intellect + this.vitality;
		int stage = (allAtt / 250);
		if (stage != 0) {
			String secondarySpriteId = "special_" + this.id;
			String secondarySpriteResource = secondarySpriteId + "_"
					+ stage;
			this.getFrameSet().applyImage("special_",
					secondarySpriteId, secondarySpriteResource);
		}

	}

}

/*
 * Holds one equipment record read from a binary stream and turns it into display text. read fills
 * the stats that follow the shared header. getDescription lists the nonzero bonuses. getEffectText
 * predicts how the hero's totals change if this item replaces the one currently worn, adding the
 * set record's bonuses when this item completes a set. Both texts mark colored spans as '#RRGGBB'
 * followed by the text and a closing '#'.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Equipment extends Skill {
    /**
     * Set-piece flag; it adds a line to the description and is compared in getEffectText.
     */
    private boolean suit;

    /**
     * Stays -1 until read; getSecondaryPower returns it.
     */
    private short imageNumber = -1;

    /**
     * Read as the last byte of the record; getRange returns it.
     */
    private byte paletteNumber = 0;

    /**
     * Required level to use
     */
    public byte requiredLevel;
    /**
     * Stays -1 until read fills it from the record.
     */
    public byte category = -1;
    /**
     * Defense bonus
     */
    public short defense = 0;
    /**
     * Speed bonus
     */
    public short speed = 0;
    /**
     * Constitution bonus
     */
    public short health = 0;
    /**
     * Counter attack resistance
     */
    public byte counter = 0;
    /**
     * Preemptive counter attack resistance
     */
    public byte preventCounter = 0;

    public Equipment(byte type) {
        super(type);
    }

    /**
     * The field order here is the binary record layout after the shared header; reordering reads
     * shifts every later field. The trailing palette byte is read last, so records must carry it.
     */
    public final void read(DataInputStream dis) throws IOException {
        super.readBase(dis);
        suit = dis.readBoolean();
        imageNumber = dis.readShort();
        requiredLevel = dis.readByte();
        category = dis.readByte();
        defense = dis.readShort();
        speed = dis.readShort();
        health = dis.readShort();
        counter = dis.readByte();
        preventCounter = dis.readByte();

        paletteNumber = dis.readByte();
    }

    /**
     * Writes only the type byte and the id short, 3 bytes in all, none of the stats that read
     * consumes.
     */
    public final void write(DataOutputStream dos) throws IOException {
        dos.writeByte(type);
        dos.writeShort(id);
    }

    public final short getSecondaryPower() {
        return imageNumber;
    }

    public final String getDescription() {
        StringBuffer sb = new StringBuffer();

        if (suit) {
            sb.append("#24AB15");
            sb.append(TipTexts.passThrough("套装装备"));
            sb.append("#");
            sb.append("\n");
        }
        // Each stat line is the name, a green '+value' span and ',\n'.
        if (defense != 0) {
            sb.append(TipTexts.passThrough("防御"));
            sb.append("#24AB15" + "+" + defense + "#" + ",\n");
        }
        if (speed != 0) {
            sb.append(TipTexts.passThrough("速度"));
            sb.append("#24AB15" + "+" + speed + "#" + ",\n");
        }
        // health is listed only when positive, while the other stats are listed whenever they are
        // nonzero.
        if (health > 0) {
            sb.append(TipTexts.passThrough("体质"));
            sb.append("#24AB15" + "+" + health + "#" + ",\n");
        }
        if (counter != 0) {
            sb.append(TipTexts.passThrough("抗反击"));
            sb.append("#24AB15" + "+" + counter + "#" + ",\n");
        }
        if (preventCounter != 0) {
            sb.append(TipTexts.passThrough("抗先制反击"));
            sb.append("#24AB15" + "+" + preventCounter + "#" + ",\n");
        }
        if (requiredLevel != 0) {
            sb.append(TipTexts.passThrough("需要")).append(TipTexts.passThrough("等级"));
            sb.append("#24AB15");
            sb.append(requiredLevel);
            sb.append("#");
            sb.append(",\n");
        }
        // The inherited ensureSentenceEnd handles the end of the text after the last ',\n'.
        ensureSentenceEnd(sb);
        return sb.toString();
    }

    public final String getEffectText(Skill currentEquip, Hero player) {
        // With no item worn there is nothing to compare, so the plain description is shown.
        if (currentEquip == null)
            return getDescription();

        // The cast requires the worn item to be an Equipment.
        Equipment oldEquip = (Equipment) currentEquip;
        StringBuffer sb = new StringBuffer();
        // Wearing the same id gives a single message and no comparison.
        if (this.id == oldEquip.id) {
            sb.append(TipTexts.passThrough("装备没有增强!"));
            sb.append("\n");
            return sb.toString();
        }
        // The 'Hp' pair comes from getTotalDefense, with the new value shifted by this item's
        // health minus the worn item's health.
        int oldHp = player.getTotalDefense();
        int newHp = ((player.getTotalDefense()) + health - oldEquip.health);
        // Example: agility 10 and vitality 23 give 15+10+23/5 = 29.
        int baseHp = 15 + player.agility + (player.vitality / 5);
        int oldDef = player.getDefensePower();

        int equipDefense = 0;
        // Sums defense over the equipment slots from index 1, so slot 0 is left out; it then swaps
        // the worn item's defense for this item's.
        for (int i = 1; i < player.getEquipment().length; i++) {
            equipDefense += ((Equipment) player.getEquipment()[i]).defense;
        }
        equipDefense += this.defense - oldEquip.defense;
        // Holding prop 1011 scales equipment defense by 5/4, otherwise prop 1012 scales it by 3/2,
        // and 1011 wins when both are held; for example 40 becomes 50 or 60.
        if(player.hasInInventory(GameResources.findPropById(1011)))
            equipDefense = (short) (equipDefense * 5 / 4);
        else
        if(player.hasInInventory(GameResources.findPropById(1012)))
            equipDefense = (short) (equipDefense * 3 / 2);

        // Example: baseHp 29, newHp 30 and equipDefense 50 give (29+30+50)*29/15 = 3161/15 = 210
        // after truncation.
        int newDefense = (short)((baseHp + newHp + equipDefense) * baseHp / 15);

        int oldSp = player.getTotalSpeed();
        int newSp = ((player.getTotalSpeed()) + speed - oldEquip.speed);

        int oldCounter = player.getCounterResist();
        int newCounter = ((player.getCounterResist()) + counter - oldEquip.counter);

        int oldPreventCounter = player.getPreemptResist();
        int newPreventCounter = ((player.getPreemptResist()) + preventCounter - oldEquip.preventCounter);

        // When this item completes a set with the worn pieces, the set record at firstSetId plus
        // its index is fetched, and only its defense and speed bonuses are added to the
        // predictions.
        if(GameScreen.formsSet(this, player.getEquipment())){
            SetBonus setBonus = (SetBonus) GameResources.findEntryById(GameScreen.firstSetId + GameScreen.findSetIndex(this));
            newDefense += setBonus.defenseBonus;
            newSp += setBonus.speedBonus;
        }

        // The defense and speed lines always print, and the other stats print only when they
        // change. A rise is marked 24AB15 and a fall E05A15, while an unchanged value gets no
        // color code but still gets the closing '#'.
        sb.append(TipTexts.passThrough("防御")).append(":");
        sb.append(oldDef);
        if(oldDef < newDefense)
            sb.append("#24AB15");
        else if(oldDef > newDefense)
            sb.append("#E05A15");
        sb.append("->").append(newDefense).append("#");
        sb.append("\n");
        if(oldHp != newHp){
            sb.append(TipTexts.passThrough("体质")).append(":");
            sb.append(oldHp);
            if(oldHp < newHp)
                sb.append("#24AB15");
            else
                sb.append("#E05A15");
            sb.append("->").append(newHp).append("#");
            sb.append("\n");
        }

        sb.append(TipTexts.passThrough("速度")).append(":");
        sb.append(oldSp);
        if(oldSp < newSp)
            sb.append("#24AB15");
        else if(oldSp > newSp)
            sb.append("#E05A15");
        sb.append("->").append(newSp).append("#");
        sb.append("\n");

        if(oldCounter != newCounter){
            sb.append(TipTexts.passThrough("抗反击")).append(":");
            sb.append(oldCounter);
            if(oldCounter < newCounter)
                sb.append("#24AB15");
            else
                sb.append("#E05A15");
            sb.append("->").append(newCounter).append("#");
            sb.append("\n");
        }

        if(oldPreventCounter != newPreventCounter){
            sb.append(TipTexts.passThrough("抗先制反击")).append(":");
            sb.append(oldPreventCounter);
            if(oldPreventCounter < newPreventCounter)
                sb.append("#24AB15");
            else
                sb.append("#E05A15");
            sb.append("->").append(newPreventCounter).append("#");
            sb.append("\n");
        }

        if(suit != oldEquip.suit){
            sb.append(TipTexts.passThrough("套装装备")).append(":");
            if(suit){
                sb.append(TipTexts.passThrough("否"));
                sb.append("#24AB15");
                sb.append("->").append(TipTexts.passThrough("是"));
            }else{
                sb.append(TipTexts.passThrough("是"));
                sb.append("#E05A15");
                sb.append("->").append(TipTexts.passThrough("否"));
            }
            sb.append("#");
            sb.append("\n");
        }

        // The requirement is compared with the worn item's value, and a higher requirement is
        // marked with the 24AB15 code.
        if (requiredLevel != oldEquip.requiredLevel){
            sb.append(TipTexts.passThrough("要求等级")).append(":");
            sb.append(oldEquip.requiredLevel);
            if(requiredLevel > oldEquip.requiredLevel)
                sb.append("#24AB15");
            else
                sb.append("#E05A15");
            sb.append("->").append(requiredLevel).append("#");
            sb.append("\n");
        }

        ensureSentenceEnd(sb);
        return sb.toString();
    }

    public final byte getRange() {
        return paletteNumber;
    }
}

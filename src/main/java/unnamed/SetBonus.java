/*
 * Describes one equipment set: the hero it belongs to, five piece ids, and attack, defense and
 * speed bonuses, all read after the shared header of a binary record. Equipment.getEffectText
 * fetches one by id when an item completes a set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Set bonus record. Only defenseBonus and speedBonus are applied in the equipment
 * comparison.
 */
public final class SetBonus extends Skill {
    public byte heroId;
    public short weaponId;
    public short headId;
    public short bodyId;
    public short handId;
    public short feetId;
    public short attackBonus;
    /*防御加成*/
    public short defenseBonus;
    /*速度加成*/
    public short speedBonus;

    public SetBonus(byte type) {
        super(type);
        // heroId stays -1 until read; the ids and bonuses start at 0.
        this.heroId = -1;
        this.weaponId = 0;
        this.headId = 0;
        this.bodyId = 0;
        this.handId = 0;
        this.feetId = 0;
        this.attackBonus = 0;
        this.defenseBonus = 0;
        this.speedBonus = 0;
    }

    @Override
    public final void read(DataInputStream dis) throws IOException {
        // The sequence of byte and short reads must match the record layout, since each read
        // shifts every later field.
        super.readBase(dis);
        this.heroId = dis.readByte();
        this.weaponId = dis.readShort();
        this.headId = dis.readShort();
        this.bodyId = dis.readShort();
        this.handId = dis.readShort();
        this.feetId = dis.readShort();
        this.attackBonus = dis.readShort();
        this.defenseBonus = dis.readShort();
        this.speedBonus = dis.readShort();
    }

    @Override
    public final void write(DataOutputStream dos) {
    }
}

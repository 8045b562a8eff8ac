package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Set bonus record. Only defenseModifier and speedModifier are applied in the equipment
 * comparison.
 */
public final class SetBonus extends Skill {
    public byte type2;
    public short attackBonus;
    public short defenseBonus;
    public short speedBonus;
    public short healthBonus;
    public short counterBonus;
    public short preventCounterBonus;
    /*防御加成*/
    public short defenseModifier;
    /*速度加成*/
    public short speedModifier;

    public SetBonus(byte type) {
        super(type);
        this.type2 = -1;
        this.attackBonus = 0;
        this.defenseBonus = 0;
        this.speedBonus = 0;
        this.healthBonus = 0;
        this.counterBonus = 0;
        this.preventCounterBonus = 0;
        this.defenseModifier = 0;
        this.speedModifier = 0;
    }

    @Override
    public final void read(DataInputStream dis) throws IOException {
        super.readBase(dis);
        this.type2 = dis.readByte();
        this.attackBonus = dis.readShort();
        this.defenseBonus = dis.readShort();
        this.speedBonus = dis.readShort();
        this.healthBonus = dis.readShort();
        this.counterBonus = dis.readShort();
        this.preventCounterBonus = dis.readShort();
        this.defenseModifier = dis.readShort();
        this.speedModifier = dis.readShort();
    }

    @Override
    public final void write(DataOutputStream dos) {
    }
}

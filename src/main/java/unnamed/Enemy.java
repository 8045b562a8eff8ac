/*
 * Combat opponent built from a binary record. readFrom fills stats, attributes and up to three
 * martial skills in a fixed field order, then caps attack, defence and speed. In battle,
 * chooseSkill picks an index that getSkill resolves, and calcFinalDamage turns attack, multiplier
 * and the target's defence into hit damage. cycleIndex and targetSlot are per-enemy turn state
 * that callers reach through the getters and setters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Enemy extends Hero {
    public int expReward,dropChance,dropGroup;
    public short multiplier,goldReward;
    public byte aiType,damageReduction;
    private byte typeMask,lastSkillUses,attributeMaxMask, cycleIndex ;
    private int lastSkillHpPercent;

    private boolean piercing,alwaysCounters;
    private byte targetSlot ;
    private Vector skills;

    public final byte getCycleIndex() {
        return cycleIndex;
    }
    public final void advanceCycle() {
        // Wraps over skills.size() + 1 positions, so with two skills it runs 0, 1, 2, 0.
        ++cycleIndex;
        cycleIndex%=skills.size() + 1;
    }
    public final int getTargetSlot() {
        return targetSlot ;
    }
    public final void setTargetSlot(byte slot) {
        targetSlot = slot;
    }
    public Enemy() {
        expReward=0;
        lastSkillHpPercent=aiType=lastSkillUses=0;
        goldReward=multiplier=0;
        skills=new Vector();
        cycleIndex=0;
        targetSlot=-1;
        dropGroup=-1;
        dropChance=0;
        attributeMaxMask=damageReduction=0;
        kind=3;
    }
    public final void readFrom(DataInputStream in) throws IOException {
        id=in.readShort();
        name=in.readUTF();
        level=in.readByte();
        bodyWidth=in.readByte();
        bodyHeight=in.readByte();
        resName="r"+in.readShort();
        piercing=in.readBoolean();
        rank=in.readByte();
        alwaysCounters=in.readBoolean();
        aiType=in.readByte();
        hp=maxHp=in.readInt();
        attackPower=in.readShort();
        multiplier=in.readShort();
        defensePower=in.readInt();
        damageReduction=in.readByte();
        power=in.readShort();
        totalSpeed=in.readShort();
        counterChance=in.readByte();
        counterResist=in.readByte();
        preemptChance=in.readByte();
        preemptResist=in.readByte();
        typeMask=in.readByte();
        setAllAttributes( typeMask);
        attributeMaxMask=in.readByte();
        raiseAttributesFromMask(attributeMaxMask);
       
        // All three skill ids are read even when one resolves to null, which keeps the stream
        // aligned. Unresolved ids are not added, so the list holds zero to three skills.
        for(int i=0;i<3;++i) {
            MartialSkill npc=
                    GameResources.
                    getMartialSkillById(in.readShort());
            if (npc!=null){
                skills.addElement(npc);
            }
        }
        lastSkillUses=in.readByte();
        lastSkillHpPercent=in.readByte();
        expReward=in.readShort();
        goldReward=in.readShort();
        dropGroup=in.readShort();
        dropChance=in.readByte();
        // These two values are read and discarded only to move past them in the record.
        in.readShort();
        in.readByte();
        //所有状态上限
        attackPower = (short)Math.min(attackPower, GameLimits.maxTime);
        // Each cap takes the minimum with the GameLimits value and then narrows the result to
        // short.
        defensePower = (short)Math.min(defensePower, GameLimits.maxItems);
        totalSpeed = (short)Math.min(totalSpeed, GameLimits.maxAgility);
    }
    private void raiseAttributesFromMask(int bitmask) {
        if (bitmask==0) {
            return;
        }
        // Bit i of the mask raises attribute i to a maximum of 100. Mask 5 raises attributes 0 and
        // 2, and bits at or above attributeValues.length are ignored.
        for(int i=attributeValues.length - 1;i>=0;--i){
            if (((bitmask>>i)&1)==0){
                continue;
            }
            setAttributeMax(i,(byte) 100);
        }
    }
    public final int chooseSkill() {
        if (skills.size()<=0){
            return -1;
        }
        // Below lastSkillHpPercent of max hp, the last skill is forced while lastSkillUses remain;
        // otherwise a random skill is chosen.
        if (hp<maxHp*lastSkillHpPercent/100
                &&lastSkillUses>0){
            // Example: maxHp 200 and lastSkillHpPercent 30 give a threshold of 60, so at hp 59 the
            // last skill is returned and one use is spent.
            lastSkillUses--;
            return skills.size()-1;
        }
        return GraphicsUtil
                .randomInt(skills.size()-1);
    }
    public final MartialSkill getSkill(int index) {
        if (index < 0
                || index>=skills.size()
                || skills.size()==0){
            return null;
        }
        return (MartialSkill) skills
                    .elementAt(index);
    }
    public final boolean canAct() {
        return piercing;
    }
    public final boolean alwaysCounters(){
        return alwaysCounters;
    }
    @Override
    public final int getCriticalChance() {
        return 0;
    }
    public final boolean rollCritical() {
        return GraphicsUtil.randomInt(100)
                < 0;
    }
    public final int calcDamage(Hero target) {
        if (target == null) {
                return 0;
        }
        int def=target.getDefensePower();
        int attack=getAttackPower();

        // Raw damage is attack times multiplier minus the target's defence, with a floor of 1.
        // Attack 20, multiplier 3 and defence 50 give 10.
        return Math.max(1, attack*multiplier-def);
    }
    public final short getDamageReduction(){
        return damageReduction;
    }
    public final int calcFinalDamage(Hero target) {
        if (target == null) {
                return 0;
        }
        int dmg=calcDamage(target);
       
        // A floor of a quarter of attack power; with attack 20 the floor is 5, so the 10 above
        // stays.
        if (dmg < getAttackPower() / 4) {
            dmg=getAttackPower() / 4;
        }
        // A selected target takes half damage, and the flag is cleared so the halving applies to
        // one hit only.
        if (target.isSelected()) {
            dmg/=2;
            target.setSelected(false);
        }
        // The result is scaled by a percentage from randomRange(97, 103), with a floor of 1; for
        // example, 10 at 97 percent becomes 9.
        return Math.max(1,
                dmg * GraphicsUtil.randomRange(97, 103)/100);
    }

}

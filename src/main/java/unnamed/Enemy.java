package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Enemy extends Hero {
    public int cost,group,target;
    public short multiplier,bonus;
    public byte rarity,level4;
    private byte typeMask,extraTurns,extraMask, cycleIndex ;
    private int threshold;

    private boolean piercing,counterable;
    private byte selectedIndex ;
    private Vector skills;

    public final byte processExp() {
        return cycleIndex;
    }
    public final void advanceCycle() {
        ++cycleIndex;
        // Cycles 0..size inclusive, one past the last skill, e.g. 3 skills give 0,1,2,3,0.
        cycleIndex%=skills.size() + 1;
    }
    public final int getSelectedIndex() {
        return selectedIndex ;
    }
    public final void setSelectedIndex(byte id) {
        selectedIndex = id;
    }
    public Enemy() {
        cost=0;
        threshold=rarity=extraTurns=0;
        bonus=multiplier=0;
        skills=new Vector();
        cycleIndex=0;
        selectedIndex=-1;
        target=-1;
        group=0;
        extraMask=level4=0;
        direction=3;
    }
    /**
     * Read order must match the resource layout exactly; the final short and byte are read only to
     * skip them.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        slot=in.readShort();
        name=in.readUTF();
        level=in.readByte();
        targetX=in.readByte();
        targetY=in.readByte();
        resName="r"+in.readShort();
        piercing=in.readBoolean();
        rank=in.readByte();
        counterable=in.readBoolean();
        rarity=in.readByte();
        hp=maxHp=in.readInt();
        attackPower=in.readShort();
        multiplier=in.readShort();
        defensePower=in.readInt();
        level4=in.readByte();
        power=in.readShort();
        totalSpeed=in.readShort();
        hitChance=in.readByte();
        dodgeChance=in.readByte();
        critChance=in.readByte();
        critResist=in.readByte();
        typeMask=in.readByte();
        setAllAttributes( typeMask);
        extraMask=in.readByte();
        addSkillsFromMask(extraMask);
       
        // Exactly three skill ids are always read; unknown ids are dropped, so the list can hold
        // fewer.
        for(int i=0;i<3;++i) {
            SkillEffect2 npc=
                    GameResources.
                    getNpcById(in.readShort());
            if (npc!=null){
                skills.addElement(npc);
            }
        }
        extraTurns=in.readByte();
        threshold=in.readByte();
        cost=in.readShort();
        bonus=in.readShort();
        target=in.readShort();
        group=in.readByte();
        in.readShort();
        in.readByte();
        //所有状态上限
        attackPower = (short)Math.min(attackPower, GameLimits.maxTime);
        defensePower = (short)Math.min(defensePower, GameLimits.maxItems);
        totalSpeed = (short)Math.min(totalSpeed, GameLimits.maxAgility);
    }
    private void addSkillsFromMask(int bitmask) {
        if (bitmask==0) {
            return;
        }
        // Each set bit i in the mask raises attribute i's maximum to 100.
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
        // Below threshold percent of max hp, the last skill is forced while extraTurns remain;
        // otherwise a random skill is chosen.
        if (hp<maxHp*threshold/100
                &&extraTurns>0){
            extraTurns--;
            return skills.size()-1;
        }
        return GraphicsUtil
                .randomInt(skills.size()-1);
    }
    public final SkillEffect2 getSkill(int levelIndex) {
        if (levelIndex < 0
                || levelIndex>=skills.size()
                || skills.size()==0){
            return null;
        }
        return (SkillEffect2) skills
                    .elementAt(levelIndex);
    }
    public final boolean canAct() {
        return piercing;
    }
    public final boolean hasSpecialAbility(){
        return counterable;
    }
    @Override
    public final int getAttackRange() {
        return 0;
    }
    public final boolean rollDodge() {
        // The comparison is against 0, so this returns true only if randomInt can return a
        // negative value.
        return GraphicsUtil.randomInt(100)
                < 0;
    }
    public final int calcDamage(Hero effectTarget) {
        if (effectTarget == null) {
                return 0;
        }
        int def=effectTarget.getDefensePower();
        int value=getAttackPower();

        // Damage is at least 1, e.g. attack 20, multiplier 3, defense 50 gives 10.
        return Math.max(1, value*multiplier-def);
    }
    public final short getLevel2(){
        return (short)level4;
    }
    public final int calcFinalDamage(Hero effectTarget) {
        if (effectTarget == null) {
                return 0;
        }
        int dmg=calcDamage(effectTarget);
       
        // A quarter of attack sets the minimum, then a selected target halves damage and its
        // selected flag is cleared, and a 97-103% roll is applied, but never below 1.
        if (dmg < getAttackPower() / 4) {
            dmg=getAttackPower() / 4;
        }
        if (effectTarget.isSelected()) {
            dmg/=2;
            effectTarget.setSelected(false);
        }
        return Math.max(1,
                dmg * GraphicsUtil.randomRange(97, 103)/100);
    }

}

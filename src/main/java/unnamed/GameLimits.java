/*
 * Holds the game's upper and lower bounds for money, experience, level, stats, time, item counts,
 * HP changes and chance, all as static fields that are not final.
 */
package unnamed;

public final class GameLimits
{
	public static int maxMoney=999999;
	public static int maxExp=999999;
	public static int maxExpGained=99999;
	public static byte maxLevel=60;
	public static int maxScore=999999;
	public static short maxHp=9999;
	public static short maxMp=9999;
	public static short maxAttack=9999;
	public static short maxDefense=9999;
	public static short maxAgility=9999;
	public static short maxLevelCap=999;
	public static int maxTime=99999;
	public static short maxItems=9999;
	public static int maxHpChange=99999;
	public static short minHpChange=1;
	public static byte maxChance=99;
	public static byte minChance=1;     
}

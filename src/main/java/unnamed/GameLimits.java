package unnamed;

public final class GameLimits
{
	/**
	 * Upper and lower bounds for game values; shorts and bytes limit how high each may be raised.
	 */
	public static int maxMoney=999999;
	public static int maxExp=999999;
	public static int maxStack=99999;
	public static byte maxSpeed=60;
	public static int maxScore=999999;
	public static short maxHp=9999;
	public static short maxMp=9999;
	public static short maxAttack=9999;
	public static short maxDefense=9999;
	public static short maxAgility=9999;
	public static short maxLevelCap=999;
	public static int maxTime=99999;
	public static short maxItems=9999;
	public static int maxSteps=99999;
	public static short minLevel=1;
	/**
	 * Despite its name this value is 99, above minSpeed and other minimums.
	 */
	public static byte minStack=99;
	public static byte minSpeed=1;     
}

/*
 * Base for objects placed on the map. Each has a position in units where one cell is 16 wide, a
 * facing, a visibility flag and links into a doubly linked list kept in ascending y order.
 * Directions are coded 0 = x increasing, 1 = x decreasing, 2 = y increasing and 3 = y decreasing,
 * and 4 is returned or stored for no direction. move, getNextCell, opposite and turn all use this
 * coding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MapObject
{
	private static byte TURN_RIGHT=1;
	private static byte TURN_LEFT=2;
	/**
	 * Cyclic order used by turn: a right turn steps forward through it and a left turn steps back,
	 * e.g. right from 2 gives 1, and left from 3 gives 1.
	 */
	private static byte[] TURN_ORDER={3,0,2,1};
	public short id=-1;
	public byte kind=-1;
	public int x,y;
	public int bodyWidth=0;
	public int bodyHeight=0;
	/**
	 * Starts at 4, so getNextCell returns the object's own cell until setFacing is called with a
	 * value from 0 to 3.
	 */
	protected int facing=4;
	public boolean visible=true;
	public int lastStepDir=4;
	public boolean flipped=false;
	/**
	 * Neighbours in the y-sorted list that insertSorted maintains.
	 */
	public MapObject prev=null;
	public MapObject next=null;
	public MapObject(byte kind)
	{
		this.kind=kind;
	}
	/**
	 * Out-of-range values are ignored; facing 0 also flips the sprite and facing 1 clears the
	 * flip.
	 */
	public void setFacing(int f)
	{
		if(f<0||f>3)
		{
			return;
		}
		switch(f)
		{
		case 0:
			flipped=true;
			break;
		case 1:
			flipped=false;
			break;
		}
		facing=f;
	}
	public final int getFacing()
	{
		return facing;
	}
	public final void move(int f,int dp)
	{
		switch(f)
		{
		case 0:
			x+=dp;
			break;
		case 1:
			x-=dp;
			break;
		case 2:
			y+=dp;
			break;
		case 3:
			y-=dp;
			break;
		}
	}
	public final int[] getNextCell()
	{
		int px=this.getCellX();
		int py=this.getCellY();
		switch(facing)
		{
		case 0:
			px++;
			break;
		case 1:
			px--;
			break;
		case 2:
			py++;
			break;
		case 3:
			py--;
			break;
		}
		int[] v=new int[2];
		v[0]=px;
		v[1]=py;
		return v;
	}
	/**
	 * Integer division truncates toward zero, e.g. x 35 is cell 2.
	 */
	public final int getCellX()
	{
		return x/16;
	}
	public final int getCellY()
	{
		return y/16;
	}
	public abstract void draw(Graphics g,int sx,int sy);
	/**
	 * Returns the reverse direction, or 4 for a code outside 0 to 3.
	 */
	public static byte opposite(int fc)
	{
		switch(fc)
		{
		case 0:
			return 1;
		case 1:
			return 0;
		case 2:
			return 3;
		case 3:
			return 2;
		}
		return 4;
	}
	public static int turn(int face,int type)
	{
		int selected=0;
		for(selected=0;selected<TURN_ORDER.length&&face!=TURN_ORDER[selected];selected++);
		// An unknown face, or a type other than TURN_RIGHT or TURN_LEFT, gives 4.
		if(selected>=TURN_ORDER.length)
		{
			return 4;
		}
		if(type==TURN_RIGHT)
		{
			int pos=(selected+1)%TURN_ORDER.length;
			return TURN_ORDER[pos];
		}
		else if(type==TURN_LEFT)
		{
			int pos=(selected-1+TURN_ORDER.length)%TURN_ORDER.length;
			return TURN_ORDER[pos];
		}
		return 4;
	}
	public static int distance(MapObject mo1,MapObject mo2)
	{
		// A missing object gives distance 0.
		if(mo1==null||mo2==null)
		{
			return 0;
		}
		return GraphicsUtil.manhattanDistance(mo1.x,mo1.y,mo2.x,mo2.y);
	}
	/**
	 * Moves mo to its place in the list headed by list, keeping ascending y, and returns the head,
	 * which may have changed.
	 */
	public static MapObject insertSorted(MapObject list,MapObject mo)
	{
		// When mo is the head: if its y is no greater than its successor's, the list is returned
		// unchanged; otherwise the head advances and the old head is reinserted.
		while(list!=null&&mo!=null&&list==mo)
		{
			if(list.next==null||list.next.y>=list.y)
			{
				return list;
			}
			mo=list;
			list=list.next;
		}
		if(mo==null)
		{
			return list;
		}
		// Unlinks mo from wherever it sits before reinserting it.
		if(mo.prev!=null)
		{
			mo.prev.next=mo.next;
		}
		if(mo.next!=null)
		{
			mo.next.prev=mo.prev;
		}
		mo.next=null;
		mo.prev=null;
		if(list==null)
		{
			list=mo;
			return list;
		}
		// Equal y goes before existing nodes, so an object with the head's y becomes the new head.
		if(mo.y<=list.y&&mo!=list)
		{
			list.prev=mo;
			mo.next=list;
			list=mo;
			return list;
		}
		MapObject now=list;
		// Inserts before the first node whose y is at least mo.y; for example, mo with y 20 going
		// into 10, 20, 30 lands between 10 and 20. If no such node exists, mo is appended at the
		// tail.
		while(now.next!=null)
		{
			if(mo.y<=now.next.y)
			{
				mo.next=now.next;
				now.next.prev=mo;
				now.next=mo;
				mo.prev=now;
				return list;
			}
			now=now.next;
		}
		mo.prev=now;
		now.next=mo;
		return list;
	}
}

/*
 * Base for child elements that have a position and size and draw themselves at a given offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ChildWidget
{
	public int x=0;
	public int y=0;
	public int width=0;
	public int height=0;
	public ChildWidget(int type)
	{
	}
	public abstract void draw(Graphics g,int x,int y);
}

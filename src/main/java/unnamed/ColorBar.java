/*
 * Paints the shared palette as a stack of 1 px horizontal lines, one per colour, so the widget's
 * height equals the colour count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorBar extends ChildWidget
{

	public ColorBar()
	{
		super(5);
		this.height = COLOR_COUNT;
	}
	
	public final void draw(Graphics g, int offsetX, int offsetY)
	{
	    // Each line starts 3 px in from the left and ends 4 px short of the right edge.
	    final int lineWidth = this.width - 7;
	    offsetX += 3;
	    for (int index = 0; index < ColorBar.colors.length; ++index) {
	        g.setColor(ColorBar.colors[index]);
	        g.drawLine(offsetX, offsetY + index, offsetX + lineWidth, offsetY + index);
	    }
	}
	
	private static int[] colors = Actor.paletteA;
	public static final int COLOR_COUNT = colors.length;
}

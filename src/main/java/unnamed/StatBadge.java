/*
 * Map object that draws a value centred above its point. Kind 5, set by the icon constructors,
 * draws the amount with a digit image or in black text. Kind 7 draws an outlined label, and kind 4
 * draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatBadge extends MapObject {
	private int amount = 0;
	private Image icon = null;
	private Image overlayIcon = null;
	public int offsetX = 0;
	private int alpha = 0;
	public int offsetY = 0;
	public int width = 0;
	public int height = 0;
	private String label = null;
	public StatBadge(String label, int amount) {
		super((byte)7);
		this.label = label;
		this.amount = amount;
	}

	public StatBadge(int amount, Image icon) {
		super((byte)5);
		this.amount = amount;
		this.icon = icon;
	}

	public StatBadge(int amount, Image icon, Image overlayIcon) {
		super((byte)5);
		this.amount = amount;
		this.icon = icon;
		this.overlayIcon = overlayIcon;
	}

	public final void draw(Graphics g, int x, int y) {
		switch(this.kind) {
			case 4:
				break;
			case 5:
				if(this.overlayIcon != null) {
					// The overlay is centred half an icon height above y, over the number drawn
					// bottom-centred at y.
					GraphicsUtil.drawImage(g, this.overlayIcon, 0, x, y - this.icon.getHeight() / 2, 3);
				}

				if(this.icon != null) {
					GraphicsUtil.drawNumber(g, this.icon, this.amount, x, y, 33);
				}
				else {
					g.setColor(0);
					g.drawString("" + this.amount, x, y, 33);
				}
				break;
			case 7:
				if(this.label != null) {
					Sprite.drawOutlinedText(g, 0, this.amount, this.label, x, y, 33);
				}
		}

	}
}

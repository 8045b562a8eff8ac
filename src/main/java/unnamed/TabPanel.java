package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Main menu opened by the left soft key on the map: a 20 px strip with one icon per tab page
 * (the page's icon, or its selectedIcon while chosen) above the page area. The home page given to the
 * constructor (the party overview) comes before the first tab. On the strip 52/54 choose the
 * page, 53 or -6 enter it, and -7 closes the menu; inside a page the keys go to the page, and a -7
 * the page does not take returns to the strip. The menu also closes when a page asks the map to
 * reload or to leave (GameScreen.reloadPending / abortRequested, set by SystemMenu).
 */
public final class TabPanel extends Actor
{

	public TabPanel(Widget home, int x, int y, int width, int height)
	{
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
		this.home = home;
		// The home page is laid out like a tab but is not in tabs, so it has no icon on the strip
		// and is not counted.
		this.attach(home);
		this.fillColor = 15517028;
		this.rightSoftKeyIcon = 1;
	}

	/**
	 * Adds a page; it is laid out once here, below the strip.
	 */
	public final void addTab(Widget page)
	{
		if (page != null) {
			this.attach(page);
			this.tabs.addElement(page);
		}
	}

	private void attach(Widget page)
	{
		if (page != null) {
			page.x = 0;
			page.y = 20;
			page.width = this.width;
			// The page height leaves out the 20 px strip and a 3 px bottom margin. For example, a
			// panel 200 high gives pages 177 high.
			page.height = this.height - 20 - 3;
			page.window = this;
			page.update();
		}
	}

	private Widget current()
	{
		if (this.selected < 0) {
			return this.home;
		}
		return (Widget) this.tabs.elementAt(this.selected);
	}

	private void select(int index)
	{
		// The old page is hidden before selected changes, because current() reads selected.
		Widget page = this.current();
		if (page != null) {
			page.hide();
		}
		this.selected = index;
		page = this.current();
		if (page != null) {
			page.show();
		}
	}

	public final void show()
	{
		super.show();
		Widget page = this.current();
		if (page != null) {
			page.show();
		}
	}

	public final void hide()
	{
		Widget page = this.current();
		if (page != null) {
			page.hide();
		}
		// This is the reverse of show: the page is hidden first, then the panel.
		super.hide();
	}

	public final boolean handleKey(int key, int heldKey)
	{
		if (this.inPage) {
			boolean used = this.current().handleKey(key, heldKey);
			// Returning true closes the menu once the page has asked for a reload or to leave.
			// This is checked after the page has had the key.
			if (GameScreen.instance.reloadPending || GameScreen.instance.abortRequested) {
				return true;
			}
			// A -7 the page did not use returns to the strip, and the same tab stays chosen.
			if (!used && key == -7) {
				this.inPage = false;
			}
			return false;
		}
		int count = this.tabs.size();
		switch (key) {
		case -7:
			return true;
		case 52:
			if (count > 0) {
				// Moving left wraps both ways. With 3 tabs, home (-1) goes to tab 2, and tab 0
				// goes to home.
				this.select(this.selected - 1 < -1 ? count - 1 : this.selected - 1);
			}
			break;
		case 54:
			if (count > 0) {
				// Moving right from the last tab wraps to home (-1).
				this.select(this.selected + 1 >= count ? -1 : this.selected + 1);
			}
			break;
		case -6:
		case 53:
			// The home page cannot be entered. Its keys arrive through the default branch instead.
			if (this.selected >= 0) {
				this.inPage = true;
			}
			break;
		default:
			// The home page only pages through the party (50/56).
			if (this.selected < 0 && this.home != null) {
				this.home.handleKey(key, heldKey);
			}
			break;
		}
		return false;
	}

	public final void draw(Graphics g, int x, int y)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, this.width, this.height);
		if (this.background != null) {
			GraphicsUtil.drawImageRegion(g, this.background, 0, 0, this.background.getWidth(), this.background.getHeight(), 0, x + this.width / 2, y + this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.setColor(this.fillColor);
			g.fillRect(x, y, this.width, this.height);
		}
		// Tab strip: each page's icon centred in an equal share of the width.
		int count = this.tabs.size();
		if (count > 0) {
			// Integer division leaves the remainder unused at the right. For example, width 176
			// with 3 tabs gives 58 px slots and 2 px spare.
			int slot = this.width / count;
			for (int i = 0; i < count; i++) {
				Widget page = (Widget) this.tabs.elementAt(i);
				int cx = x + slot * i + slot / 2;
				if (i == this.selected && page.selectedIcon != null) {
					g.drawImage(page.selectedIcon, cx, y + 10, Graphics.HCENTER | Graphics.VCENTER);
				} else if (page.icon != null) {
					g.drawImage(page.icon, cx, y + 10, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (i == this.selected && !this.inPage) {
					GraphicsUtil.drawBorderCorners(g, x + slot * i + 1, y + 1, slot - 2, 18);
				}
			}
		}
		// The clip is restored before the page paints, so page drawing is not held to the panel's
		// rectangle.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		Widget page = this.current();
		if (page != null) {
			page.paint(g, x + page.x, y + page.y);
		}
		if (this.background == null) {
			GraphicsUtil.drawFrame(g, x, y, this.width - 1, this.height - 1);
			GraphicsUtil.drawCorneredFrame(g, Actor.dialogCornerImage, x, y, this.width, this.height);
		}
	}

	private Widget home = null;
	private Vector tabs = new Vector();
	/**
	 * Index of the chosen tab page; -1 is the home page.
	 */
	private int selected = -1;
	/**
	 * True while the keys go to the chosen page instead of the strip.
	 */
	private boolean inPage = false;
}

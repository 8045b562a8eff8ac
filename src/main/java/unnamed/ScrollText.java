/*
 * Shows word-wrapped text in a box, scrolled a line at a time. setText counts the wrapped lines
 * for the width less a 4-pixel margin. draw shifts the text up by scrollPos lines and puts a
 * scroll bar in that margin when the lines overflow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollText extends ChildWidget {
	public int scrollPos;
	public int color;
	private String text;
	private int lineCount;
	public ScrollText() {
		super((byte)1);
		this.scrollPos = 0;
		this.color = 4601904;
		this.text = null;
		this.lineCount = 0;
	}

	public final void setText(String text) {
		this.text = text;
		this.lineCount = GraphicsUtil.countLines(text, this.width - 4);
	}

	public final boolean advanceScroll() {
		if(this.text == null) {
			return false;
		}
		else {
			int visibleLines;
			// Stops once the view reaches the last line: height 40 and font height 10 show 4
			// lines, so with 6 lines scrollPos stops at 2.
			if((visibleLines = this.height / GraphicsUtil.fontHeight) + this.scrollPos < this.lineCount) {
				++this.scrollPos;
				return true;
			}
			else {
				return false;
			}
		}
	}

	public final void draw(Graphics g, int x, int y) {
		if(this.text == null) {
			return;
		}
		else {
			int visibleLines;
			if((visibleLines = this.height / GraphicsUtil.fontHeight) == 0) {
				return;
			}
			else {
				boolean scrollable = visibleLines < this.lineCount;
				GraphicsUtil.drawWrappedText(g, this.text, this.color, y - this.scrollPos * GraphicsUtil.fontHeight, x, y, this.width - 4, this.height);
				if(scrollable) {
					GraphicsUtil.drawProgressBar(g, this.lineCount - visibleLines, this.scrollPos, x + this.width - 4, y, this.height);
				}

			}
		}
	}
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Message box drawn with its own gradient panel, text area and framed border instead of the base
 * look.
 */
final class PanelWindow extends MessageBox2 {

	public PanelWindow(String text, long autoClose) {
		super(text, autoClose);
	}

	public final void draw(Graphics g, int x, int y) {
		// The panel is widened by 7 and starts 3 left and 4 up so the frame drawn after it sits
		// just outside the text.
		GraphicsUtil.drawGradientRoundRect(g, 16118217, this.x - 3, this.y - 4, this.width + 7, this.height + 5);

		// textY - 6 below equals this.y, so the text box starts at the top of the panel.
		int textY = this.y + 3 + 3;
		GraphicsUtil.drawTextBox(g, getText(), 7425361, textY - 6, this.x + 12, textY - 6, this.width - 12,
				this.height);

		GraphicsUtil.drawInvertedImageFrame(g, GameResources.lockImage, this.x - 3, this.y - 4, this.width + 7,
				this.height + 6);

	}
}

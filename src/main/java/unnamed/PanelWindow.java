package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Message box drawn with its own gradient panel, text area and framed border instead of the base
 * look.
 */
final class PanelWindow extends Toast {

	public PanelWindow(String text, long timeout) {
		super(text, timeout);
	}

	public final void draw(Graphics g, int x, int y) {
		// The panel is widened by 7 and starts 3 left and 4 up so the frame drawn after it sits
		// just outside the text.
		GraphicsUtil.drawGradientRoundRect(g, 16118217, this.posX - 3, this.posY - 4, this.width + 7, this.height + 5);

		// textY - 6 below equals this.posY, so the text box starts at the top of the panel.
		int textY = this.posY + 3 + 3;
		GraphicsUtil.drawWrappedText(g, getText(), 7425361, textY - 6, this.posX + 12, textY - 6, this.width - 12,
				this.height);

		GraphicsUtil.drawCorneredRoundFrame(g, GameResources.panelCornerImage, this.posX - 3, this.posY - 4, this.width + 7,
				this.height + 6);

	}
}

/*
 * Dialog panel fixed along the bottom of the screen, four text lines tall, with an optional title
 * tab above one corner and an optional portrait near its right end. draw paints the striped,
 * bordered frame, wraps the body text starting at textY and records whether all of it fitted;
 * handleKey then either scrolls the text up a line per confirm key or, once it fits, returns true.
 * Flag bit 4 moves the background image to the right and the title tab to the left.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox extends Actor {
    private static int lineCount = 4;
    private String title = null;
    private Animation portrait = null;
    private int flags = 0;
    private int textY = 0;
    private int textTargetY = 0;
    private int titleWidth = 0;
    private static int titleHeight = GraphicsUtil.fontHeight + 5;
    private String body = null;
    private boolean textFits = false;

    public MessageBox(String title, String body, Animation portrait, int flags) {
        super();
        if (title != null) {
            this.title = title;
            this.titleWidth = GraphicsUtil.smallFont.stringWidth(title) + 15;
        }
        this.body = body;
        this.portrait = portrait;
        this.flags = flags;
        // With fontHeight 12 the box is 58 high and starts 58 pixels above the bottom of the
        // screen, with text beginning 5 pixels lower.
        this.posY = GameScreen.screenHeight - (this.height = (GraphicsUtil.fontHeight * lineCount) + 10);
        this.textY = this.posY + 5;
        this.textTargetY = this.textY;
        this.width = GameScreen.screenWidth;
        this.background = GraphicsUtil.loadImage("/dialogbg.png");
    }

    /**
     * Also advances the portrait animation, so it only animates while keys are being polled.
     * Confirm keys are 53 or 56 pressed, or 48 held; holding 0 therefore pages on after each
     * scroll finishes.
     */
    public final boolean handleKey(int key, int heldKey) {
        if (this.portrait != null) {
            this.portrait.update();
        }
        // While a scroll is animating, textY moves toward textTargetY and keys are ignored.
        if (this.textTargetY != this.textY) {
            this.textY = GraphicsUtil.approach(this.textY, this.textTargetY);
            return false;
        }
        if ((key == 53) || (heldKey == 48) || (key == 56)) {
            if (!this.textFits) {
                // scroll the text up by one line
                this.textTargetY = this.textY - GraphicsUtil.fontHeight;
            } else {
                return true;
            }
        }
        return false;
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.portrait != null) {
            this.portrait.paint(g, (this.posX + this.width) - 85, this.posY - 48);
        }
        int cx= g.getClipX();
        int cy= g.getClipY();
        int cw= g.getClipWidth();
        int ch= g.getClipHeight();
        g.clipRect(x, y, this.width, this.height);
        // Stripes alternate colors row by row from row 2; the loop runs to the saved clip height,
        // and the clipRect above keeps the lines inside the box.
        for (int i= 2; i < ch; i++) {
            if ((i % 2) == 1) {
                g.setColor(0xeecc94);
            } else {
                g.setColor(0xf5ece6);
            }
            g.drawLine(x, y + i, x + cw, y + i);
        }
        g.setColor(0x6c2e3f);
        g.drawRect(x, y, cw - 1, ch - y - 1);
        g.drawRect(x + 1, y + 1, cw - 3, ch - y - 3);
        g.fillRect(x + 2, (y + this.height) - 4, 2, 2);
        g.fillRect((x + this.width) - 4, y + 2, 2, 2);
        g.fillRect((x + this.width) - 4, (y + this.height) - 4, 2, 2);
        g.setColor(0xd3aa86);
        g.fillRect(x + 2, y + 2, 2, this.height - 6);
        g.fillRect((x + this.width) - 4, y + 4, 2, this.height - 8);
        g.fillRect(x + 4, (y + this.height) - 4, this.width - 8, 2);
        g.fillRect(x + 4, y + 2, this.width - 8, 2);
        if ((this.flags & 4) != 0) {
            GraphicsUtil.drawImage(g, this.background, 0, (x + this.width) - 5, (y + this.height) - 3, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            GraphicsUtil.drawImage(g, this.background, 2, x + 5, (y + this.height) - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Restores the caller's clip before the text and title, so the title tab above the box is
        // not cut off.
        g.setClip(cx, cy, cw, ch);
        int textX = this.posX + 9;
        if ((this.flags & 8) == 0) {
            textX= this.posX + 9;
        }
        int textWidth= this.width - 18;
        // The result decides whether handleKey closes the box or scrolls it.
        this.textFits= GraphicsUtil.drawWrappedText(g, this.body, 0, this.textY, textX, this.posY + 5, textWidth, this.height - 10);
        if (this.title != null) {
            if ((this.flags & 4) != 0) {
                this.drawTitle(g, this.posX, this.posY - titleHeight);
            } else {
                this.drawTitle(g, (this.posX + this.width) - this.titleWidth, this.posY - titleHeight);
            }
        }
    }

    /**
     * Tab of titleWidth (title width plus 15) by titleHeight (font height plus 5), with the title
     * outlined and centered and corner images at both top ends.
     */
    private void drawTitle(Graphics g, int x, int y) {
        int width= this.titleWidth;
        int height= titleHeight;
        g.setColor(0xfbf3d6);
        g.fillRect(x, y, width, height);
        g.setColor(0x6c2e3f);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 1, y + 1, width - 2, height - 1);
        g.setColor(0xf5ece6);
        g.fillRect(x + 4, y + height, width - 7, 2);
        g.setColor(0xd3aa86);
        g.fillRect(x + 2, y + 2, width - 3, 2);
        g.fillRect(x + 2, y + 2, 2, height);
        g.fillRect((x + width) - 3, y + 2, 2, height);
        Sprite.drawOutlinedText(
            g,
            palette[0], textColor,
            this.title,
            x + (width / 2),
            (y + (height / 2)) - GraphicsUtil.fontHeight / 2 + 2,
            Graphics.HCENTER | Graphics.TOP
        );
        GraphicsUtil.drawImage(g, Actor.dialogCornerImage, 0, x, y, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawImage(g, Actor.dialogCornerImage, 2, (x + width) + 1, y, Graphics.TOP | Graphics.RIGHT);
    }

    public final void hide() {
        super.hide();
        // Drops the portrait when the box closes.
        this.portrait = null;
    }

    public final void show() {
        super.show();
        // Clears keys so the press that opened the box is not taken as its first key.
        GameScreen.resetKeys();
    }
}

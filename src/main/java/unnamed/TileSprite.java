/*
 * Draws single frames from a tile-sheet image, anchored by their bottom-left corner and optionally
 * transformed by flipMode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSprite {
    public GameMap map= null;
    public String name= null;
    public Image image= null;
    public int animationFrames= 0;
    public int frameLimit= 0;
    public int frameWidth= 0;
    public int frameHeight= 0;
    public int flipMode= 0;
    public int rotation= 0;
    public String palettePath= "";
    public byte[] frameFlags= null;
    public int columns= 0;

    public TileSprite(GameMap map) {
        this.map= map;
    }
    
    public final void drawFrame(Graphics g, int frame, int collisionMode, int x0, int y0) {
        if (this.image == null) {
            return;
        }
        // Frame numbers are treated as unsigned bytes, with 0xff meaning no tile; numbers at or
        // past frameLimit are ignored too.
        frame= GraphicsUtil.unsignedByte(frame);
        if ((frame == 0xff) || (frame >= this.frameLimit)) {
            return;
        } else {
            // Columns step by a fixed 16 pixels while rows step by frameHeight; with 4 columns and
            // frameHeight 16, frame 6 sits at (32, 16).
            int frameX= ((frame % this.columns) << 4);
            int frameY= ((frame / this.columns) * this.frameHeight);
            int frameW= this.frameWidth;
            int frameH= this.frameHeight;
            if (this.flipMode == 0) {
                GraphicsUtil.drawImageRegion(g, this.image, frameX, frameY, frameW, frameH, 0, x0, y0, Graphics.LEFT | Graphics.BOTTOM);
            } else {
                // clip to the frame and draw the whole transformed image offset to it
                int cx= g.getClipX();
                int cy= g.getClipY();
                int cw= g.getClipWidth();
                int ch= g.getClipHeight();
                // The clip is the destination cell, frameH high above y0; the whole image is then
                // placed so the frame's source corner lands at the cell's top left.
                g.clipRect(x0, y0 - frameH, frameW, frameH);
                GraphicsUtil.drawImageRegion(g, this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), this.flipMode, x0 - frameX, y0 - frameY - frameH, Graphics.LEFT | Graphics.TOP);
                g.setClip(cx, cy, cw, ch);
            }
        }
    }
}

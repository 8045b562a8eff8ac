/*
 * Shows wrapped text that scrolls upward one pixel per scroll() call, but only when its lines are
 * taller than the box. setText() recounts the lines at the current width and restarts the scroll
 * at offset zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AutoScrollText extends ChildWidget {
   public static int padding = GraphicsUtil.fontHeight * 3;
   private int scrollOffset = 0;
   private String text      = null;
   private int lineCount    = 0;

   public AutoScrollText() {
      super(Graphics.HCENTER | Graphics.VCENTER);
   }

   public final void setText(String message) {
      this.text = message;
      this.lineCount = GraphicsUtil.countLines(message, width);
      this.scrollOffset = 0;
   }

   public final void draw(Graphics graphics, int x, int y) {
      GraphicsUtil.drawWrappedText(graphics, text,
                   0, y + scrollOffset, x + 3, y, width,
                   height);
   }

   public final void scroll() {
      if (this.lineCount * GraphicsUtil.fontHeight <= this.height)
         return;
      if (this.text != null) {
         --this.scrollOffset;
         // With 4 lines at font height 12, the offset reaches -49 and is reset to height, so the
         // text re-enters from the bottom edge.
         if (this.scrollOffset < -GraphicsUtil.fontHeight * this.lineCount)
            this.scrollOffset = this.height;
      }
   }
}

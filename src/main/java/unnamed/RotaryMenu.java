/*
 * Draws a ring of icons around a centre point and turns it so the selected icon's target angle
 * moves to 270 degrees, directly above the centre. Each icon has a current and a target angle.
 * rotateNext() and rotatePrev() shift only the targets, while handleKey(), called once per frame,
 * moves the current angles toward them through GraphicsUtil.approach and advances the frame
 * counter that pulses the frame images. expand() freezes the selection, shows the hub image and
 * tip animation, and makes currentLabel() return centerText instead of the selected label.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RotaryMenu extends Actor {
   private int frame = 0;
   private Image[] normalIcons = null;
   private Image[] highlightIcons = null;
   private Image[] hubImages = null;
   private String centerText = null;
   private String[] labels = null;
   private int selectedIndex = 0;
   private int[] targetAngles = null;
   private int[] currentAngles = null;
   private Image backdrop = null;
   private Image frameImage = null;
   private Animation tipPanel = null;
   private boolean expanded = false;

   public RotaryMenu(int x, int y, int radius,
                         Image[] normalIcons, Image[] highlightIcons,
                         String[] labels, Image backdrop, String centerText, Image[] hubImages,
                         Image frameImage) {
      this.posX = x;
      this.posY = y;
      // The radius is stored as both width and height.
      this.width = this.height = radius;
      this.normalIcons = normalIcons;
      this.highlightIcons = highlightIcons;
      this.labels = labels;
      this.backdrop = backdrop;
      this.centerText = centerText;
      this.hubImages = hubImages;
      this.frameImage = frameImage;

      this.targetAngles = new int[labels.length];
      this.currentAngles = new int[labels.length];

      // Angles are spaced evenly starting at 270. For example, 4 labels give a gap of 90 and
      // angles 270, 360, 450 and 540, with no wrapping to 0 to 359.
      final int gap = 360 / labels.length;
      for (int i = 0, start = 270; i < labels.length; ++i, start += gap) {
         this.currentAngles[i] = start;
         this.targetAngles[i] = start;
      }
      this.tipPanel = SpriteSet.load("r101").getAnimation(0, false);
   }

   public final void draw(Graphics graphics, int x, int y) {
      graphics.drawImage(this.backdrop, x, y - 6, Graphics.HCENTER | Graphics.VCENTER);
      if (!this.expanded) {
         // When collapsed, hubImages[6] is drawn above the ring, and index i of hubImages is used
         // for label i. The array therefore needs index 6 as well as one entry per label.
         GraphicsUtil.drawImage(graphics, this.hubImages[6], Sprite.TRANS_NONE, x,
                   y - this.width -
                   (this.normalIcons[0].getHeight() << 1),
                   Graphics.HCENTER | Graphics.BOTTOM);
      }
      for (int i = 0; i < this.labels.length; ++i) {
         if (this.selectedIndex == i && !this.expanded) {
            // Positions use trig values scaled by 1024. At angle 270, the cosine is 0 and the sine
            // is -1024, so the icon lands at (x, y - radius).
            graphics.drawImage(this.highlightIcons[i],
                      x + (GraphicsUtil.cosFixed(this.currentAngles[i]) * this.width) / 1024,
                      y + (GraphicsUtil.sinFixed(this.currentAngles[i]) * this.width) / 1024,
                      Graphics.HCENTER | Graphics.VCENTER);
            // Two rotated frame images flank the top position, pushed outward by frame / 5, so
            // they pulse between 0 and 2 pixels.
            GraphicsUtil.drawImage(graphics, this.frameImage, Sprite.TRANS_ROT270,
                      x - this.normalIcons[0].getWidth() -
                      (this.frame / 5),
                      y - this.width,
                      Graphics.HCENTER | Graphics.VCENTER);
            GraphicsUtil.drawImage(graphics, this.frameImage, Sprite.TRANS_ROT90,
                      x + this.normalIcons[0].getWidth() +
                      (this.frame / 5),
                      y - this.width,
                      Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.hubImages[i], x, y,
                      Graphics.HCENTER | Graphics.VCENTER);
         } else {
            graphics.drawImage(this.normalIcons[i],
                      x + (GraphicsUtil.cosFixed(this.currentAngles[i]) * this.width) / 1024,
                      y + (GraphicsUtil.sinFixed(this.currentAngles[i]) * this.width) / 1024,
                      Graphics.HCENTER | Graphics.VCENTER);
         }
      }
      if (this.expanded) {
         // The frame image above the ring is flipped 180 degrees while expanded and drawn
         // unrotated otherwise.
         GraphicsUtil.drawImage(graphics, this.frameImage, Sprite.TRANS_ROT180,
                   x + 1,
                   y - this.width -
                   (this.normalIcons[0].getWidth() + this.frame / 5),
                   Graphics.HCENTER | Graphics.VCENTER);
      } else {
         GraphicsUtil.drawImage(graphics, this.frameImage, Sprite.TRANS_NONE,
                   x + 1,
                   y - this.width -
                   (this.normalIcons[0].getWidth() + this.frame / 5),
                   Graphics.HCENTER | Graphics.VCENTER);
      }
      if (this.expanded) {
         graphics.drawImage(this.hubImages[6], x, y,
                   Graphics.HCENTER | Graphics.VCENTER);
         this.tipPanel.paint(graphics, x, y - this.width -
                 (this.normalIcons[0].getHeight() << 1));
      }
   }

   public final void expand() {
      this.expanded = true;
   }

   public final void collapse() {
      this.expanded = false;
   }

   public final void rotateNext() {
      if (!this.expanded) {
         // Adding the length before the modulo keeps the index non-negative when going backwards
         // in rotatePrev.
         this.selectedIndex =
               (this.selectedIndex + 1 + this.labels.length) %
               this.labels.length;
         // Every target drops by one gap, which brings the next icon's target to 270. The angles
         // keep growing or shrinking over repeated turns.
         final int gap = 360 / this.labels.length;
         for (int i = 0; i < this.currentAngles.length; ++i)
            this.targetAngles[i] -= gap;
      }
   }

   public final void rotatePrev() {
      if (!this.expanded) {
         this.selectedIndex =
               (this.selectedIndex - 1 + this.labels.length) %
               this.labels.length;
         final int gap = 360 / this.labels.length;
         for (int i = 0; i < this.currentAngles.length; ++i)
            this.targetAngles[i] += gap;
      }
   }

   /**
    * The arguments are not read. This works as the per-frame tick and always returns false.
    */
   public final boolean handleKey(int x, int y) {
      this.tipPanel.update();
      for (int i = 0; i < this.currentAngles.length; ++i)
         if (this.currentAngles[i] != this.targetAngles[i])
            this.currentAngles[i] =
                  GraphicsUtil.approach(this.currentAngles[i],
                           this.targetAngles[i]);
      // frame cycles from 0 to 14, so frame / 5 takes the values 0, 1 and 2.
      this.frame = (this.frame + 1) % 15;
      return false;
   }

   /**
    * Current and target angles are both reset, so the ring snaps back without animating. expanded
    * is left as it is.
    */
   public final void reset() {
      final int gap = 360 / this.labels.length;
      for (int i = 0, start = 270; i < this.labels.length; ++i, start += gap) {
         this.currentAngles[i] = start;
         this.targetAngles[i] = start;
      }
      this.selectedIndex = 0;
   }

   public final String currentLabel() {
      return this.expanded ? this.centerText : this.labels[this.selectedIndex];
   }

}

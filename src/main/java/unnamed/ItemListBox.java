/*
 * Draws a list of items where each row shows an element icon, the name, and a right-aligned
 * subtitle. Rows are coloured by whether the player's level meets the item's required level. Names
 * and subtitles come from the ListBox text lists, while icons and required levels come from the
 * separate Skill vector given to setItems(). Both must therefore hold the same entries in the same
 * order. setPlayerLevel() must be called before draw for the colouring to match the player.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemListBox extends ListBox {
   private Vector items      = null; // 道具
   private int playerLevel = 0;
   private Image[] icons     = null;

   public ItemListBox() {
      // Index 0 is the no-icon image and 1 to 5 are elements; getElementIcon() must return a value
      // from 0 to 5.
      this.icons = new Image[6];
      this.icons[0] = GraphicsUtil.loadImage("/none.png");
      this.icons[1] = GraphicsUtil.loadImage("/gold.png");
      this.icons[2] = GraphicsUtil.loadImage("/wood.png");
      this.icons[3] = GraphicsUtil.loadImage("/water.png");
      this.icons[4] = GraphicsUtil.loadImage("/fire.png");
      this.icons[5] = GraphicsUtil.loadImage("/soil.png");
   }

   public final void setItems(Vector newItems) {
      this.items = newItems;
   }

   public final void setPlayerLevel(int level) {
      this.playerLevel = level;
   }

   public final void draw(Graphics graphics, int x, int y) {
      final int cellHeight = GraphicsUtil.fontHeight + 4;
      // Nothing is drawn for an empty list or when the last row has no subtitle.
      if (this.size() == 0 || getSubtitle(this.size() - 1) == null)
         return;
      // Rows per page is the height divided by font height plus 4. For example, height 100 at font
      // height 12 gives 100 / 16 = 6 rows.
      final int itemsPerPage = this.height / cellHeight;
      if (itemsPerPage <= 0)
         return;
      // When more rows exist than fit, the highlight and the subtitle are pulled 4 pixels in from
      // the right to leave room for the progress bar.
      final boolean scrollable = (itemsPerPage < this.size());
      for (int row = 0; row < itemsPerPage && row < this.items.size(); ++row) {
         final int itemY = y + row * cellHeight;
         // The page's first visible index, topIndex, is added to the row to get the list index, so
         // the Skill vector is read at the same position as the text lists.
         final int i = row + this.getTopIndex();
         Skill skill = (Skill)this.items.elementAt(i);
         final byte iconIndex = skill.getElementIcon();
         if (i >= 0 && i < this.size()) {
            // The selected row gets a bar and track behind it before its text is drawn.
            if (i == this.getSelected()) {
               if (scrollable) {
                  GraphicsUtil.drawBar(graphics, x, itemY - 1, this.width - 4, cellHeight);
                  GraphicsUtil.drawTrack(graphics, x, itemY - 1, this.width - 4, cellHeight);
               }
               else {
                  GraphicsUtil.drawBar(graphics, x, itemY - 1, this.width, cellHeight);
                  GraphicsUtil.drawTrack(graphics, x, itemY - 1, this.width, cellHeight);
               }
            }
            final String itemText     = this.getItemText(i);
            final String subtitleText = this.getSubtitle(i);
            // Rows whose getRequiredLevel() is above the player's level use a different color set; these
            // colors stay on the object after the draw.
            if (this.playerLevel < skill.getRequiredLevel()) {
               this.selectedTextColor = 208386953;
               this.normalOutlineColor = 4915477;
               this.normalTextColor = 10852496;
            }
            else {
               this.selectedTextColor = 16639114;
               this.normalOutlineColor = 11370137;
               this.normalTextColor = 4653362;
            }
            if (i == this.getSelected()) {
               if (itemText != null) {
                  if (this.icons != null)
                  {
                     // The icon sits 16 pixels in, and the name starts after it at x + 18 plus the
                     // icon width, so the icon width sets where the text begins.
                     graphics.drawImage(this.icons[iconIndex], x + 1 + 15, itemY + 1, Graphics.TOP | Graphics.LEFT);
                  }
                  Sprite.drawOutlinedText(graphics, this.selectedOutlineColor, this.selectedTextColor,
                            itemText,
                            x + 3 + 15 + this.icons[iconIndex].getWidth(),
                            itemY,
                            Graphics.TOP | Graphics.LEFT);
               }
               if (subtitleText != null) {
                  Sprite.drawOutlinedText(graphics, this.selectedOutlineColor, this.selectedTextColor,
                            subtitleText,
                            x + this.width - (scrollable ? 4 : 0) - 3 - 15,
                            itemY,
                            Graphics.TOP | Graphics.RIGHT);
               }

            }
            else {
               if (itemText != null) {
                  if (this.icons != null)
                  {
                  graphics.drawImage(this.icons[iconIndex], x + 1 + 15, itemY + 1, Graphics.TOP | Graphics.LEFT);
                  }
                  Sprite.drawOutlinedText(graphics, this.normalOutlineColor, this.normalTextColor, itemText,
                            x + 3 + 15 + this.icons[iconIndex].getWidth(),
                            itemY,
                            Graphics.TOP | Graphics.LEFT);
               }
               if (subtitleText != null) {
                  Sprite.drawOutlinedText(graphics, this.normalOutlineColor, this.normalTextColor, subtitleText,
                            x + this.width - (scrollable ? 4 : 0) - 3 - 15,
                            itemY,
                            Graphics.TOP | Graphics.RIGHT);
               }
            }
         }
      }
      // The bar spans 0 to size - 1 and is placed at the selected index, 6 pixels in from the
      // right edge.
      if (scrollable)
         GraphicsUtil.drawProgressBar(graphics, this.size() - 1,
                   this.getSelected(), x + this.width - 4 - 2, y,
                   this.height);
   }
}

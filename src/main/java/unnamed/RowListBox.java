/*
 * Draws a ListBox as separate panels with a 3-pixel gap between rows, each holding its text
 * centred in one fixed colour. Because the rows are taller than in ListBox, adjustScroll() is
 * overridden with the matching row count, so keyboard selection stays visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class RowListBox extends ListBox {

   private static int gap = 3;

   public RowListBox() {
   }

   public final void draw(Graphics graphics, int x, int y) {
      final int cellheight = GraphicsUtil.fontHeight + 6;
      if (this.size() == 0)
         return;
      // The gap is added to the height because the last row needs no gap after it. At font height
      // 12 the cell is 18, so a height of 100 gives 103 / 21 = 4 rows.
      final int itemsPerPage = (this.height + gap) / (cellheight + gap);
      if (itemsPerPage <= 0)
         return;
      final boolean scrollable = (itemsPerPage < this.size());
      for (int row = 0; row < itemsPerPage; ++row) {
         final int itemY = y + row * (cellheight + gap);
         int i;
         if ((i = row + this.getTopIndex()) < 0 || i >= this.size())
            continue; // bad index
         if (i == this.getSelected()) {
            // With a progress bar, panels are narrowed so the bar fits at the right edge.
            if (scrollable) {
               GraphicsUtil.drawPanel(graphics, x + 3, itemY, this.width - 4 - 11, cellheight, true);
            }
            else {
               GraphicsUtil.drawPanel(graphics, x + 3, itemY, this.width - 4 * 2, cellheight, true);
            }
         }
         else {
            if (scrollable)
            {
               GraphicsUtil.drawPanel(graphics, x + 3, itemY, this.width - 4 - 2 - 9, cellheight, false);
            }
            else
            {
               GraphicsUtil.drawPanel(graphics, x + 3, itemY, this.width - 4 * 2, cellheight, false);
            }
         }
         final String itemText;
         if ((itemText = this.getItemText(i)) != null) {
            graphics.setColor(7089727);
            graphics.drawString(itemText, x + this.width / 2, itemY + 3,
                      Graphics.TOP | Graphics.HCENTER);
         }
      }
      if (scrollable)
         GraphicsUtil.drawProgressBar(graphics, this.size() - 1,
                   this.getSelected(), x + this.width - 4 - 2, y + 2,
                   this.height);
   }

   protected final void adjustScroll() {
      final int cellheight = GraphicsUtil.fontHeight + 6;
      // This must use the same rows-per-page formula as draw(), or the selection could scroll out
      // of view.
      final int itemsPerPage = (this.height + gap) / (cellheight + gap);
      if (this.getSelected() < this.getTopIndex()) {
         this.setTopIndex(this.getSelected());
      }
      else if (this.getSelected() >= this.getTopIndex() + itemsPerPage - 1) {
         this.setTopIndex(this.getSelected() - itemsPerPage + 1);
      }
   }
}

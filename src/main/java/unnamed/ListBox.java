/*
 * Keeps two parallel lists, item texts and subtitles, with one entry each per addItem() call. It
 * also tracks a selected index and topIndex, the first visible row. selectNext() and selectPrev()
 * wrap around and call adjustScroll(), which subclasses override to keep the selection visible for
 * their own row height. draw() paints one page starting at topIndex: a lone text is centred, a
 * text with a subtitle is split left and right, and the selected row gets a highlight. The colours
 * are protected fields, so subclasses can change them per row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListBox extends ChildWidget {
   /**
    * items and subtitles must stay the same length, since draw() returns without drawing when they
    * differ. addItem() grows both lists and clear() empties both.
    */
   private Vector items     = null; // String
   private Vector subtitles = null; // String
   private Image icon     = null;
   private int topIndex = 0;
   private int selected = 0;
   protected int normalOutlineColor   = 4915477;
   protected int normalTextColor   = 16423253;
   protected int selectedOutlineColor = 4980758;
   protected int selectedTextColor = 0xFDE48A;

   public ListBox() {
      super(Graphics.HCENTER);
      this.items     = new Vector();
      this.subtitles = new Vector();
   }

   public ListBox(int normalOutline, int normalText, int selectedOutline, int selectedText) {
      super(Graphics.HCENTER);
      this.items     = new Vector();
      this.subtitles = new Vector();
      this.normalOutlineColor   = normalOutline;
      this.normalTextColor   = normalText;
      this.selectedOutlineColor = selectedOutline;
      this.selectedTextColor = selectedText;
   }

   public final void selectPrev() {
      int size;
      if((size = this.items.size()) > 0) {
         // Adding size before the modulo keeps the result non-negative. With 5 items, moving back
         // from 0 gives (0 - 1 + 5) % 5 = 4.
         this.selected = (this.selected - 1 + size) % size;
         this.adjustScroll();
      }
   }

   public final void selectNext() {
      int size;
      if((size = this.items.size()) > 0) {
         this.selected = (this.selected + 1) % size;
         this.adjustScroll();
      }
   }

   protected void adjustScroll() {
      // Rows per page uses the same cell height as draw(), font height plus 4.
      final int itemsPerPage = this.height / (GraphicsUtil.fontHeight + 4);
      if (this.selected < this.topIndex) {
         this.topIndex = this.selected;
      }
      else if (this.selected >= this.topIndex + itemsPerPage - 1) {
         this.topIndex = this.selected - itemsPerPage + 1;
      }
   }

   public void draw(Graphics graphics, int x, int y) {
      final int cellheight = GraphicsUtil.fontHeight + 4;
      if (this.items.size() == 0 || this.items.size() != this.subtitles.size())
         return;
      final int itemsPerPage = this.height / cellheight;
      if (itemsPerPage <= 0)
         return;
      // When rows overflow the page, the highlight is narrowed by 4 pixels for the progress bar.
      final boolean scrollable = (itemsPerPage < this.items.size());
      for (int row = 0; row < itemsPerPage; ++row) {
         final int itemY = y + row * cellheight;
         int i;
         // Rows past the end are skipped, so the last page can be partly empty.
         if ((i = row + this.topIndex) < 0 || i >= this.items.size())
            continue;
         if (i == this.selected) {
            if (scrollable) {
               GraphicsUtil.drawBar(graphics, x, itemY - 1, this.width - 4,
                         cellheight);
               GraphicsUtil.drawTrack(graphics, x, itemY - 1, this.width - 4,
                      cellheight);
            }
            else {
               GraphicsUtil.drawBar(graphics, x, itemY - 1, this.width,
                         cellheight);
               GraphicsUtil.drawTrack(graphics, x, itemY - 1, this.width,
                         cellheight);
            }
         }
         final String itemText = this.getItemText(i);
         final String subtitleText = this.getSubtitle(i);

         if (i == this.selected) {
            if (itemText != null) {
               // With no subtitle the text is centred; otherwise it is left-aligned 18 pixels in,
               // to share the row with the subtitle.
               if (subtitleText == null) {
                  Sprite.drawOutlinedText(graphics, this.selectedOutlineColor, this.selectedTextColor,
                            itemText, x + this.width / 2, itemY,
                            Graphics.TOP | Graphics.HCENTER);
               }
               else {
                  Sprite.drawOutlinedText(graphics, this.selectedOutlineColor, this.selectedTextColor,
                            itemText, x + 3 + 15, itemY, Graphics.TOP | Graphics.LEFT);
               }
            }
            if (subtitleText != null) {
               if (itemText == null) {
                  Sprite.drawOutlinedText(graphics, this.selectedOutlineColor, this.selectedTextColor,
                            subtitleText, x + this.width / 2, itemY,
                            Graphics.TOP | Graphics.HCENTER);
               }
               else {
                  Sprite.drawOutlinedText(graphics, this.selectedOutlineColor, this.selectedTextColor,
                            subtitleText, x + this.width - (scrollable ? 4 : 0) - 3 - 15, itemY,
                            Graphics.TOP | Graphics.RIGHT);
               }
            }

         }
         else {
            if (itemText != null) {
               if (subtitleText == null) {
                  Sprite.drawOutlinedText(graphics, this.normalOutlineColor, this.normalTextColor, itemText,
                            x + this.width / 2, itemY,
                            Graphics.TOP | Graphics.HCENTER);
               }
               else {
                  Sprite.drawOutlinedText(graphics, this.normalOutlineColor, this.normalTextColor, itemText,
                            x + 3 + 15, itemY, Graphics.TOP | Graphics.LEFT);
               }
            }
            if (subtitleText != null) {
               if (itemText == null) {
                  Sprite.drawOutlinedText(graphics, this.normalOutlineColor, this.normalTextColor, subtitleText,
                            x + this.width / 2, itemY,
                            Graphics.TOP | Graphics.HCENTER);
               }
               else {
                  Sprite.drawOutlinedText(graphics, this.normalOutlineColor, this.normalTextColor, subtitleText,
                            x + this.width - (scrollable ? 4 : 0) - 3 - 15, itemY,
                            Graphics.TOP | Graphics.RIGHT);
               }
            }
         }
      }
      // The progress bar runs from 0 to size - 1 and marks the selected index at the right edge.
      if (scrollable)
         GraphicsUtil.drawProgressBar(graphics, this.items.size() - 1,
                   this.selected, x + this.width - 4 - 2, y, this.height);
   }

   /**
    * Returns null for out-of-range indexes and null entries, and draw() treats null as nothing to
    * draw.
    */
   protected final String getItemText(int i) {
      if (i < 0 || i >= this.items.size())
         return null;
      final Object item;
      if ((item = this.items.elementAt(i)) == null)
         return null;
      return (String)item;
   }

   protected final String getSubtitle(int i) {
      if (i < 0 || i >= this.subtitles.size())
         return null;
      final Object item;
      if ((item = this.subtitles.elementAt(i)) == null)
         return null;
      return (String)item;
   }

   public final void addItem(String item, String subtitle) {
      this.items.addElement(item);
      this.subtitles.addElement(subtitle);
   }

   public final int getSelected() {
      return this.selected;
   }

   public final void setTopIndex(int index) {
      this.topIndex = index;
   }

   public final int getTopIndex() {
      return this.topIndex;
   }

   public final int size() {
      return this.items.size();
   }

   public final void clear() {
      this.items.removeAllElements();
      this.subtitles.removeAllElements();
   }

   /**
    * On an empty list this returns null, because 0 is not below size 0.
    */
   public final String getSelectedItem() {
      if (this.selected < 0 || this.selected >= this.items.size())
         return null;
      return (String)this.items.elementAt(this.selected);
   }

   /**
    * After items are removed, this pulls the selection back to the last item, which is -1 for an
    * empty list. It then sets topIndex so the selection is on the last visible row, never below 0.
    * For example, selected 7, size 5 and 4 rows per page give selected 4 and top 1.
    */
   public final void clampSelection() {
      if (this.selected >= this.items.size()) {
         this.selected = this.items.size() - 1;
      }
      final int itemsPerPage = this.height / (GraphicsUtil.fontHeight + 4);
      this.topIndex =
            Math.max(0, this.selected - itemsPerPage + 1);
   }

   /**
    * Only the indexes are reset; the items and subtitles are kept.
    */
   public final void reset() {
      this.selected = 0;
      this.topIndex = 0;
   }

}

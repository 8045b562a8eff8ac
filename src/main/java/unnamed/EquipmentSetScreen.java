package unnamed;

import game.GameScreen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 装备界面
public final class EquipmentSetScreen extends Widget {

   /**
    * The list is created in update(), so show() and handleKey() fail with a null list until
    * update() has run.
    */
   private ListBox list = null;

   /**
    * Holds one SetBonus per entry of unlockedSets, in the same order as the list rows; cleared by
    * hide().
    */
   private Vector sets = new Vector();

   public EquipmentSetScreen() {
      // 装备文字
      super(GraphicsUtil.loadImage("/m_eqshow.png"), GraphicsUtil.loadImage("/m_eqshow_s.png"));
   }

   public final void update() {
      this.list = new ListBox();
      this.list.x = 3;
      this.list.y = 3;
      // Leaves a 3-pixel margin on both sides of the panel.
      this.list.width = this.width - 3 - 3;
      this.list.height = GameScreen.logicalHeight - 20 - 9;
   }

   public final void paint(Graphics g, int w, int h) {
      // 绘制装备
      super.paintChildren(g, w, h);
   }

   public final boolean handleKey(int key, int heldKey) {
      switch(key) {
      // These are the MIDP Canvas number-key codes: 50 is the 2 key, 56 the 8 key and 53 the 5
      // key.
      case 50:
         this.list.selectPrev();
         break;

      case 56:
         this.list.selectNext();
         break;

      case 53:
         // A locked set shows as "???" and cannot be opened.
         String name = this.list.getSelectedItem();
         if(name == null) {
            return false;
         }
         if("???".equals(name)) {
            return false;
         }
         // The list row index is reused for sets and setPiecesFound, so all three must keep the same
         // order.
         int index = this.list.getSelected();
         SetBonus set = (SetBonus)this.sets.elementAt(index);
         // The level comes from the same row index as the set.
         byte level = unnamed.GameScreen.setPiecesFound[index];

         HeroPanel p = new HeroPanel(set.getName(), set, level);
         WidgetWindow m = new WidgetWindow(p, GameScreen.offsetX, GameScreen.offsetY + 20, GameScreen.logicalWidth, GameScreen.logicalHeight - 20 - 3);
         m.setBackgroundOffset(18);
         // The popup reuses this screen's window background.
         m.background = this.window.background;
         m.run();
         return false;

      default:
         return false;
      }
      return false;
   }

   public final void show() {
      // Set ids are consecutive from firstSetId; for example, slot 2 uses id firstSetId +
      // 2.
      for(int i = 0; i < unnamed.GameScreen.unlockedSets.length; i++) {
         SetBonus set =  (SetBonus)GameResources.findEntryById((unnamed.GameScreen.firstSetId + i));
         this.sets.addElement(set);
      }
      for(int i = 0; i < unnamed.GameScreen.unlockedSets.length; i++) {
         if(unnamed.GameScreen.unlockedSets[i]) {
            this.list.addItem(((SetBonus)this.sets.elementAt(i)).getName(), null);
         } else {
            this.list.addItem("???", null);
         }
      }
      // Each call to show() adds the list as a child again; hide() empties the list but does not
      // detach it.
      this.addChild(this.list);
   }

   public final void hide() {
      // sets must be emptied here so that the next show() rebuilds it from index 0, in step with
      // the list rows.
      this.sets.removeAllElements();
      this.list.clear();
   }

}

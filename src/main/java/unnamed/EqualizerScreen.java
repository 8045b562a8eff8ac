package unnamed;

import game.GameScreen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 装备界面
public final class EqualizerScreen extends Widget {

   /**
    * The list is created in update(), so show() and handleKey() fail with a null list until
    * update() has run.
    */
   private ListBox list = null;

   /**
    * Holds one SetBonus per entry of tileUnlocked, in the same order as the list rows; cleared by
    * hide().
    */
   private Vector items = new Vector();

   public EqualizerScreen() {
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
      case 50:
         this.list.selectPrev();
         break;

      case 56:
         this.list.selectNext();
         break;

      case 53:
         // A locked hero shows as "???" and cannot be opened.
         String name = this.list.getSelectedItem();
         if(name == null) {
            return false;
         }
         if("???".equals(name)) {
            return false;
         }
         // The list row index is reused for items and tileFlags, so all three must keep the same
         // order.
         int index = this.list.getSelected();
         SetBonus hero = (SetBonus)this.items.elementAt(index);
         byte level = unnamed.GameScreen.tileFlags[index];

         HeroPanel p = new HeroPanel(hero.getName(), hero, level);
         PanelWindow2 m = new PanelWindow2(p, GameScreen.offsetX, GameScreen.offsetY + 20, GameScreen.logicalWidth, GameScreen.logicalHeight - 20 - 3);
         m.setScrollOffset(18);
         m.background = this.layout.background;
         m.run();
         return false;

      default:
         return false;
      }
      return false;
   }

   public final void show() {
      // Hero ids are consecutive from baseTileId; for example, slot 2 uses id baseTileId +
      // 2.
      for(int i = 0; i < unnamed.GameScreen.tileUnlocked.length; i++) {
         SetBonus hero =  (SetBonus)GameResources.findEntryById((unnamed.GameScreen.baseTileId + i));
         this.items.addElement(hero);
      }
      for(int i = 0; i < unnamed.GameScreen.tileUnlocked.length; i++) {
         if(unnamed.GameScreen.tileUnlocked[i]) {
            this.list.addItem(((SetBonus)this.items.elementAt(i)).getName(), null);
         } else {
            this.list.addItem("???", null);
         }
      }
      // Each call to show() adds the list as a child again; hide() empties the list but does not
      // detach it.
      this.addChild(this.list);
   }

   public final void hide() {
      this.items.removeAllElements();
      this.list.clear();
   }

}

/*
 * Lets the player view and change each party member's equipment. paint() draws the member's
 * walking preview, the equipment slots with a level counter and a tooltip for the selected slot,
 * and a scrolling description box along the bottom. handleKey() moves between slots with keys 8
 * and 2 and between members with keys 6 and 4. Key 5 opens a picker list that runs its own key,
 * draw and sleep loop until an item is equipped or key -7 cancels. selectedMember and selectedPart
 * are shared by paint, selectedItem and refreshDescription, and show() must run first because both
 * paint and handleKey use previewSprite.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class EquipScreen extends Widget {
   private int       descriptionHeight   = 0;  // 描述区域高度
   private int       selectedMember   = 0;  // 当前英雄槽位索引
   private int       selectedPart   = 0;  // 当前装备部位索引
   private static int   slotSize       = 25; // 装备格边长
   private AutoScrollText       descriptionBox = new AutoScrollText();
   private int       animFrame      = 0;  // 预览动画帧计数
   public  Image     background     = null; // 背景图
   private SkillSprite    previewSprite   = null; // 角色预览
   /**
    * Shares what is left of 125 pixels, after one font height per slot, evenly between slots. For
    * example, 5 slots at font height 12 give (125 - 60) / 5 = 13.
    */
   private static int   slotGap        = (125 - Hero.slotIndices.length * GraphicsUtil.fontHeight) / Hero.slotIndices.length;
   /**
    * Static and filled from the x and y of the first paint, so later paints at a different origin
    * reuse those first coordinates.
    */
   private static int[][] slotPositions      = null;

   static {
      String[] buttonLabels = new String[] {
         TipTexts.passThrough("装备"),
         TipTexts.passThrough("返回")
      };
   }

   public EquipScreen() {
      super(GraphicsUtil.loadImage("/m_equip.png"),
            GraphicsUtil.loadImage("/m_equip_s.png"));
   }

   public final void update() {
      // Lays the description box out three text lines tall at the bottom, inset by 9 on the left
      // and 3 from the top. The text is then reloaded for the current slot.
      descriptionHeight = GraphicsUtil.fontHeight * 3;
      this.descriptionBox.x = 9;
      this.descriptionBox.y = height - descriptionHeight + 3;
      this.descriptionBox.width  = width - 6 - 12;
      this.descriptionBox.height = descriptionHeight - 6;
      this.addChild(this.descriptionBox);
      this.refreshDescription();
   }

   public final void paint(Graphics graphics, int x, int y) {
      // A null party entry returns before anything is drawn, including the child widgets.
      Hero unit = GameScreen.instance.party[selectedMember];
      if(null == unit) return;
      MapObject obj = GameScreen.instance.party[selectedMember];
      if (null != obj)
      {
         // animFrame cycles from 0 to 19, and the arrows shift 3 pixels inward during the first
         // ten frames, so they bob while the screen is repainted.
         this.animFrame = (this.animFrame + 1) % 20;
         int arrowShift = this.animFrame < 10 ? 3 : 0;
         int previewY = y + 90 - GraphicsUtil.fontHeight - 2;
	      // previewSprite is built by show() or loadPreview(); paint before show(), or after
	      // hide(), dereferences null.
	      this.previewSprite.draw(graphics, x + obj.bodyWidth, previewY + 18);
	      // The switch arrows appear only when there is another member to move to, matching the
	      // key 6 and key 4 checks in handleKey.
	      if(GameScreen.instance.party.length > 1) {
	         graphics.drawImage(GameResources.arrowImage, x + 6 + arrowShift, previewY, Graphics.BOTTOM | Graphics.LEFT);
	         GraphicsUtil.drawImage(graphics, GameResources.arrowImage, Sprite.TRANS_MIRROR, x + 90 + 3 - arrowShift - 20, previewY, Graphics.BOTTOM | Graphics.RIGHT);
	      }
      }
      final int slotY = y + 5;

      // 格子位置只在首次绘制时计算
      if(null == slotPositions) {
         // pitch is one slot side plus the gap. With slotGap 13, pitch is 38 and the first slot
         // starts at x + 90 + 19 - 12 = x + 97. Each following slot steps half or one full pitch
         // down and sideways from it.
         final int pitch = slotSize + slotGap;
         slotPositions = new int[][] {
         {x + 90 + pitch / 2 - slotSize / 2, slotY},
         {(x + 90 + pitch / 2 - slotSize / 2) + pitch + slotSize / 2, slotY + pitch / 2},
         {(x + 90 + pitch / 2 - slotSize / 2) + pitch + slotSize / 2 - 2 * pitch, slotY + pitch / 2 + pitch},
         {(x + 90 + pitch / 2 - slotSize / 2) + pitch + slotSize / 2 - 2 * pitch + 2 * pitch, slotY + pitch / 2 + pitch + pitch / 2},
         {(x + 90 + pitch / 2 - slotSize / 2) + pitch + slotSize / 2 - 2 * pitch + 2 * pitch - pitch, slotY + pitch / 2 + pitch + pitch / 2 + pitch},
         };
      }
      final Skill[] items = unit.getEquipment();
      // For each slot this draws a bevelled box, an inset highlight on the selected slot, and the
      // equipped item's level.
      for (int i = 0; i < Hero.slotIndices.length; ++i)
      {
         GraphicsUtil.drawBevelBox(graphics, slotPositions[i][0], slotPositions[i][1], GraphicsUtil.palette,  slotSize, slotSize);
         if (selectedPart == i)
         {
            GraphicsUtil.drawInsetTile(graphics, slotPositions[i][0] + 1, slotPositions[i][1] + 1, slotSize );
         }
         // Assumes getEquipment() returns at least Hero.slotIndices.length entries, in slot order.
         if(null != items[i])
            GraphicsUtil.drawCounter(graphics, items[i].level, slotPositions[i][0] + GameResources.itemIconSize / 3, slotPositions[i][1] + GameResources.itemIconSize / 3);
      }
      for (int i = 0; i < Hero.slotIndices.length; ++i)
      {
         if (selectedPart == i && null != items[i])
         {
            // Each slot has its own tooltip anchor so the name sits beside it. Slot 2 is
            // right-anchored to its centre, and slot 4 uses TOP so the name hangs below the box.
            switch(i)
            {
            case 0:
               GraphicsUtil.drawTooltip(graphics, items[i].getName(), slotPositions[i][0], slotPositions[i][1] + slotSize / 2, Graphics.BOTTOM | Graphics.LEFT);
               break;
            case 1:
               GraphicsUtil.drawTooltip(graphics, items[i].getName(), slotPositions[i][0], slotPositions[i][1] + 2 * slotSize / 5, Graphics.BOTTOM | Graphics.LEFT);
               break;
            case 2:
               GraphicsUtil.drawTooltip(graphics, items[i].getName(), slotPositions[i][0] + slotSize / 2, slotPositions[i][1] + ((slotSize + slotGap) >> 1), Graphics.BOTTOM | Graphics.RIGHT);
               break;
            case 3:
               GraphicsUtil.drawTooltip(graphics, items[i].getName(), slotPositions[i][0], slotPositions[i][1] + 2 * slotSize / 5, Graphics.BOTTOM | Graphics.LEFT);
               break;
            case 4:
               GraphicsUtil.drawTooltip(graphics, items[i].getName(), slotPositions[i][0], slotPositions[i][1] + 3 * slotSize / 4, Graphics.TOP | Graphics.LEFT);
               break;
            }
         }
      }

      // The frame and children are drawn after the slots, so the description box is painted over
      // them.
      this.paintFrame(graphics, x, y);
      super.paintChildren(graphics, x, y);
   }

   private void paintFrame(Graphics graphics, int x, int y) {
      // Leaves a 4-pixel margin on each side of the bottom frame.
      final int frameWidth = width - 4 * 2;
      GraphicsUtil.drawTabBar(graphics, x + 4, y + height - descriptionHeight + 2, frameWidth, descriptionHeight - 6);
   }

   public final boolean handleKey(int keyCode, int heldKey) {
      // Each call advances the preview animation and the description scroll, whether or not the
      // key is one handled below.
      this.previewSprite.advance();
      this.descriptionBox.scroll();
      switch(keyCode) {
         case Canvas.KEY_NUM8: {
            // Adding the length before the modulo keeps the index non-negative. For example, with
            // 5 slots, key 2 from slot 0 gives (0 - 1 + 5) % 5 = 4.
            selectedPart = (selectedPart + 1 + Hero.slotIndices.length) % Hero.slotIndices.length;
            this.refreshDescription();
            break;
         }
         case Canvas.KEY_NUM2: {
            selectedPart = (selectedPart - 1 + Hero.slotIndices.length) % Hero.slotIndices.length;
            this.refreshDescription();
            break;
         }
         case Canvas.KEY_NUM6: {
            // With only one member, keys 6 and 4 change nothing.
            if(GameScreen.instance.party.length > 1) {
               selectedMember = (selectedMember + 1 + GameScreen.instance.party.length) % GameScreen.instance.party.length;
               this.loadPreview(selectedMember);
               this.refreshDescription();
            }
            break;
         }
         case Canvas.KEY_NUM4: {
            if(GameScreen.instance.party.length > 1) {
               selectedMember = (selectedMember - 1 + GameScreen.instance.party.length) % GameScreen.instance.party.length;
               this.loadPreview(selectedMember);
               this.refreshDescription();
            }
            break;
         }
         case Canvas.KEY_NUM5: {
            // 装备菜单
            Hero current = GameScreen.instance.party[selectedMember];
            byte partType = Hero.equipTypes[selectedPart];
            // Candidates are the inventory entries this hero can put in this part type. The loop
            // below drops only the first entry whose id matches the currently equipped item, so
            // the worn item is not offered again.
            Vector candidates = GameScreen.instance.findUsableItems(current, partType);
            // 排除已装备的
            for(int i = 0; i < candidates.size(); ++i) {
               InventoryEntry entry = (InventoryEntry)candidates.elementAt(i);
               if(this.selectedItem() != null && this.selectedItem().getId() == entry.item.getId()) {
                  candidates.removeElementAt(i);
                  break;
               }
            }
            GraphicsUtil.sortByKey(candidates);
            // An empty candidate list shows a toast for 2000 ms and leaves without opening the
            // picker.
            if(null == candidates || candidates.size() == 0) {
               new Toast(TipTexts.passThrough("无可选装备!"), 2000L).run();
               break;
            }
            ListBox picker = new ListBox();
            for(int i = 0; i < candidates.size(); ++i)
               picker.addItem(((InventoryEntry)candidates.elementAt(i)).item.getName(), null);
            // The picker is placed relative to the window position, to the right of the preview
            // and above the description box.
            picker.x = this.window.posX + 90 - 24 + 2;
            picker.y = this.window.posY + 20 + 3;
            picker.width  = width - 3 * 30 + 3 * 6;
            picker.height = game.GameScreen.logicalHeight - 20 - this.descriptionBox.height - 6 - 2;
            // Stays true on cancel, so refreshAppearance() afterwards undoes the looks applied
            // while browsing. Equipping sets it false.
            boolean updateView = true;
            // The first candidate is previewed at once. updateSprite puts the item's look on the
            // hero, and the effect text compares it with the item now in the slot.
            InventoryEntry choice = (InventoryEntry)candidates.elementAt(picker.getSelected());
            current.updateSprite(choice.item.type, choice.item);
            this.setDescription(choice.item.getEffectText(this.selectedItem(), current));
            final Graphics g = game.GameScreen.frameGraphics;
            final int x = this.window.posX;
            final int y = this.window.posY + 20;

            // A modal loop that reads one key, handles it, redraws the whole screen into
            // frameGraphics itself, flushes, and sleeps to keep about 33 ms per frame. A 20 ms
            // frame sleeps 13 ms, and a 40 ms frame still sleeps the minimum of 5 ms.
            MAIN:
            while(true) {
               keyCode = game.GameScreen.consumeKey();
               final long startTime = System.currentTimeMillis();
               this.descriptionBox.scroll();
               switch(keyCode) {
                  case Canvas.KEY_NUM8: {
                     picker.selectNext();
                     choice = (InventoryEntry)candidates.elementAt(picker.getSelected());
                     current.updateSprite(choice.item.type, choice.item);
                     this.setDescription(choice.item.getEffectText(this.selectedItem(), current));
                     break;
                  }
                  case Canvas.KEY_NUM2: {
                     picker.selectPrev();
                     choice = (InventoryEntry)candidates.elementAt(picker.getSelected());
                     current.updateSprite(choice.item.type, choice.item);
                     this.setDescription(choice.item.getEffectText(this.selectedItem(), current));
                     break;
                  }
                  case Canvas.KEY_NUM5: {
                     // The required level is read from the item's concrete class, chosen by its
                     // type code, and stays 0 for other types.
                     byte levelRequire = 0;
                     // Kinds 2 to 5 are read as Equipment and kind 1 as Weapon; any other kind
                     // has no level requirement.
                     if(choice.item.type == 2
                        || choice.item.type == 3
                        || choice.item.type == 4
                        || choice.item.type == 5
                        )
                        levelRequire = ((Equipment)choice.item).requiredLevel;
                     if(choice.item.type == 1) {
                        levelRequire = ((Weapon)choice.item).requiredLevel;
                     }
                     // A hero below the required level gets a toast and the loop continues, so
                     // another item can be chosen.
                     if(levelRequire > current.level) {
                        new Toast(current.name + TipTexts.passThrough("等级不够!"), -1L, true).run();
                        break;
                     }
                     // equipItem() applies the choice, and leaving through MAIN skips
                     // refreshAppearance().
                     current.equipItem(choice);
                     updateView = false;
                     break MAIN;
                  }
                  // Key code -7 leaves the loop without equipping anything.
                  case -7:
                     break MAIN;
               }
               this.previewSprite.advance();
               // 背景
               if(null != this.background)
                  GraphicsUtil.drawImageRegion(g, this.background, 0, 20, this.background.getWidth(), this.background.getHeight() - 20, 0,
                        x + this.width - 2, y + this.height, Graphics.RIGHT|Graphics.BOTTOM);
               // 预览
               MapObject obj = GameScreen.instance.party[selectedMember];
               if (null != obj)
               {
                  this.animFrame = (this.animFrame + 1) % 20;
                  int previewY = y + 90 - GraphicsUtil.fontHeight - 2;
               this.previewSprite.draw(g, x + obj.bodyWidth, previewY);
               }
               this.paintFrame(g, x, y); // 底部框
               picker.draw(g, picker.x, picker.y);  // 列表
               this.paintChildren(g, x, y); // 描述

               if(null != GameResources.menuCornerImage) {
                  // 角落图案
                  GraphicsUtil.drawImageRegion(g, GameResources.menuCornerImage, 0, 0, GameResources.menuCornerImage.getWidth(), GameResources.menuCornerImage.getHeight(), 0,
                        x + this.width + 2, y + this.height + 2, Graphics.RIGHT|Graphics.BOTTOM);
                  GraphicsUtil.drawImageRegion(g, GameResources.menuCornerImage, 0, 0, GameResources.menuCornerImage.getWidth(), GameResources.menuCornerImage.getHeight(), Sprite.TRANS_MIRROR,
                        x - 2, y + this.height + 2, Graphics.LEFT|Graphics.BOTTOM);
               }
               game.GameScreen.instance.flushGraphics();
               game.GameScreen.instance.flushGraphics();
               GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - startTime)));
            }
            // After the loop, the description goes back to the item now equipped in the selected
            // slot.
            if(updateView)
               current.refreshAppearance();

            this.refreshDescription();
            break;
         }
      }
      return false;
   }

   /**
    * loadPreview 准备预览的角色
    *
    * @param partyIndex int
    */
   private void loadPreview(int partyIndex) {
      // An out-of-range index is ignored and the previous preview sprite is kept.
      if (partyIndex < 0 || partyIndex >= GameScreen.instance.party.length) return;
      // The preview is a fresh sprite built from the member's frame set, facing direction 0 and
      // walking, so it animates as advance() is called.
      this.previewSprite = new SkillSprite(GameScreen.instance.party[partyIndex].getFrameSet());
      this.previewSprite.setFacing(0);
      this.previewSprite.setWalking(true);
   }

   public final void show() {
      this.loadPreview(this.selectedMember);
   }

   public final void hide() {
      this.previewSprite = null;
   }

   /**
    * refreshDescription 显示装备的描述文字到底部
    */
   private void refreshDescription() {
      final Skill item = this.selectedItem();
      // An empty slot clears the description box.
      if(null == item) {
         this.descriptionBox.setText("");
         return;
      }
      this.descriptionBox.setText(item.getDescription().trim());
   }

   /**
    * selectedItem 当前选中的部位和装备
    *
    * @return Skill
    */
   private Skill selectedItem() {
      final Hero unit = GameScreen.instance.party[selectedMember];
      // Reads the equipped item by slot id, not by position, via Hero.slotIndices.
      return unit.getEquipAt(Hero.slotIndices[selectedPart]);
   }

   private void setDescription(String content) {
      // A null effect text clears the box instead of passing null to setText.
      if(null == content) {
         this.descriptionBox.setText("");
         return;
      }
      descriptionBox.setText(content);
   }
}

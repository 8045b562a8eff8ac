/*
 * Implements the in-game service screen: a widget with a service tab and, when community features
 * are enabled, a second community tab, plus the static purchase logic and its persistence. update
 * lays out a ListBox and an AutoScrollText. refreshMenu fills three index-aligned Vectors for the
 * current tab, and handleKey moves the selection, switches tabs, or dispatches the selected row to
 * buyItem or to a ScreenshotEditor page. buyItem asks for confirmation through ChoiceDialog,
 * charges through pay and PayGateway, applies the effect to shared static flags or GameScreen
 * state, and then calls saveState. saveState and loadState carry those flags through the "hsl_pl"
 * record.
 */
package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ServiceMenu extends Widget {
   /**
    * Evaluated once at class initialization; it decides whether update builds one tab title or
    * two, so it also decides whether tabIndex can ever reach 1.
    */
   private static boolean communityEnabled = ScreenshotEditor.isJumpEnabled(MainMIDlet.instance);
   /**
    * Holds Integer item ids with no duplicates, because entries are added only through markBought;
    * saveState writes it out and loadState rebuilds it.
    */
   private static Vector boughtItems = new Vector();
   /**
    * Written and read back by saveState and loadState alongside the purchase flags.
    */
   private static boolean savedFlag = false;
   /**
    * These public flags are set by buyItem after a successful payment and persisted by saveState;
    * refreshMenu leaves out the matching menu entry once a flag is true.
    */
   public static boolean doubleExp = false;
   public static boolean doubleMoney = false;
   public static boolean doubleDrop = false;
   /**
    * After the first purchase, selecting the no-encounter entry toggles GameResources.noEncounter
    * instead of charging again.
    */
   private static boolean noEncounterBought = false;
   public static boolean treasureUnlocked = false;
   private static String bagFullText = TipTexts.passThrough("\u80cc\u5305\u5df2\u6ee1");
   private static String purchaseSuccessText = TipTexts.passThrough("\u8d2d\u4e70\u6210\u529f.\u8c22\u8c22!");
   /**
    * Indexed by service id 0..8: refreshMenu and buyItem use the same id to pick the detail text
    * and the confirmation prompt.
    */
   public static String[] serviceTips = new String[]{
      TipTexts.passThrough(TipTexts.tipCoinExchange),
      TipTexts.passThrough(TipTexts.tipBattleExp),
      TipTexts.passThrough(TipTexts.tipAllTreasure),
      TipTexts.passThrough(TipTexts.tipPartyLevelUp),
      TipTexts.passThrough(TipTexts.tipSmallMonster),
      TipTexts.passThrough(TipTexts.tipRevive),
      TipTexts.passThrough(TipTexts.tipCoinDrop),
      TipTexts.passThrough(TipTexts.tipDropRate),
      TipTexts.passThrough(TipTexts.tipQuickKill)
   };
   /**
    * Indexed by community row 0..4, which is also the id refreshMenu stores for that row.
    */
   private static String[] communityTips = new String[]{
      TipTexts.passThrough("\u4e00\u8fb9\u73a9\u6e38\u620f,\u4e00\u8fb9\u4e0e\u5176\u4ed6\u73a9\u5bb6\u5728\u7ebf\u4ea4\u6d41\u5fc3\u5f97,\u63a2\u8ba8\u653b\u7565,\u83b7\u53d6\u5e2e\u52a9."),
      TipTexts.passThrough("\u76f4\u63a5\u5728\u6e38\u620f\u793e\u533a\u63d0\u51fa\u81ea\u5df1\u7684\u6e38\u620f\u96be\u70b9,\u83b7\u53d6\u6e38\u620f\u5176\u4ed6\u73a9\u5bb6\u7684\u6e38\u620f\u5e2e\u52a9,\u6216\u8005\u5e2e\u52a9\u5176\u4ed6\u73a9\u5bb6\u89e3\u7b54\u6e38\u620f\u7591\u96be."),
      TipTexts.passThrough("\u67e5\u770b\u5176\u4ed6\u73a9\u5bb6\u53d1\u8868\u7684\u6e38\u620f\u653b\u7565,\u6216\u8005\u81ea\u5df1\u53d1\u8868\u6e38\u620f\u653b\u7565."),
      TipTexts.passThrough("\u67e5\u770b\u81ea\u5df1\u5df2\u83b7\u5f97\u5e76\u4e0a\u4f20\u7684\u6e38\u620f\u6210\u5c31,\u5e76\u67e5\u770b\u6e38\u620f\u7684\u6210\u5c31\u6392\u884c\u699c."),
      TipTexts.passThrough(
         "\u67e5\u770b\u81ea\u5df1\u548c\u5176\u4ed6\u73a9\u5bb6\u4e0a\u4f20\u7684\u622a\u56fe\u3002\u6ce8\uff1a\u6e38\u620f\u8fc7\u7a0b\u4e2d\u63090\u952e\u53ef\u8fdb\u884c\u622a\u56fe\uff0c\u89e6\u6478\u5c4f\u6309\u5c4f\u5e55\u4e2d\u76f8\u673a\u56fe\u6807\u3002"
      )
   };
   public static final int[] itemCodes = new int[]{4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 17, 51, 52, 53, 54, 55};
   /**
    * Indexed by the id passed to pay; its ten entries bound the ids pay accepts to 0..9.
    */
   private static String[] payDescriptions = new String[]{
      TipTexts.passThrough("\u5151\u636215000\u91d1\u5e01!"),
      TipTexts.passThrough("\u7ecf\u9a8c\u6c38\u4e45\u53cc\u500d!"),
      TipTexts.passThrough("\u6536\u8d39\u5b9d\u7bb1!"),
      TipTexts.passThrough("\u5168\u4f53\u8fde\u53475\u7ea7!"),
      TipTexts.passThrough("\u6fc0\u6d3b\u4e0d\u9047\u654c\u529f\u80fd!"),
      TipTexts.passThrough("\u5168\u4f53\u590d\u6d3b!"),
      TipTexts.passThrough("\u53cc\u500d\u91d1\u94b1!"),
      TipTexts.passThrough("\u53cc\u500d\u7206\u7387!"),
      TipTexts.passThrough("\u79d2\u6740\u602a\u7269"),
      TipTexts.passThrough("\u5267\u60c5\u6536\u8d39")
   };
   /**
    * Parallel to the rows of menuList: row i shows detailTexts[i] in the detail box, and
    * itemIds[i] is the service id or community row that row stands for.
    */
   private Vector detailTexts = new Vector();
   private Vector itemIds = new Vector();
   private Vector extraItems = new Vector();
   private ListBox menuList = new ListBox();
   private AutoScrollText detailText = new AutoScrollText();
   /**
    * 0 is the service tab and 1 is the community tab; the tab keys wrap it modulo
    * tabTitles.length.
    */
   private int tabIndex;
   private int tabWidth = 0;
   /**
    * Static and rebuilt on every update; handleKey divides by its length, so update must run
    * before any tab key arrives.
    */
   private static String[] tabTitles = null;
   /**
    * Two and a half font lines; for example, a font height of 16 gives 16 * 5 / 2 = 40 pixels.
    */
   private static int detailHeight = GraphicsUtil.fontHeight * 5 / 2;
   /**
    * Flips between 0 and 1 on each key event so the detail text scrolls on every other key.
    */
   private int scrollTick = 0;

   public ServiceMenu() {
      super(TipTexts.passThrough("\u670d\u52a1"));
   }

   @Override
   public final void paint(Graphics g, int x, int y) {
      if (communityEnabled) {
         GraphicsUtil.fillClipBand(g, 14728869, 12491402, x + 1, y - 3, this.width - 4, GraphicsUtil.fontHeight + 4);
         g.setColor(4925464);
         // The selected tab box starts 3 pixels in per preceding tab plus the tab widths before
         // it; with tabIndex 1 and tabWidth 100 it starts at x + 6 + 100 + 3 = x + 109.
         g.drawRect(x + 3 * (this.tabIndex + 1) + this.tabWidth * this.tabIndex + 3, y - 2, this.tabWidth - 1, GraphicsUtil.fontHeight + 1);
         g.setColor(16118217);
         g.fillRect(x + 3 * (this.tabIndex + 1) + this.tabWidth * this.tabIndex + 4, y - 1, this.tabWidth - 2, GraphicsUtil.fontHeight);
         g.setColor(7089727);

         for (int tab = 0; tab < tabTitles.length; tab++) {
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each title is centred on its tab's
            // midpoint, for example x + 3 + 100 + 50 for tab 1 at width 100.
            g.drawString(tabTitles[tab], x + 3 + tab * this.tabWidth + this.tabWidth / 2, y, 17);
         }
      }

      // Frames the detail text area, placed just above the widget's bottom edge using the detail
      // text's size set in update.
      GraphicsUtil.drawTabBar(g, x + 3 + 1, y + this.height - 3 - this.detailText.height - 4, this.detailText.width + 10, this.detailText.height + 3);
      super.paintChildren(g, x, y);
   }

   @Override
   public final void update() {
      if (communityEnabled) {
         this.menuList.y = 3 + GraphicsUtil.fontHeight;
         // The list takes whatever height is left after the detail area, ColorBar.COLOR_COUNT, 20
         // pixels and one font line; with height 300, fontHeight 16 and detailHeight 40 that is
         // 224 - COLOR_COUNT.
         this.menuList.height = this.height - detailHeight - ColorBar.COLOR_COUNT - 20 - GraphicsUtil.fontHeight;
         tabTitles = new String[2];
         tabTitles[0] = TipTexts.passThrough("\u670d\u52a1");
         tabTitles[1] = TipTexts.passThrough("\u793e\u533a");
      } else {
         this.menuList.y = 3;
         this.menuList.height = this.height - detailHeight - ColorBar.COLOR_COUNT - 20 - GraphicsUtil.fontHeight;
         tabTitles = new String[1];
         tabTitles[0] = TipTexts.passThrough("\u670d\u52a1");
      }

      this.menuList.x = 3;
      this.menuList.width = this.width - 6;
      // Rows must exist before updateDetail runs below, or the detail box would have nothing to
      // show.
      this.refreshMenu();
      this.addChild(this.menuList);
      // The detail box sits below the list, offset by ColorBar.COLOR_COUNT plus a title line.
      int detailTop = 3 + this.menuList.height + ColorBar.COLOR_COUNT;
      this.detailText.x = 7;
      this.detailText.y = detailTop + 2 + GraphicsUtil.fontHeight;
      this.detailText.width = this.width - 6 - 12;
      this.detailText.height = detailHeight + 10;
      this.addChild(this.detailText);
      this.updateDetail();
      // Splits the usable width evenly between the tabs, for example (315 - 15) / 2 = 150 pixels
      // each.
      this.tabWidth = (this.width - 15) / tabTitles.length;
   }

   /**
    * Rebuilds all three parallel Vectors for the current tab. Because bought double-exp,
    * double-money and double-drop entries are left out, row numbers shift and only itemIds gives
    * the service id; with doubleExp bought and doubleMoney not, row 0 maps to id 6.
    */
   private void refreshMenu() {
      this.menuList.clear();
      this.detailTexts.removeAllElements();
      this.itemIds.removeAllElements();
      if (this.tabIndex == 0) {
         this.extraItems.removeAllElements();
         if (!doubleExp) {
            this.menuList.addItem(TipTexts.passThrough("\u53cc\u500d\u7ecf\u9a8c"), null);
            this.detailTexts.addElement(serviceTips[1]);
            this.itemIds.addElement(new Integer(1));
         }

         if (!doubleMoney) {
            this.menuList.addItem(TipTexts.passThrough("\u53cc\u500d\u91d1\u94b1"), null);
            this.detailTexts.addElement(serviceTips[6]);
            this.itemIds.addElement(new Integer(6));
         }

         this.menuList.addItem(TipTexts.passThrough("\u5151\u6362\u91d1\u94b1"), null);
         this.detailTexts.addElement(serviceTips[0]);
         this.itemIds.addElement(new Integer(0));
         // Always listed, because once bought the entry acts as an on/off switch.
         this.menuList.addItem(TipTexts.passThrough("\u4e0d\u9047\u654c "), null);
         this.detailTexts.addElement(serviceTips[4]);
         this.itemIds.addElement(new Integer(4));
         if (!doubleDrop) {
            this.menuList.addItem(TipTexts.passThrough("\u4eba\u54c1\u7206\u53d1"), null);
            this.detailTexts.addElement(serviceTips[7]);
            this.itemIds.addElement(new Integer(7));
         }

         this.menuList.addItem(TipTexts.passThrough("\u8fde\u53475\u7ea7"), null);
         this.detailTexts.addElement(serviceTips[3]);
         this.itemIds.addElement(new Integer(3));
      } else if (this.tabIndex == 1) {
         this.extraItems.removeAllElements();
         this.menuList.addItem(TipTexts.passThrough("\u4ea4\u6d41\u4e2d\u5fc3"), null);
         this.detailTexts.addElement(communityTips[0]);
         this.itemIds.addElement(new Integer(0));
         this.menuList.addItem(TipTexts.passThrough("\u5728\u7ebf\u6c42\u52a9"), null);
         this.detailTexts.addElement(communityTips[1]);
         this.itemIds.addElement(new Integer(1));
         this.menuList.addItem(TipTexts.passThrough("\u6e38\u620f\u653b\u7565"), null);
         this.detailTexts.addElement(communityTips[2]);
         this.itemIds.addElement(new Integer(2));
         this.menuList.addItem(TipTexts.passThrough("\u6392\u884c\u699c"), null);
         this.detailTexts.addElement(communityTips[3]);
         this.itemIds.addElement(new Integer(3));
         this.menuList.addItem(TipTexts.passThrough("\u622a\u56fe\u793e\u533a"), null);
         this.detailTexts.addElement(communityTips[4]);
         this.itemIds.addElement(new Integer(4));
      }
   }

   private void updateDetail() {
      // On an empty list, or when the selection is out of range, the detail text keeps its
      // previous value.
      int selected = this.menuList.getSelected();
      if (selected >= 0 && selected < this.detailTexts.size()) {
         this.detailText.setText((String)this.detailTexts.elementAt(selected));
      }
   }

   @Override
   public final boolean handleKey(int key, int keyParam) {
      // the detail text scrolls on every second key event
      this.scrollTick = 1 - this.scrollTick;
      if (this.scrollTick == 1) {
         this.detailText.scroll();
      }

      switch (key) {
         case 50:
            this.menuList.selectPrev();
            this.updateDetail();
            break;
         case 52:
            // Adding tabTitles.length keeps the modulo non-negative: with two tabs, 0 wraps to (0
            // - 1 + 2) % 2 = 1, and with one tab it stays 0.
            this.tabIndex = (this.tabIndex - 1 + tabTitles.length) % tabTitles.length;
            this.refreshMenu();
            // Selection is reset because the row set has just been replaced.
            this.menuList.reset();
            this.updateDetail();
            break;
         case 53:
            int selected = this.menuList.getSelected();
            if (selected >= 0 && selected < this.itemIds.size()) {
               Integer itemId = (Integer)this.itemIds.elementAt(selected);
               if (this.tabIndex == 0) {
                  if (itemId.intValue() == 4) {
                     // first use buys the feature, later uses toggle it
                     if (!noEncounterBought) {
                        // A declined or failed purchase returns before any toast, and noEncounter
                        // stays unchanged.
                        if (!buyItem(4)) {
                           return false;
                        }

                        GameResources.noEncounter = true;
                     } else {
                        GameResources.noEncounter = !GameResources.noEncounter;
                     }

                     if (GameResources.noEncounter) {
                        new Toast(TipTexts.passThrough("\u4e0d\u9047\u654c\u5df2") + TipTexts.passThrough("\u5f00\u542f"), 2000L).run();
                     } else {
                        new Toast(TipTexts.passThrough("\u4e0d\u9047\u654c\u5df2") + TipTexts.passThrough("\u5173\u95ed"), 2000L).run();
                     }

                     if (GameResources.noEncounter) {
                        // Game variable 99 mirrors GameResources.noEncounter as 1 or 0.
                        GameScreen.instance.setVariable(99, (byte)1);
                     } else {
                        GameScreen.instance.setVariable(99, (byte)0);
                     }
                  } else {
                     // The result is not used here; a bought entry stays listed until refreshMenu
                     // next runs, on a tab switch or in update.
                     buyItem(itemId.intValue());
                  }
               } else if (this.tabIndex == 1) {
                  // The community row number selects the page; every call passes the same "APP_ID"
                  // and -6, -7 arguments along with the screen size.
                  ScreenshotEditor.setJumpMode((byte)1);
                  switch (selected) {
                     case 0:
                        ScreenshotEditor.show(
                           MainMIDlet.instance,
                           game.GameScreen.instance,
                           "APP_ID",
                           TipTexts.passThrough("\u5e7b\u795e\u5f55-\u5bbf\u547d\u60c5\u7f18"),
                           "10",
                           game.GameScreen.screenWidth,
                           game.GameScreen.screenHeight,
                           -6,
                           -7
                        );
                        break;
                     case 1:
                        ScreenshotEditor.showScreen(
                           MainMIDlet.instance, game.GameScreen.instance, "APP_ID", game.GameScreen.screenWidth, game.GameScreen.screenHeight, -6, -7, "/lkt/sns/help/index.do"
                        );
                        break;
                     case 2:
                        ScreenshotEditor.showScreen(
                           MainMIDlet.instance, game.GameScreen.instance, "APP_ID", game.GameScreen.screenWidth, game.GameScreen.screenHeight, -6, -7, "/lkt/sns/gonglue/index.do"
                        );
                        break;
                     case 3:
                        ScreenshotEditor.showScreen(
                           MainMIDlet.instance, game.GameScreen.instance, "APP_ID", game.GameScreen.screenWidth, game.GameScreen.screenHeight, -6, -7, "/lkt/sns/achieve/index.do"
                        );
                        break;
                     case 4:
                        ScreenshotEditor.showScreen(
                           MainMIDlet.instance, game.GameScreen.instance, "APP_ID", game.GameScreen.screenWidth, game.GameScreen.screenHeight, -6, -7, "/lkt/sns/screen/allPic.do"
                        );
                  }

                  // Once the page returns, the panel is marked dirty and the screen stack is
                  // redrawn and flushed; pay runs the same sequence after a payment.
                  BattleScene.panelDirty = true;
                  Screen.drawStack(game.GameScreen.frameGraphics);
                  game.GameScreen.instance.flushGraphics();
               }
            }
            break;
         case 54:
            this.tabIndex = (this.tabIndex + 1 + tabTitles.length) % tabTitles.length;
            this.refreshMenu();
            this.menuList.reset();
            this.updateDetail();
            break;
         case 56:
            this.menuList.selectNext();
            this.updateDetail();
      }

      return false;
   }

   @Override
   public final void show() {
   }

   @Override
   public final void hide() {
   }

   public static boolean buyItem(int item) {
      // Returns true when the service was paid for, and also for ids 1, 6 and 7 when they are
      // already owned, so saveState still runs for those without a charge. Unknown ids fall
      // through with false.
      boolean bought = false;
      switch (item) {
         case 0:
            new Toast(serviceTips[0], -1L).run();
            if (ChoiceDialog.confirm(true)) {
               bought = pay(0);
               if (bought) {
                  // The counter is persisted as a short by saveState.
                  GameScreen.sessionMark++;
                  GameScreen.instance.addMoney(15000);
                  new Toast(purchaseSuccessText, 2000L).run();
                  new Toast(TipTexts.passThrough("\u8bf7\u8bb0\u5f97\u4fdd\u5b58\u6e38\u620f!"), 2000L).run();
                  // Offers to save right away only when no battle is running.
                  if (!GameScreen.instance.inBattle) {
                     new Toast(TipTexts.passThrough("\u662f\u5426\u5b58\u6863?"), 2000L).run();
                     if (ChoiceDialog.confirm(true)) {
                        GameResources.saveGame(GameScreen.instance);
                        new Toast(TipTexts.passThrough("\u5b58\u6863\u6210\u529f!"), 2000L).run();
                     }
                  }
               }
            }
            break;
         case 1:
            if (doubleExp) {
               new Toast(TipTexts.passThrough("\u60a8\u5df2\u8d2d\u4e70\u53cc\u500d\u7ecf\u9a8c\u670d\u52a1!"), -1L).run();
               // Reporting success lets the caller proceed, and saveState rewrites the record with
               // no payment.
               bought = true;
            } else {
               new Toast(serviceTips[1], -1L).run();
               if (ChoiceDialog.confirm(true)) {
                  bought = pay(1);
                  if (bought) {
                     doubleExp = true;
                     new Toast(purchaseSuccessText, 2000L).run();
                  }
               }
            }
            break;
         case 2:
            new Toast(serviceTips[2], -1L).run();
            if (ChoiceDialog.confirm(true)) {
               bought = pay(2);
               if (bought) {
                  treasureUnlocked = true;
                  new Toast(purchaseSuccessText, 2000L).run();
               }
            } else {
               // Only this service shows an extra message when the prompt is declined.
               new Toast(TipTexts.passThrough("\u592a\u53ef\u60dc\u4e86,\u901a\u5e38\u5b9d\u7bb1\u91cc\u7684\u7269\u54c1\u662f\u5546\u5e97\u91cc\u4e70\u4e0d\u5230\u7684!"), 2000L).run();
            }
            break;
         case 3:
            if (GameScreen.instance.party != null) {
               boolean allMaxed = true;

               for (int member = 0; member < GameScreen.instance.party.length; member++) {
                  // A member counts as maxed when its level reaches GameLimits.maxLevel; one
                  // member below it is enough to continue.
                  if (GameScreen.instance.party[member].getLevel() < GameLimits.maxLevel) {
                     allMaxed = false;
                     break;
                  }
               }

               if (allMaxed) {
                  new Toast(TipTexts.passThrough("\u6240\u6709\u89d2\u8272\u90fd\u5df2\u8fbe\u5230\u6700\u9ad8\u7b49\u7ea7!"), 2000L).run();
                  // Leaves the switch with bought still false, so nothing is charged or saved.
                  break;
               }
            }

            new Toast(serviceTips[3], -1L).run();
            if (ChoiceDialog.confirm(true)) {
               bought = pay(3);
               if (bought) {
                  for (int member = 0; member < GameScreen.instance.party.length; member++) {
                     // Each party member gets exactly five levelUp calls.
                     for (int level = 0; level < 5; level++) {
                        GameScreen.instance.party[member].levelUp();
                     }
                  }

                  new Toast(purchaseSuccessText, 2000L).run();
                  new Toast(TipTexts.passThrough("\u8bf7\u8bb0\u5f97\u4fdd\u5b58\u6e38\u620f!"), 2000L).run();
                  new Toast(TipTexts.passThrough("\u662f\u5426\u5b58\u6863?"), 2000L).run();
                  // Unlike id 0, the save prompt here is offered even during a battle.
                  if (ChoiceDialog.confirm(true)) {
                     GameResources.saveGame(GameScreen.instance);
                     new Toast(TipTexts.passThrough("\u5b58\u6863\u6210\u529f!"), 2000L).run();
                  }
               }
            }
            break;
         case 4:
            new Toast(serviceTips[4], -1L).run();
            if (ChoiceDialog.confirm(true)) {
               // Payment goes ahead only if isInventoryFull returns false; otherwise the bag-full
               // text is shown and nothing is charged.
               if (!GameScreen.instance.isInventoryFull()) {
                  bought = pay(4);
                  if (bought) {
                     noEncounterBought = true;
                     new Toast(purchaseSuccessText, 2000L).run();
                  }
               } else {
                  new Toast(bagFullText, -1L).run();
               }
            }
            break;
         case 5:
            new Toast(serviceTips[5], -1L).run();
            if (ChoiceDialog.confirm(true)) {
               bought = pay(5);
               if (bought) {
                  // Persisted by saveState as a short, like the other session counters.
                  GameScreen.sessionCount++;
                  new Toast(purchaseSuccessText, 2000L).run();
               }
            }
            break;
         case 6:
            if (doubleMoney) {
               new Toast(TipTexts.passThrough("\u60a8\u5df2\u8d2d\u4e70\u53cc\u500d\u91d1\u94b1\u670d\u52a1!"), -1L).run();
               bought = true;
            } else {
               new Toast(serviceTips[6], -1L).run();
               if (ChoiceDialog.confirm(true)) {
                  // Payment uses the same inventory gate as id 4: when isInventoryFull is true,
                  // the bag-full text shows and nothing is charged.
                  if (!GameScreen.instance.isInventoryFull()) {
                     bought = pay(6);
                     if (bought) {
                        doubleMoney = true;
                        new Toast(purchaseSuccessText, 2000L).run();
                     }
                  } else {
                     new Toast(bagFullText, -1L).run();
                  }
               }
            }
            break;
         case 7:
            if (doubleDrop) {
               new Toast(TipTexts.passThrough("\u60a8\u5df2\u8d2d\u4e70\u53cc\u500d\u7206\u7387\u670d\u52a1!"), -1L).run();
               bought = true;
            } else {
               new Toast(serviceTips[7], -1L).run();
               if (ChoiceDialog.confirm(true)) {
                  bought = pay(7);
                  if (bought) {
                     doubleDrop = true;
                     new Toast(purchaseSuccessText, 2000L).run();
                  }
               }
            }
            break;
         case 8:
            new Toast(serviceTips[8], -1L).run();
            if (ChoiceDialog.confirm(true)) {
               bought = pay(8);
               if (bought) {
                  // Persisted by saveState as a short.
                  GameScreen.sessionFlag++;
                  new Toast(purchaseSuccessText, 2000L).run();
               }
            }
      }

      if (bought) {
         // Every successful or already-owned purchase rewrites the whole record at once.
         saveState();
      }

      return bought;
   }

   private static boolean pay(int item) {
      // Ids outside 0..payDescriptions.length - 1 return false without contacting the gateway or
      // redrawing.
      if (item >= 0 && item < payDescriptions.length) {
         // The item id is sent as a string, and 200 matches the value TipTexts passes to
         // PayGateway.getLocalized for the prices shown in the tips.
         boolean paid = PayGateway.launch(
            MainMIDlet.instance, game.GameScreen.instance, payDescriptions[item], "APP_ID", item + "", "0", 200
         );
         if (paid) {
            PayGateway.saveCounter(item + "", 0);
         }

         // The redraw happens whether or not the payment succeeded, so the menu is visible again
         // after the payment screen.
         BattleScene.panelDirty = true;
         Screen.drawStack(game.GameScreen.frameGraphics);
         game.GameScreen.instance.flushGraphics();
         return paid;
      } else {
         return false;
      }
   }

   public static boolean buyProduct(String description, int productId) {
      // Charges an arbitrary caller-supplied product id. Unlike pay, it has no range check, does
      // not set BattleScene.panelDirty and does not call saveState.
      new Toast(description, -1L).run();
      if (ChoiceDialog.confirm(true)) {
         boolean paid = PayGateway.launch(
            MainMIDlet.instance, game.GameScreen.instance, description, "APP_ID", productId + "", "0", 200
         );
         if (paid) {
            PayGateway.saveCounter(productId + "", 0);
         }

         Screen.drawStack(game.GameScreen.frameGraphics);
         game.GameScreen.instance.flushGraphics();
         if (paid) {
            new Toast(purchaseSuccessText, 2000L).run();
         }

         return paid;
      } else {
         return false;
      }
   }

   // record layout: purchase flags, bought item ids, counters
   public static boolean saveState() {
      // Writes six booleans, a count byte, one byte per bought id and three shorts; two bought ids
      // give 6 + 1 + 2 + 6 = 15 bytes. writeByte keeps only the low 8 bits of the count and of
      // each id.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      boolean saved;
      try {
         out.writeBoolean(doubleExp);
         out.writeBoolean(doubleMoney);
         out.writeBoolean(noEncounterBought);
         out.writeBoolean(treasureUnlocked);
         out.writeBoolean(doubleDrop);
         out.writeBoolean(savedFlag);
         int count = boughtItems.size();
         out.writeByte(count);

         // Ids are written last-first, while loadState appends them in stream order, so each
         // save-and-load cycle reverses the list.
         for (int index = count - 1; index >= 0; index--) {
            out.writeByte(((Integer)boughtItems.elementAt(index)).byteValue());
         }

         out.writeShort(GameScreen.sessionCount);
         out.writeShort(GameScreen.sessionFlag);
         out.writeShort(GameScreen.sessionMark);
         // loadState reads back the same "hsl_pl" key.
         GraphicsUtil.saveRecord("hsl_pl", bytes.toByteArray());
      } catch (IOException e) {
         e.printStackTrace();
         saved = false;
         return saved;
      } finally {
         // Both streams are closed on the success path and the IOException path alike.
         GraphicsUtil.closeOutputStream(bytes);
         GraphicsUtil.closeOutputStream(out);
      }

      saved = true;
      return saved;
   }

   public static void loadState() {
      // With no stored record, every static field keeps its current value.
      byte[] data = GraphicsUtil.loadRecord("hsl_pl");
      if (data != null) {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);

         // Fields are read in the exact order saveState writes them. If the data is short, the
         // exception stops the reads partway: fields already read keep their new values and the
         // rest are untouched.
         try {
            doubleExp = in.readBoolean();
            doubleMoney = in.readBoolean();
            noEncounterBought = in.readBoolean();
            treasureUnlocked = in.readBoolean();
            doubleDrop = in.readBoolean();
            savedFlag = in.readBoolean();
            // Read as a signed byte, so a count of 128 or more comes back negative and no ids are
            // restored.
            byte count = in.readByte();

            for (int index = 0; index < count; index++) {
               byte item = in.readByte();
               // markBought skips ids already present, so loading on top of an existing list adds
               // no duplicates.
               markBought(item);
            }

            GameScreen.sessionCount = in.readShort();
            GameScreen.sessionFlag = in.readShort();
            GameScreen.sessionMark = in.readShort();
         } catch (IOException e) {
            e.printStackTrace();
         } finally {
            GraphicsUtil.closeStream(bytes);
            GraphicsUtil.closeStream(in);
         }
      }
   }

   public static void markBought(int item) {
      if (!isBought(item)) {
         boughtItems.addElement(new Integer(item));
      }
   }

   public static boolean isBought(int item) {
      // Linear scan from the newest entry; an empty list returns false.
      for (int index = boughtItems.size() - 1; index >= 0; index--) {
         Integer entry = (Integer)boughtItems.elementAt(index);
         if (entry.intValue() == item) {
            return true;
         }
      }

      return false;
   }
}

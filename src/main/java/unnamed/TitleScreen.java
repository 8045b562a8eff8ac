package unnamed;

import game.GameScreen;
import game.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TitleScreen extends Screen {

   /**
    * About text, built once when the class loads and shown by the about entry through a
    * MessageDialog.
    */
   private static String credits = new StringBuffer("#ff0000")
      .append(TipTexts.passThrough("幻神录-宿命情缘")).append("# \n")
      .append("艾克米出品\n")
      .append("© 2010 Acme\n")
      .append("\n")
      .append("邮箱:\nservice@acme.example\n")
      .append("电话:\n4000000000\n")
      .append("\n")
      .append("制作群:\n")
      .append("星火小组\n")
      .append("项目负责:阿甲\n")
      .append("游戏策划:阿乙,阿丙\n")
      .append("主程序:阿丁\n")
      .append("程序:阿甲,阿戊\n")
      .append("人物动画:阿己\n")
      .append("地图制作:阿庚\n")
      .append("技能效果:阿辛\n")
      .append("游戏界面:阿庚\n")
      .append("质量监控:阿壬,阿癸,阿寅\n")
      .append("音乐制作:青木乐团").toString();

   /**
    * Starts as the literal text "null", which draw() would print. show() replaces it with the
    * MIDlet-Version property, which is null when the property is absent, and draw() then skips it.
    */
   private String versionText = "null";

   private Image titleImage = null;    //标题
   private Image decorationImage = null;  //菜单两边的小图标

   /**
    * Index into menuLabels. show() sets it to the continue entry when a save loads and to the
    * new-game entry otherwise.
    */
   private int selectedIndex = 0;  //选中
   /**
    * Counts 0 to 19, one step per draw(); divided by 5 it gives the 0 to 3 pixel drift of the side
    * icons.
    */
   private int animFrame = 0;

   /**
    * Vertical center of the menu band, four fifths of the screen height, fixed at construction. A
    * 320-pixel screen puts it at 1280 / 5 = 256.
    */
   private int menuY = (GameScreen.screenHeight << 2) / 5;
   private int menuItemHeight = GraphicsUtil.fontHeight + 2;

   // 菜单项
   private static String[] menuLabels = {
      TipTexts.passThrough("再续前缘"),
      TipTexts.passThrough("初出茅庐"),
      TipTexts.passThrough("设置"),
      TipTexts.passThrough("游戏社区"),
      TipTexts.passThrough("幻神录详解"),
      TipTexts.passThrough("关于"),
      TipTexts.passThrough("退出江湖")
   };

   private static String welcomeText = TipTexts.passThrough("欢迎赏玩,艾克米星火小组的最新力作<<幻神录-宿命情缘>>!");
   private static String introText = TipTexts.passThrough("在游戏的开始时期,你可决定主角的成长方向,不同的成长方向,主角的战斗策略将完全不一样哦!");
   private static String growthPrefix = TipTexts.passThrough("你选择的成长方向是");
   private static String startSuffix = TipTexts.passThrough(", 冒险马上开始了!");
   private static String[] confirmOptions = {
      TipTexts.passThrough("决定了"),
      TipTexts.passThrough("再考虑一下")
   };
   private static String[] elementNames = {
      TipTexts.passThrough("金"), TipTexts.passThrough("木"), TipTexts.passThrough("水"),
      TipTexts.passThrough("火"), TipTexts.passThrough("土")
   };
   private static String[] elementDescs = {
      TipTexts.passThrough("精通各门绝学,以#ff0000各种属性技能#让每一场战斗都变成一场华丽演出."),
      TipTexts.passThrough("攻击并非战斗的全部,#ff0000为同伴治疗#也能在战斗中体现自身的价值."),
      TipTexts.passThrough("速度战胜一切,专攻#ff0000各种加速技能#,以迅雷之势把一切敌人淹没在海水之中."),
      TipTexts.passThrough("更强的#ff0000攻击提升技能#,让战斗变得更加轻松."),
      TipTexts.passThrough("合理运用#ff0000防御性技能#,用身体为队友杀出一条血路.")
   };

   /**
    * While the element choice runs, draw() only clears the background, so the title menu is
    * hidden behind the dialogs.
    */
   private boolean choosingElement = false;

   public TitleScreen() {
      super(2);
   }

   //绘制框
   public final void draw(Graphics g, int x, int y) {
      GameScreen.fillBackground(g, 0);

      if(this.choosingElement) {
         return;
      }

      //绘制标题
      if(this.titleImage != null) {
         g.drawImage(this.titleImage, GameScreen.centerX, GameScreen.centerY, Graphics.VCENTER | Graphics.HCENTER);
      }

      // 绘制菜单项
      unnamed.Sprite.drawGradient(g, 0x4C0807, 0x120906, 0, this.menuY - (this.menuItemHeight / 2), GameScreen.screenWidth, this.menuItemHeight);

      g.setColor(0xFDECC1);
      //绘制当前菜单项文字
      g.drawString(TitleScreen.menuLabels[this.selectedIndex], GameScreen.centerX, this.menuY - (this.menuItemHeight / 2), Graphics.TOP | Graphics.HCENTER);

      // Advancing here ties the icon drift to how often draw() is called. At frame 13 the offset
      // is 13 / 5 = 2, so the left icon sits at centerX - 62 and the mirrored right one at centerX
      // + 62.
      this.animFrame = (this.animFrame + 1) % 20;
      //绘制左右标（左右浮动的）
      GraphicsUtil.drawImage(g, this.decorationImage, Sprite.TRANS_NONE, GameScreen.centerX - 60 - (this.animFrame / 5), this.menuY, Graphics.VCENTER | Graphics.HCENTER);
      GraphicsUtil.drawImage(g, this.decorationImage, Sprite.TRANS_MIRROR, GameScreen.centerX + 60 + (this.animFrame / 5), this.menuY, Graphics.VCENTER | Graphics.HCENTER);

      //绘制版权
      unnamed.Sprite.drawOutlinedText(g, 0x1D0709, 0xFFFFFF, "© 2010 艾克米", GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);

      // 这个只是标示作用的
      if(this.versionText != null) {
         // Subtracting the text's small-font width from the screen width right-aligns it even
         // though the anchor is LEFT.
         unnamed.Sprite.drawOutlinedText(g, 0, 0xFF0000, this.versionText, GameScreen.screenWidth - GraphicsUtil.smallFont.stringWidth(this.versionText), 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void show() {
      super.show();
      ServiceMenu.loadState();
      // The save is loaded here only to choose the default entry; the continue entry loads it
      // again.
      SaveData save = GameResources.loadGame(); //加载保存
      if(save == null) {
         this.selectedIndex = 1;    //选中：“初出茅庐”
      } else {
         this.selectedIndex = 0;    //选中“再续前缘”
      }

      this.titleImage = GraphicsUtil.loadImage("/title.png");    //标题图片
      this.decorationImage = GraphicsUtil.loadImage("/ta.png");  //菜单特殊符图片
      this.versionText = MainMIDlet.instance.getAppProperty("MIDlet-Version");

      // 标题曲
      GameResources.playMusic(0, -1, GameResources.volumeIndex);
   }

   //交互
   public final boolean update() {
      // Reads and consumes a single key, then redraws and flushes on every call whether or not a
      // key arrived, so the caller's loop also drives the icon animation.
      boolean ended = false;
      switch(GameScreen.consumeKey()) {
      case -6:
      case 53:   // 确认
         // Entries are matched by their text, not by position, so reordering menuLabels keeps each
         // action. A label changed in menuLabels must also be changed in its comparison, or the
         // entry falls through to the final else and does nothing.
         String choice = menuLabels[this.selectedIndex];

         if(choice.equals(TipTexts.passThrough("初出茅庐"))) {    //新手引导
            // Counters, start time and flags are reset before the GameScreen is built and its
            // party set up. runElementChoice needs that party because it sets the rank of
            // party[0].
            GameResources.playTime = 0;
            GameResources.killCount = 0;
            GameResources.markStartTime();
            GameResources.resetFlags();

            unnamed.GameScreen game = new unnamed.GameScreen(7, 2, 0);
            game.initParty();

            this.runElementChoice(game);

            // Title images are dropped while the game runs; once game.run() returns they are
            // reloaded and the title music restarts.
            this.releaseImages();
            game.run();
            this.loadImages();
            break;
         } else if(choice.equals(TipTexts.passThrough("再续前缘"))) {//加载游戏
            GameResources.markStartTime();
            SaveData save;
            // With no save, two 2-second toasts are shown and the player may start a new game
            // instead; declining returns to the menu.
            if((save = GameResources.loadGame()) == null) {
               new Toast(TipTexts.passThrough("无存档"), 2000).run();
               new Toast(TipTexts.passThrough("是否开始新游戏?"), 2000).run();

               if(!(ChoiceDialog.confirm(true))) {
                  break;
               }

               GameResources.resetFlags();
               unnamed.GameScreen game = new unnamed.GameScreen(7, 2, 0);
               game.initParty();

               this.runElementChoice(game);

               this.releaseImages();
               game.run();
               this.loadImages();
               break;
            }

            this.releaseImages();
            // Loading a save uses different GameScreen arguments from a new game and skips the element
            // choice.
            unnamed.GameScreen game = new unnamed.GameScreen(1, 1, 1);
            game.loadSaveState(save);
            game.run();
            this.loadImages();
            break;
         } else if(choice.equals(TipTexts.passThrough("退出江湖"))) {//退出游戏
            ScreenshotEditor.version = 1;
            ScreenshotEditor.setJumpMode((byte)2);
            ScreenshotEditor.showScreen(MainMIDlet.instance, GameScreen.instance, "YOUR_APP_ID", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7, "file://q.lk");
            ScreenshotEditor.instance = null;
            // Only this entry sets ended, so only here does update() return true.
            ended = true;
            break;
         } else if(choice.equals(TipTexts.passThrough("关于"))) {
            MessageDialog msg = new MessageDialog(TipTexts.passThrough("关于"), credits);
            new WidgetWindow(msg, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true).run();
            break;
         } else if(choice.equals(TipTexts.passThrough("幻神录详解"))) {
            String helpText = GraphicsUtil.readStringResource("/help.dat");
            helpText = new StringBuffer().append(helpText)
                  .append("\n\n").append(GraphicsUtil.readStringResource("/help2.dat"))
                  .toString();
            MessageDialog msg = new MessageDialog(TipTexts.passThrough("帮助"), helpText);
            new WidgetWindow(msg, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true).run();
            break;
         } else if(choice.equals(TipTexts.passThrough("设置"))) { //系统设置
            SettingsScreen settings = new SettingsScreen();
            new WidgetWindow(settings, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true).run();
            break;
         } else if(choice.equals(TipTexts.passThrough("游戏社区"))) {  //进入游戏论坛
            ScreenshotEditor.setJumpMode((byte)0);
            ScreenshotEditor.show(MainMIDlet.instance, GameScreen.instance, "YOUR_APP_ID", TipTexts.passThrough("幻神录-宿命情缘"), "10", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7);
            ScreenshotEditor.instance = null;
            break;
         } else {
            break;
         }
      case 52:
         // Adding the length keeps the operand non-negative. With seven labels, index 0 moves back
         // to (0 - 1 + 7) % 7 = 6, and index 6 moves forward to (6 + 1 + 7) % 7 = 0.
         this.selectedIndex = ((this.selectedIndex - 1) + menuLabels.length) % menuLabels.length;
         break;
      case 54:
         this.selectedIndex = ((this.selectedIndex + 1) + menuLabels.length) % menuLabels.length;
         break;
      default:
         break;
      }
      this.draw(GameScreen.frameGraphics, 0, 0);
      GameScreen.instance.flushGraphics();
      return ended;
   }

   /**
    * Blocks in its own loop until an element is confirmed. The two intro messages play first. Then
    * keys 50 and 56 move through the five element names, and key 53 shows the chosen element's
    * description and a confirm dialog. Confirming is the only way out of the loop.
    */
   private void runElementChoice(unnamed.GameScreen game) {
      // Set first so that any draw() of this screen during the choice paints only the background.
      this.choosingElement = true;
      this.redraw();

      SpriteSet anims = SpriteSet.load("h_r0");
      Animation portrait = null;
      if(anims != null) {
         portrait = anims.getAnimation(0, false);
         // portrait stays null if the animation is missing, and MessageBox is then given null.
         portrait.setLoopCount(-1);
      }

      new MessageBox(TipTexts.passThrough("张暮云"), welcomeText, portrait, Graphics.LEFT | Graphics.BOTTOM).run();
      new MessageBox(TipTexts.passThrough("张暮云"), introText, portrait, Graphics.LEFT | Graphics.BOTTOM).run();

      ChoiceDialog elemChoice = new ChoiceDialog(elementNames, 4, 0, false);

      long frameStart;
      int key;
      String choice;
      choosing: while(true) {
         frameStart = System.currentTimeMillis();
         switch(key = GameScreen.consumeKey()) {

         case 53:
            GameScreen.clearBackground(GameScreen.frameGraphics);
            GameScreen.instance.flushGraphics();
            choice = elemChoice.getSelectedText();

            // The description index follows the order of elementNames, so elementNames and
            // elementDescs must stay aligned.
            if(choice.equals(TipTexts.passThrough("金"))) {    //金，木。。。。
               new MessageBox(TipTexts.passThrough("张暮云"), elementDescs[0], portrait, Graphics.LEFT | Graphics.BOTTOM).run();
            } else if(choice.equals(TipTexts.passThrough("木"))) {
               new MessageBox(TipTexts.passThrough("张暮云"), elementDescs[1], portrait, Graphics.LEFT | Graphics.BOTTOM).run();
            } else if(choice.equals(TipTexts.passThrough("水"))) {
               new MessageBox(TipTexts.passThrough("张暮云"), elementDescs[2], portrait, Graphics.LEFT | Graphics.BOTTOM).run();
            } else if(choice.equals(TipTexts.passThrough("火"))) {
               new MessageBox(TipTexts.passThrough("张暮云"), elementDescs[3], portrait, Graphics.LEFT | Graphics.BOTTOM).run();
            } else if(choice.equals(TipTexts.passThrough("土"))) {
               new MessageBox(TipTexts.passThrough("张暮云"), elementDescs[4], portrait, Graphics.LEFT | Graphics.BOTTOM).run();
            }

            //显示是否确认提示
            ChoiceDialog confirm = new ChoiceDialog(confirmOptions, 4, 0, false);
            confirm.run();

            if(confirm.getSelectedText().equals(confirmOptions[0])) {
               // The rank is the selected index plus one: the first element gives rank 1 and the
               // fifth gives rank 5. recalcStats is called right after setting it.
               game.party[0].setRank((byte)(elemChoice.getSelectedIndex() + 1));
               game.party[0].recalcStats();

               new MessageBox(TipTexts.passThrough("张暮云"), new StringBuffer(growthPrefix).append("#990033").append(elementNames[elemChoice.getSelectedIndex()]).append("#").append(startSuffix).toString(), portrait, Graphics.LEFT | Graphics.BOTTOM).run();
               break choosing;
            }
            // This break only leaves the switch. After declining, the loop continues with the same
            // element still selected.
            break;

         case 50:
            elemChoice.moveUp();
            break;

         case 56:
            elemChoice.moveDown();
            break;
         }

         elemChoice.drawAtPosition(GameScreen.frameGraphics);
         GameScreen.instance.flushGraphics();

         // Frames aim at 33 ms. A frame that took 10 ms sleeps 23 ms, while one that took 40 ms
         // still sleeps the 5 ms minimum.
         GraphicsUtil.sleep(Math.max(5, 33 - (System.currentTimeMillis() - frameStart)));
      }

      this.choosingElement = false;
   }

   //加载图片
   private void loadImages() {
      this.titleImage = GraphicsUtil.loadImage("/title.png");
      this.decorationImage = GraphicsUtil.loadImage("/ta.png");

      // 播放标题音乐
      GameResources.playMusic(0, -1, GameResources.volumeIndex);
   }

   //释放图片
   private void releaseImages() {
      // Drops this screen's references to both images while a game runs; loadImages restores them.
      this.titleImage = null;
      this.decorationImage = null;
   }
}

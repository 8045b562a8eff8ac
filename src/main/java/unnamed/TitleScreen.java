package unnamed;

import game.GameScreen;
import game.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class TitleScreen extends Screen {

   /**
    * The # marks colour runs: "#ff0000" starts red text and a lone "#" ends it.
    */
   private static String credits = new StringBuffer("#ff0000")
      .append(Strings.passThrough("幻神录-宿命情缘")).append("# \n")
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

   private String versionText = "null";

   private Image titleImage = null;    //标题
   private Image decorationImage = null;  //菜单两边的小图标

   private int selectedIndex = 0;  //选中
   private int animFrame = 0;

   /**
    * The menu band sits at four fifths of the screen height.
    */
   private int menuY = (GameScreen.screenHeight << 2) / 5;
   private int menuItemHeight = Draw.fontHeight + 2;

   // 菜单项
   private static String[] menuLabels = {
      Strings.passThrough("再续前缘"),
      Strings.passThrough("初出茅庐"),
      Strings.passThrough("设置"),
      Strings.passThrough("游戏社区"),
      Strings.passThrough("幻神录详解"),
      Strings.passThrough("关于"),
      Strings.passThrough("退出江湖")
   };

   private static String welcomeText = Strings.passThrough("欢迎赏玩,艾克米星火小组的最新力作<<幻神录-宿命情缘>>!");
   private static String introText = Strings.passThrough("在游戏的开始时期,你可决定主角的成长方向,不同的成长方向,主角的战斗策略将完全不一样哦!");
   private static String growthPrefix = Strings.passThrough("你选择的成长方向是");
   private static String startSuffix = Strings.passThrough(", 冒险马上开始了!");
   private static String[] confirmOptions = {
      Strings.passThrough("决定了"),
      Strings.passThrough("再考虑一下")
   };
   private static String[] elementNames = {
      Strings.passThrough("金"), Strings.passThrough("木"), Strings.passThrough("水"),
      Strings.passThrough("火"), Strings.passThrough("土")
   };
   private static String[] elementDescs = {
      Strings.passThrough("精通各门绝学,以#ff0000各种属性技能#让每一场战斗都变成一场华丽演出."),
      Strings.passThrough("攻击并非战斗的全部,#ff0000为同伴治疗#也能在战斗中体现自身的价值."),
      Strings.passThrough("速度战胜一切,专攻#ff0000各种加速技能#,以迅雷之势把一切敌人淹没在海水之中."),
      Strings.passThrough("更强的#ff0000攻击提升技能#,让战斗变得更加轻松."),
      Strings.passThrough("合理运用#ff0000防御性技能#,用身体为队友杀出一条血路.")
   };

   /**
    * While the element choice runs, paint() only clears the background, so the title menu is
    * hidden behind the dialogs.
    */
   private boolean runOnce = false;

   public TitleScreen() {
      super(2);
   }

   //绘制框
   public final void paint(Graphics g, int w, int h) {
      GameScreen.fillBackground(g, 0);

      if(this.runOnce) {
         return;
      }

      //绘制标题
      if(this.titleImage != null) {
         g.drawImage(this.titleImage, GameScreen.centerX, GameScreen.centerY, Graphics.VCENTER | Graphics.HCENTER);
      }

      // 绘制菜单项
      Popup.drawGradient(g, 0x4C0807, 0x120906, 0, this.menuY - (this.menuItemHeight / 2), GameScreen.screenWidth, this.menuItemHeight);

      g.setColor(0xFDECC1);
      //绘制当前菜单项文字
      g.drawString(TitleScreen.menuLabels[this.selectedIndex], GameScreen.centerX, this.menuY - (this.menuItemHeight / 2), Graphics.TOP | Graphics.HCENTER);

      // The frame counter runs from 0 to 19; dividing by 5 shifts the side badges outward by 0 to
      // 3 pixels.
      this.animFrame = (this.animFrame + 1) % 20;
      //绘制左右标（左右浮动的）
      Draw.drawBadge(g, this.decorationImage, Sprite.TRANS_NONE, GameScreen.centerX - 60 - (this.animFrame / 5), this.menuY, Graphics.VCENTER | Graphics.HCENTER);
      Draw.drawBadge(g, this.decorationImage, Sprite.TRANS_MIRROR, GameScreen.centerX + 60 + (this.animFrame / 5), this.menuY, Graphics.VCENTER | Graphics.HCENTER);

      //绘制版权
      Popup.drawOutlinedText(g, 0x1D0709, 0xFFFFFF, "© 2010 艾克米", GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);

      // 这个只是标示作用的
      if(this.versionText != null) {
         // The text is right-aligned by placing it at the screen width minus its own width.
         Popup.drawOutlinedText(g, 0, 0xFF0000, this.versionText, GameScreen.screenWidth - Draw.font.stringWidth(this.versionText), 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void show() {
      super.show();
      Settings.loadState();
      SaveData save = Constants.loadGame(); //加载保存
      if(save == null) {
         this.selectedIndex = 1;    //选中：“初出茅庐”
      } else {
         this.selectedIndex = 0;    //选中“再续前缘”
      }

      this.titleImage = Draw.loadImage("/title.png");    //标题图片
      this.decorationImage = Draw.loadImage("/ta.png");  //菜单特殊符图片
      // This replaces the "null" placeholder with the MIDlet-Version value read from the app
      // properties.
      this.versionText = ((MIDlet)MainMIDlet.midlet).getAppProperty("MIDlet-Version");

      // 标题曲
      Constants.playMusic(0, -1, Constants.volumeIndex);
   }

   //交互
   public final boolean update() {
      boolean ended = false;
      switch(GameScreen.consumeKey()) {
      // -6 is handled the same as the 53 confirm key.
      case -6:
      case 53:   // 确认
         String choice = menuLabels[this.selectedIndex];

         // Menu choices are matched by label text, so renaming a label in menuLabels also needs
         // the matching compare changed.
         if(choice.equals(Strings.passThrough("初出茅庐"))) {    //新手引导
            Constants.lastTick = 0;
            Constants.currentSong = 0;
            Constants.markStartTime();
            Constants.resetFlags();

            // Images are released before game.run() and reloaded afterwards, which also restarts
            // the title music.
            Game game = new Game(7, 2, 0);
            game.init();

            this.runElementChoice(game);

            this.releaseImages();
            game.run();
            this.loadImages();
            break;
         } else if(choice.equals(Strings.passThrough("再续前缘"))) {//加载游戏
            Constants.markStartTime();
            SaveData save;
            if((save = Constants.loadGame()) == null) {
               new Toast(Strings.passThrough("无存档"), 2000).show();
               new Toast(Strings.passThrough("是否开始新游戏?"), 2000).show();

               if(!(ChoiceDialog.confirm(true))) {
                  break;
               }

               Constants.resetFlags();
               Game game = new Game(7, 2, 0);
               game.init();

               this.runElementChoice(game);

               this.releaseImages();
               game.run();
               this.loadImages();
               break;
            }

            this.releaseImages();
            // Loading a save uses different Game arguments from a new game and skips the element
            // choice.
            Game game = new Game(1, 1, 1);
            game.loadSaveState(save);
            game.run();
            this.loadImages();
            break;
         } else if(choice.equals(Strings.passThrough("退出江湖"))) {//退出游戏
            ScreenshotEditor.version = 1;
            ScreenshotEditor.setJumpMode((byte)2);
            ScreenshotEditor.showScreen(MainMIDlet.midlet, GameScreen.instance, "YOUR_APP_ID", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7, "file://q.lk");
            ScreenshotEditor.instance = null;
            // Returning true from update() ends the title screen.
            ended = true;
            break;
         } else if(choice.equals(Strings.passThrough("关于"))) {
            MessageDialog msg = new MessageDialog(Strings.passThrough("关于"), credits);
            new MenuHost(msg, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true).show();
            break;
         } else if(choice.equals(Strings.passThrough("幻神录详解"))) {
            String helpText = Draw.readStringResource("/help.dat");
            helpText = new StringBuffer().append(helpText)
                  .append("\n\n").append(Draw.readStringResource("/help2.dat"))
                  .toString();
            MessageDialog msg = new MessageDialog(Strings.passThrough("帮助"), helpText);
            new MenuHost(msg, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true).show();
            break;
         } else if(choice.equals(Strings.passThrough("设置"))) { //系统设置
            SettingsScreen p = new SettingsScreen();
            new MenuHost(p, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true).show();
            break;
         } else if(choice.equals(Strings.passThrough("游戏社区"))) {  //进入游戏论坛
            ScreenshotEditor.setJumpMode((byte)0);
            ScreenshotEditor.show(MainMIDlet.midlet, GameScreen.instance, "YOUR_APP_ID", Strings.passThrough("幻神录-宿命情缘"), "10", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7);
            ScreenshotEditor.instance = null;
            break;
         } else {
            break;
         }
      case 52:
         // Adding the length first keeps the index from going negative. For example, from 0 it
         // wraps to 6.
         this.selectedIndex = ((this.selectedIndex - 1) + menuLabels.length) % menuLabels.length;
         break;
      case 54:
         this.selectedIndex = ((this.selectedIndex + 1) + menuLabels.length) % menuLabels.length;
         break;
      default:
         break;
      }
      this.paint(GameScreen.frameGraphics, 0, 0);
      GameScreen.instance.flushGraphics();
      return ended;
   }

   /**
    * This is a modal loop that blocks until the player confirms an element; declining the confirm
    * restarts the choice.
    */
   private void runElementChoice(Game game) {
      this.runOnce = true;
      this.redraw();

      Animations anims = Animations.load("h_r0");
      AnimPlayer ap = null;
      if(anims != null) {
         ap = anims.getAnimation(0, false);
         // ap stays null if the animation is missing, and MessageBox is then given null.
         ap.setLoopCount(-1);
      }

      new MessageBox(Strings.passThrough("张暮云"), welcomeText, ap, Graphics.LEFT | Graphics.BOTTOM).show();
      new MessageBox(Strings.passThrough("张暮云"), introText, ap, Graphics.LEFT | Graphics.BOTTOM).show();

      ChoiceDialog elemChoice = new ChoiceDialog(elementNames, 4, 0, false);

      long t;
      int key;
      String choice;
      color: while(true) {
         t = System.currentTimeMillis();
         switch(key = GameScreen.consumeKey()) {

         case 53:
            GameScreen.fillBackground(GameScreen.frameGraphics);
            GameScreen.instance.flushGraphics();
            choice = elemChoice.getSelectedText();

            if(choice.equals(Strings.passThrough("金"))) {    //金，木。。。。
               new MessageBox(Strings.passThrough("张暮云"), elementDescs[0], ap, Graphics.LEFT | Graphics.BOTTOM).show();
            } else if(choice.equals(Strings.passThrough("木"))) {
               new MessageBox(Strings.passThrough("张暮云"), elementDescs[1], ap, Graphics.LEFT | Graphics.BOTTOM).show();
            } else if(choice.equals(Strings.passThrough("水"))) {
               new MessageBox(Strings.passThrough("张暮云"), elementDescs[2], ap, Graphics.LEFT | Graphics.BOTTOM).show();
            } else if(choice.equals(Strings.passThrough("火"))) {
               new MessageBox(Strings.passThrough("张暮云"), elementDescs[3], ap, Graphics.LEFT | Graphics.BOTTOM).show();
            } else if(choice.equals(Strings.passThrough("土"))) {
               new MessageBox(Strings.passThrough("张暮云"), elementDescs[4], ap, Graphics.LEFT | Graphics.BOTTOM).show();
            }

            //显示是否确认提示
            ChoiceDialog confirm = new ChoiceDialog(confirmOptions, 4, 0, false);
            confirm.show();

            if(confirm.getSelectedText().equals(confirmOptions[0])) {
               // Ranks start at 1: the element index 0 to 4 is stored as rank 1 to 5.
               game.heroes[0].setRank((byte)(elemChoice.getSelectedIndex() + 1));
               game.heroes[0].recalcStats();

               new MessageBox(Strings.passThrough("张暮云"), new StringBuffer(growthPrefix).append("#990033").append(elementNames[elemChoice.getSelectedIndex()]).append("#").append(startSuffix).toString(), ap, Graphics.LEFT | Graphics.BOTTOM).show();
               break color;
            }
            break;

         case 50:
            elemChoice.moveUp();
            break;

         case 56:
            elemChoice.moveDown();
            break;
         }

         elemChoice.draw(GameScreen.frameGraphics);
         GameScreen.instance.flushGraphics();

         // This targets about 33 ms per frame but always sleeps at least 5 ms.
         Draw.sleep(Math.max(5, 33 - (System.currentTimeMillis() - t)));
      }

      this.runOnce = false;
   }

   //加载图片
   private void loadImages() {
      this.titleImage = Draw.loadImage("/title.png");
      this.decorationImage = Draw.loadImage("/ta.png");

      // 播放标题音乐
      Constants.playMusic(0, -1, Constants.volumeIndex);
   }

   //释放图片
   private void releaseImages() {
      this.titleImage = null;
      this.decorationImage = null;
   }
}

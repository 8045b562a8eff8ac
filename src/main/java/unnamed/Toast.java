package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Toast extends Actor {

   private String text = null;

   /**
    * A value of -1 means the toast never times out and only a key or event closes it.
    */
   private long timeoutMillis = -1;

   private long shownAtMillis = 0;

   private boolean autoClose = false;

   // 信息窗口
   public Toast(String text, long timeout, boolean autoClose) {
      this(text, timeout);
      this.autoClose = true;
   }

   public Toast(String text, long timeout) {
      this.fillColor = 6376761;

      this.timeoutMillis = timeout;
      this.text = text;

      // The width is capped at the screen width minus 60. For example, on a 240-wide screen text
      // measuring 300 gets a 180-wide box.
      int w = GameScreen.screenWidth - 60;
      int tw = GraphicsUtil.measureText(text) + 12;
      if(tw < w) {
         // 窗口宽度比文字多12，且不超过上限
         w = tw;
      }

      // 文字行计算
      int maxLines = (GameScreen.screenHeight - 30 - 6) / GraphicsUtil.fontHeight;
      tw = GraphicsUtil.countLines(text, w - 12);

      int h = tw * GraphicsUtil.fontHeight;
      if(tw > maxLines) {
         h = maxLines * GraphicsUtil.fontHeight;
      }

      // The box is centred horizontally, counting the extra 9 pixels that are added to width
      // below.
      this.posX = (GameScreen.screenWidth - w - 9) >> 1;
      this.posY = (GameScreen.screenHeight - h) >> 1;
      this.width = w + 9;
      this.height = h;
      this.background = Actor.dialogCornerImage;
   }

   // 显示
   public final void show() {
      super.show();
      // The timeout in handleKey counts from this moment, so show must run before the toast can
      // expire.
      this.shownAtMillis = System.currentTimeMillis();
   }

   // 绘制过率框、中间框
   public void draw(Graphics g, int x, int y) {
      // 窗口框
      GraphicsUtil.drawGradientButton(g, this.posX - 3, this.posY - 4, this.width + 6 + 1, this.height + 6);

      // 描述文本
      int textY = this.posY + 3 + 3;
      GraphicsUtil.drawWrappedText(g, this.text, 0, textY - 6, x + 12, textY - 6, this.width - 6 - 12, this.height);

      GraphicsUtil.drawFrame(g, this.posX - 3, this.posY - 4, this.width + 6, this.height + 5);
      GraphicsUtil.drawCorneredFrame(g, this.background, x - 3, y - 4, this.width + 6 + 1, this.height + 6);
   }

   // 处理事件
   public final boolean handleKey(int key, int heldKey) {
      // A nonzero key closes the toast whatever the held key is.
      if(key != 0 || heldKey == 48) {
         // 有其他事件或按下0键时关闭
         return true;
      }

      // 超时后自动关闭
      if(this.timeoutMillis != -1
            && this.shownAtMillis + this.timeoutMillis < System.currentTimeMillis()) {
         return true;
      }
      return false;
   }

   // 关闭
   public final void hide() {
      // An auto-closing toast is just dropped from the screen stack, skipping Screen.hide().
      if(this.autoClose) {
         Screen.screenStack.removeElement(this);
      } else {
         super.hide();
      }
   }

   public final String getText() {
      return this.text;
   }
}

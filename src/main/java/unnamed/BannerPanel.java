/*
 * Full-screen panel that shows a static image or a looping animation at the top and scrolls
 * wrapped white text upward beneath it. Each handleKey call advances the animation and moves the
 * text up one pixel. It returns true when there is no text, when the key code is -7, or when the
 * text has scrolled far enough. In animation mode it also waits for the animation to finish. draw
 * repaints the whole panel from the current scrollOffset.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BannerPanel extends Actor {
    private String text;
    private byte mode;
    private int lineCount,
            scrollOffset;
    
    private Animation animation;
    private Image image;
    private int imageHeight;
    
    
    
    /**
     * scrollOffset starts at the screen height so the text begins below the visible area;
     * lineCount is the number of wrapped text lines.
     */
    private BannerPanel(String title){
        posX=0;
        posY=0;
        width=GameScreen.screenWidth;
        height=GameScreen.screenHeight;
        text=null;
        lineCount=0;
        scrollOffset=0;
        mode=-1;
        animation=null;
        image=null;
        imageHeight=0;
        scrollOffset=height;
        text=title;
        lineCount=GraphicsUtil.countLines(title,width);
    }
    public BannerPanel(String title, Animation anims) {
        this(title);
       
        if (anims!=null){
            mode=1;
            animation=anims;
            // Fixed at 128 to match the y at which draw paints the animation, so the text area
            // begins at that height.
            imageHeight=128;
        }
    }
    public BannerPanel(String prompt, Image bgImg) {
        this(prompt);
      
        if (bgImg!=null){
            mode = 0;
            image=bgImg;
            // Text under a short image (under half the screen) starts at mid-screen, as in draw.
            imageHeight=bgImg.getHeight() < height / 2 ? height / 2 : bgImg.getHeight();
        }
    }
    public final boolean handleKey(int key, int heldKey) {
        if ( text == null) {
            return true;
        }
        if (key==-7) {
            return true;
        }
        switch (mode) {
            case 0:
                break;
            case 1:
                animation.update();
                break;
        }
        // posY cancels out, so this ends when scrollOffset drops below imageHeight minus the text
        // block height. For example, height 320, imageHeight 128, fontHeight 16 and 5 lines give a
        // threshold of 48, reached after 273 calls.
        if (scrollOffset + posY < 
            imageHeight + posY 
            - GraphicsUtil.fontHeight * lineCount ) {
            // Scrolling stops here, but the panel keeps returning false until the animation
            // reports it is finished.
            if (mode == 1) {
                return animation.isFinished();
            }
            return true;
        }
        --scrollOffset;
      
        return false;
    }
    public final void draw(Graphics g, int drawX, int drawY) {
        if (text == null) {
            return;
        }
        GameScreen.fillRect(g, 0, drawX, drawY, width, height);
        switch (mode) {
            case 0:
                // Short images are centred at a quarter of the screen height; taller ones hang
                // from the top edge.
                if ( image.getHeight() <    height / 2) {
                    g.drawImage(
                            image,
                            width / 2,
                            height / 4,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(
                            image,
                            width / 2,
                            0,
                            Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 1:
                animation.paint( g,width / 2, 128);
        }
      
        int textTop=drawY+imageHeight;
        // Only a static image can move the start to mid-screen; in animation mode image is null
        // and textTop stays 128 below drawY.
        if (image != null) {
            if (image.getHeight() < height / 2) {
                textTop=drawY+height / 2;
            }
        }
        GraphicsUtil.drawWrappedText( g,
                text,
                0xffffff,
                drawY+ scrollOffset,
                0,
                textTop,
                width,
                height - textTop);
    }
}

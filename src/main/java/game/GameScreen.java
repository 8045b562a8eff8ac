/*
 * Full-screen game canvas that owns the drawing surface, the key state and the game thread. All
 * game code draws into frameGraphics and ends each frame with flushGraphics, which overlays the
 * top screen's soft key icons and shows the frame, copying from an off-screen ScreenShot buffer
 * when one was created. keyPressed reduces device codes to a small set of keypad codes that game
 * code polls through consumeKey and heldKeyCode. run plays the splash and title screens on its own
 * thread, then closes the MIDlet.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Animation;
import unnamed.GameResources;
import unnamed.GraphicsUtil;
import unnamed.PayGateway;
import unnamed.Screen;
import unnamed.ScreenShot;
import unnamed.ScreenshotEditor;
import unnamed.SplashScreen;
import unnamed.Sprite;
import unnamed.TipTexts;
import unnamed.TitleScreen;

public final class GameScreen extends GameCanvas implements Runnable {

    public static GameScreen instance= null;
    public static int screenWidth= 0;
    public static int screenHeight= 0;
    public static int centerX= 0;
    public static int centerY= 0;
    public static int offsetX= 0;
    public static int offsetY= 0;
    public static int logicalWidth= 0;
    public static int logicalHeight= 0;
    /**
     * Target of all drawing: the off-screen buffer's Graphics when a share icon exists, otherwise
     * the canvas's own Graphics.
     */
    public static Graphics frameGraphics= null;
    private static int lastKey= 0;
    private static int heldKey= 0;
    private static String[] keyMap= null;
    private static boolean keyMapValid= false;
    private Graphics canvasGraphics= null;
    private ScreenShot buffer= null;
    private boolean shareRequested= false;
    private static boolean running= false;
    private int frameCounter= 0;
    public static int fps= 0;
    private long lastFpsTime= 0;
    public static String tip= null;

    public GameScreen() {
        super(false);

        setFullScreenMode(true);

        screenWidth= super.getWidth();
        screenHeight= super.getHeight();
        centerX= (screenWidth >> 1);
        centerY= (screenHeight >> 1);

        // Width is fixed at 176 and height capped at 208; on a 240x320 screen the area is 176x208,
        // centered by offsets of 32 and 56.
        if (screenHeight <= 208) {
            logicalWidth= 176;
            logicalHeight= screenHeight;
        } else {
            logicalWidth= 176;
            logicalHeight= 208;
        }
        offsetX= (screenWidth - logicalWidth) / 2;
        offsetY= (screenHeight - logicalHeight) / 2;
        GameResources.shareIcon= ScreenshotEditor.createLabeledIcon(
            MainMIDlet.instance,
            0, "0", 0xffffff, 0x000000
        );
        // Buffering needs canvasGraphics to copy into, which only this branch sets; flushGraphics
        // tests the same condition before using either.
        if (GameResources.shareIcon != null) {
            // draw into an off-screen buffer that is copied to the canvas on flush
            buffer= new ScreenShot(screenWidth, screenHeight);
            frameGraphics= buffer.getGraphics();
            frameGraphics.setFont(unnamed.GraphicsUtil.smallFont);
            canvasGraphics= super.getGraphics();
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            canvasGraphics.setFont(unnamed.GraphicsUtil.smallFont);
        } else {
            frameGraphics= super.getGraphics();
            frameGraphics.setFont(unnamed.GraphicsUtil.smallFont);
        }

        loadKeyMap(PayGateway.loadPayState());
    }

    /**
     * Accepts payState only if, from index 2 on, no two neighbours are equal and none of the seven
     * copied entries is "0"; otherwise keyMapValid stays false. For nine entries, pairs (2,3)
     * through (6,7) are compared and entries 2 to 8 are copied. Fewer than nine entries make the
     * copy throw.
     */
    private static void loadKeyMap(String[] payState) {
        if (payState == null) {
            keyMapValid= false;
            return;
        }
        for (int i= 2; i < (payState.length - 1); i++) {
            if ((i < (payState.length - 2)) && (payState[i].equals(payState[i + 1]))) {
                keyMapValid= false;
                return;
            }
        }
        keyMap= new String[7];
        for (int i= 0; i < keyMap.length; i++) {
            keyMap[i]= payState[i + 2];
            if ("0".equals(keyMap[i])) {
                keyMapValid= false;
                return;
            }
        }
        keyMapValid= true;
    }

    /**
     * Each screen's run blocks until that screen ends, and the MIDlet exits when the title screen
     * returns; running is set first so the share key works from the start.
     */
    public final void run() {
        running= true;
        new SplashScreen().run();
        new TitleScreen().run();
        MainMIDlet.instance.notifyDestroyed();
    }

    public static void fillBackground(Graphics g, int color) {
        fillRect(g, color, 0, 0, screenWidth, screenHeight);
    }

    public static void fillRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void clearBackground(Graphics g) {
        fillBackground(g, 0);
    }

    /**
     * Codes listed in keyMap become -6, -7 or keypad digit codes. -6 and -7 are stored and
     * returned at once; every other code also passes through getGameAction, so a direction key and
     * its keypad digit give the same code, for example up and 2 both give 50.
     */
    protected final void keyPressed(int key) {
        String keyStr= key + "";
        // translate device key codes to soft keys and the numeric keypad layout
        if (keyMapValid && (keyMap != null)) {
            if (keyMap[0].equals(keyStr)) {
                key= -6;
            } else if (keyMap[1].equals(keyStr)) {
                key= -7;
            } else if (keyMap[2].equals(keyStr)) {
                key= 50;
            } else if (keyMap[3].equals(keyStr)) {
                key= 56;
            } else if (keyMap[4].equals(keyStr)) {
                key= 52;
            } else if (keyMap[5].equals(keyStr)) {
                key= 54;
            } else if (keyMap[6].equals(keyStr)) {
                key= 53;
            }
        }
        if ((key == -6) || (key == -7)) {
            lastKey= key;
            heldKey= key;
            return;
        } else {
            int action= getGameAction(key);
            switch (action) {
                case Canvas.UP:
                    key= 50;
                    break;

                case Canvas.LEFT:
                    key= 52;
                    break;

                case Canvas.RIGHT:
                    key= 54;
                    break;

                case Canvas.DOWN:
                    key= 56;
                    break;

                case Canvas.FIRE:
                    key= 53;
                    break;
            }
            // Key 48 also requests a screenshot share, but only with sharing available and after
            // run has started; the press is still recorded as a normal key.
            if (GameResources.shareIcon != null) {
                if (running && (key == 48)) {
                    shareRequested= true;
                }
            }
        }

        // lastKey is read once through consumeKey, while heldKey stays set until any key release
        // clears it.
        heldKey= key;
        lastKey= key;
    }

    protected final void keyReleased(int key) {
        heldKey= 0;
    }

    public static int consumeKey() {
        int key= lastKey;
        lastKey= 0;
        return key;
    }
    
    public static void resetKeys() {
        lastKey= 0;
        heldKey= 0;
    }

    public static int heldKeyCode() {
        return heldKey;
    }

    /**
     * Order matters: a pending share runs first, soft key icons go over the finished frame so
     * nothing covers them, and the buffer is copied to the canvas just before the canvas flush.
     */
    public final void flushGraphics() {
        if (GameResources.shareIcon != null) {
            if (shareRequested) {
                ScreenShot.shareScreenShot(MainMIDlet.instance, this, "0127", TipTexts.passThrough("幻神录-宿命情缘"), "10", screenWidth, screenHeight, -6, -7);
                shareRequested= false;
                GameResources.replayMusic();
            }
        }
        // fps becomes the number of frames counted in the last window of just over a second; the
        // frame that closes a window starts the next count at zero.
        if (lastFpsTime + 1000 < System.currentTimeMillis()) {
            fps= frameCounter;
            frameCounter= 0;
            lastFpsTime= System.currentTimeMillis();
        } else {
            frameCounter++;
        }
        Screen top= Screen.peekScreen();
        if (top != null) {
            Screen.drawSoftKeyIcon(frameGraphics, top.leftSoftKeyIcon, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            Screen.drawSoftKeyIcon(frameGraphics, top.rightSoftKeyIcon, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (GameResources.shareIcon != null) {
            buffer.drawTo(canvasGraphics);
        }
        super.flushGraphics();
    }

    public static void loadTip() {
        String[] tips= unnamed.GraphicsUtil.readStringArray("/tips.dat");
        if (tips == null) {
            return;
        }
        tip= tips[unnamed.GraphicsUtil.randomInt(tips.length)];
    }

    /**
     * Draws and flushes one loading frame, so instance must already be set. The animation sits at
     * 20 + (screenWidth - 40) * progress / 100 and a line runs from there to screenWidth - 21;
     * with width 176 and progress 50 that is 88 to 155, so the line shrinks as progress nears 100.
     */
    public static void drawProgress(Animation anim, int progress) {
        Graphics g= frameGraphics;
        fillBackground(g, 0);
        int barSize= screenWidth - 40;
        int progressX= 20 + (barSize * progress) / 100;
        int barEnd= screenWidth - 41;
        anim.update();
        frameGraphics.setColor(0xd6a56d);
        frameGraphics.drawLine(progressX, screenHeight -  10, barEnd + 20, screenHeight -  10);
        anim.paint(frameGraphics, progressX, screenHeight -  10);
        unnamed.Sprite.drawOutlinedText(frameGraphics, 0, 16777215, progress +  "%", centerX, screenHeight -  35, Graphics.HCENTER | Graphics.BOTTOM);
        if (tip != null) {
            unnamed.GraphicsUtil.drawWrappedText(frameGraphics, tip, 16777215, 30, 10, 0, screenWidth - 20, screenHeight);
        }
        instance.flushGraphics();
    }

    /**
     * Also called by MainMIDlet.startApp on resume, as hideNotify is by pauseApp, so music follows
     * both canvas visibility and MIDlet pauses.
     */
    public final void showNotify() {
        GameResources.replayMusic();
    }

    public final void hideNotify() {
        GameResources.stopMusic();
    }
}

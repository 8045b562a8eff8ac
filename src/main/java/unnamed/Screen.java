/*
 * Keeps one global stack of open screens and the modal loop that runs a screen. run pushes the
 * screen, calls update about every 33 ms until it returns true, then hide removes the screen and
 * repaints what remains. drawStack paints from the topmost screen of type 1 to 4 upward, so that
 * screen hides everything beneath it while lighter screens above it are drawn on top.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public abstract class Screen {
    public int posX;
    public int posY;
    /**
     * Shared by every screen and ordered bottom to top, the order drawStack and peekScreen rely
     * on.
     */
    protected static Stack screenStack;
    /**
     * Types 1 to 4 count as covering the display in drawStack; the constructor replaces the -1
     * default with its argument.
     */
    private int screenType;
    public int leftSoftKeyIcon;
    public int rightSoftKeyIcon;

    static {
        screenStack = new Stack();
    }

    public Screen(int type) {
        this.screenType = -1;
        this.leftSoftKeyIcon = 0;
        this.rightSoftKeyIcon = 0;
        this.posX = 0;
        this.posY = 0;
        this.screenType = type;
    }

    public void show() {
        screenStack.push(this);
        GameScreen.resetKeys();
    }
    /**
     * Removes this screen wherever it sits in the stack, then repaints the rest into the frame
     * buffer and flushes, so the screen disappears at once.
     */
    public void hide() {
        screenStack.removeElement(this);
        drawStack(GameScreen.frameGraphics);
        GameScreen.instance.flushGraphics();
    }

    public abstract boolean update();

    public abstract void draw(Graphics g, final int x, final int y);

    public final void drawAtPosition(final Graphics g) {
        this.draw(g, this.posX, this.posY);
    }

    public final void run() {
        this.show();
        while (true) {
            // Frame pacing: the loop sleeps 33 ms minus the time update took, but at least 5 ms; a
            // 20 ms update sleeps 13 ms and a 40 ms update sleeps 5 ms.
            final long time_start = System.currentTimeMillis();
            if (this.update()) {
                break;
            }
            GraphicsUtil.sleep(Math
                    .max(5L, 33L - (System.currentTimeMillis() - time_start)));
        }
        this.hide();
    }

    public final void redraw() {
        this.drawAtPosition(GameScreen.frameGraphics);
        GameScreen.instance.flushGraphics();
    }

    public static void drawStack(final Graphics g) {
        if (screenStack.isEmpty()) {
            return;
        }
        int index = screenStack.size() - 1;
        boolean coversScreen = false;
        // Scans down from the top for the first covering screen; the screens above it are kept for
        // drawing.
        while (index >= 0) {
            Screen menu = (Screen) screenStack.elementAt(index);
            coversScreen = (menu.screenType == 3
                    || menu.screenType == 1
                    || menu.screenType == 4
                    || menu.screenType == 2);
            if (coversScreen) {
                break;
            }
            index--;
        }
        // With no covering screen on the stack, nothing is drawn at all.
        if (index < 0) {
            return;
        }
        while (index < screenStack.size()) {
            Screen menu = (Screen) screenStack.elementAt(index);

            menu.drawAtPosition(g);
            index++;
        }
    }

    public static void drawSoftKeyIcon(final Graphics g, final int type,
                                final int x, final int y, final int anchor) {
        // Types 1 and 2 share the back image; any type not listed draws nothing.
        switch (type) {
            case 1:
            case 2:
                g.drawImage(GameResources.backKeyImage, x, y, anchor);
                break;
            case 3:
                g.drawImage(GameResources.menuKeyImage, x, y, anchor);
                break;
            case 4:
                g.drawImage(GameResources.okKeyImage, x, y, anchor);
                break;
            case 5:
                g.drawImage(GameResources.serviceKeyImage, x, y, anchor);
                break;
        }
    }

    public static Screen peekScreen() {
        if (screenStack.isEmpty())
            return null;
        else
            return (Screen) screenStack.peek();
    }

    public final void clearSoftKeyIcons() {
        this.rightSoftKeyIcon = 0;
        this.leftSoftKeyIcon = 0;
    }
}

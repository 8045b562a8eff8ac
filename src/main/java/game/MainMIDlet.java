/*
 * Entry point that creates the game canvas once, makes it current and starts its thread; later
 * startApp and pauseApp calls only resume or stop music through the canvas's show and hide
 * callbacks.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
    public static Display display= null;
    public static MainMIDlet instance= null;
    
    public MainMIDlet() {
        instance= this;
        display= Display.getDisplay(this);
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
        if (GameScreen.instance != null) {
            GameScreen.instance.hideNotify();
        }
    }

    protected void startApp() {
        if (GameScreen.instance == null) {
            GameScreen.instance= new GameScreen();
            display.setCurrent(GameScreen.instance);
            new Thread(GameScreen.instance).start();
        } else {
            GameScreen.instance.showNotify();
        }
    }
}

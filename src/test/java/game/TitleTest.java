/*
 * Drives the title screen through GameHarness key presses, in name order, so each test starts
 * where the one before left the shared title screen. a_ needs the fresh menu with no save, and d_
 * must sort last because it ends the MIDlet. Keys 4 and 6 move the selection, 5 fires it, and the
 * right soft key closes each window back to the title.
 */
package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up and the title menu (jobs 1-4, 6, 7), keys in as a player presses them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    /**
     * Fetched once for the class; every test reads its selectedIndex field, so all of them need
     * this same title screen.
     */
    static Object title;

    @BeforeClass
    public static void startToTitle() throws Exception {
        title = toTitle();
    }

    /**
     * Steps forward with 6 until the wanted entry is selected, then fires it with 5; it depends on
     * 6 eventually landing on index.
     */
    static void choose(int index) throws Exception {
        while (((Integer) get(title, "selectedIndex")).intValue() != index) {
            press('6');
        }
        press('5');
    }

    @Test
    public void a_titleMenuMovesWith4And6() throws Exception {
        // Starts at 1; one 6 reaches 2, and two 4s go back to 0, which is where b_ then begins.
        assertEquals("no save: New game is chosen", 1, get(title, "selectedIndex"));
        press('6');
        assertEquals(2, get(title, "selectedIndex"));
        press('4');
        press('4');
        assertEquals(0, get(title, "selectedIndex"));
    }

    @Test
    public void b_aboutHelpAndSettingsOpenInAWindowAndClose() throws Exception {
        String help = call("unnamed.GraphicsUtil", "readStringResource", "/help.dat") + "\n\n"
                + call("unnamed.GraphicsUtil", "readStringResource", "/help2.dat");
        // Entry 0 pairs with choose(5), the credits; entry 1 pairs with choose(4), the two help
        // resources joined by a blank line.
        Object[] texts = {get("unnamed.TitleScreen", "credits"), help};
        for (int i = 0; i < 2; i++) {
            choose(5 - i);
            Object panel = get(waitForTop("WidgetWindow", 3000), "content");
            assertEquals(texts[i], get(panel, "message"));
            press(RIGHT_SOFT);
            waitForTop("TitleScreen", 3000);
        }
        choose(2);
        Object list = get(get(waitForTop("WidgetWindow", 3000), "content"), "list");
        assertEquals("\u97f3\u4e50", ((java.util.Vector) get(list, "items")).elementAt(0));
        press(RIGHT_SOFT);
        waitForTop("TitleScreen", 3000);
    }

    @Test
    public void c_continueWithNoSaveOffersANewGame() throws Exception {
        choose(0);
        waitForTop("Toast", 3000);
        waitForTop("ChoiceDialog", 6000);
        press(RIGHT_SOFT);
        waitForTop("TitleScreen", 3000);
    }

    @Test
    public void d_exitShowsTheExitPageThenEndsTheMidlet() throws Exception {
        choose(6);
        waitFor("unnamed.ScreenshotEditor", "instance", 5000);
        press(RIGHT_SOFT);
        long end = System.currentTimeMillis() + 5000;
        // Repeats the right soft key for up to five seconds until the exit page's instance field
        // clears.
        while (get("unnamed.ScreenshotEditor", "instance") != null && System.currentTimeMillis() < end) {
            press(RIGHT_SOFT);
        }
        assertNull(get("unnamed.ScreenshotEditor", "instance"));
        // The MIDlet is destroyed: the emulator goes back to its own launcher.
        end = System.currentTimeMillis() + 5000;
        while (org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.MainMIDlet")
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("org.microemu.app.launcher.Launcher", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}

package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game and the map (jobs 5, 6, 9-13), keys in as a player presses them, on maps 7 and 8 of
 * tools/gendata.py: the talker (村长, 3,1), the chests (1,2 and locked 1,3), the merchant (3,3), the save
 * point (1,4), the walker (3,5), the passage (15,11) to map 8 and the quest giver there (2,1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';
    static Object game;

    @BeforeClass
    public static void newGame() throws Exception {
        start();
        long end = System.currentTimeMillis() + 20000;
        while ((top() == null || !top().getClass().getName().equals("unnamed.TitleScreen"))
                && System.currentTimeMillis() < end) {
            press(FIRE);
        }
        waitForTop("TitleScreen", 1000);
        // New game (chosen with no save): the mentor's two speeches, then the element menu: 木.
        press(FIRE);
        waitForTop("MessageBox", 3000);
        press(FIRE);
        waitForTop("MessageBox", 3000);
        press(FIRE);
        Thread.sleep(500);
        press(DOWN);
        press(FIRE);
        untilTop("ChoiceDialog", FIRE, 5000);
        press(FIRE);
        untilTop("GameScreen", FIRE, 10000);
        game = top();
        waitLoaded();
    }

    static int num(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    static Object leader() throws Exception {
        return ((Object[]) get(game, "party"))[0];
    }

    static String cell() throws Exception {
        return num(leader(), "x") / 16 + "," + num(leader(), "y") / 16;
    }

    static int mapId() throws Exception {
        return num(get(game, "scene"), "mapId");
    }

    static int variable(int index) throws Exception {
        return ((byte[]) get(game, "variables"))[index];
    }

    /** How many of the item the bag holds. */
    static int bag(int id) throws Exception {
        for (Object entry : (Object[]) get(game, "inventory")) {
            if (entry != null && num(get(entry, "item"), "id") == id) {
                return num(entry, "count");
            }
        }
        return 0;
    }

    static Object object(int id) throws Exception {
        for (Object m : (Object[]) get(get(game, "scene"), "monsters")) {
            if (num(m, "slot") == id) {
                return m;
            }
        }
        return null;
    }

    /** Waits until the map is loaded and on screen (loadMap clears the loading tip last). */
    static void waitLoaded() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while ((get("game.GameScreen", "tip") != null || top() != game) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    /** Presses key until the top screen is of the class named. */
    static Object untilTop(String simpleName, int key, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!top().getClass().getName().equals("unnamed." + simpleName)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("top screen is " + top() + ", not " + simpleName);
            }
            press(key);
        }
        return top();
    }

    /** Presses 5 through dialogues, texts and notices until the script has ended. */
    static void finish() throws Exception {
        untilTop("GameScreen", FIRE, 15000);
        Thread.sleep(300);
    }

    /** One step: presses the direction (a first press may only turn) until the leader's cell changes. */
    static void step(int key) throws Exception {
        String from = cell();
        long end = System.currentTimeMillis() + 3000;
        while (cell().equals(from) && top() == game && System.currentTimeMillis() < end) {
            press(key);
        }
        Thread.sleep(150);
    }

    static void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            step(key);
        }
    }

    /** Turns the leader toward key (a first press only turns) and talks with 5. */
    static void talk(int key) throws Exception {
        press(key);
        press(FIRE);
    }

    @Test
    public void a_newGameStartsOnMap7WithTheElementChosen() throws Exception {
        assertEquals(7, mapId());
        assertEquals("2,0", cell());
        assertEquals("木 is rank 2", 2, num(leader(), "rank"));
    }

    @Test
    public void b_talkWithTheElderBothBranches() throws Exception {
        step(DOWN);
        assertEquals("2,1", cell());
        // First branch: a banner (right soft skips it), a line and a notice.
        talk(RIGHT);
        untilTop("ChoiceDialog", FIRE, 3000);
        press(FIRE);
        untilTop("BannerPanel", FIRE, 3000);
        press(RIGHT_SOFT);
        untilTop("Toast", FIRE, 3000);
        finish();
        assertEquals(1, variable(40));
        assertEquals(0, ((Vector) get(game, "tasks")).size());
        // Second branch: a full-screen text, the quest and the letter.
        press(FIRE);
        untilTop("ChoiceDialog", FIRE, 3000);
        press(DOWN);
        press(FIRE);
        waitForTop("TypewriterPanel", 3000);
        finish();
        Vector tasks = (Vector) get(game, "tasks");
        assertEquals(1, tasks.size());
        assertEquals("送信", get(tasks.elementAt(0), "title"));
        assertEquals(1, bag(60));
    }

    @Test
    public void c_chestGivesItemAndMoneyLockedChestOffersKeys() throws Exception {
        step(DOWN);
        assertEquals("2,2", cell());
        talk(LEFT);
        finish();
        assertEquals(3, bag(2));
        assertEquals(100, num(game, "money"));
        assertFalse("an open chest stays shut to 5", (Boolean) get(object(13), "sneaking"));
        press(FIRE);
        assertEquals(100, num(game, "money"));
        // The locked chest: no key, so the key shop (item 1516); buy one and open the chest.
        step(DOWN);
        assertEquals("2,3", cell());
        talk(LEFT);
        untilTop("ChoiceDialog", FIRE, 3000);
        press(FIRE);
        waitForTop("PanelWindow2", 3000);
        press(DOWN);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        waitForTop("Toast", 3000);
        untilTop("PanelWindow2", FIRE, 3000);
        press(RIGHT_SOFT);
        untilTop("ChoiceDialog", FIRE, 5000);
        press(FIRE);
        finish();
        assertEquals(0, bag(1516));
        assertEquals(2, bag(4));
    }

    @Test
    public void d_merchantSellsAndBuys() throws Exception {
        talk(RIGHT);
        untilTop("ChoiceDialog", FIRE, 3000);
        press(FIRE);
        waitForTop("PanelWindow2", 3000);
        // Row 1: 小还丹 at 20; two of them.
        press(DOWN);
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        waitForTop("Toast", 3000);
        untilTop("PanelWindow2", FIRE, 3000);
        press(RIGHT_SOFT);
        finish();
        assertEquals(5, bag(2));
        assertEquals(60, num(game, "money"));
        // Sell one of the first medicine of the bag (the letter and keys are not for sale).
        int money = num(game, "money");
        int medicines = bag(2) + bag(4);
        talk(RIGHT);
        untilTop("ChoiceDialog", FIRE, 3000);
        press(DOWN);
        press(FIRE);
        waitForTop("PanelWindow2", 3000);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        waitForTop("Toast", 3000);
        untilTop("PanelWindow2", FIRE, 3000);
        press(RIGHT_SOFT);
        finish();
        assertEquals(medicines - 1, bag(2) + bag(4));
        assertEquals(money + (bag(4) < 2 ? 40 : 10), num(game, "money"));
    }
}

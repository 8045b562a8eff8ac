package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game and the map, keys in as a player presses them, on maps 7 and 8 of
 * tools/gendata.py: the talker (村长, 3,1), the chests (1,2 and locked 1,3), the merchant (3,3), the save
 * point (1,4), the walker (3,5), the passage (2,11) to map 8 and the quest giver there (2,1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    /**
     * Set in e_ and checked in h_ after continuing from the save.
     */
    static int savedMoney;

    /**
     * All tests share one game. NAME_ASCENDING runs them by their letter prefix, and each starts
     * where the one before left the leader.
     */
    @BeforeClass
    public static void startNewGame() throws Exception {
        toTitle();
        // One row down from the first.
        newGame(1); // 木
    }

    /** Waits (up to 5 s) until the object stands on the cell, as a scripted walk gets there. */
    static String waitCell(Object o, String cell) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        String at;
        // Keeps the last cell seen, so a failed assertEquals shows where the object stopped.
        while (!(at = num(o, "x") / 16 + "," + num(o, "y") / 16).equals(cell) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return at;
    }

    static int variable(int index) throws Exception {
        // The variables are bytes, so values above 127 read back negative.
        return ((byte[]) get(game, "variables"))[index];
    }

    static Object object(int id) throws Exception {
        // Null if the scene has no object with that id.
        for (Object m : (Object[]) get(get(game, "scene"), "monsters")) {
            if (num(m, "id") == id) {
                return m;
            }
        }
        return null;
    }

    /** Steps onto a passage and waits for the new map. */
    static void pass(int key, int toMap) throws Exception {
        step(key);
        long end = System.currentTimeMillis() + 10000;
        // scene is null during the change, and mapId() then gives -1, never toMap.
        while (mapId() != toMap && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        waitLoaded();
    }

    @Test
    public void a_newGameStartsOnMap7WithTheElementChosen() throws Exception {
        assertEquals(7, mapId());
        assertEquals("2,0", cell());
        assertEquals("木 is rank 2", 2, num(leader(), "rank"));
    }

    @Test
    public void b_talkWithTheElderBothBranches() throws Throwable {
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
        // A full-screen text of more than a page, typed (one letter a frame) to the first letter of its
        // second page: the page drawn starts at that line, so only one line shows. The frames go through
        // a method handle, as Method.invoke would past a count make an accessor class the emulator refuses.
        StringBuffer text = new StringBuffer();
        // 40 lines, more than one page of the panel.
        for (int i = 0; i < 40; i++) {
            text.append("x\n");
        }
        Object panel = type("unnamed.TypewriterPanel").getConstructor(String.class).newInstance(text.toString());
        java.lang.invoke.MethodHandle frame = java.lang.invoke.MethodHandles.lookup()
                .unreflect(panel.getClass().getMethod("handleKey", int.class, int.class));
        // Runs linesPerPage + 1 frames, e.g. 11 frames for 10 lines a page.
        for (int i = 0; i <= num(panel, "linesPerPage"); i++) {
            frame.invoke(panel, 0, 0);
        }
        // The MIDP Image class from the MIDlet's loader, at 176 by 220 pixels.
        Object screen = call("javax.microedition.lcdui.Image", "createImage", 176, 220);
        call(panel, "draw", call(screen, "getGraphics"), 0, 0);
        int[] rgb = new int[176 * 220];
        call(screen, "getRGB", rgb, 0, 176, 0, 0, 176, 220);
        // top starts past the last row and bottom at -1, so bottom stays -1 if nothing but the
        // background is drawn.
        int top = 220, bottom = -1;
        for (int i = 0; i < rgb.length; i++) {
            // The top-left pixel is taken as the background colour.
            if (rgb[i] != rgb[0]) {
                top = Math.min(top, i / 176);
                // The index only grows, so this ends as the last row drawn.
                bottom = i / 176;
            }
        }
        assertTrue("the typing line shows, alone: rows " + top + "-" + bottom,
                bottom >= 0 && bottom - top < num("unnamed.GraphicsUtil", "fontHeight"));
    }

    @Test
    public void c_chestGivesItemAndMoneyLockedChestOffersKeys() throws Exception {
        step(DOWN);
        assertEquals("2,2", cell());
        talk(LEFT);
        finish();
        assertEquals(3, bag(2));
        assertEquals(100, num(game, "money"));
        // The scripts' dry run (checkItemChange) leaves all as it was: a whole stack of 99, an unfound set piece.
        call(game, "addItem", 2, 96);
        // Compared as objects, so the call must return an Integer 0.
        assertEquals(0, call(game, "checkItemChange", 2, -99));
        assertEquals(99, bag(2));
        // Back to the 3 from the chest.
        call(game, "removeItemByTypeId", 2, 96);
        assertEquals(0, call(game, "checkItemChange", 31, 1));
        assertEquals("set 1101 stays unfound", 0, ((byte[]) get("unnamed.GameScreen", "setPiecesFound"))[1]);
        assertFalse("an open chest stays shut to 5", (Boolean) get(object(13), "active"));
        press(FIRE);
        assertEquals(100, num(game, "money"));
        // The locked chest: no key, so the key shop (item 1516); buy one and open the chest.
        step(DOWN);
        assertEquals("2,3", cell());
        talk(LEFT);
        untilTop("ChoiceDialog", FIRE, 3000);
        press(FIRE);
        waitForTop("WidgetWindow", 3000);
        press(DOWN);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        waitForTop("Toast", 3000);
        untilTop("WidgetWindow", FIRE, 3000);
        press(RIGHT_SOFT);
        untilTop("ChoiceDialog", FIRE, 5000);
        press(FIRE);
        finish();
        assertEquals(0, bag(1516));
        assertEquals(2, bag(4));
        // 100 - 50 = 50.
        assertEquals("the key cost 50", 50, num(game, "money"));
    }

    @Test
    public void d_merchantSellsAndBuys() throws Exception {
        talk(RIGHT);
        untilTop("ChoiceDialog", FIRE, 3000);
        press(FIRE);
        waitForTop("WidgetWindow", 3000);
        // Row 1: 小还丹 at 20; two of them.
        press(DOWN);
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        waitForTop("Toast", 3000);
        untilTop("WidgetWindow", FIRE, 3000);
        press(RIGHT_SOFT);
        finish();
        assertEquals(5, bag(2));
        // 50 - 2 × 20 = 10.
        assertEquals(10, num(game, "money"));
        // Sell one of the list's first item, 大还丹 (80) at half its price: the bag fills from its last slot, so
        // the latest stack stands first (the letter is not for sale).
        int money = num(game, "money");
        talk(RIGHT);
        untilTop("ChoiceDialog", FIRE, 3000);
        press(DOWN);
        press(FIRE);
        waitForTop("WidgetWindow", 3000);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        waitForTop("Toast", 3000);
        untilTop("WidgetWindow", FIRE, 3000);
        press(RIGHT_SOFT);
        finish();
        assertEquals(5, bag(2));
        assertEquals(1, bag(4));
        // Half of 80 is 40.
        assertEquals(money + 40, num(game, "money"));
    }

    @Test
    public void e_savePointAndAWalkingCharacter() throws Exception {
        step(DOWN);
        assertEquals("2,4", cell());
        talk(LEFT);
        untilTop("ChoiceDialog", FIRE, 3000);
        press(FIRE);
        finish();
        Object save = call("unnamed.GameResources", "loadGame");
        assertNotNull("the save record hsl_gil", save);
        assertEquals(7, num(save, "mapId"));
        assertEquals("2,4", num(save, "cellX") + "," + num(save, "cellY"));
        savedMoney = num(game, "money");
        assertEquals(savedMoney, num(save, "money"));
        // A save read with no roles (count 0 leaves roles null) still serializes.
        save.getClass().getField("roles").set(save, null);
        assertNotNull(call(save, "serialize"));
        // The servant walks his path (3,5) to (6,4) when spoken to.
        step(DOWN);
        talk(RIGHT);
        finish();
        // waitCell returns where he stopped, so a failure shows it.
        assertEquals("6,4", waitCell(object(17), "6,4"));
    }

    @Test
    public void f_toMap8TheQuestIsDoneAndBack() throws Exception {
        // From 2,5 to 2,10, one row above the passage.
        walk(DOWN, 5);
        assertEquals("2,10", cell());
        int money = num(game, "money");
        pass(DOWN, 8);
        assertEquals("1,1", cell());
        talk(RIGHT);
        finish();
        Vector tasks = (Vector) get(game, "tasks");
        assertEquals(1, tasks.size());
        assertEquals("已完成", get(tasks.elementAt(0), "body"));
        assertEquals(2, variable(1));
        assertEquals(0, bag(60));
        assertEquals(money + 200, num(game, "money"));
        // Off the passage cell 1,1 is on map 8.
        step(LEFT);
        pass(UP, 7);
        assertEquals("2,10", cell());
    }

    @Test
    public void h_backToTheTitleAndContinueWhereSaved() throws Exception {
        // Main menu, system page (the last tab), back to the title, confirm.
        press(LEFT_SOFT);
        waitForTop("TabPanel", 3000);
        press(LEFT);
        press(FIRE);
        // Five rows down on the system page is the back-to-title row.
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForTop("ChoiceDialog", 3000);
        press(FIRE);
        Object title = waitForTop("TitleScreen", 10000);
        // Index 0 is Continue.
        while (num(title, "selectedIndex") != 0) {
            press(LEFT);
        }
        press(FIRE);
        // A new GameScreen replaces the one newGame found.
        game = waitFor("unnamed.GameScreen", "instance", 5000);
        waitLoaded();
        assertEquals(7, mapId());
        assertEquals("2,4", cell());
        assertEquals(savedMoney, num(game, "money"));
        assertEquals(1, bag(60));
        // The quest variable as saved in e_, before f_ set it to 2.
        assertEquals(1, variable(1));
        assertEquals(1, ((Vector) get(game, "tasks")).size());
        assertFalse("the opened chest stays open", (Boolean) get(object(13), "active"));
    }
}

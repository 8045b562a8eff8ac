package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu, left soft key on the map, keys in as a player presses them. From a new
 * game the leader opens the bundle on map 7 (1,1: money, medicine 2, sword 18 of level 20, the set
 * 31-35) and 小青 (3,2) joins, with her side quest, exploration entry and main-quest hint
 * (tools/gendata.py, section menus).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Runs once for the class. The tests run in name order, and each one relies on what the one
     * before left: pills, set pieces, money and the save.
     */
    @BeforeClass
    public static void newGameWithBundleAndCompanion() throws Exception {
        toTitle();
        newGame(0);
        // At (2,1) the bundle at (1,1) is one cell to the left; at (2,2) 小青 at (3,2) is one cell
        // to the right.
        down(1);
        talk(LEFT);
        finish();
        down(2);
        talk(RIGHT);
        finish();
        assertEquals("小青 joined", 2, party().length);
        // The later money checks count down from this: two power pills take it to 1800, so each
        // costs 100.
        assertEquals(2000, num(game, "money"));
    }

    static Object[] party() throws Exception {
        return (Object[]) get(game, "party");
    }

    static Object member(int i) throws Exception {
        return party()[i];
    }

    static boolean knows(Object hero, int id) throws Exception {
        // Learned skills are kept in the hero's "inventory" vector and matched by id; the first
        // match returns.
        for (Object skill : (Vector) get(hero, "inventory")) {
            if (num(skill, "id") == id) {
                return true;
            }
        }
        return false;
    }

    static int equipped(Object hero, int slot) throws Exception {
        // The slot indexes the equipment array; the weapon tests below use slot 0.
        return num(((Object[]) get(hero, "equipment"))[slot], "id");
    }

    static String topName() throws Exception {
        // Gives "" when nothing is on top, so callers can compare with equals without a null
        // check.
        return top() == null ? "" : top().getClass().getSimpleName();
    }

    /** Walks the path of column 2 to the row, one step at a time (back again if a step overshoots). */
    static void down(int row) throws Exception {
        // Cells read "x,y". The leader's y is in pixels, 16 to a row: y 40 is row 2. Ten tries at
        // most, so a blocked path fails the assertion below rather than looping.
        for (int tries = 0; tries < 10 && !cell().equals("2," + row); tries++) {
            step(num(leader(), "y") / 16 < row ? DOWN : UP);
        }
        assertEquals("2," + row, cell());
    }

    // ---- the menu

    static Object menu;

    /** Left soft key on the map: the main menu. */
    static Object menuOpened() throws Exception {
        // Backs out to the map first; on any other screen the left soft key would act there
        // instead of opening the menu.
        untilTop("GameScreen", RIGHT_SOFT, 10000);
        press(LEFT_SOFT);
        return menu = waitForTop("TabPanel", 3000);
    }

    /** Opens the main menu and enters the page of the strip at index (0 status ... 7 system). */
    static Object page(int index) throws Exception {
        if (!topName().equals("TabPanel")) {
            menuOpened();
        }
        // Leaves any open page first: inside a page RIGHT moves that page's cursor (the status
        // test shows this), not the tab strip.
        while (get(menu, "inPage") == Boolean.TRUE) {
            press(RIGHT_SOFT);
        }
        // There is no cap on presses, so index must name a tab that exists (0 to 7).
        while (num(menu, "selected") != index) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(Boolean.TRUE, get(menu, "inPage"));
        return ((Vector) get(menu, "tabs")).elementAt(index);
    }

    static void closeMenu() throws Exception {
        untilTop("GameScreen", RIGHT_SOFT, 10000);
    }

    /** Buys count of the shop's row (1 = first item) in the TradeScreen window now on top. */
    static void buy(int row, int count) throws Exception {
        // Starts on the row above the first item, so row DOWN presses land on that item.
        waitForTop("WidgetWindow", 3000);
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Each RIGHT raises the quantity by one from zero: buy(1, 2) leaves 2 pills in the bag.
        for (int i = 0; i < count; i++) {
            press(RIGHT);
        }
        press(FIRE);
        // The toast confirms the purchase; FIRE is pressed until the shop window is back, then the
        // right soft key closes it.
        waitForTop("Toast", 3000);
        untilTop("WidgetWindow", FIRE, 5000);
        press(RIGHT_SOFT);
    }

    // ---- jobs

    @Test
    public void a_statusPageShowsEachMember() throws Exception {
        Object home = get(menuOpened(), "home");
        assertEquals("the home page is the party overview", "PartyOverviewPanel", home.getClass().getSimpleName());
        Object status = page(0);
        assertEquals("StatusPanel", status.getClass().getSimpleName());
        assertEquals(0, num(status, "selectedIndex"));
        press(RIGHT);
        assertEquals(1, num(status, "selectedIndex"));
        assertNotNull("小青's name plate", get(member(1), "portrait"));
        // The portrait animation must show the selected member's own frame set, compared as the
        // same object.
        assertSame(call(member(1), "getFrameSet"), get(get(status, "portraitAnim"), "frameSet"));
        // From the last of two members, RIGHT wraps to the first.
        press(RIGHT);
        assertEquals(0, num(status, "selectedIndex"));
        closeMenu();
        // Four members (reserve heroes 2 and 3 join as a script's join does): the home page's second
        // page draws the sprites of the members whose bars it draws, none below them.
        Object[] reserve = (Object[]) get(game, "reserveUnits");
        // The reserve heroes are removed again at the end, last first, so the later tests see the
        // two-member party the setup checked.
        call(game, "addToParty", reserve[2]);
        call(game, "addToParty", reserve[3]);
        home = get(menuOpened(), "home");
        press(DOWN);
        assertEquals(1, num(home, "firstIndex"));
        int height = num(home, "height");
        // The image is 60 rows taller than the page. A new mutable MIDP image starts white, so any
        // non-white pixel in the strip below height was drawn past the page.
        Object image = call("javax.microedition.lcdui.Image", "createImage", 176, height + 60);
        call(home, "paint", call(image, "getGraphics"), 0, 0);
        int[] below = new int[176 * 60];
        call(image, "getRGB", below, 0, 176, 0, height, 176, 60);
        for (int rgb : below) {
            // Only RGB is compared; the alpha byte is masked off.
            assertEquals("nothing drawn below the page", 0xFFFFFF, rgb & 0xFFFFFF);
        }
        closeMenu();
        call(game, "removeFromParty", reserve[3]);
        call(game, "removeFromParty", reserve[2]);
        assertEquals(2, party().length);
    }

    @Test
    public void b_skillsLearnOneAndBuyPowerWhenShort() throws Exception {
        Object hero = member(0);
        page(1);
        // Row 0: 金刚掌 (202), costs no power.
        press(FIRE);
        untilTop("ChoiceDialog", FIRE, 3000);
        press(FIRE);
        Thread.sleep(300);
        assertTrue("金刚掌 learned", knows(hero, 202));
        // Row 1: 轻功 (1002) costs 10 power, the leader has 5: the shop of power pills (17) opens.
        assertEquals(5, num(hero, "baseLuck"));
        press(DOWN);
        press(FIRE);
        untilTop("ChoiceDialog", FIRE, 3000);
        press(FIRE);
        waitForTop("Toast", 3000);
        press(FIRE);
        buy(1, 2);
        assertEquals(2, bag(17));
        assertEquals(1800, num(game, "money"));
        // Then the offer to use one at once.
        untilTop("ChoiceDialog", FIRE, 3000);
        press(FIRE);
        Thread.sleep(300);
        assertEquals(55, num(hero, "baseLuck"));
        assertEquals(1, bag(17));
        // Using the pill does not learn the skill; the FIRE below asks for it again.
        assertFalse(knows(hero, 1002));
        press(FIRE);
        untilTop("ChoiceDialog", FIRE, 3000);
        press(FIRE);
        Thread.sleep(300);
        assertTrue("轻功 learned", knows(hero, 1002));
        assertEquals(45, num(hero, "baseLuck"));
        // 小青 (6) learns 基本剑法 (201): with the leader's 金刚掌 it makes the combination 951.
        press(RIGHT);
        press(FIRE);
        untilTop("ChoiceDialog", FIRE, 3000);
        press(FIRE);
        Object toast = waitForTop("Toast", 3000);
        assertEquals("习得组合技能:剑掌双绝", get(toast, "text"));
        untilTop("TabPanel", FIRE, 3000);
        assertTrue(knows(member(1), 201));
        // The combination is given to both members.
        assertTrue(knows(member(1), 951));
        assertTrue(knows(hero, 951));
        closeMenu();
    }

    /** Moves the bag's cursor to the entry of the item (the page lists the tab's entries). */
    static void selectInBag(Object bagPage, int id) throws Exception {
        // The last matching entry wins. RIGHT only moves forward, so if the cursor already stands
        // past index it stays there.
        Vector items = (Vector) get(bagPage, "items");
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (num(get(items.elementAt(i), "item"), "id") == id) {
                index = i;
            }
        }
        assertTrue("item " + id + " listed", index >= 0);
        while (num(bagPage, "selectedIndex") < index) {
            press(RIGHT);
        }
    }

    @Test
    public void c_bagUsesAMedicineOnAMemberAndDropsAnItem() throws Exception {
        Object bagPage = page(2);
        // The medicine tab: 8 enters its grid; the power pill (17) left from the skills page.
        press(DOWN);
        selectInBag(bagPage, 17);
        int luck = num(member(1), "baseLuck");
        press(FIRE);
        waitForTop("ChoiceDialog", 3000);
        press(FIRE);                                  // 使用
        Object members = waitForTop("ChoiceDialog", 3000);
        assertEquals("one row per member", 2, ((Object[]) get(members, "options")).length);
        press(DOWN);
        press(FIRE);                                  // 小青
        Thread.sleep(300);
        assertEquals(luck + 50, num(member(1), "baseLuck"));
        assertEquals(0, bag(17));
        // Drop the two 小还丹 (2).
        assertEquals(2, bag(2));
        // UP then DOWN leaves the grid and enters it again before the next search.
        press(UP);
        press(DOWN);
        selectInBag(bagPage, 2);
        press(FIRE);
        waitForTop("ChoiceDialog", 3000);
        press(DOWN);
        press(FIRE);                                  // 丢弃
        Thread.sleep(300);
        assertEquals(0, bag(2));
        closeMenu();
    }

    static String description(Object equipPage) throws Exception {
        return String.valueOf(get(get(equipPage, "descriptionBox"), "text"));
    }

    @Test
    public void d_equipWithPreviewLevelCheckAndSetBonus() throws Exception {
        Object hero = member(0);
        Object equip = page(3);
        // The leader starts with sword 5.
        assertEquals(5, equipped(hero, 0));
        // Weapons for the leader, by id: 青钢剑 (18, level 20) then 玄铁剑 (31).
        press(FIRE);
        Thread.sleep(300);
        // The preview text for sword 18 is kept so it can be compared once the cursor has moved.
        String preview18 = description(equip);
        press(FIRE);
        Object toast = waitForTop("Toast", 3000);
        // Sword 18 needs level 20; it is refused and slot 0 keeps 5.
        assertTrue(String.valueOf(get(toast, "text")).endsWith("等级不够!"));
        press(FIRE);
        Thread.sleep(300);
        assertEquals("refused", 5, equipped(hero, 0));
        press(DOWN);
        Thread.sleep(300);
        assertFalse("the preview follows the cursor", preview18.equals(description(equip)));
        int attack = num(hero, "attackPower");
        press(FIRE);
        Thread.sleep(300);
        // Equipping one piece alone puts no dialog on top of the menu.
        assertEquals("no other set is touched", "TabPanel", topName());
        assertEquals(31, equipped(hero, 0));
        assertEquals("the old sword back in the bag", 1, bag(5));
        // The rest of set 1101, slot by slot; the fifth piece completes it.
        for (int slot = 1; slot < 5; slot++) {
            press(DOWN);
            press(FIRE);
            Thread.sleep(300);
            press(FIRE);
            if (slot < 4) {
                assertEquals("TabPanel", topName());
            }
            assertEquals(31 + slot, equipped(hero, slot));
        }
        toast = waitForTop("Toast", 3000);
        assertEquals("组成套装装备", get(toast, "text"));
        untilTop("TabPanel", FIRE, 15000);
        // Strictly more than attack + 20: the set bonus of 20 plus the new sword's own gain.
        assertTrue("set bonus 20 on top of the sword", num(hero, "attackPower") > attack + 20);
        closeMenu();
    }

    @Test
    public void e_soulUpgradeSpendsAGemBoughtWhenNoneIsHeld() throws Exception {
        Object hero = member(0);
        int strength = num(hero, "strength"), money = num(game, "money");
        page(4);                                      // tab 乾: strength
        press(FIRE);
        waitForTop("ChoiceDialog", 3000);
        press(FIRE);                                  // 升级
        waitForTop("Toast", 3000);                    // no gem: the gem shop
        press(FIRE);
        buy(1, 1);                                    // 金灵石 (51, value 1)
        assertEquals(1, bag(51));
        // The gem costs 100, which is paid from the money taken before the page opened.
        assertEquals(money - 100, num(game, "money"));
        Object window = waitForTop("WidgetWindow", 3000);
        assertEquals("TrainingPanel", get(window, "content").getClass().getSimpleName());
        press(FIRE);
        waitForTop("ChoiceDialog", 3000);
        press(FIRE);                                  // 使用
        untilTop("TabPanel", FIRE, 5000);
        // One gem raises strength by exactly one and is used up.
        assertEquals(strength + 1, num(hero, "strength"));
        assertEquals("the gem is spent", 0, bag(51));
        closeMenu();
    }

    @Test
    public void f_setCollectionAndASetsDetail() throws Exception {
        Object sets = page(5);
        Object list = get(sets, "list");
        // 16 sets are listed; sets not found yet show as "???".
        assertEquals(16, call(list, "size"));
        assertEquals("套装2", nameOfRow(list, 1));
        assertEquals("???", nameOfRow(list, 2));
        assertEquals("all five pieces of set 1101 found", 31,
                ((byte[]) get("unnamed.GameScreen", "setPiecesFound"))[1]);
        press(DOWN);
        press(FIRE);
        Object window = waitForTop("WidgetWindow", 3000);
        Object detail = get(window, "content");
        assertEquals("HeroPanel", detail.getClass().getSimpleName());
        assertEquals(31, num(detail, "knownSlots"));
        assertTrue(String.valueOf(get(get(detail, "descBox"), "text")).startsWith("组成:玄铁剑,皮帽"));
        // The detail opens with row 1 selected, and DOWN moves to row 2.
        assertEquals(1, num(detail, "selected"));
        press(DOWN);
        assertEquals(2, num(detail, "selected"));
        press(RIGHT_SOFT);
        waitForTop("TabPanel", 3000);
        // Shown again after its window hid it, the panel builds its preview model anew.
        call(detail, "show");
        call(detail, "hide");
        closeMenu();
    }

    @Test
    public void g_questLogMainSideAndExploration() throws Exception {
        Object tasks = page(6);
        // 主线: the hints of the last op 66, spoken by 小青.
        press(FIRE);
        Object hint = waitForTop("MessageBox", 3000);
        assertEquals("先去村外小路看看吧。", get(hint, "body"));
        assertEquals("小青", get(hint, "title"));
        untilTop("TabPanel", FIRE, 5000);
        // 支线: 小青's quest.
        press(RIGHT);
        assertEquals(1, num(tasks, "tabIndex"));
        assertEquals("寻找师父", nameOfRow(get(tasks, "taskList"), 0));
        press(FIRE);
        Object text = waitForTop("PanelWindow", 3000);
        assertEquals("小青的师父下落不明，听说曾在村外小路出现。", call(text, "getText"));
        untilTop("TabPanel", FIRE, 5000);
        // 探索进度: task 41, then the places not found yet.
        press(RIGHT);
        Object list = get(tasks, "taskList");
        // 12 places: the one found so far by name, the rest as "???".
        assertEquals(12, call(list, "size"));
        assertEquals("青石村", nameOfRow(list, 0));
        assertEquals("???", nameOfRow(list, 1));
        press(FIRE);
        text = waitForTop("PanelWindow", 3000);
        assertTrue(String.valueOf(call(text, "getText")).startsWith("青石村："));
        untilTop("TabPanel", FIRE, 5000);
        closeMenu();
    }

    static Object system(int row) throws Exception {
        Object menuPage = page(7);
        Object list = get(menuPage, "menu");
        // There is no cap on presses here either; row must be a row of the system list.
        while (num(list, "selected") != row) {
            press(num(list, "selected") < row ? DOWN : UP);
        }
        press(FIRE);
        return menuPage;
    }

    @Test
    public void h_systemSaveShopMusicHelpLoadAndTitle() throws Exception {
        int money = num(game, "money");
        // 存档.
        system(1);
        waitForTop("ChoiceDialog", 3000);
        press(FIRE);
        assertEquals("存档成功!", get(waitForTop("Toast", 3000), "text"));
        untilTop("TabPanel", FIRE, 5000);
        // Reads the save back from storage; its money must match the game's money at save time.
        Object save = call("unnamed.GameResources", "loadGame");
        assertNotNull(save);
        assertEquals(money, num(save, "money"));
        // 商店: ServiceMenu.itemCodes; row 1 is 大还丹 (4, 80).
        system(0);
        buy(1, 1);
        assertEquals(1, bag(4));
        assertEquals(money - 80, num(game, "money"));
        waitForTop("TabPanel", 3000);
        // 音乐: the volume dialog; 4 steps it down (wrapping), 5 keeps it.
        int volume = num("unnamed.GameResources", "volumeIndex");
        system(3);
        press(LEFT);
        press(FIRE);
        waitForTop("TabPanel", 3000);
        // One step down modulo 4: volume 0 becomes 3, and 2 becomes 1.
        assertEquals((volume + 3) % 4, num("unnamed.GameResources", "volumeIndex"));
        // The help entry: the texts of /help2.dat.
        system(4);
        Object help = get(waitForTop("WidgetWindow", 3000), "content");
        assertEquals(call("unnamed.GraphicsUtil", "readStringResource", "/help2.dat"), get(help, "message"));
        press(RIGHT_SOFT);
        waitForTop("TabPanel", 3000);
        // 读档: the menu closes, the map reloads with the saved money and bag.
        system(2);
        waitForTop("ChoiceDialog", 3000);
        press(FIRE);
        waitForTop("GameScreen", 10000);
        waitLoaded();
        // Loading restores the money and bag from the save, so the 大还丹 bought after saving, and
        // its 80, are undone.
        assertEquals(money, num(game, "money"));
        assertEquals(0, bag(4));
        assertEquals(7, num(get(game, "scene"), "mapId"));
        assertEquals(2, party().length);
        assertEquals("寻找师父", get(((Vector) get(game, "tasks")).elementAt(0), "title"));
        assertEquals("the quest log's hint is kept", "先去村外小路看看吧。",
                get(((Object[]) get(game, "questHints"))[0], "name"));
        // 返回标题.
        system(5);
        waitForTop("ChoiceDialog", 3000);
        press(FIRE);
        waitForTop("TitleScreen", 10000);
    }

    static String nameOfRow(Object list, int row) throws Exception {
        // The list's items are plain strings, one per row.
        return (String) ((Vector) get(list, "items")).elementAt(row);
    }
}

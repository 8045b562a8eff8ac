package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Battles (job 14) and music (job 15) from a new game on map 7, keys in as a player presses them: the
 * music of the title and the map, paused and resumed with the MIDlet; the teacher's skill, then the bandit
 * (attacks until won: experience, a level, money and a drop), the training dummy (kill-all unpaid, shop,
 * items, skill, defend, attack, flee) and the mountain king (defeat; the revive offer unpaid ends the game).
 * This machine has no sound device: MicroEmulator's MIDI player cannot open a line and plays nothing, but
 * the game's song bookkeeping (GameResources.currentMidi and its player) runs as on a phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * These are positions on the battle command ring, compared with the menu's selectedIndex.
     */
    static final int ATTACK = 0, DEFEND = 1, SHOP = 2, FLEE = 3, ITEM = 4, SKILL = 5;
    static int titleSong;

    @BeforeClass
    public static void startNewGame() throws Exception {
        start();
        // The music-volume dialog opens once loading is done and the tip is cleared: 6 picks volume 1.
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s until speakerMarker is set and no tip is shown.
        while ((get("unnamed.GameResources", "speakerMarker") == null || get("game.GameScreen", "tip") != null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // A short pause so the dialog is ready to take the keys.
        Thread.sleep(300);
        press(RIGHT);
        press(FIRE);
        waitForTop("TitleScreen", 5000);
        end = System.currentTimeMillis() + 5000;
        // song() is -1 until the title song starts, so this waits up to 5 s for it.
        while (song() == -1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        titleSong = song();
        newGame(0);
    }

    static int song() throws Exception {
        return num("unnamed.GameResources", "currentMidi");
    }

    static int bagTotal() throws Exception {
        int count = 0;
        // The bag array has null slots. The stack counts of the filled slots are summed.
        for (Object entry : (Object[]) get(game, "inventory")) {
            if (entry != null) {
                count += num(entry, "count");
            }
        }
        return count;
    }

    /** The battle that opened, once show() has set it up (it is on top before it has its units and menu). */
    static Object battle() throws Exception {
        Object battle = waitForTop("BattleScene", 8000);
        long end = System.currentTimeMillis() + 10000;
        // The battle is on top before show() has built its menu, so this waits for the menu.
        while (get(battle, "menu") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return battle;
    }

    static Object foe(Object battle) throws Exception {
        return ((Object[]) get(battle, "enemies"))[0];
    }

    /**
     * Waits until the battle's command menu is open for the leader; false once the battle is over. Toasts
     * and dialogs of a paid offer on the way are answered with 5 (yes).
     */
    static boolean waitMenu(Object battle, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // A null party means the battle is over.
            if (get(battle, "party") == null) {
                return false;
            }
            Object menu = get(battle, "menu");
            if (top() == battle && menu != null && Boolean.TRUE.equals(get(menu, "visible"))) {
                // Gives the menu time to settle so the next key reaches it.
                Thread.sleep(200);
                return true;
            }
            Thread.sleep(50);
        }
        // Running out of time throws instead of returning false, so a stuck battle is not taken
        // for a finished one.
        throw new AssertionError("no command menu; top is " + top());
    }

    /** Turns the ring to the command and picks it. */
    static void command(Object battle, int index) throws Exception {
        turnTo(battle, index);
        press(FIRE);
    }

    /** Buys one of the item on the shop row that the down presses reach, back to the command menu. */
    static void buy(Object battle, String downs) throws Exception {
        command(battle, SHOP);
        waitForTop("WidgetWindow", 3000);
        // The number of 8s is the shop row reached: "8" reaches the first row and "888888" the
        // sixth.
        press(downs);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        waitForTop("WidgetWindow", 5000);
        press(RIGHT_SOFT);
        assertTrue(waitMenu(battle, 5000));
    }

    static void turnTo(Object battle, int index) throws Exception {
        Object menu = get(battle, "menu");
        // At most six presses, one full turn of the ring. The assert catches a ring that never
        // reaches the command.
        for (int i = 0; i < 6 && num(menu, "selectedIndex") != index; i++) {
            press(RIGHT);
        }
        assertEquals("ring turned", index, num(menu, "selectedIndex"));
    }

    /** Presses 5 on toasts and dialogs until the named screen is on top. */
    static void answerUntil(String simpleName, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!topIs(simpleName)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("top screen is " + top() + ", not " + simpleName);
            }
            // Only toasts, choice dialogs and message boxes are answered. Any other screen is
            // waited on.
            if (topIs("Toast") || topIs("ChoiceDialog") || topIs("MessageBox")) {
                press(FIRE);
            } else {
                Thread.sleep(50);
            }
        }
    }

    static void waitBattleOver(Object battle) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (get(battle, "party") != null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertNull("battle over", get(battle, "party"));
    }

    @Test
    public void a_titleAndMapMusicPausedAndResumedWithTheMidlet() throws Exception {
        assertEquals("title song", 0, titleSong);
        assertEquals("map 7 plays song 1", 1, song());
        assertNotNull(get("unnamed.GameResources", "midiPlayer"));
        // MainMIDlet.pauseApp -> GameScreen.hideNotify stops and releases the player; startApp ->
        // showNotify plays the current song again with a new player.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull("paused: player released", get("unnamed.GameResources", "midiPlayer"));
        assertEquals(1, song());
        MIDletBridge.getMIDletAccess().startApp();
        Object player = get("unnamed.GameResources", "midiPlayer");
        assertNotNull("resumed: the song is played again", player);
        assertEquals(1, song());
        // The emulator's MIDI player found no line to open: it reports STARTED (400) and plays nothing.
        assertEquals(400, num(player, "state"));
    }

    @Test
    public void b_banditIsBeatenForExperienceALevelMoneyAndADrop() throws Exception {
        // The teacher at (3,7) teaches 金刚掌 (skill 202) to the leader.
        walk(DOWN, 7);
        assertEquals("2,7", cell());
        talk(RIGHT);
        answerUntil("GameScreen", 10000);
        Vector skills = (Vector) get(leader(), "inventory");
        assertEquals(1, skills.size());
        assertEquals(202, num(skills.elementAt(0), "id"));

        int items = bagTotal();
        // Both possible drops are counted together, because the bandit gives one or the other.
        int drops = bag(2) + bag(51);
        step(UP);
        walk(RIGHT, 3);
        Object battle = battle();
        Object hero = leader();
        assertEquals(1, num(hero, "level"));
        int turns = 0;
        // Attacks for at most 20 turns. The loop ends when waitMenu reports the battle over.
        while (turns < 20 && waitMenu(battle, 30000)) {
            assertEquals("battle music", 2, song());
            command(battle, ATTACK);
            press(FIRE); // the target
            turns++;
        }
        assertTrue(turns >= 1);
        assertEquals("won", 1, num(battle, "battleResult"));
        waitLoaded();
        // 120 experience: level 2 at 100, 20 left of the next 110; 50 money; the bandit drops one of
        // d.dat group 1 (小还丹 or 金灵石).
        assertEquals(2, num(hero, "level"));
        assertEquals(20, num(hero, "expGained"));
        assertEquals(110, num(hero, "expNeeded"));
        assertEquals(50, num(game, "money"));
        assertEquals(items + 1, bagTotal());
        assertEquals(drops + 1, bag(2) + bag(51));
        assertEquals("map music again", 1, song());
    }

    @Test
    public void c_dummyFightTakesEveryCommandThenFlees() throws Exception {
        walk(LEFT, 3);
        walk(DOWN, 3);
        step(LEFT);
        Object battle = battle();
        Object hero = leader();
        Object dummy = foe(battle);
        assertEquals("木人桩", get(dummy, "name"));

        // The kill-all command (key 2 opens it) goes to billing, which answers unpaid: nothing changes
        // and the turn stays with the player.
        assertTrue(waitMenu(battle, 30000));
        // Snapshot of sessionFlag, to prove the unpaid kill-all changed nothing.
        short paidKills = ((Number) get("unnamed.GameScreen", "sessionFlag")).shortValue();
        int dummyHp = num(dummy, "hp");
        press(UP);
        assertEquals("破", get(battle, "statusText"));
        press(FIRE);
        answerUntil("BattleScene", 10000);
        assertTrue(waitMenu(battle, 5000));
        assertEquals(dummyHp, num(dummy, "hp"));
        assertEquals(paidKills, ((Number) get("unnamed.GameScreen", "sessionFlag")).shortValue());
        assertSame(hero, get(battle, "activeUnit"));
        press(DOWN);

        // Shop: one 小还丹 for 20; shopping keeps the turn.
        int pills = bag(2);
        buy(battle, "8");
        // Money goes from 50 to 30 after the pill costing 20.
        assertEquals(30, num(game, "money"));
        assertEquals(pills + 1, bag(2));

        // Item: the pill on the leader, +50 HP up to the maximum.
        int hp = num(hero, "hp");
        command(battle, ITEM);
        waitForTop("WidgetWindow", 3000);
        press(FIRE);
        press(FIRE); // the target
        // The heal lands within the player's turn, before the dummy can strike again.
        int healed = Math.min(num(hero, "maxHp"), hp + 50);
        long end = System.currentTimeMillis() + 10000;
        while (num(hero, "hp") != healed && System.currentTimeMillis() < end) {
            // Polls every 5 ms so HP is read before the dummy's next blow can change it.
            Thread.sleep(5);
        }
        assertEquals(healed, num(hero, "hp"));
        assertEquals(pills, bag(2));
        assertTrue(waitMenu(battle, 30000));

        // Item: a 解毒丹 (30, the sixth row of the shop) on the unpoisoned leader cures nothing and shows
        // nothing; the battle goes on. Bought last, it is listed last.
        buy(battle, "888888");
        assertEquals(1, bag(12));
        command(battle, ITEM);
        Object picker = get(waitForTop("WidgetWindow", 3000), "content");
        // Starting at 1 gives size - 1 presses, which lands on the last entry.
        for (int i = 1; i < ((Vector) get(picker, "items")).size(); i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE); // the target
        assertTrue(waitMenu(battle, 30000));
        assertEquals(0, bag(12));

        // Skill: 金刚掌 costs 5 MP and hurts the dummy.
        int mp = num(hero, "mp");
        dummyHp = num(dummy, "hp");
        command(battle, SKILL);
        waitForTop("WidgetWindow", 3000);
        press(FIRE);
        press(FIRE); // the target
        assertTrue(waitMenu(battle, 30000));
        assertEquals(mp - 5, num(hero, "mp"));
        assertTrue(num(dummy, "hp") < dummyHp);

        // Defend: the leader guards (the dummy's next blow on it is halved, which ends the guard).
        turnTo(battle, DEFEND);
        assertEquals(Boolean.FALSE, get(hero, "selected"));
        DisplayAccess display = display();
        // The key is held down until the guard is set, then released, so the press is not lost.
        display.keyPressed(FIRE);
        end = System.currentTimeMillis() + 2000;
        while (!Boolean.TRUE.equals(get(hero, "selected")) && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        display.keyReleased(FIRE);
        assertEquals(Boolean.TRUE, get(hero, "selected"));

        // Attack: one blow in a hundred misses, so up to three tries.
        assertTrue(waitMenu(battle, 30000));
        dummyHp = num(dummy, "hp");
        // Stops as soon as the dummy's HP drops.
        for (int i = 0; i < 3 && num(dummy, "hp") == dummyHp; i++) {
            command(battle, ATTACK);
            press(FIRE);
            assertTrue(waitMenu(battle, 30000));
        }
        assertTrue(num(dummy, "hp") < dummyHp);

        // Flee: about half the tries get away; a failed try costs the turn.
        int exp = num(hero, "expGained");
        int tries = 0;
        do {
            command(battle, FLEE);
            tries++;
        } while (waitMenu(battle, 30000) && tries < 30);
        waitBattleOver(battle);
        // battleResult is 1 when won, 2 when lost and 3 when fled.
        assertEquals("fled", 3, num(battle, "battleResult"));
        assertTrue(num(dummy, "hp") > 0);
        waitLoaded();
        assertEquals(exp, num(hero, "expGained"));
        // The 30 left after the pill went on the 解毒丹, so nothing remains.
        assertEquals(0, num(game, "money"));
    }

    @Test
    public void d_kingWinsAndTheUnpaidReviveEndsTheGame() throws Exception {
        step(RIGHT);
        walk(RIGHT, 9);
        Object battle = battle();
        Object king = foe(battle);
        // Snapshot of sessionCount, to prove the unpaid revive is not counted.
        short revives = ((Number) get("unnamed.GameScreen", "sessionCount")).shortValue();
        // Defend until the king's blow falls; then the revive offer (a paid service) is taken and billing
        // answers unpaid.
        long end = System.currentTimeMillis() + 60000;
        // Defends each time the menu is open, until a toast reports the defeat.
        while (!topIs("Toast") && System.currentTimeMillis() < end) {
            Object menu = get(battle, "menu");
            if (top() == battle && Boolean.TRUE.equals(get(menu, "visible"))) {
                command(battle, DEFEND);
            }
            Thread.sleep(50);
        }
        assertEquals(2, num(battle, "battleResult"));
        assertEquals(0, num(leader(), "hp"));
        // A defending hero may have countered the king's blows, so its HP is taken here.
        int kingHp = num(king, "hp");
        // The first 5 dismisses the toast. The second accepts the revive offer.
        press(FIRE);
        waitForTop("ChoiceDialog", 5000);
        press(FIRE);
        waitBattleOver(battle);
        // Unpaid: no revive, the king keeps its HP (a revive would halve it), the revive counter stays.
        assertEquals(2, num(battle, "battleResult"));
        assertEquals(kingHp, num(king, "hp"));
        assertEquals(revives, ((Number) get("unnamed.GameScreen", "sessionCount")).shortValue());
        // The game is over: back to the title and its song.
        waitForTop("TitleScreen", 15000);
        end = System.currentTimeMillis() + 5000;
        while (song() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(0, song());
    }
}

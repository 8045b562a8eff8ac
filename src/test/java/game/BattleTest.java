package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle (job 14) from a new game on map 7, keys in as a player presses them: the teacher's skill, then
 * the bandit (kill-all unpaid, defend, skill, attack, victory), the wolf (shop, item, flee) and the
 * mountain king (defeat, revive unpaid). Music (job 15) is followed along: title, map and battle songs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';
    static Object map;

    @BeforeClass
    public static void newGame() throws Exception {
        start();
        long end = System.currentTimeMillis() + 60000;
        // Splash, music volume, title (new game is chosen), the mentor's words, element, confirm.
        while ((top() == null || !top().getClass().getName().equals("unnamed.GameScreen"))
                && System.currentTimeMillis() < end) {
            press(FIRE);
        }
        map = waitForTop("GameScreen", 1000);
        Thread.sleep(1500);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int num(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    static Object leader() throws Exception {
        return ((Object[]) get(map, "party"))[0];
    }

    static String cell() throws Exception {
        return num(leader(), "x") / 16 + "," + num(leader(), "y") / 16;
    }

    /** One step: holds the direction until the leader's cell changes (or a battle starts). */
    static void step(int key) throws Exception {
        String from = cell();
        press(key);
        long end = System.currentTimeMillis() + 3000;
        while (cell().equals(from) && top() == map && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    static void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            step(key);
        }
    }

    /** Waits until the battle's command menu is open for a party member (or the battle is over). */
    static boolean waitMenu(Object battle, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Object menu = get(battle, "menu");
            if (top() == battle && menu != null && Boolean.TRUE.equals(get(menu, "visible"))) {
                Thread.sleep(200);
                return true;
            }
            if (top() != battle && !(top() != null && top().getClass().getName().startsWith("unnamed.Toast"))
                    && get(battle, "units") == null) {
                return false;
            }
            Thread.sleep(50);
        }
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            System.out.println("### thread " + e.getKey().getName());
            for (StackTraceElement el : e.getValue()) {
                System.out.println("###    " + el);
            }
        }
        throw new AssertionError("no command menu; top is " + top());
    }

    /** Turns the ring to the command (0 attack, 1 defend, 2 shop, 3 flee, 4 item, 5 skill) and picks it. */
    static void command(Object battle, int index) throws Exception {
        Object menu = get(battle, "menu");
        while (num(menu, "selectedIndex") != index) {
            press(RIGHT);
        }
        press(FIRE);
    }

    static void dump(String what) throws Exception {
        Object h = leader();
        System.out.println("### " + what + ": top=" + top() + " cell=" + cell() + " xy=" + get(h, "x") + "," + get(h, "y") + " facing=" + get(h, "facing") + " hp=" + get(h, "hp") + "/" + get(h, "maxHp")
                + " mp=" + get(h, "mp") + " lv=" + get(h, "level") + " exp=" + get(h, "expGained") + "/" + get(h, "expNeeded")
                + " money=" + get(map, "money") + " song=" + get("unnamed.GameResources", "currentMidi")
                + " skills=" + get(h, "inventory"));
    }

    @Test
    public void a_explore() throws Exception {
        dump("start");
        step(DOWN);
        dump("1");
        step(DOWN);
        dump("2");
        step(DOWN);
        dump("at teacher");
        press(RIGHT);
        press(FIRE);
        Thread.sleep(1000);
        dump("talk");
        press(FIRE);
        Thread.sleep(1000);
        dump("after talk");
        walk(DOWN, 4);
        walk(RIGHT, 3);
        Object battle = waitForTop("BattleScene", 8000);
        dump("battle");
        for (int turn = 0; turn < 10 && waitMenu(battle, 20000); turn++) {
            Object[] foes = (Object[]) get(battle, "heros");
            System.out.println("### turn " + turn + " foe hp=" + get(foes[0], "hp") + " result=" + get(battle, "battleResult"));
            dump("turn");
            command(battle, 0);
            press(FIRE);
        }
        dump("end");
    }
}

package game;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the game as a player runs it: MainMIDlet under MicroEmulator without a window, in the
 * emulator's own MIDlet class loader (which serves the game's resources), keys pressed through the
 * display. The game's state is read back by reflection, since its classes live in that loader.
 */
public final class GameHarness {
    /**
     * Soft keys arrive as negative key codes. The digits are their character codes, so
     * press(String) can send "2468" as-is.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';
    /** The map screen (unnamed.GameScreen) once a game is on; newGame sets it. */
    public static Object game;
    /**
     * Set before the boot, so toTitle boots at most once per JVM even if the boot fails.
     */
    static boolean started;

    /** Starts the MIDlet once per JVM (surefire forks one JVM per test class) and waits for its canvas. */
    public static void start() throws Exception {
        started = true;
        // Keeps the emulator's own logging out of the test output.
        org.microemu.log.Logger.removeAllAppenders();
        // The emulator loads game.MainMIDlet from target/classes in its MIDlet class loader.
        // Classes the test loads itself would be separate copies with separate statics.
        org.microemu.app.Headless.main(new String[] {"--appclasspath", "target/classes", "game.MainMIDlet"});
        // GameScreen.instance is a static field, so it is read with the class name. It stays null
        // until the canvas exists.
        waitFor("game.GameScreen", "instance", 10000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases a key the way the keypad does, then waits until a screen has taken the key
     * (up to 300 ms) and lets the game run a few frames more.
     */
    public static void press(int key) throws Exception {
        // Held 100 ms so the game's key polling sees the press before the release.
        display().keyPressed(key);
        Thread.sleep(100);
        display().keyReleased(key);
        long end = System.currentTimeMillis() + 300;
        // lastKey goes back to 0 once a screen has taken the key. The 300 ms cap keeps a key
        // nobody takes from hanging the test.
        while (num("game.GameScreen", "lastKey") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(120);
    }

    public static void press(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    public static Class type(String name) throws Exception {
        // Goes through the MIDlet's loader with initialization on, so statics read here are the
        // ones the running game uses.
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** A field of an object, or a static field when target is a class name. */
    public static Object get(Object target, String field) throws Exception {
        // A String target always means a static field, so a String object's own fields cannot be
        // read this way.
        Class c = target instanceof String ? type((String) target) : target.getClass();
        // getDeclaredField sees only the class's own fields, so inherited ones are looked up class
        // by class.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target instanceof String ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    /** The dialog or screen on top of the game's screen stack. */
    public static Object top() throws Exception {
        java.util.Stack stack = (java.util.Stack) get("unnamed.Screen", "screenStack");
        return stack.isEmpty() ? null : stack.peek();
    }

    /** Waits until the top screen is of the class named, as the game thread gets there. */
    public static Object waitForTop(String simpleName, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Object top;
        while ((top = top()) == null || !top.getClass().getName().equals("unnamed." + simpleName)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("top screen is " + top + ", not " + simpleName);
            }
            Thread.sleep(50);
        }
        return top;
    }

    public static boolean topIs(String simpleName) throws Exception {
        Object top = top();
        return top != null && top.getClass().getName().equals("unnamed." + simpleName);
    }

    /** Presses key until the top screen is of the class named. */
    public static Object untilTop(String simpleName, int key, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Checked before each press, so nothing is pressed if the screen is already on top.
        while (!topIs(simpleName)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("top screen is " + top() + ", not " + simpleName);
            }
            press(key);
        }
        return top();
    }

    public static Object waitFor(String className, String field, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Object value;
        while ((value = get(className, field)) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(className + "." + field + " stays null");
            }
            Thread.sleep(50);
        }
        return value;
    }

    public static int num(Object target, String field) throws Exception {
        // Works for byte, short and int fields alike.
        return ((Number) get(target, field)).intValue();
    }

    /** A method by name and argument count, also a non-public or inherited one; a class name calls a static one. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // The first method with that name and argument count is called. Overloads of equal count
        // are not told apart, as getDeclaredMethods has no set order.
        for (Class c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // Boxed arguments are unboxed to primitive parameters. An exception inside the
                    // method comes out wrapped in InvocationTargetException.
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    // ---- from the start to the map

    /** Boots the game (unless started) and presses 5 through the loading and the music-volume dialog to the title. */
    public static Object toTitle() throws Exception {
        if (!started) {
            start();
        }
        // Loading and the music dialog together get 20 s. The waitForTop after it fails the test
        // if the title did not come.
        long end = System.currentTimeMillis() + 20000;
        while (!topIs("TitleScreen") && System.currentTimeMillis() < end) {
            press(FIRE);
        }
        return waitForTop("TitleScreen", 1000);
    }

    /**
     * From the title: New game, the mentor's two speeches, the element menu (element = rows down from the
     * first), its confirmation, to map 7 loaded and on screen.
     */
    public static Object newGame(int element) throws Exception {
        Object title = waitForTop("TitleScreen", 3000);
        // Index 1 is New game. The key moves the selection toward it from either side.
        while (num(title, "selectedIndex") != 1) {
            press(num(title, "selectedIndex") < 1 ? RIGHT : LEFT);
        }
        press(FIRE);
        waitForTop("MessageBox", 3000);
        press(FIRE);
        waitForTop("MessageBox", 3000);
        press(FIRE);
        // The element menu is not checked for, only waited for.
        Thread.sleep(500);
        for (int i = 0; i < element; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Pressing on until the confirmation also covers a press the menu took late.
        untilTop("ChoiceDialog", FIRE, 5000);
        press(FIRE);
        game = untilTop("GameScreen", FIRE, 10000);
        waitLoaded();
        return game;
    }

    /** Waits until the map is on screen and loaded (loading a map or ending a battle clears the tip last). */
    public static void waitLoaded() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Compared by identity with the GameScreen that newGame found on top.
        while ((top() != game || get("game.GameScreen", "tip") != null) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Gives the first frames of the map time to run.
        Thread.sleep(500);
    }

    // ---- on the map

    public static Object leader() throws Exception {
        return ((Object[]) get(game, "party"))[0];
    }

    public static String cell() throws Exception {
        // x and y are pixels, 16 to a cell: x=32, y=16 gives "2,1".
        return num(leader(), "x") / 16 + "," + num(leader(), "y") / 16;
    }

    /** The map on screen, -1 while a map change has none. */
    public static int mapId() throws Exception {
        Object scene = get(game, "scene");
        return scene == null ? -1 : num(scene, "mapId");
    }

    /** How many of the item the bag holds. */
    public static int bag(int id) throws Exception {
        int count = 0;
        for (Object entry : (Object[]) get(game, "inventory")) {
            // Null entries are empty slots. Stacks of the same item in several slots are added up.
            if (entry != null && num(get(entry, "item"), "id") == id) {
                count += num(entry, "count");
            }
        }
        return count;
    }

    /**
     * One step. The map walks while a direction is HELD and, at the end of each 16-pixel cell, goes on if
     * it still is; so the key is only tapped: pressed until the leader turns or moves (a first press may
     * only turn), released at once (long before the cell ends), again until it moves. Then waits until the
     * leader stands on the new cell and stays (the walk is over), or another screen opens. A blocked step
     * leaves the leader where it was.
     */
    public static void step(int key) throws Exception {
        // Returns the leader even on timeout. A screen still on top then makes the step a no-op.
        Object leader = waitStill(3000, false);
        if (top() != game) {
            return;
        }
        String from = num(leader, "x") + "," + num(leader, "y");
        long end = System.currentTimeMillis() + 3000;
        while (from.equals(num(leader, "x") + "," + num(leader, "y")) && top() == game && System.currentTimeMillis() < end) {
            // A changed facing counts as the press being taken, as the first press may only turn.
            int facing = num(leader, "facing");
            display().keyPressed(key);
            // At most 40 ms held, far short of a cell's walk, so the walk does not go on to the
            // next cell.
            long up = System.currentTimeMillis() + 40;
            while (facing == num(leader, "facing") && from.equals(num(leader, "x") + "," + num(leader, "y"))
                    && System.currentTimeMillis() < up) {
                Thread.sleep(1);
            }
            display().keyReleased(key);
            // Lets the key release reach the game before the next tap.
            Thread.sleep(30);
        }
        // With opened set, a screen that the step opens ends the wait at once.
        waitStill(5000, true);
    }

    /**
     * Waits until the map is on top, loaded, and the leader stands on a cell (x and y multiples of 16)
     * without moving for a few frames; returns the leader. If opened, another screen on top ends the wait.
     */
    static Object waitStill(long millis, boolean opened) throws Exception {
        long end = System.currentTimeMillis() + millis;
        String last = null;
        long since = 0;
        while (System.currentTimeMillis() < end) {
            if (top() == game && get("game.GameScreen", "tip") == null) {
                Object leader = leader();
                int x = num(leader, "x"), y = num(leader, "y");
                String at = x + "," + y;
                // Any offset off the 16-pixel grid, or any move, restarts the 100 ms count.
                if (x % 16 != 0 || y % 16 != 0 || !at.equals(last)) {
                    last = at;
                    since = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - since >= 100) {
                    return leader;
                }
            } else if (opened && top() != game) {
                break;
            } else {
                // While loading, or with another screen up and opened unset, the count starts over
                // once the map is back.
                last = null;
            }
            Thread.sleep(5);
        }
        // A timeout fails nothing here. Callers check the cell themselves.
        return leader();
    }

    public static void walk(int key, int steps) throws Exception {
        // Stops early once a step opens another screen.
        for (int i = 0; i < steps && top() == game; i++) {
            step(key);
        }
    }

    /** Turns the leader toward key (a first press only turns) and talks with 5. */
    public static void talk(int key) throws Exception {
        press(key);
        press(FIRE);
    }

    /** Presses 5 through dialogues, texts and notices until the map is on top again. */
    public static void finish() throws Exception {
        untilTop("GameScreen", FIRE, 30000);
        // Lets the map settle after the last dialog closes.
        Thread.sleep(300);
    }
}

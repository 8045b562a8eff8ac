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
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet once per JVM (surefire forks one JVM per test class) and waits for its canvas. */
    public static void start() throws Exception {
        org.microemu.log.Logger.removeAllAppenders();
        org.microemu.app.Headless.main(new String[] {"--appclasspath", "target/classes", "game.MainMIDlet"});
        waitFor("game.GameScreen", "instance", 10000);
    }

    /** Presses and releases a key the way the keypad does, then lets the game run a few frames. */
    public static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(100);
        display.keyReleased(key);
        Thread.sleep(300);
    }

    public static void press(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    public static Class type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** A field of an object, or a static field when target is a class name. */
    public static Object get(Object target, String field) throws Exception {
        Class c = target instanceof String ? type((String) target) : target.getClass();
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
}

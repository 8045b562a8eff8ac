package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The online parts (jobs 8, 24, 25, 26) against the server's stand-in, which this test starts on a free
 * port of 127.0.0.1; the game finds it through its own RMS record gil_api_private (the community root)
 * and the JVM's proxy setting (the score URL).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static HttpServer http;
    static Object server;
    static String root;
    static Object title;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        Constructor c = Class.forName("unnamed.CommunityServer").getDeclaredConstructor(File.class);
        c.setAccessible(true);
        server = c.newInstance(new Object[] {null});
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", (com.sun.net.httpserver.HttpHandler) server);
        http.start();
        root = "http://127.0.0.1:" + http.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        start();
        type("unnamed.PayGateway").getMethod("writeRecord", String.class, String.class, int.class)
                .invoke(null, root, "gil_api_private", 7);
        long end = System.currentTimeMillis() + 20000;
        while ((top() == null || !top().getClass().getName().equals("unnamed.TitleScreen"))
                && System.currentTimeMillis() < end) {
            press('5');
        }
        title = waitForTop("TitleScreen", 1000);
    }

    @AfterClass
    public static void stopServer() {
        http.stop(0);
    }

    static Object call(Object target, String method, Object... args) throws Exception {
        Class c = target instanceof String ? type((String) target) : target.getClass();
        for (java.lang.reflect.Method m : c.getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Waits for the community page whose URL starts with url; the network notice on the way is passed on. */
    static Object page(String url, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Object page;
        while ((page = get("unnamed.ScreenshotEditor", "instance")) == null || !String.valueOf(get(page, "currentUrl")).startsWith(url)) {
            if (page != null && "file://m.lk".equals(get(page, "currentUrl")) && !url.equals("file://m.lk")) {
                follow(page, "\u7ee7\u7eed");
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("page " + (page == null ? null : get(page, "currentUrl")) + ", not " + url);
            }
            Thread.sleep(50);
        }
        return page;
    }

    /** Waits until the community browser has given the display back. */
    static void closed(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (((Boolean) get("unnamed.ScreenshotEditor", "running")).booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the page stays open");
            }
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    /** Follows a link of the page by its label: down to it, then fire. */
    static void follow(Object page, String label) throws Exception {
        for (int i = 0; i < 20 && !label.equals(focused(page)); i++) {
            press('8');
        }
        assertEquals(label, focused(page));
        press('5');
    }

    static Object focused(Object page) throws Exception {
        int focus = ((Integer) get(page, "focus")).intValue();
        return focus < 0 ? null : ((java.util.Hashtable) ((Vector) get(page, "elements")).elementAt(focus)).get("label");
    }

    /** Answers the choice dialog on top with the option labelled text. */
    static void answer(String text) throws Exception {
        Object dialog = waitForTop("ChoiceDialog", 5000);
        for (int i = 0; i < 5 && !text.equals(call(dialog, "getSelectedText")); i++) {
            press('8');
        }
        assertEquals(text, call(dialog, "getSelectedText"));
        press('5');
    }

    /** Closes the toasts on top until the named screen is on top. */
    static Object through(String simpleName) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!top().getClass().getName().equals("unnamed." + simpleName) && System.currentTimeMillis() < end) {
            if (top().getClass().getName().equals("unnamed.Toast")) {
                press('5');
            } else {
                Thread.sleep(50);
            }
        }
        return waitForTop(simpleName, 100);
    }

    @Test
    public void a_communityFromTheTitle() throws Exception {
        while (((Integer) get(title, "selectedIndex")).intValue() != 3) {
            press('6');
        }
        press('5');
        Object page = page("file://i.lk", 5000);
        assertEquals("\u6e38\u620f\u793e\u533a", get(page, "title"));
        // the left soft key opens the options menu; its second entry loads the screenshot page
        press(LEFT_SOFT);
        assertEquals("1", ((java.util.Hashtable) get(page, "menuMap")).get("open"));
        press('8');
        press('5');
        page(root + "/lkt/sns/screen/allPic.do?", 5000);
        assertEquals("\u622a\u56fe\u793e\u533a", get(page, "title"));
        follow(page, "\u8fd4\u56de\u793e\u533a\u9996\u9875");
        page("file://i.lk", 5000);
        follow(page, "\u5728\u7ebf\u6c42\u52a9");
        page(root + "/lkt/sns/help/index.do?", 5000);
        assertEquals("\u5728\u7ebf\u6c42\u52a9", get(page, "title"));
        // the right soft key leaves the community, back to the title
        press(RIGHT_SOFT);
        closed(5000);
        assertNull(get("unnamed.ScreenshotEditor", "instance"));
        assertSame(title, top());
    }

    @Test
    public void b_newGameToTheMap() throws Exception {
        while (((Integer) get(title, "selectedIndex")).intValue() != 1) {
            press('4');
        }
        press('5');
        long end = System.currentTimeMillis() + 30000;
        int onMap = 0;
        while (onMap < 4 && System.currentTimeMillis() < end) {
            if (top() != null && top().getClass().getName().equals("unnamed.GameScreen")) {
                onMap++;
                Thread.sleep(300);
            } else {
                onMap = 0;
                press('5');
            }
        }
        Object map = waitForTop("GameScreen", 100);
        assertEquals(7, ((Number) get(get(map, "scene"), "mapId")).intValue());
    }
}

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
 * The online parts of the game against the server's stand-in, which this test starts on a free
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
        // setAccessible lets the test call the constructor whatever its access.
        Constructor c = Class.forName("unnamed.CommunityServer").getDeclaredConstructor(File.class);
        c.setAccessible(true);
        // Wrapped in an array so the reflective call gets a single null File rather than a null
        // argument array.
        server = c.newInstance(new Object[] {null});
        // Port 0 takes any free port; backlog 0 uses the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server object handles every path under the root.
        http.createContext("/", (com.sun.net.httpserver.HttpHandler) server);
        http.start();
        root = "http://127.0.0.1:" + http.getAddress().getPort();
        // The proxy settings send the game's plain HTTP requests, the score upload among them, to
        // this same server. They are set before the game starts.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        start();
        // Stores the root under the record name the game reads, before the title screen comes up.
        type("unnamed.PayGateway").getMethod("writeRecord", String.class, String.class, int.class)
                .invoke(null, root, "gil_api_private", 7);
        title = toTitle();
    }

    @AfterClass
    public static void stopServer() {
        http.stop(0);
    }

    static void choose(int index) throws Exception {
        // '6' moves right and '4' left; at most 8 presses, then the assertion decides.
        for (int i = 0; i < 8 && ((Integer) get(title, "selectedIndex")).intValue() != index; i++) {
            press(((Integer) get(title, "selectedIndex")).intValue() < index ? '6' : '4');
        }
        assertEquals(index, get(title, "selectedIndex"));
        press('5');
    }

    /** Waits for the community page whose URL has url in it; the network notice on the way is passed on. */
    static Object page(String url, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Object page;
        // Polls until the browser exists and its URL contains url; an earlier page from the same
        // browser does not count.
        while ((page = get("unnamed.ScreenshotEditor", "instance")) == null || String.valueOf(get(page, "currentUrl")).indexOf(url) < 0) {
            // The notice page is followed through its link unless it is the page being waited for.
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
        // '8' moves the focus down a link; at most 20 presses.
        for (int i = 0; i < 20 && !label.equals(focused(page)); i++) {
            press('8');
        }
        assertEquals(label, focused(page));
        press('5');
    }

    static Object focused(Object page) throws Exception {
        int focus = ((Integer) get(page, "focus")).intValue();
        // A focus below zero means no link is focused, and the result is null.
        return focus < 0 ? null : ((java.util.Hashtable) ((Vector) get(page, "elements")).elementAt(focus)).get("label");
    }

    /** The option chosen in a ChoiceDialog (read from its fields: Method.invoke would, past a count, make an accessor class the emulator's loader refuses). */
    static String selectedText(Object dialog) throws Exception {
        String[] option = ((String[][]) get(dialog, "options"))[((Integer) get(dialog, "selected")).intValue()];
        StringBuffer b = new StringBuffer();
        // An option is held as an array of parts, joined here into one label.
        for (String part : option) {
            b.append(part);
        }
        return b.toString();
    }

    /** Answers the choice dialog on top with the option labelled text. */
    static void answer(String text) throws Exception {
        Object dialog = waitForTop("ChoiceDialog", 5000);
        // '8' steps to the next option; at most 5 presses.
        for (int i = 0; i < 5 && !text.equals(selectedText(dialog)); i++) {
            press('8');
        }
        assertEquals(text, selectedText(dialog));
        press('5');
    }

    /** Moves the service window's list to row. */
    static void select(Object list, int row) throws Exception {
        for (int i = 0; i < 10 && ((Integer) get(list, "selected")).intValue() != row; i++) {
            // '8' moves down the list and '2' up; at most 10 presses.
            press(((Integer) get(list, "selected")).intValue() < row ? '8' : '2');
        }
        assertEquals(row, get(list, "selected"));
    }

    static Object shownToast(String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (top() == null || !top().getClass().getName().equals("unnamed.Toast") || !text.equals(get(top(), "text"))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no toast " + text + "; top is " + top());
            }
            Thread.sleep(20);
        }
        return top();
    }

    /** Closes the untimed toasts on top (timed ones close themselves) until the named screen is on top. */
    static Object through(String simpleName) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!top().getClass().getName().equals("unnamed." + simpleName) && System.currentTimeMillis() < end) {
            // A timeoutMillis of -1 marks a toast that waits for a key. After 8 s the wait below
            // gives 100 ms more and then fails.
            if (top().getClass().getName().equals("unnamed.Toast") && ((Long) get(top(), "timeoutMillis")).longValue() == -1) {
                press('5');
            } else {
                Thread.sleep(50);
            }
        }
        return waitForTop(simpleName, 100);
    }

    @Test
    public void a_communityFromTheTitle() throws Exception {
        choose(3);
        Object page = page("file://i.lk", 5000);
        assertEquals("\u6e38\u620f\u793e\u533a", get(page, "title"));
        // the right soft key leaves the community, back to the title
        press(RIGHT_SOFT);
        closed(5000);
        assertNull(get("unnamed.ScreenshotEditor", "instance"));
        // The same title object is back on top, not a new one.
        assertSame(title, top());
    }

    @Test
    public void b_serviceWindowUnpaidThenBoughtNoEncounterSwitch() throws Exception {
        Object map = newGame(0);
        assertEquals(7, mapId());
        // Money is kept so the unpaid answer can be shown to change nothing.
        int money = ((Integer) get(map, "money")).intValue();
        press(RIGHT_SOFT);
        Object menu = get(waitForTop("WidgetWindow", 3000), "content");
        assertEquals("unnamed.ServiceMenu", menu.getClass().getName());
        Object list = get(menu, "menuList");
        // a paid service: its tip, "好的", then the billing stand-in's unpaid answer changes nothing
        select(list, 0);
        press('5');
        through("ChoiceDialog");
        answer("\u597d\u7684");
        through("WidgetWindow");
        // Unpaid: no flag set, money unchanged, and no record hsl_pl stored.
        assertEquals(Boolean.FALSE, get("unnamed.ServiceMenu", "doubleExp"));
        assertEquals(money, ((Integer) get(map, "money")).intValue());
        assertNull(call("unnamed.GraphicsUtil", "loadRecord", "hsl_pl"));

        // the no-encounter switch, bought with a paid answer that only this test sets, then switched off
        call("unnamed.PayGateway", "answerPaid", Boolean.TRUE);
        select(list, 3);
        press('5');
        through("ChoiceDialog");
        answer("\u597d\u7684");
        shownToast("\u4e0d\u9047\u654c\u5df2\u5f00\u542f", 5000);
        call("unnamed.PayGateway", "answerPaid", Boolean.FALSE);
        assertEquals(Boolean.TRUE, get("unnamed.ServiceMenu", "noEncounterBought"));
        assertNotNull("the purchase is stored", call("unnamed.GraphicsUtil", "loadRecord", "hsl_pl"));
        assertEquals(Boolean.TRUE, get("unnamed.GameResources", "noEncounter"));
        through("WidgetWindow");
        // Game variable 99 follows the switch: 1 when it is on, 0 when it is off.
        assertEquals(1, call(map, "getVariable", 99));
        // FIRE on the same row again turns the switch off.
        press('5');
        shownToast("\u4e0d\u9047\u654c\u5df2\u5173\u95ed", 3000);
        assertEquals(Boolean.FALSE, get("unnamed.GameResources", "noEncounter"));
        through("WidgetWindow");
        assertEquals(0, call(map, "getVariable", 99));

        // the community tab: an entry opens its server page, the right soft key comes back
        press('6');
        select(list, 1);
        press('5');
        assertEquals("\u5728\u7ebf\u6c42\u52a9", get(page("/lkt/sns/help/index.do", 5000), "title"));
        press(RIGHT_SOFT);
        closed(3000);
        waitForTop("WidgetWindow", 3000);
        press(RIGHT_SOFT);
        waitForTop("GameScreen", 3000);
    }

    @Test
    public void c_screenshotEditAndUpload() throws Exception {
        waitForTop("GameScreen", 1000);
        // The share hint icon ("0键截图") in the colours asked for: white text on black.
        Object icon = call("unnamed.ScreenshotEditor", "createLabeledIcon", get("game.MainMIDlet", "instance"), 0, "0", 0x000000, 0xFFFFFF);
        int w = (Integer) call(icon, "getWidth"), h = (Integer) call(icon, "getHeight");
        int[] rgb = new int[w * h];
        call(icon, "getRGB", rgb, 0, w, 0, 0, w, h);
        boolean light = false;
        // Light means all three channels are above 0x80; one such pixel is enough.
        for (int p : rgb) {
            light |= (p >> 16 & 0xFF) > 0x80 && (p >> 8 & 0xFF) > 0x80 && (p & 0xFF) > 0x80;
        }
        assertTrue("the label is drawn light on the black ground", light);
        // The frame buffer copied onto a graphics (as each flush copies it to the canvas) leaves its clip as it was.
        Object target = call(call("javax.microedition.lcdui.Image", "createImage", 20, 20), "getGraphics");
        // A 5-pixel clip must survive the copy; drawTo may not widen it.
        call(target, "setClip", 0, 0, 5, 5);
        call(get(get("game.GameScreen", "instance"), "buffer"), "drawTo", target);
        assertEquals(5, call(target, "getClipWidth"));
        press('0');
        Object page = page("file://u.lk", 5000);
        Object shot = get("unnamed.ScreenShot", "image");
        assertSame(shot, ((java.util.Hashtable) get("unnamed.BaseScreen", "pageImages")).get("file://sns_shot.png"));
        assertEquals("\u4e0a\u4f20", ((java.util.Hashtable) get(page, "formFields")).get("softLeft"));
        // the editor: the page menu's second entry picks the shape, the fourth shape is the filled box
        follow(page, "\u7f16\u8f91\u622a\u56fe");
        assertEquals(Boolean.TRUE, get("unnamed.ScreenshotEditor", "editMode"));
        assertEquals("\u7f16\u8f91\u622a\u56fe", get(page, "title"));
        press(RIGHT_SOFT);
        press('8');
        press('5');
        press("6665");
        assertEquals(6, ((Number) get(page, "editTool")).intValue());
        // the left soft key starts the box at the pen (50, 50), 6 and 8 grow it, the left soft key draws it
        press(LEFT_SOFT);
        press("6688");
        press(LEFT_SOFT);
        assertEquals(1, get(page, "shapeCount"));
        Thread.sleep(300);
        int[] px = new int[1];
        // (57,57) lies inside the drawn box, so the pixel must be black.
        call(shot, "getRGB", px, 0, 1, 57, 57, 1, 1);
        assertEquals(0, px[0] & 0xFFFFFF);
        // done: back to the shot page; its left soft key uploads the JPEG
        press(RIGHT_SOFT);
        press("888885");
        page("file://u.lk", 3000);
        press(LEFT_SOFT);
        page("/lkt/sns/screen/nf_s.do", 10000);
        Vector shots = (Vector) get(server, "shots");
        assertEquals(1, shots.size());
        java.awt.image.BufferedImage jpeg = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream((byte[]) shots.elementAt(0)));
        assertEquals(call(shot, "getWidth"), jpeg.getWidth());
        assertEquals(call(shot, "getHeight"), jpeg.getHeight());
        // JPEG is lossy, so the blue channel only has to stay dark rather than exactly 0.
        assertTrue((jpeg.getRGB(57, 57) & 0xFF) < 40);
        press(RIGHT_SOFT);
        closed(3000);
        waitForTop("GameScreen", 3000);
    }

    @Test
    public void d_scoreAndAchievementUploadsFromScripts() throws Exception {
        Object map = waitForTop("GameScreen", 1000);
        // the scholar right of the start cell offers the score upload (op 76)
        talk(RIGHT);
        through("ChoiceDialog");
        answer("\u53c2\u4e0e\u7ade\u4e89");
        shownToast("\u4e0a\u4f20\u6210\u529f", 10000);
        Vector scores = (Vector) get(server, "scores");
        assertEquals(1, scores.size());
        String body = (String) scores.elementAt(0);
        String key = ((String[]) call("unnamed.PayGateway", "getAccountInfo"))[2];
        // The body has the form k=key&data=[...]&gc=GAME_CODE: entry 1 carries the achievement
        // points and entry 14 the kill count.
        assertTrue(body, body.startsWith("k=" + key + "&data=[{id:1,value:\"" + get(map, "achievementPoints") + "\"},{id:2,value:\""));
        assertTrue(body, body.endsWith(",{id:14,value:\"" + get("unnamed.GameResources", "killCount") + "\"}]&gc=GAME_CODE"));
        // Splitting on "{id:" gives one more piece than there are entries: 15 pieces for 14
        // entries.
        assertEquals(14, body.split("\\{id:").length - 1);
        through("GameScreen");

        // the old man left of it offers the achievement upload (op 48), whose answer page the game shows
        press(LEFT);
        talk(LEFT);
        through("ChoiceDialog");
        answer("\u4e0a\u4f20\u6210\u5c31");
        Object page = page("/lkt/sns/achieve/upload.do", 5000);
        String entry = "\u521d\u5165\u6c5f\u6e56: " + get(map, "achievementPoints");
        assertEquals(entry, ((Vector) get(server, "achievements")).elementAt(0));
        assertEquals("\u4e0a\u4f20\u6210\u5c31", get(page, "title"));
        assertEquals("\u6210\u5c31\u5df2\u4e0a\u4f20: " + entry, ((java.util.Hashtable) ((Vector) get(page, "elements")).elementAt(0)).get("label"));
        press(RIGHT_SOFT);
        closed(3000);
        waitForTop("GameScreen", 3000);
    }
}

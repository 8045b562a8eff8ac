package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the community SDK's page browser (the SDK can't be had): a plain Canvas that shows one page
 * at a time - title, text, images, links, one checkbox kind, the two soft keys and one options menu - and
 * drives the hooks its subclass (ScreenshotEditor) implements.
 *
 * Page format (UTF-8 text, one item a line, "key=value", split at the first '='; empty lines and lines
 * starting with '#' are skipped; every value passes substituteVariables(key, value) first; parts are split at '|'):
 *
 *   title=TEXT                        page title (top bar)
 *   text=TEXT                         a paragraph, wrapped to the screen width
 *   link=LABEL|URL                    a link: a file://X.lk page, a server path (/lkt/...), http://..., or action://NAME
 *   img=URL                           an image: file://sns_shot.png (kept by the client) or a server path
 *   checkbox=LABEL|NAME|VALUE|ACTION  a checkbox; VALUE is "checked" or empty; it is sent as form field NAME
 *   menus=TITLE|LABEL,LABEL..|URL,URL..   the page's options menu (opened by action://menu)
 *   lsk=LABEL|URL                     left soft key
 *   rsk=LABEL|URL                     right soft key
 *   rootUrls=ROOT|ROOT..              new server roots for the client
 *
 * Built-in pages file://i.lk, q.lk, u.lk, m.lk and edit.lk are the jar resources /sns/i.lk ... in this format;
 * other pages come from the server through the loadData hook. Actions: action://exit (restoreScreen),
 * action://back (the page before), action://continue (the page deferred by checkRedirect, as a form
 * submission through buildRequest), action://editimg and action://editimgN (processCommand); any other
 * action://NAME goes to handleAction(NAME).
 * Keys: up/down move between links and checkboxes (or scroll), fire follows a link or toggles a checkbox,
 * the soft keys follow their URLs (the right one is the back/exit key, as in the game). onKey(code, rawKey)
 * sees them first, with code 1 up, 2 left, 5 right, 6 down, 8 left soft key, 9 right soft key, 10 fire.
 * Colours (initPage, ten ints, all 0 = the defaults below): background, text, title bar, title text, link,
 * focus background, focus text, soft-key bar, soft-key text, status box.
 */
public abstract class BaseScreen extends Canvas implements Runnable, CommandListener {

	// page record and element keys
	public static final String pageUrlKey = "url";
	public static final String keyType = "type";
	public static final String keyLabel = "label";
	public static final String keyName = "name";
	public static final String keyValue = "value";
	private static final String keyHref = "href";
	private static final String keyAction = "action";
	// menu keys: open flag, entry labels, entry URLs, selected entry, rows moved per key, padding
	public static final String keyHidden = "open";
	public static final String keyFirst = "entries";
	public static final String keyLast = "actions";
	public static final String keyZero = "sel";
	public static final String keyOne = "step";
	public static final String keyTwo = "pad";
	// soft keys in formFields: left soft key label/URL, right soft key (back, exit) label/URL
	public static final String titleKey = "softLeft";
	public static final String actionKey = "softLeftUrl";
	public static final String leftKey = "softRight";
	public static final String rightKey = "softRightUrl";

	private static final int[] defaultColors = { 0xFFFFFF, 0x000000, 0x3366CC, 0xFFFFFF, 0x0033CC, 0x3366CC, 0xFFFFFF, 0x333333, 0xFFFFFF,
			0xFFFFCC };

	public static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** Images by URL; file://sns_shot.png is the screenshot. */
	public static Hashtable pageImages = new Hashtable();
	/** Answered by loadPageImage for an image it doesn't have. */
	public static Image placeholderImage = null;

	public String lastUrl = null;
	public Hashtable currentPage = null;
	public Hashtable previousPage = null;
	public Hashtable formFields = new Hashtable();
	public Hashtable rootParams = new Hashtable();
	public Hashtable menuMap = null;
	public Vector menuItems = new Vector();
	public boolean busy = false;
	public String currentUrl = "";
	public int progress = 0;
	public String statusText = null;
	public int screenWidth;
	public int screenHeight;
	public int topBarHeight;
	public Command okCommand;
	public Command cancelCommand;

	private int leftSoftKey;
	private int rightSoftKey;
	private int[] colors;
	private String title = "";
	private Vector elements = new Vector();
	private int[] tops = new int[0];
	private int contentHeight = 0;
	private int focus = -1;
	private int scrollY = 0;
	private Vector history = new Vector();
	private boolean started = false;
	private boolean working = false;
	private volatile int pendingKey = 0;
	private int dots = 0;

	// hooks
	public abstract void restoreScreen();

	public abstract void handleAction(String action);

	public abstract void updateSoftKeys();

	public abstract String substituteVariables(String key, String source);

	public abstract boolean checkRedirect();

	public abstract String buildRequest(Hashtable form, String success);

	public abstract byte[] loadData(String method, String fileName, String filePath);

	public abstract void takeShot();

	public abstract void processCommand(Hashtable form, String command, String fileName);

	public abstract void onSelectChanged(Hashtable element, String type, String action);

	/** seq 0: under the page; seq 1: over the page, under the soft keys, menu and status box. */
	public abstract void paintOverlay(Graphics g, byte seq);

	public abstract boolean onCommand(Command cmd, Displayable source);

	public abstract boolean onKey(int code, int rawKey);

	/** Sets the screen up; the start page loads on the first tick. */
	public void initPage(MIDlet midlet, int width, int height, int firstFocus, int lsk, int rsk, String startUrl, String version, int[] pageColors,
			boolean fullScreen) {
		setFullScreenMode(fullScreen);
		screenWidth = width > 0 ? width : getWidth();
		screenHeight = height > 0 ? height : getHeight();
		leftSoftKey = lsk;
		rightSoftKey = rsk;
		lastUrl = startUrl;
		focus = firstFocus;
		colors = defaultColors;
		for (int i = 0; pageColors != null && i < pageColors.length; i++) {
			if (pageColors[i] != 0) {
				colors = pageColors;
			}
		}
		topBarHeight = textFont.getHeight() + 4;
		if (placeholderImage == null) {
			placeholderImage = Image.createImage(1, 1);
		}
		okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
		cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
	}

	/** The server root list from the kepr setting, taken as it is: it decodes nothing. */
	public String expandTemplate(String key, String template) {
		return template == null ? "" : template;
	}

	/** One step of the browser: the start page on the first call, then the key pressed since. */
	public void tick() {
		working = true;
		try {
			if (!started) {
				started = true;
				if ("file://u.lk".equals(lastUrl)) {
					takeShot();
				}
				loadPage(lastUrl, "", null, 0);
			}
			int code = pendingKey;
			pendingKey = 0;
			if (code != 0) {
				handleKey(code);
			}
		} finally {
			working = false;
		}
	}

	public static String getParam(String key, Hashtable table) {
		Object value = table == null ? null : table.get(key);
		return value == null ? "" : value.toString();
	}

	public static String getValue(Object content, String name) {
		return content instanceof Hashtable ? getParam(name, (Hashtable) content) : "";
	}

	/** The attribute table of an element (fallback when there is none); substituted copies the values through substituteVariables. */
	public Object getPageContent(Hashtable element, Object fallback, boolean substituted) {
		if (element == null) {
			return fallback;
		}
		if (!substituted) {
			return element;
		}
		Hashtable copy = new Hashtable();
		for (java.util.Enumeration e = element.keys(); e.hasMoreElements();) {
			String key = e.nextElement().toString();
			copy.put(key, substituteVariables(key, element.get(key).toString()));
		}
		return copy;
	}

	public static String[] split(String s, String sep) {
		return PayGateway.split(s, sep);
	}

	public static String replace(String s, String from, String to) {
		if (s == null) {
			return null;
		}
		if (to == null) {
			to = "";
		}
		StringBuffer out = new StringBuffer();
		int start = 0;
		int at;
		while ((at = s.indexOf(from, start)) >= 0) {
			out.append(s.substring(start, at)).append(to);
			start = at + from.length();
		}
		return out.append(s.substring(start)).toString();
	}

	/** roots[index] + path; a full http:// URL stays as it is. */
	public static String buildUrl(String[] roots, String method, int index) {
		if (method.startsWith("http://")) {
			return method;
		}
		return (roots != null && roots.length > index ? roots[index] : "") + method;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** Hands url to the phone (MIDlet.platformRequest). */
	public static void openUrl(MIDlet midlet, String url, Object unused) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}

	public static void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public void showMenu(Hashtable menu) {
		menuMap = menu;
		menu.put(keyHidden, "1");
		repaint();
	}

	public void openMenu(Hashtable menu) {
		menuMap = menu;
		menu.put(keyZero, "0");
		menu.put(keyHidden, "1");
		repaint();
	}

	/** A page record that is not fetched yet: url, the title shown until the page gives one, extra attributes. */
	public Hashtable buildPage(String url, String pageTitle, Object attributes, int mode) {
		Hashtable page = new Hashtable();
		if (attributes instanceof Hashtable) {
			for (java.util.Enumeration e = ((Hashtable) attributes).keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				page.put(key, ((Hashtable) attributes).get(key));
			}
		}
		page.put(pageUrlKey, url);
		page.put("title", pageTitle == null ? "" : pageTitle);
		return page;
	}

	/** Goes to url (see buildPage); mode 0 keeps the page left in the history, 1 does not. */
	public void loadPage(String url, String pageTitle, Object attributes, int mode) {
		if (mode == 0 && !"".equals(currentUrl) && !currentUrl.startsWith("${") && !"file://m.lk".equals(currentUrl) && !currentUrl.equals(url)) {
			history.addElement(currentUrl);
		}
		currentPage = buildPage(url, pageTitle, attributes, mode);
		if (!checkRedirect()) {
			return;
		}
		String target = getParam(pageUrlKey, currentPage);
		String text = null;
		if (target.startsWith("file://")) {
			text = PayGateway.readResource("/sns/" + target.substring(7));
		} else {
			progress = 1;
			statusText = "\u8f7d\u5165\u4e2d\u2026";
			repaint();
			byte[] data = loadData(target, "", "");
			progress = 0;
			statusText = null;
			try {
				text = data == null ? null : new String(data, "UTF-8");
			} catch (Exception e) {
			}
		}
		if (text == null || "".equals(text)) {
			text = "title=\u51fa\u9519\ntext=\u9875\u9762\u65e0\u6cd5\u6253\u5f00: " + target + "\nlink=\u8fd4\u56de|action://back\n";
		}
		showPage(target, text);
	}

	/** An image by URL: from pageImages, else fetched from the server; placeholderImage when there is none. */
	public Image loadPageImage(String url) {
		Image image = (Image) pageImages.get(url);
		if (image != null) {
			return image;
		}
		if (!url.startsWith("file://")) {
			byte[] data = loadData(url, "", "");
			try {
				if (data != null) {
					image = Image.createImage(data, 0, data.length);
					pageImages.put(url, image);
					return image;
				}
			} catch (Exception e) {
			}
		}
		return placeholderImage;
	}

	/** Posts data to path (kind 1: the body is a JPEG image) and shows the page the server answers. */
	public void postRequest(String path, String fileName, byte[] data, int kind) {
		String url = buildRequest(formFields, path);
		Hashtable headers = new Hashtable();
		headers.put("Content-Type", kind == 1 ? "image/jpeg" : "application/x-www-form-urlencoded");
		if (fileName != null && !"".equals(fileName)) {
			headers.put("X-File-Name", fileName);
		}
		byte[] answer = PayGateway.fetchBytes(new HttpRequest(url, "POST", data, headers), null, null, fileName);
		if (answer == null) {
			statusText = "\u4e0a\u4f20\u5931\u8d25";
			repaint();
			return;
		}
		progress = 0;
		statusText = null;
		if (!"".equals(currentUrl) && !currentUrl.startsWith("${")) {
			history.addElement(currentUrl);
		}
		currentPage = buildPage(url, "", null, 0);
		try {
			showPage(url, new String(answer, "UTF-8"));
		} catch (Exception e) {
		}
	}

	private void showPage(String url, String text) {
		title = getParam("title", currentPage);
		elements = new Vector();
		menuItems = new Vector();
		menuMap = null;
		rootParams = new Hashtable();
		formFields = new Hashtable();
		formFields.put(titleKey, "");
		formFields.put(actionKey, "");
		formFields.put(leftKey, "");
		formFields.put(rightKey, "");
		String[] lines = split(text, "\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			int at = line.indexOf('=');
			if (line.length() == 0 || line.charAt(0) == '#' || at < 0) {
				continue;
			}
			String key = line.substring(0, at);
			String value = substituteVariables(key, line.substring(at + 1));
			String[] parts = split(value, "|");
			Hashtable element = new Hashtable();
			element.put(keyType, key);
			if ("title".equals(key)) {
				title = value;
			} else if ("text".equals(key)) {
				element.put(keyLabel, value);
				elements.addElement(element);
			} else if ("link".equals(key) && parts.length >= 2) {
				element.put(keyLabel, parts[0]);
				element.put(keyHref, parts[1]);
				elements.addElement(element);
			} else if ("img".equals(key)) {
				element.put(keyHref, value);
				elements.addElement(element);
				if (!value.startsWith("file://")) {
					loadPageImage(value);
				}
			} else if ("checkbox".equals(key) && parts.length >= 4) {
				element.put(keyLabel, parts[0]);
				element.put(keyName, parts[1]);
				element.put(keyValue, parts[2]);
				element.put(keyAction, parts[3]);
				elements.addElement(element);
				formFields.put("f:" + parts[1], parts[2]);
			} else if ("menus".equals(key)) {
				element.put("menus", value);
				menuItems.addElement(element);
			} else if (("lsk".equals(key) || "rsk".equals(key)) && parts.length >= 1) {
				formFields.put("lsk".equals(key) ? titleKey : leftKey, parts[0]);
				formFields.put("lsk".equals(key) ? actionKey : rightKey, parts.length >= 2 ? parts[1] : "");
			} else if ("rootUrls".equals(key)) {
				rootParams.put("rootUrls", value);
			}
		}
		currentUrl = url;
		updateSoftKeys();
		scrollY = 0;
		focus = -1;
		layout();
		for (int i = 0; i < elements.size() && focus < 0; i++) {
			if (focusable(i) && tops[i] < screenHeight - 2 * topBarHeight - 2) {
				focus = i;
			}
		}
		repaint();
	}

	private boolean focusable(int index) {
		String type = getParam(keyType, (Hashtable) elements.elementAt(index));
		return "link".equals(type) || "checkbox".equals(type);
	}

	/** Moves the focus to the next link/checkbox on screen in direction dir (1 down, -1 up), or scrolls a third of the view when there is none. */
	private void moveFocus(int dir) {
		layout();
		int view = screenHeight - 2 * topBarHeight - 2;
		for (int i = focus + dir; i >= 0 && i < elements.size(); i += dir) {
			if (focusable(i) && tops[i] - scrollY < view && tops[i + 1] - scrollY > 0) {
				focus = i;
				if (tops[i + 1] - scrollY > view) {
					scrollY = tops[i + 1] - view;
				}
				if (tops[i] < scrollY) {
					scrollY = tops[i];
				}
				return;
			}
		}
		scrollY += dir * (view / 3);
		if (scrollY > contentHeight - view) {
			scrollY = contentHeight - view;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}
	}

	private void handleKey(int code) {
		if (menuMap != null && "1".equals(menuMap.get(keyHidden))) {
			String[] labels = split(getParam(keyFirst, menuMap), ",");
			String[] urls = split(getParam(keyLast, menuMap), ",");
			int sel = Integer.parseInt(getParam(keyZero, menuMap));
			int step = getParam(keyOne, menuMap).equals("") ? 1 : Integer.parseInt(getParam(keyOne, menuMap));
			if (code == UP) {
				sel = (sel - step + labels.length) % labels.length;
			} else if (code == DOWN) {
				sel = (sel + step) % labels.length;
			} else if (code == 9) {
				menuMap.put(keyHidden, "0");
			} else if (code == 8 || code == 10) {
				menuMap.put(keyHidden, "0");
				repaint();
				follow(sel < urls.length ? urls[sel] : "");
				return;
			}
			menuMap.put(keyZero, String.valueOf(sel));
			repaint();
			return;
		}
		if (code == UP || code == DOWN) {
			moveFocus(code == UP ? -1 : 1);
		} else if (code == 9) {
			follow(getParam(rightKey, formFields));
		} else if (code == 8) {
			follow(getParam(actionKey, formFields));
		} else if (code == 10 && focus >= 0 && focus < elements.size()) {
			Hashtable element = (Hashtable) elements.elementAt(focus);
			if ("checkbox".equals(element.get(keyType))) {
				element.put(keyValue, "checked".equals(element.get(keyValue)) ? "" : "checked");
				formFields.put("f:" + element.get(keyName), element.get(keyValue));
				onSelectChanged(element, "checkbox", getParam(keyAction, element));
			} else {
				follow(getParam(keyHref, element));
			}
		}
		repaint();
	}

	private void follow(String url) {
		if (url == null || "".equals(url)) {
			return;
		}
		if (!url.startsWith("action://")) {
			loadPage(url, "", null, 0);
			return;
		}
		String name = url.substring(9);
		if ("exit".equals(name)) {
			restoreScreen();
		} else if ("back".equals(name)) {
			if (history.size() == 0) {
				restoreScreen();
				return;
			}
			String back = (String) history.lastElement();
			history.removeElementAt(history.size() - 1);
			loadPage(back, "", null, 1);
		} else if ("continue".equals(name)) {
			if (previousPage != null) {
				loadPage(buildRequest(formFields, ""), "", null, 0);
			}
		} else if ("editimg".equals(name)) {
			processCommand(formFields, name, "");
		} else if (name.startsWith("editimg")) {
			processCommand(formFields, url, "");
		} else {
			handleAction(name);
		}
	}

	/** Line positions of the elements (tops[i] .. tops[i + 1]) in content coordinates. */
	private void layout() {
		tops = new int[elements.size() + 1];
		int y = 0;
		for (int i = 0; i < elements.size(); i++) {
			tops[i] = y;
			y += elementHeight((Hashtable) elements.elementAt(i));
		}
		tops[elements.size()] = y;
		contentHeight = y;
	}

	private int elementHeight(Hashtable element) {
		if ("img".equals(element.get(keyType))) {
			Image image = (Image) pageImages.get(getParam(keyHref, element));
			return (image == null ? 0 : image.getHeight()) + 4;
		}
		return wrap(label(element), screenWidth - 6).size() * textFont.getHeight() + 2;
	}

	private static String label(Hashtable element) {
		if ("checkbox".equals(element.get(keyType))) {
			return ("checked".equals(element.get(keyValue)) ? "[x] " : "[ ] ") + getParam(keyLabel, element);
		}
		return getParam(keyLabel, element);
	}

	private static Vector wrap(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			int w = textFont.charWidth(text.charAt(i));
			if (lineWidth + w > width && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		lines.addElement(text.substring(start));
		return lines;
	}

	protected void paint(Graphics g) {
		int w = screenWidth;
		int h = screenHeight;
		int bar = topBarHeight;
		g.setFont(textFont);
		g.setClip(0, 0, w, h);
		g.setColor(colors[0]);
		g.fillRect(0, 0, w, h);
		paintOverlay(g, (byte) 0);
		g.setColor(colors[2]);
		g.fillRect(0, 0, w, bar);
		g.setColor(colors[3]);
		g.drawString(title, 3, 2, Graphics.TOP | Graphics.LEFT);
		layout();
		g.setClip(0, bar, w, h - 2 * bar);
		for (int i = 0; i < elements.size(); i++) {
			Hashtable element = (Hashtable) elements.elementAt(i);
			int y = bar + 2 + tops[i] - scrollY;
			if ("img".equals(element.get(keyType))) {
				Image image = (Image) pageImages.get(getParam(keyHref, element));
				if (image != null) {
					g.drawImage(image, w / 2, y, Graphics.TOP | Graphics.HCENTER);
				}
				continue;
			}
			if (i == focus) {
				g.setColor(colors[5]);
				g.fillRect(1, y, w - 2, tops[i + 1] - tops[i] - 1);
			}
			g.setColor(i == focus ? colors[6] : focusable(i) ? colors[4] : colors[1]);
			Vector lines = wrap(label(element), w - 6);
			for (int l = 0; l < lines.size(); l++) {
				g.drawString((String) lines.elementAt(l), 3, y + l * textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, w, h);
		paintOverlay(g, (byte) 1);
		g.setClip(0, 0, w, h);
		g.setFont(textFont);
		g.setColor(colors[7]);
		g.fillRect(0, h - bar, w, bar);
		g.setColor(colors[8]);
		g.drawString(getParam(titleKey, formFields), 3, h - bar + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(getParam(leftKey, formFields), w - 3, h - bar + 2, Graphics.TOP | Graphics.RIGHT);
		if (menuMap != null && "1".equals(menuMap.get(keyHidden))) {
			String[] labels = split(getParam(keyFirst, menuMap), ",");
			int pad = getParam(keyTwo, menuMap).equals("") ? 2 : Integer.parseInt(getParam(keyTwo, menuMap));
			int sel = Integer.parseInt(getParam(keyZero, menuMap));
			int lineH = textFont.getHeight() + pad;
			int boxW = textFont.stringWidth(getParam(keyLabel, menuMap)) + 2 * pad;
			for (int i = 0; i < labels.length; i++) {
				boxW = Math.max(boxW, textFont.stringWidth(labels[i]) + 2 * pad);
			}
			int top = h - bar - (labels.length + 1) * lineH - 2;
			g.setColor(colors[7]);
			g.fillRect(0, top, boxW + 2, (labels.length + 1) * lineH + 2);
			g.setColor(colors[8]);
			g.drawString(getParam(keyLabel, menuMap), 1 + pad, top + 1, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < labels.length; i++) {
				int y = top + 1 + (i + 1) * lineH;
				g.setColor(i == sel ? colors[5] : colors[0]);
				g.fillRect(1, y, boxW, lineH);
				g.setColor(i == sel ? colors[6] : colors[1]);
				g.drawString(labels[i], 1 + pad, y + pad / 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (progress > 0 && statusText != null) {
			String text = statusText + "...".substring(0, dots % 4);
			int boxW = textFont.stringWidth(statusText + "...") + 12;
			int boxH = textFont.getHeight() + 12;
			g.setColor(colors[9]);
			g.fillRect((w - boxW) / 2, (h - boxH) / 2, boxW, boxH);
			g.setColor(colors[1]);
			g.drawRect((w - boxW) / 2, (h - boxH) / 2, boxW - 1, boxH - 1);
			g.drawString(text, (w - boxW) / 2 + 6, (h - boxH) / 2 + 6, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void keyPressed(int keyCode) {
		int code = 0;
		if (keyCode == leftSoftKey) {
			code = 8;
		} else if (keyCode == rightSoftKey) {
			code = 9;
		} else {
			int action = 0;
			try {
				action = getGameAction(keyCode);
			} catch (Exception e) {
			}
			// the number keys 2, 4, 6, 8 and 5 work as the arrows and fire, as in the game
			if (action == 0) {
				action = keyCode == KEY_NUM2 ? UP : keyCode == KEY_NUM8 ? DOWN : keyCode == KEY_NUM4 ? LEFT : keyCode == KEY_NUM6 ? RIGHT
						: keyCode == KEY_NUM5 ? FIRE : 0;
			}
			if (action == FIRE) {
				code = 10;
			} else if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
				code = action;
			}
		}
		if (busy || working) {
			return;
		}
		// a status message left on screen goes away with the next key
		if (progress > 0) {
			progress = 0;
			statusText = null;
			repaint();
			return;
		}
		if (onKey(code, keyCode)) {
			repaint();
			return;
		}
		if (code != 0) {
			pendingKey = code;
		}
	}

	/** Animates the status box while progress is set. */
	public void run() {
		while (progress > 0 && isShown()) {
			dots++;
			repaint();
			sleepMillis(300L);
		}
	}

	public void commandAction(Command c, Displayable d) {
		onCommand(c, d);
	}
}

/*
 * A singleton screen that loads key/value settings from the "/si.ini" resource and then either
 * opens a configured URL or shows its own page. While the page is shown, the caller's thread stays
 * in a 33 ms tick loop until restoreScreen clears the running flag. It also hosts a small editor
 * over a captured screenshot: the pen moves, and shapes, text and crops are recorded as rows in an
 * int table. On each paint those rows are replayed onto the shot image. The "gzip" command encodes
 * that image as JPEG and posts it to an upload endpoint.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ScreenshotEditor extends BaseScreen {

	/**
	 * This value indexes the comma-separated "leftTxt" list in updateSoftKeys, so it must stay
	 * below that list's length.
	 */
	public static byte version = 0; // 版本号，同时作为 leftTxt 的索引

	public static final byte JUMP_NONE = 0;
	public static final byte JUMP_QQ = 2;
	/**
	 * Static, so it outlives instances; showScreen compares it with JUMP_NONE and JUMP_QQ to
	 * decide whether to open "cpurl" instead of showing the screen.
	 */
	private static byte jumpMode = JUMP_NONE;

	// 单例实例
	public static ScreenshotEditor instance = null;

	/**
	 * Set by each showScreen call and read by restoreScreen, so restoreScreen returns to the
	 * screen passed in the latest showScreen call.
	 */
	private static Display display; // 显示对象
	private static Displayable previousDisplayable; // 原界面
	/**
	 * While true, showScreen keeps the caller's thread inside its tick loop; only restoreScreen
	 * clears it.
	 */
	private static boolean running = false; // 显示开关
	/**
	 * Filled by loadSettings from "/si.ini"; it stays empty if the resource cannot be read, and
	 * then every getParam lookup falls back to its default.
	 */
	private Hashtable params = null;

	private int leftSoftKey;
	private int rightSoftKey;

	/**
	 * Ten ints handed to initPage; they stay zero unless the "colors" setting has exactly ten
	 * comma-separated entries.
	 */
	private static int[] colors = null;

	/**
	 * Accepts 0 through 2 inclusive and silently ignores anything else; a mode of 1 matches
	 * neither jump test in showScreen, so the screen is shown.
	 */
	public static void setJumpMode(final byte jumpmode) {
		if (jumpmode < JUMP_NONE || jumpmode > JUMP_QQ) {
			return;
		}
		jumpMode = jumpmode;
	}

	/**
	 * loadSettings must run before initPage, because initPage receives the colors array that
	 * loadSettings fills.
	 */
	private ScreenshotEditor(final MIDlet midlet, final int width, final int height, final int leftSoftKey,
			final int rightSoftKey, final String lastUrl, final String gc) {

		this.midlet = midlet;

		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		// Static and overwritten by every construction, including the throwaway instances built
		// with "" by createLabeledIcon and isJumpEnabled.
		gcValue = gc;

		loadSettings();
		PayGateway.getSessionId();

		initPage(midlet, width, height, 0, this.leftSoftKey, this.rightSoftKey, lastUrl, "2.0.17", colors, true);
	}

	/**
	 * Substituted for "${gc}" in substituteVariables and passed to every request built in
	 * buildRequest.
	 */
	private static String gcValue;

	private MIDlet midlet;
	/**
	 * Static, so checkRedirect performs its redirect once per run of the program, not once per
	 * instance.
	 */
	private static boolean firstRun = true;

	/**
	 * Parses "/si.ini" as CRLF-separated lines, keeping each line that contains "=" as a key/value
	 * pair. It then decodes the colors setting, initialises PayGateway, and resolves apiUrl from
	 * the stored record or from the "kepr" template.
	 */
	private void loadSettings() {

		try {
			params = new Hashtable();
			String lines[] = null;

			try {
				// Any read or split failure is swallowed here, leaving params empty rather than
				// aborting construction.
				if ((lines = PayGateway.split(PayGateway.readResource("/si.ini"), "\r\n")) != null && lines.length > 0) {
					for (int i = 0; i < lines.length; i++) {
						String line = null;
						int p;
						if ((line = lines[i]) != null && !line.equals("") && (p = line.indexOf("=")) >= 0) {

							// The split is at the first "=", so "a=b=c" gives key "a" and value
							// "b=c"; for a repeated key, the later line replaces the earlier one.
							params.put(line.substring(0, p), line.substring(p + 1, line.length()));
						}
					}
				}
			} catch (Exception e) {

			}

			// The colors are parsed as decimal ints. A non-numeric entry throws to the outer
			// catch, which also skips the removal of "colors" and the PayGateway.init and
			// loadState calls below.
			colors = new int[10];
			if (!getParam("colors", params).equals("")) {
				String colorValues[];
				if ((colorValues = PayGateway.split(getParam("colors", params), ",")).length == 10) {
					for (int i = 0; i < colorValues.length; i++)
						colors[i] = Integer.parseInt(colorValues[i]);
				}
				// Removed so the raw color string no longer sits in params once it has been
				// decoded.
				params.remove("colors");
			}

			PayGateway.init(this.midlet);
			PayGateway.loadState();
		} catch (Exception e) {

		}

		// A value stored earlier by updateSoftKeys takes precedence; the template below is used
		// only when the stored record is empty.
		apiUrl = PayGateway.readRecord("gil_api_private", 7);

		if ("".equals(apiUrl)) {
			apiUrl = expandTemplate("lakoo", getParam("kepr", params));
		}
	}

	/**
	 * Returns the icon, optionally with a label to its right, or null when "isshotimg" is "n" or
	 * the icon resource is missing. When no instance exists, it builds a temporary one only to
	 * read params and drops it again before returning.
	 */
	public static Image createLabeledIcon(final MIDlet midlet, final int iconAlignment, final String label, final int backColor, final int foreColor) {

		boolean showIcon = true;
		boolean isNewInst = false;
		if (instance == null) {
			isNewInst = true;
			instance = new ScreenshotEditor(midlet, 0, 0, 0, 0, "", "");
		}
		if (getParam("isshotimg", instance.params).toLowerCase().equals("n"))
			showIcon = false;
		// The temporary instance is dropped before isJumpEnabled runs, so that call builds and
		// drops its own.
		if (isNewInst)
			instance = null;
		if (!showIcon)
			return null;
		boolean jumpEnabled = true;
		try {
			jumpEnabled = ScreenshotEditor.isJumpEnabled(midlet);
		} catch (Exception exception) {
		}
		String text = label;

		// With "isjumpcp" set to "y", isJumpEnabled returns false and only the bare icon is
		// returned.
		if (!jumpEnabled)
			text = null;
		try {

			Image icon;
			if ((icon = loadImage("/sns_icon0.png")) == null)
				return null;
			if (text == null || "".equals(text))
				return icon;
			Image labeledIcon;
			// The image height is the taller of the icon and the font. For example, a 16-pixel
			// icon with a 20-pixel font gives a height of 20, and the icon is centred at y = (20 -
			// 16) / 2 = 2.
			int height = icon.getHeight() > textFont.getHeight() ? icon.getHeight() : textFont.getHeight();
			text = text + "\u952E\u622A\u56FE";
			Graphics g;
			// The width is icon width plus text width plus a 3-pixel gap, matching the text x
			// offset used below.
			labeledIcon = Image.createImage(icon.getWidth() + textFont.stringWidth(text) + 3, height);

			(g = labeledIcon.getGraphics()).setColor(backColor);

			g.setFont(textFont);
			g.fillRect(0, 0, labeledIcon.getWidth(), labeledIcon.getHeight());

			g.setColor(foreColor);
			g.drawImage(icon, 0, (height - icon.getHeight()) / 2, 0);

			g.drawString(text, icon.getWidth() + 3, (height - textFont.getHeight()) / 2, 0);
			return labeledIcon;
		} catch (Exception exception1) {
			return null;
		}
	}

	public static void show(final MIDlet midlet, final Displayable previous, final String gameCode, final String gameName, final String ssl, final int width, final int height, final int leftSoftKey, final int rightSoftKey) {
		showScreen(midlet, previous, gameCode, width, height, -6, -7, "file://i.lk");
	}

	/**
	 * Reuses the existing instance only when it was opened with the same lastUrl; a null lastUrl
	 * counts as "". When the screen is shown, this call does not return until restoreScreen stops
	 * the loop.
	 */
	public static void showScreen(final MIDlet midlet, final Displayable previous, final String gc, final int width, final int height, final int leftSoftKey, final int rightSoftKey, String lastUrl) {
		display = Display.getDisplay(midlet);
		previousDisplayable = previous;
		if (lastUrl == null)
			lastUrl = "";
		if (instance != null)
			if (instance.lastUrl == null || !lastUrl.equals(instance.lastUrl)) {
				instance = null;
			}
		if (instance == null) {
			instance = new ScreenshotEditor(midlet, width, height, leftSoftKey, rightSoftKey, lastUrl, gc);
		}

		// 用于截图的入口判断
		if ("n".equals(getParam("isshotimg", instance.params).toLowerCase()) && "file://u.lk".equals(lastUrl)) {
			return;
		}
		// Because && binds tighter than ||, this reads as ("isjumpcp" is "y" and the mode is NONE)
		// or ("isjumpcp_q" is "y" and the mode is QQ).
		if (getParam("isjumpcp", instance.params).toLowerCase().equals("y") && jumpMode == JUMP_NONE || getParam("isjumpcp_q", instance.params).toLowerCase()
				.equals("y") && jumpMode == JUMP_QQ)
			openUrl(midlet, getParam("cpurl", instance.params), null);
		else {
			// running is set before setCurrent so that a restoreScreen triggered during the first
			// ticks can end the loop.
			running = true;
			display.setCurrent(instance);

			while (running) {
				instance.tick();
				// A 33 ms sleep gives roughly 30 ticks per second on the caller's thread.
				sleepMillis(33L);
			}
		}
	}

	/**
	 * Returns false only when "isjumpcp" equals "y" ignoring case. If no instance exists, a
	 * temporary one is built just for this lookup.
	 */
	public static boolean isJumpEnabled(final MIDlet midlet) {
		boolean result = true;
		boolean isNewInst = false;

		if (instance == null) {
			isNewInst = true;
			instance = new ScreenshotEditor(midlet, 0, 0, 0, 0, "", "");
		}

		if (getParam("isjumpcp", instance.params).toLowerCase().equals("y")) {
			result = false;
		}

		if (isNewInst) {
			instance = null;
		}

		return result;

	}

	public final void restoreScreen() {

		// running is cleared before the display switches, so the showScreen loop exits after its
		// current tick.
		running = false;
		display.setCurrent(previousDisplayable);
	}

	/**
	 * "gzip" starts the upload and then falls through the remaining tests without a match; "menu"
	 * opens or builds the option menu; "backsns" leaves edit mode.
	 */
	public final void handleAction(final String action) {

		if ((action != null) && "gzip".equals(action)) {
			processCommand(null, action, "");
		}

		if (action != null) {

			if ("menu".equals(action)) {
				// When the cached menu carries "1" under keyHidden, it is passed to showMenu and
				// not rebuilt.
				if (menuMap != null && "1".equals(menuMap.get(keyHidden))) {
					showMenu(menuMap);
					return;
				}

				if (menuItems == null || menuItems.size() == 0) {
					return;
				}

				Hashtable menuElement = (Hashtable) menuItems.elementAt(0);

				String menuStr = getValue(getPageContent(menuElement, null, false),
						"menus");
				if ("".equals(menuStr)) {
					return;
				}
				// The "menus" value needs at least three "|"-separated parts. For example,
				// "Menu|A|B" gives label "Menu", first "A" and last "B"; fewer parts throw on the
				// indexing below.
				String[] menuItms = split(menuStr, "|");

				// The menu table is built once and then reused for every later "menu" action.
				if (menuMap == null) {
					menuMap = new Hashtable();
					menuMap.put(keyType, "select");
					menuMap.put(keyLabel, menuItms[0]);
					menuMap.put(keyFirst, menuItms[1]);
					menuMap.put(keyZero, "0");
					menuMap.put(keyTwo, "2");
					menuMap.put(keyOne, "1");
					menuMap.put(keyLast, menuItms[2]);
				}

				openMenu(menuMap);
			} else if ("backsns".equals(action)) {
				// The edited or cropped shotImage is stored back under the shot key before the
				// editor references are cleared, so the upload page shows the edits.
				pageImages.put("file://sns_shot.png", shotImage);
				editMode = false;
				shotGraphics = null;
				canvasGraphics = null;
				shotImage = null;

				loadPage("file://u.lk", "", null, 0);
			}
		}
	}

	/**
	 * Adjusts the soft keys and title for the current page, restores the URL saved on entry to
	 * edit mode, and persists a new API root when the page's "rootUrls" differs from apiUrl.
	 */
	public final void updateSoftKeys() {
		String pageUrl = "";

		if (currentPage != null && currentPage.get(pageUrlKey) != null) {
			pageUrl = currentPage.get(pageUrlKey).toString();
		}

		if (pageUrl != null && "file://q.lk".equals(pageUrl)) {
			formFields.put(titleKey, "下载游戏");
			formFields.put(actionKey, "action://onclick");
		}


		String leftTxts[] = PayGateway.split(getParam("leftTxt", params), ",");

		// The left key gets the leftTxt entry at index version only when the page left it empty,
		// and the right key then becomes exit.
		if (formFields != null && "".equals(formFields.get(leftKey))) {
			formFields.put(leftKey, leftTxts[version]);
			formFields.put(rightKey, "action://exit");
		}

		// 图片同步
		if (pageUrl != null && "file://u.lk".equals(pageUrl)) {
			// If the shot image has not been loaded yet (the placeholder comes back), the image
			// captured by ScreenShot is used instead.
			if (loadPageImage("file://sns_shot.png") == placeholderImage) {
				pageImages.put("file://sns_shot.png", ScreenShot.image);
			}

			// 确认菜单同步
			formFields.put(titleKey, "上传");
			formFields.put(actionKey, "action://gzip");
			busy = false;
		}

		// 恢复编辑前保存的内容
		if (savedUrl != null) {
			// This restores the URL that the "editimg" command stored before it replaced
			// currentUrl with "${b}".
			currentUrl = savedUrl;
			savedUrl = null;
		}

		// apiUrl变更判断
		if (!"".equals(getParam("rootUrls", rootParams))) {

			// Nothing is written when the root is unchanged, so the record store is touched only
			// on a real change.
			if (apiUrl.equals(getParam("rootUrls", rootParams))) {
				return;
			}

			apiUrl = getParam("rootUrls", rootParams);
			PayGateway.writeRecord(apiUrl, "gil_api_private", 7);
		}
	}

	/**
	 * Replaces four placeholders in turn. For example, with gcValue "G1", "x=${gc}" becomes
	 * "x=G1", and "${isproxy}" becomes "checked" only while the proxy is enabled.
	 */
	public final String substituteVariables(final String key, final String source) {
		return replace(replace(replace(replace(source, "${isproxy}",
				PayGateway.proxyEnabled ? "checked" : ""), "${gc}", gcValue), "${cp}",
				PayGateway.cpId), "${ua}", PayGateway.userAgent);
	}

	public final boolean checkRedirect() {
		if (firstRun && currentPage != null && (currentPage.get(pageUrlKey).toString().startsWith("http://") || currentPage.get(pageUrlKey).toString().startsWith("/lkt/"))) {

			// 不是上传请求时保存当前页并跳转到 file://m.lk
			if (currentPage.get(pageUrlKey).toString().indexOf("nf_s.do") == -1) {
				previousPage = currentPage;
				currentPage = buildPage("file://m.lk", "", null, 0);
			}

			firstRun = !firstRun;
		}

		return true;
	}

	/**
	 * apiUrl may hold several "|"-separated roots, and previousPage (set by checkRedirect) is
	 * passed so the request can refer back to the stashed page.
	 */
	public final String buildRequest(final Hashtable form, final String success) { return PayGateway.buildRequestUrl(null, form, success, previousPage, "2.0.17", gcValue, split(apiUrl, "|"), midlet); }

	public final byte[] loadData(final String method, final String fileName, final String filePath) {
		// The URL is built from the first ("0") of the "|"-separated API roots combined with the
		// method name.
		return PayGateway.fetchData(null, buildUrl(split(apiUrl, "|"), method, 0), null, filePath);
	}

	public final void takeShot() {

		if (!PayGateway.screenshotSupported) {
			return;
		}

		// busy is raised only for the duration of the capture call, and the capture is skipped
		// when screenshots are unsupported.
		busy = true;

		PayGateway.captureScreen();

		busy = false;
	}

	public final void processCommand(final Hashtable form, final String command, final String fileName) {

		if (command == null || "".equals(command))
			return;
		if (command != null && !"".equals(command)) {

			if ("gzip".equals(command)) // 上传截图
			{
				// The worker thread is started before the blocking JPEG encode so that progress
				// and status can be painted meanwhile.
				progress = 99;
				(new Thread(this)).start();

				long t1 = System.currentTimeMillis();

				statusText = "图片处理中…";

				// The repaint is forced with serviceRepaints so the status text is visible before
				// the encode blocks this thread.
				repaint();
				serviceRepaints();

				byte[] data = null;

				try {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// The JPEG is encoded at quality 75 into memory; any exception leaves data
					// null, which the check below reports as an error.
					new JpegWriter(loadPageImage("file://sns_shot.png"), 75, stream);
					data = stream.toByteArray();
				} catch (Exception e) {

				}

				if (data == null || data.length < 5) {
					statusText = "图片数据错误";
					return;
				}

				statusText = "图片上传中…";

				// 上传数据
				sleepMillis(1000L);


				postRequest("/lkt/sns/screen/nf_s.do", fileName, data, 1);
			}
			else if (command != null && "editimg".equals(command)) {
				// The current URL is saved so that updateSoftKeys can restore it when the page
				// changes.
				savedUrl = currentUrl;
				currentUrl = "${b}";

				editMode = true;

				shotImage = loadPageImage("file://sns_shot.png");

				// This allocates room for 100 shape rows of seven fields each; onKey wraps
				// shapeCount back to 0 before index 99 is reached.
				shapes = new int[100][SHAPE_ITEM_COUNT];

				canvasWidth = screenWidth;
				// The drawing area is the screen minus the top bar and a 2-pixel margin.
				canvasHeight = screenHeight - (topBarHeight + 2);

				penX = 50;
				penY = 50;

				shotGraphics = shotImage.getGraphics();
				loadPage("file://edit.lk", "", null, 0);
			} else if (command.startsWith("action://editimg")) {
				// 编辑按键菜单
				final int index = Integer.parseInt(command.substring(16, command.length()));

				drawingShape = false;

				// The current tool is saved so that size and color picks, crop and text cancel can
				// restore it.
				savedTool = editTool;
				activeChoices = null;
				selectedIndex = 0;

				switch (index) {
					case 1: // 笔触
						activeChoices = sizeChoices;
						break;
					case 2: // 形状
						activeChoices = shapeChoices;
						break;
					case 3: // 裁剪
						editTool = 10;
						break;
					case 4: // 撤销
						// Undo only hides the most recent row by lowering the count, and it stops
						// at zero.
						if (shapeCount > 0)
							shapeCount--;
						break;
					case 5: // 颜色
						activeChoices = colorChoices;
						break;
				}
			}

			lastKey = 0;

			return;
		}
	}

	public final void onSelectChanged(final Hashtable element, final String type, final String action) {
		if (element.get(keyName) != null && "setProxy".equals(action) && "checkbox".equals(type)) {
			PayGateway.proxyEnabled = "checked".equals(element.get(keyValue));
		}
	}

	/**
	 * Only for pass 1 in edit mode: it replays the recorded shapes onto the shot image, draws that
	 * image, then overlays the shape in progress, the pen cross with the step size and any open
	 * choice bar.
	 */
	public final void paintOverlay(final Graphics g, final byte seq) {

		if (!editMode || seq != 1) {
			return;
		}

		canvasGraphics = g;
		// 背景重置
		g.setColor(16777215);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		int i;
		canvasGraphics.setClip(1, 1, canvasWidth - 1, canvasHeight - 1);
		// The clip is inset by one pixel, which leaves a one-pixel edge of the white background
		// uncovered.
		shotGraphics.drawImage(loadPageImage("file://sns_shot.png"), 0, 0, 0);

		if (shapes != null) {
			shotGraphics.drawImage(loadPageImage("file://sns_shot.png"), 0, 0, 0);

			// 重绘已保存的图形
			for (i = 0; i < shapeCount; i++) {
				shotGraphics.setColor(shapes[i][SHAPE_ITEM_COLOR]);
				// Row types: 1 is an ellipse, 2 a rectangle, 3 text and 4 a line. A STYLE of 0 is
				// an outline and anything else is filled; rows of type 0 (cleared by a crop) draw
				// nothing.
				if (shapes[i][SHAPE_ITEM_TYPE] == 1) {

					if (shapes[i][SHAPE_ITEM_STYLE] == 0) {
						shotGraphics.drawArc(shapes[i][SHAPE_ITEM_POINTX], shapes[i][SHAPE_ITEM_POINTY],
								shapes[i][SHAPE_ITEM_WIDTH], shapes[i][SHAPE_ITEM_HEIGHT], 0, 360);
					} else
						shotGraphics.fillArc(shapes[i][SHAPE_ITEM_POINTX], shapes[i][SHAPE_ITEM_POINTY],
								shapes[i][SHAPE_ITEM_WIDTH], shapes[i][SHAPE_ITEM_HEIGHT], 0, 360);
				} else if (shapes[i][SHAPE_ITEM_TYPE] == 2) {

					if (shapes[i][SHAPE_ITEM_STYLE] == 0) {
						shotGraphics.drawRect(shapes[i][SHAPE_ITEM_POINTX], shapes[i][SHAPE_ITEM_POINTY],
								shapes[i][SHAPE_ITEM_WIDTH], shapes[i][SHAPE_ITEM_HEIGHT]);
					} else
						shotGraphics.fillRect(shapes[i][SHAPE_ITEM_POINTX], shapes[i][SHAPE_ITEM_POINTY],
								shapes[i][SHAPE_ITEM_WIDTH], shapes[i][SHAPE_ITEM_HEIGHT]);
				} else if (shapes[i][SHAPE_ITEM_TYPE] == 3) // 文本
				{
					// For text rows the fields are reused: POINTX holds the font index, STYLE the
					// slot in texts, and WIDTH/HEIGHT the x/y position.
					shotGraphics.setFont(fonts[shapes[i][SHAPE_ITEM_POINTX]]);
					shotGraphics.drawString(texts[shapes[i][SHAPE_ITEM_STYLE]], shapes[i][SHAPE_ITEM_WIDTH],
							shapes[i][SHAPE_ITEM_HEIGHT], 0);
				} else if (shapes[i][SHAPE_ITEM_TYPE] == 4) // 直线
				{
					// For lines, WIDTH/HEIGHT hold the absolute end point, not a size.
					shotGraphics.drawLine(shapes[i][SHAPE_ITEM_POINTX], shapes[i][SHAPE_ITEM_POINTY],
							shapes[i][SHAPE_ITEM_WIDTH], shapes[i][SHAPE_ITEM_HEIGHT]);
				}
			}
		}

		// 预置
		canvasGraphics.drawImage(shotImage, 0, 0, 0);
		canvasGraphics.setClip(0, 0, canvasWidth, canvasHeight);

		// Color entries are hex strings; for example, "FF3399" parses to 0xFF3399.
		canvasGraphics.setColor(Integer.parseInt((String) colorChoices[0][colorIndex], 16));

		// 绘图区域
		if (drawingShape) {
			switch (editTool) {
				case 3: // 空心圆
					canvasGraphics.drawArc(penX, penY, shapeWidth, shapeHeight, 0, 360);
					break;
				case 4: // 实心圆
					canvasGraphics.fillArc(penX, penY, shapeWidth, shapeHeight, 0, 360);
					break;
				case 5: // 空心矩形
				case 10: // 裁剪区域
					canvasGraphics.drawRect(penX, penY, shapeWidth, shapeHeight);
					break;
				case 6: // 实心矩形
					canvasGraphics.fillRect(penX, penY, shapeWidth, shapeHeight);
					break;
				case 7: // 直线
					canvasGraphics.drawLine(penX, penY, penX + shapeWidth, penY + shapeHeight);
					break;
				case 9: // 文本
					if (fonts != null) {
						canvasGraphics.setFont(fonts[fontChoice.getSelectedIndex()]);
					}

					if (pendingText != null) {
						// The preview draws text at (shapeWidth, shapeHeight) as absolute
						// coordinates, the same place the committed text row uses.
						canvasGraphics.drawString(pendingText, shapeWidth, shapeHeight, 0);
						canvasGraphics.setFont(Font.getDefaultFont());
					}
					break;
			}
		}

		// 画笔
		canvasGraphics.drawString("+", penX + shapeWidth - 3, penY + shapeHeight - 8, 0);

		canvasGraphics.drawString(String.valueOf(Integer.parseInt(String.valueOf(sizeChoices[0][sizeIndex]))), penX + shapeWidth + 10, penY + shapeHeight, 0);

		// 菜单
		if (activeChoices != null) {
			canvasGraphics.setColor(0);
			// Each option gets a 20-pixel cell and the bar is centred. With 5 options and a
			// 240-pixel screen, the bar is 100 wide, starts at x = 70, and cell i begins at 70 +
			// 20 * i.
			canvasGraphics.fillRect((screenWidth - activeChoices[0].length * 20) / 2, 0, activeChoices[0].length * 20, 20);

			canvasGraphics.setColor(16777215);
			for (i = 0; i < activeChoices[0].length; i++) {
				if (activeChoices == colorChoices) {
					canvasGraphics.setColor(Integer.parseInt((String) colorChoices[0][i], 16));
					canvasGraphics.fillRect(1 + i * 20 + (screenWidth - activeChoices[0].length * 20) / 2, 1, 19, 19);
				} else
					canvasGraphics.drawString((String) activeChoices[0][i], 12 + i * 20 + (screenWidth - activeChoices[0].length * 20) / 2, 3,
							17);
			}

			canvasGraphics.drawRect(1 + 20 * selectedIndex + (screenWidth - activeChoices[0].length * 20) / 2, 1, 20, 20);
		}

	}

	// 按键动作值
	private static final int KEY_LEFT = 2;
	/**
	 * These action codes are compared against the code argument of onKey; star and pound are
	 * checked on the raw key instead.
	 */
	private static final int KEY_RIGHT = 5;
	private static final int KEY_LSK = 8;
	private static final int KEY_BACK = 9;
	private static final int KEY_FIRE = 10;

	/**
	 * Either null or one of the three choice tables, compared by identity. Row 0 holds the option
	 * labels and row 1 the tool code or codes.
	 */
	private static Object[][] activeChoices = null; // 当前可用选项

	private static boolean editMode = false; // 编辑模式
	private String apiUrl = null;
	private String savedUrl = null;

	private Image shotImage = null;

	private int selectedIndex = 0; // 菜单选中项

	private Graphics shotGraphics; // 图像Graphics
	private Graphics canvasGraphics; // 桌面Graphics

	// 工具相关
	private byte savedTool = 0;

	/**
	 * The tool codes handled here are 2 (size), 3 to 7 (shapes), 9 (text placement), 10 (crop) and
	 * 11 (color).
	 */
	private byte editTool = 3; // 空心圆

	/**
	 * This indexes sizeChoices row 0; the initial value 1 gives a 5-pixel step.
	 */
	private int sizeIndex = 1; // 线宽

	private int colorIndex = 0; // 颜色

	/**
	 * Row 0 holds the pixel step used both to move the pen and to resize a shape; row 1 holds tool
	 * code 2.
	 */
	private final Object[][] sizeChoices = {
			{ "1", "5", "15", "30" },
			{new Integer(2)}
	};

	private final Object[][] colorChoices = {

			{ "000000", "ffffff", "CCFF00", "990033", "FF3399", "CC33FF", "0099FF", "FFCC00", "009933", "999999",
					"CC6633" },

			{new Integer(11)} // 11: 选择颜色
	};

	/**
	 * Row 1 pairs the tool codes 3 to 7 by position with the labels in row 0; these are the codes
	 * that paintOverlay and onKey switch on.
	 */
	private final Object[][] shapeChoices = {
			{ "\u25CB", "\u25CF", "\u25A1", "\u25A0", "\uFF0F" },
			{new Integer(3), new Integer(4), new Integer(5), new Integer(6), new Integer(7)}
	};

	/**
	 * True while a shape is being sized. Arrow keys then resize it, and the left soft key commits
	 * it as a row.
	 */
	private boolean drawingShape = false;

	// 画布宽
	private static int canvasWidth;
	// 画布高
	private static int canvasHeight;

	/**
	 * Set from each key code, rewritten to KEY_LSK for fire, and cleared after menu and command
	 * handling.
	 */
	private int lastKey;

	// 文本框
	private Form textForm = null;
	private ChoiceGroup fontChoice;
	private TextField textInput = null;

	// 画图相关全局
	private int penX = 0, penY = 0, shapeWidth = 0, shapeHeight = 0;

	// 以数组描述形状
	private int[][] shapes = null;

	/**
	 * The number of live rows in shapes; rows at or beyond this index are not painted.
	 */
	private int shapeCount = 0;
	private String pendingText;
	/**
	 * A ring of ten strings; textCount wraps to 0, so the eleventh text overwrites slot 0, whose
	 * row then shows the new string.
	 */
	private String[] texts = new String[10];
	private int textCount = 0;
	/**
	 * Three fonts, small, medium and large, in the same order as the fontChoice options, so a
	 * selected index maps directly to a font.
	 */
	private Font[] fonts;

	private static final int SHAPE_ITEM_COUNT = 7;
	private static final int SHAPE_ITEM_TYPE = 0;
	private static final int SHAPE_ITEM_POINTX = 1;
	private static final int SHAPE_ITEM_POINTY = 2;
	private static final int SHAPE_ITEM_WIDTH = 3;
	private static final int SHAPE_ITEM_HEIGHT = 4;
	private static final int SHAPE_ITEM_COLOR = 5;
	private static final int SHAPE_ITEM_STYLE = 6;

	/**
	 * Handles only the text form. Blank input keeps the form open; OK switches to text placement
	 * (tool 9), and cancel restores the previous tool. Returns false except for the blank case.
	 */
	public final boolean onCommand(final Command cmd, final Displayable source) {

		if (source == textForm) {
			if (cmd == okCommand) {
				if (textInput.getString().trim().equals("")) {
					return true;
				}

				fonts = new Font[3];
				fonts[0] = Font.getFont(0, 0, 8);
				fonts[1] = Font.getFont(0, 0, 0);
				fonts[2] = Font.getFont(0, 0, 16);

				// 输入文本后进入画图状态
				pendingText = textInput.getString();
				editTool = 9;
				drawingShape = true;
				activeChoices = null;
			} else if (cmd == cancelCommand) {
				editTool = savedTool;
			}

			textForm = null;

			Display.getDisplay(midlet).setCurrent(this);
		}


		return false;
	}

	/**
	 * Returns true when an edit-mode key is consumed. The key is handled in this order: star/pound
	 * cycling, back, the open choice bar, resizing a shape, and finally moving the pen.
	 */
	public final boolean onKey(final int code, final int rawKey) {

		lastKey = code;

		if (!editMode) {
			return false;
		}
		// 星号与井号快速切换大小与颜色

		if (rawKey == KEY_STAR) {
			// Star cycles the step through 1, 5, 15, 30 and back to 1; pound cycles the eleven
			// colors the same way.
			if (sizeIndex == sizeChoices[0].length - 1) {
				sizeIndex = 0;
			} else {
				sizeIndex++;
			}

			return true;
		} else if (rawKey == KEY_POUND) {
			if (colorIndex == colorChoices[0].length - 1) {
				colorIndex = 0;
			} else {
				colorIndex++;
			}

			return true;
		}

		if (code == KEY_BACK) {
			// 返回
			return false;
		}

		if (code == KEY_FIRE) {
			if (activeChoices == null && !drawingShape) {
				// 如果是普通编辑状态则返回
				return false;
			}

			// Fire is turned into the left soft key action so it confirms a menu pick or finishes
			// the current shape; with neither active it falls through as a plain back.
			lastKey = KEY_LSK;
		}

		// 菜单激活时无法响应任何事件
		if (menuMap != null && "1".equals(menuMap.get(keyHidden))) {
			return false;
		}

		// 菜单
		if (activeChoices != null) {
			if (lastKey == KEY_LEFT) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = activeChoices[0].length - 1;
				}
			} else if (lastKey == KEY_RIGHT) {
				selectedIndex++;
				if (selectedIndex > activeChoices[0].length - 1) {
					selectedIndex = 0;
				}
			} else if (lastKey == KEY_LSK) {
				// 进入编辑

				try {
					if (activeChoices == colorChoices || activeChoices == sizeChoices) {
						// The size and color menus have one tool code, 2 or 11. The shape menu
						// maps the selected cell; for example, index 4 yields 7 (line).
						editTool = ((Integer) activeChoices[1][0]).byteValue();
					} else {
						editTool = ((Integer) activeChoices[1][selectedIndex]).byteValue();


						if (editTool == 8) {
							if (textForm != null) {
								return false;
							}

							// A ten-character text field plus a font picker; the text is placed
							// only after onCommand receives OK.
							textForm = new Form("");
							textInput = new TextField("插入文字", "", 10, TextField.ANY);
							textForm.append(textInput);

							final String fSizes[] = { "小字体", "中字体", "大字体" };

							fontChoice = new ChoiceGroup("选择字体", ChoiceGroup.EXCLUSIVE, fSizes, null);
							textForm.append(fontChoice);

							textForm.addCommand(okCommand);
							textForm.addCommand(cancelCommand);
							textForm.setCommandListener(this);

							Display.getDisplay(midlet).setCurrent(textForm);

							return true; // 进入
						}
					}
				} catch (final Exception e) {

				}

				lastKey = 0;

				// 相关处理
				switch (editTool) {
					case 2: // 线宽
						// A size or color pick stores the selected index and returns to the tool
						// saved before the menu opened.
						sizeIndex = selectedIndex;
						editTool = savedTool;
						break;
					case 11: // 颜色
						colorIndex = selectedIndex;
						editTool = savedTool;
						break;
				}

				activeChoices = null;
			}

			// 事件处理
			lastKey = 0;
			return true;
		}

		if (drawingShape) {
			// 调整大小或确定绘制

			switch (lastKey) {
				case UP:
					shapeHeight = shapeHeight - Integer.parseInt(String.valueOf(sizeChoices[0][sizeIndex]));
					break;
				case KEY_LEFT:
					shapeWidth = shapeWidth - Integer.parseInt(String.valueOf(sizeChoices[0][sizeIndex]));
					break;
				case KEY_RIGHT:
					shapeWidth = shapeWidth + Integer.parseInt(String.valueOf(sizeChoices[0][sizeIndex]));
					break;
				case DOWN:
					shapeHeight = shapeHeight + Integer.parseInt(String.valueOf(sizeChoices[0][sizeIndex]));
					break;
				case KEY_LSK:
					// 确定
					if (shapeWidth < 0 || shapeHeight < 0) {
						if (editTool != 7) {
							shapeHeight = 5;
							shapeWidth = 5;
						}
					}

					shapes[shapeCount][SHAPE_ITEM_POINTX] = penX;
					shapes[shapeCount][SHAPE_ITEM_POINTY] = penY;
					shapes[shapeCount][SHAPE_ITEM_WIDTH] = shapeWidth;
					shapes[shapeCount][SHAPE_ITEM_HEIGHT] = shapeHeight;
					shapes[shapeCount][SHAPE_ITEM_COLOR] = Integer.parseInt((String) colorChoices[0][colorIndex], 16);
					shapes[shapeCount][SHAPE_ITEM_STYLE] = 0; // 不填充

					switch (editTool) {

						case 3:
							shapes[shapeCount][SHAPE_ITEM_TYPE] = 1;
							break;
						case 4:
							shapes[shapeCount][SHAPE_ITEM_TYPE] = 1;
							shapes[shapeCount][SHAPE_ITEM_STYLE] = 1; // 填充
							break;
						case 5:
							shapes[shapeCount][SHAPE_ITEM_TYPE] = 2;
							break;
						case 6:
							shapes[shapeCount][SHAPE_ITEM_TYPE] = 2;
							shapes[shapeCount][SHAPE_ITEM_STYLE] = 1; // 填充
							break;
						case 7:
							shapes[shapeCount][SHAPE_ITEM_TYPE] = 4;
							// A line is stored with its absolute end point. For example, pen (50,
							// 50) with size (15, -5) becomes end point (65, 45).
							shapes[shapeCount][SHAPE_ITEM_WIDTH] = shapeWidth + penX;
							shapes[shapeCount][SHAPE_ITEM_HEIGHT] = shapeHeight + penY;
							break;
						case 9:
							// 文本需要进行特殊处理
							shapes[shapeCount][SHAPE_ITEM_WIDTH] = shapeWidth;
							shapes[shapeCount][SHAPE_ITEM_HEIGHT] = shapeHeight;

							shapes[shapeCount][SHAPE_ITEM_TYPE] = 3;
							shapes[shapeCount][SHAPE_ITEM_POINTX] = fontChoice.getSelectedIndex();

							// The slot wraps before it is written, keeping textCount inside the
							// ten-entry texts array.
							if (textCount > texts.length - 1) {
								textCount = 0;
							}

							shapes[shapeCount][SHAPE_ITEM_STYLE] = textCount;
							texts[textCount] = pendingText;

							textCount++;
							break;
						case 10:
							// 裁剪
							try {
								// The crop region goes into pageImages; if createImage rejects the
								// region, a full copy of the image is stored instead.
								pageImages.put("file://sns_shot.png", Image.createImage(shotImage,
										penX, penY, shapeWidth, shapeHeight, 0));
							} catch (final Exception e) {
								pageImages.put("file://sns_shot.png", Image.createImage(shotImage,
										0, 0, shotImage.getWidth(), shotImage.getHeight(), 0));
							}

							// 重新建立画布并清除图层信息
							shotImage = Image.createImage(shapeWidth, shapeHeight);
							shotGraphics = shotImage.getGraphics();

							for (int k = 0; k < shapes.length; k++) {
								// 清空所有图形信息
								shapes[k][SHAPE_ITEM_TYPE] = 0;
							}

							// 切换回原工具
							editTool = savedTool;
							break;
					}

					// 画图状态退出
					drawingShape = false;

					// The count also advances for a crop, whose row now has type 0 and draws
					// nothing.
					shapeCount++;

					// Wrapping at length - 1 means row 99 is never used and the oldest rows are
					// overwritten from 0.
					if (shapeCount == shapes.length - 1) {
						shapeCount = 0;
					}

					break;
			}

		} else {
			// 移动画笔或进入画图
			switch (lastKey) {
				case UP:
					penY = penY - Integer.parseInt(String.valueOf(sizeChoices[0][sizeIndex]));
					break;
				case KEY_LEFT:
					penX = penX - Integer.parseInt(String.valueOf(sizeChoices[0][sizeIndex]));
					break;
				case KEY_RIGHT:
					penX = penX + Integer.parseInt(String.valueOf(sizeChoices[0][sizeIndex]));
					break;
				case DOWN:
					penY = penY + Integer.parseInt(String.valueOf(sizeChoices[0][sizeIndex]));
					break;
				case KEY_LSK:
					// 进入画图
					drawingShape = true;
					// The new anchor moves to where the cross was drawn. For example, pen (50, 50)
					// with a previous size of (5, 5) starts at (55, 55), with size reset to the
					// current step.
					penX = penX + shapeWidth;
					penY = penY + shapeHeight;
					shapeWidth = Integer.parseInt(String.valueOf(sizeChoices[0][sizeIndex]));
					shapeHeight = Integer.parseInt(String.valueOf(sizeChoices[0][sizeIndex]));
					break;
			}
		}

		return true;
	}
}

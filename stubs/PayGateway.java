package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the static calls of the community and billing SDK (the SDK and its servers can't be had).
 * Payment (launch) answers unpaid (false): billing is not rebuilt; only a test's own call to answerPaid
 * changes that answer, nothing in a run does. loadPayState answers null (no key
 * remapping). Text, resource, RMS and HTTP helpers do their real work; the achievement upload (runPage)
 * opens the community page that takes it; the SDK's own screens (live info, device capture) do nothing.
 *
 * RMS: readRecord/writeRecord keep one UTF-8 string per record id in the named record store.
 * The account (getAccountInfo) is kept in store "gil_account", records 1 to 3: id, name, key.
 */
public final class PayGateway {

	/** Operator WAP-proxy switch (the "setProxy" checkbox). It routes nowhere here: HttpRequest ignores it. */
	public static boolean proxyEnabled = false;
	/** Content provider id, put into pages as ${cp}. */
	public static String cpId = "";
	/** The phone's user agent, put into pages as ${ua}. */
	public static String userAgent = "";
	/** The SDK's own screen capture; not available here, so captureScreen is never reached. */
	public static boolean screenshotSupported = false;
	/** Headers sent with the SDK's own requests. */
	public static Hashtable httpHeaders = new Hashtable();

	private static String sessionId;
	/** The payment's answer: unpaid, unless a test's own call to answerPaid sets it. */
	private static boolean paid = false;

	public static void init(MIDlet m) {
		String platform = System.getProperty("microedition.platform");
		userAgent = platform == null ? "" : platform;
		httpHeaders.put("User-Agent", userAgent);
	}

	/** The SDK's saved state; this stand-in keeps none. */
	public static void loadState() {
	}

	/** One id per run, made on first use. */
	public static String getSessionId() {
		if (sessionId == null) {
			sessionId = Long.toString(System.currentTimeMillis(), 36);
		}
		return sessionId;
	}

	/** Splits s at every sep; null gives no parts, "" gives one empty part. */
	public static String[] split(String s, String sep) {
		if (s == null) {
			return new String[0];
		}
		Vector parts = new Vector();
		int from = 0;
		int at;
		while ((at = s.indexOf(sep, from)) >= 0) {
			parts.addElement(s.substring(from, at));
			from = at + sep.length();
		}
		parts.addElement(s.substring(from));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** A jar resource as UTF-8 text, "" when it is missing. */
	public static String readResource(String path) {
		InputStream in = null;
		try {
			in = PayGateway.class.getResourceAsStream(path);
			if (in == null) {
				return "";
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) { }
		}
	}

	/** Record id of the named store as UTF-8 text, "" when the store or record is missing. */
	public static String readRecord(String store, int id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, false);
			if (rs.getNextRecordID() <= id) {
				return "";
			}
			byte[] data = rs.getRecord(id);
			return data == null ? "" : new String(data, "UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) { }
		}
	}

	/** Writes value into record id of the named store, adding empty records up to it when needed. */
	public static void writeRecord(String value, String store, int id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			while (rs.getNextRecordID() <= id) {
				rs.addRecord(new byte[0], 0, 0);
			}
			byte[] data = value.getBytes("UTF-8");
			rs.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) { }
		}
	}

	/**
	 * The URL of a form submission or a deferred page: target is success, or the URL of prevPage when
	 * success is empty; a path is put after roots[0]; then v (SDK version), gc (game code) and the form's
	 * fields (formFields entries whose key starts with "f:") follow as query fields.
	 */
	public static String buildRequestUrl(Object conn, Hashtable form, String success, Hashtable prevPage, String version, String gc,
			String[] roots, MIDlet m) {
		String target = success;
		if ((target == null || "".equals(target)) && prevPage != null) {
			target = BaseScreen.getParam(BaseScreen.pageUrlKey, prevPage);
		}
		if (target == null || target.startsWith("file://")) {
			return target;
		}
		StringBuffer url = new StringBuffer();
		if (!target.startsWith("http://") && roots != null && roots.length > 0) {
			url.append(roots[0]);
		}
		url.append(target);
		url.append(target.indexOf('?') < 0 ? '?' : '&');
		url.append("v=").append(urlEncode(version)).append("&gc=").append(urlEncode(gc));
		if (form != null) {
			for (Enumeration e = form.keys(); e.hasMoreElements();) {
				String key = e.nextElement().toString();
				if (key.startsWith("f:")) {
					url.append('&').append(urlEncode(key.substring(2))).append('=').append(urlEncode(form.get(key).toString()));
				}
			}
		}
		return url.toString();
	}

	/**
	 * Fetches url (GET, or POST when post is a byte[]), or sends conn when it is a prepared HttpRequest.
	 * Answers the body of a 200 answer, else null. filePath is not used (the SDK cached pages under it).
	 */
	public static byte[] fetchData(Object conn, String url, Object post, String filePath) {
		try {
			HttpRequest request = conn instanceof HttpRequest ? (HttpRequest) conn
					: new HttpRequest(url, post instanceof byte[] ? "POST" : "GET", (byte[]) (post instanceof byte[] ? post : null), httpHeaders);
			Hashtable result = HttpRequest.send(request, proxyEnabled, null);
			if (Integer.parseInt(result.get("respCode").toString()) != 200) {
				return null;
			}
			return (byte[]) result.get("body");
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] fetchBytes(HttpRequest request, Object conn, Object post, String filePath) {
		return fetchData(request, request.url, post, filePath);
	}

	/** The SDK's live-info (advert) screen; nothing here. */
	public static void fetchLiveInfo(String data) {
	}

	/** The SDK's own device screen capture; not available (screenshotSupported is false). */
	public static void captureScreen() {
	}

	/**
	 * The payment. Billing is not rebuilt, so it answers unpaid (false) and charges nothing, unless a
	 * test has called answerPaid(true).
	 */
	public static boolean launch(MIDlet m, Canvas canvas, String description, String appId, String itemId, String mode, int price) {
		return paid;
	}

	/** For tests only: nothing in the game calls it. */
	static void answerPaid(boolean answer) {
		paid = answer;
	}

	/** Counts a completed payment for itemId in store "gil_pay" (record id = item id + 1). */
	public static void saveCounter(String itemId, int count) {
		writeRecord(String.valueOf(count), "gil_pay", Integer.parseInt(itemId) + 1);
	}

	/** A price in fen as text in yuan, for example 200 gives "2\u5143". */
	public static String getLocalized(int price) {
		String text = String.valueOf(price / 100);
		if (price % 100 != 0) {
			text = text + "." + (price % 100 < 10 ? "0" : "") + (price % 100);
		}
		return text + "\u5143";
	}

	/** Key remapping data of the billing SDK: none here. */
	public static String[] loadPayState() {
		return null;
	}

	/**
	 * The achievement upload: opens the community page that takes the score (GET
	 * /lkt/sns/achieve/upload.do with gc, score and name) and shows its answer.
	 */
	public static void runPage(MIDlet m, Canvas canvas, String gc, String score, String name) {
		ScreenshotEditor.showScreen(m, canvas, gc, canvas.getWidth(), canvas.getHeight(), -6, -7, "/lkt/sns/achieve/upload.do?score="
				+ urlEncode(score) + "&name=" + urlEncode(name));
	}

	/** Logs in before the score upload: makes the local account when there is none yet. */
	public static void startPage(MIDlet m, Canvas canvas, String gc) {
		if ("".equals(readRecord("gil_account", 3))) {
			writeRecord(getSessionId(), "gil_account", 1);
			writeRecord("guest", "gil_account", 2);
			writeRecord(Long.toString(System.currentTimeMillis() ^ 0x5DEECE66DL, 16), "gil_account", 3);
		}
	}

	/** The account: [0] id, [1] name, [2] key (sent with the score upload). */
	public static String[] getAccountInfo() {
		return new String[] { readRecord("gil_account", 1), readRecord("gil_account", 2), readRecord("gil_account", 3) };
	}

	/** Percent-encodes the UTF-8 bytes of s, keeping letters, digits and -_.~ */
	static String urlEncode(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer out = new StringBuffer();
		try {
			byte[] b = s.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++) {
				int c = b[i] & 0xff;
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
					out.append((char) c);
				} else {
					out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		} catch (Exception e) {
		}
		return out.toString();
	}
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the community and score servers (which can't be had): a small HTTP server on 127.0.0.1, run
 * on a desktop JVM beside the emulator:
 *
 *   java -cp target/classes unnamed.CommunityServer PORT [DIR]
 *
 * It serves the community pages in BaseScreen's page format (UTF-8 text), keeps each uploaded screenshot
 * JPEG (in memory, and as DIR/shot-N.jpg when DIR is given) and takes the achievement and score uploads.
 *   GET  /lkt/sns/help/index.do, /lkt/sns/gonglue/index.do   text pages
 *   GET  /lkt/sns/achieve/index.do       the achievements and scores taken so far
 *   GET  /lkt/sns/achieve/upload.do      takes an achievement (query score, name), answers a page
 *   GET  /lkt/sns/screen/allPic.do       the screenshots taken so far
 *   GET  /lkt/sns/screen/pic.do?id=N     screenshot N (image/jpeg)
 *   POST /lkt/sns/screen/nf_s.do         takes a screenshot (body: the JPEG), answers a page
 *   POST /portal/gameupdata              takes a score upload (form body), answers 200 "ok"; reached through the
 *                                        JVM proxy setting http.proxyHost=127.0.0.1 http.proxyPort=PORT
 */
public final class CommunityServer implements HttpHandler {

	private final Vector shots = new Vector();
	private final Vector achievements = new Vector();
	private final Vector scores = new Vector();
	private final File dir;

	private CommunityServer(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new CommunityServer(args.length > 1 ? new File(args[1]) : null));
		server.start();
		System.out.println("community server on http://127.0.0.1:" + port);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			byte[] body = readAll(exchange.getRequestBody());
			if (path.equals("/lkt/sns/screen/pic.do")) {
				int id = Integer.parseInt(param(query, "id"));
				if (id < 0 || id >= shots.size()) {
					send(exchange, 404, "text/plain; charset=UTF-8", page("\u6ca1\u6709\u8fd9\u5f20\u622a\u56fe", "").getBytes("UTF-8"));
				} else {
					send(exchange, 200, "image/jpeg", (byte[]) shots.elementAt(id));
				}
			} else if (path.equals("/portal/gameupdata")) {
				scores.addElement(new String(body, "UTF-8"));
				System.out.println("score upload: " + new String(body, "UTF-8"));
				send(exchange, 200, "text/plain; charset=UTF-8", "ok".getBytes("UTF-8"));
			} else {
				String page = page(path, query, body);
				send(exchange, page == null ? 404 : 200, "text/plain; charset=UTF-8",
						(page == null ? page("\u9875\u9762\u4e0d\u5b58\u5728", "text=" + path + "\n") : page).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain; charset=UTF-8", "error".getBytes("UTF-8"));
		}
	}

	private synchronized String page(String path, String query, byte[] body) throws IOException {
		if (path.equals("/lkt/sns/help/index.do")) {
			return page("\u5728\u7ebf\u6c42\u52a9", "text=\u8fd9\u91cc\u662f\u73a9\u5bb6\u4e92\u76f8\u5e2e\u52a9\u7684\u5730\u65b9\u3002\u6682\u65f6\u8fd8\u6ca1\u6709\u63d0\u95ee\u3002\n");
		}
		if (path.equals("/lkt/sns/gonglue/index.do")) {
			return page("\u6e38\u620f\u653b\u7565", "text=\u6682\u65f6\u8fd8\u6ca1\u6709\u653b\u7565\u3002\n");
		}
		if (path.equals("/lkt/sns/achieve/upload.do")) {
			String entry = param(query, "name") + ": " + param(query, "score");
			achievements.addElement(entry);
			System.out.println("achievement upload: " + entry);
			return page("\u4e0a\u4f20\u6210\u5c31", "text=\u6210\u5c31\u5df2\u4e0a\u4f20: " + entry + "\nlink=\u6392\u884c\u699c|/lkt/sns/achieve/index.do\n");
		}
		if (path.equals("/lkt/sns/achieve/index.do")) {
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < achievements.size(); i++) {
				text.append("text=").append(achievements.elementAt(i)).append('\n');
			}
			text.append("text=\u5df2\u4e0a\u4f20\u7684\u6e38\u620f\u6570\u636e: ").append(scores.size()).append('\n');
			return page("\u6392\u884c\u699c", text.toString());
		}
		if (path.equals("/lkt/sns/screen/allPic.do")) {
			StringBuffer text = new StringBuffer("text=\u622a\u56fe: " + shots.size() + "\n");
			for (int i = shots.size() - 1; i >= 0; i--) {
				text.append("img=/lkt/sns/screen/pic.do?id=").append(i).append('\n');
			}
			return page("\u622a\u56fe\u793e\u533a", text.toString());
		}
		if (path.equals("/lkt/sns/screen/nf_s.do")) {
			shots.addElement(body);
			if (dir != null) {
				dir.mkdirs();
				FileOutputStream file = new FileOutputStream(new File(dir, "shot-" + (shots.size() - 1) + ".jpg"));
				try {
					file.write(body);
				} finally {
					file.close();
				}
			}
			System.out.println("screenshot upload: " + body.length + " bytes");
			return page("\u4e0a\u4f20\u6210\u529f", "text=\u622a\u56fe\u5df2\u4e0a\u4f20\u3002\nlink=\u622a\u56fe\u793e\u533a|/lkt/sns/screen/allPic.do\n");
		}
		return null;
	}

	/** A page with its title, the given lines, and a link back to the community home. */
	private static String page(String title, String lines) {
		return "title=" + title + "\n" + lines + "link=\u8fd4\u56de\u793e\u533a\u9996\u9875|file://i.lk\n";
	}

	private static String param(String query, String name) throws UnsupportedEncodingException {
		if (query != null) {
			String[] pairs = query.split("&");
			for (int i = 0; i < pairs.length; i++) {
				if (pairs[i].startsWith(name + "=")) {
					return URLDecoder.decode(pairs[i].substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return "";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}

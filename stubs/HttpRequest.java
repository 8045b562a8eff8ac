package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Stand-in for the community SDK's HTTP request (the SDK itself can't be had). One request: URL, method
 * ("GET" or "POST"), body and request headers. send() opens it through javax.microedition.io.Connector and
 * answers a Hashtable: "respCode" (Integer, the HTTP status) and "body" (byte[], the response body).
 */
public final class HttpRequest {
	public String url;
	public String method;
	public byte[] body;
	public Hashtable headers;

	public HttpRequest(String url, String method, String body, Hashtable headers) {
		this(url, method, body == null ? null : body.getBytes(), headers);
	}

	public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
		this.url = url;
		this.method = method;
		this.body = body;
		this.headers = headers;
	}

	/**
	 * Sends the request and reads the whole answer. viaGateway asks for the operator's WAP gateway; this
	 * stand-in has none, so both values connect straight to the URL (a JVM proxy setting, if any, applies
	 * underneath). listener is not used (every caller passes null).
	 */
	public static Hashtable send(HttpRequest request, boolean viaGateway, Object listener) throws Exception {
		HttpConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			conn = (HttpConnection) Connector.open(request.url, Connector.READ_WRITE, true);
			conn.setRequestMethod("POST".equals(request.method) ? HttpConnection.POST : HttpConnection.GET);
			if (request.headers != null) {
				for (Enumeration e = request.headers.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					conn.setRequestProperty(key, request.headers.get(key).toString());
				}
			}
			if ("POST".equals(request.method)) {
				byte[] data = request.body == null ? new byte[0] : request.body;
				conn.setRequestProperty("Content-Length", String.valueOf(data.length));
				out = conn.openOutputStream();
				out.write(data);
				out.flush();
			}
			Hashtable result = new Hashtable();
			result.put("respCode", new Integer(conn.getResponseCode()));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				in = conn.openInputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) > 0) {
					bytes.write(buf, 0, n);
				}
			} catch (Exception e) {
				// an error status has no body to read
			}
			result.put("body", bytes.toByteArray());
			return result;
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) { }
			try { if (out != null) out.close(); } catch (Exception e) { }
			try { if (conn != null) conn.close(); } catch (Exception e) { }
		}
	}
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Text message with a type, a flag, a title and a body. toBytes and read use the same field order.
 */
public final class NetMessage {
	public byte type = 0;
	public byte flag = 0;
	public String title = null;
	public String body = null;
	public final String getIndentedBody() {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("    ");
		buffer.append(this.body);
		return buffer.toString();
	}

	public final byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(this.type);
			out.writeByte(this.flag);
			// writeUTF throws on a null title or body, or on text longer than 65535 encoded bytes.
			// That exception is rethrown unchecked.
			out.writeUTF(this.title);
			out.writeUTF(this.body);
			return bytes.toByteArray();
		}
		catch(IOException e) {
			throw NetMessage.<RuntimeException>rethrow(e);
		}
		finally {
			// Closing happens on every path, including after the array has been returned.
			GraphicsUtil.closeOutputStream(bytes);
			GraphicsUtil.closeOutputStream(out);
		}
	}

	public final static NetMessage read(DataInputStream in) throws IOException {
		NetMessage message;
		(message = new NetMessage()).type = in.readByte();
		message.flag = in.readByte();
		message.title = in.readUTF();
		message.body = in.readUTF();
		return message;
	}

	// Passes a checked exception on without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

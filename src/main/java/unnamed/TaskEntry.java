package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Task log entry with a task id, a flag, a title and a body. toBytes and read use the same field order.
 */
public final class TaskEntry {
	public byte taskId = 0;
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
			out.writeByte(this.taskId);
			out.writeByte(this.flag);
			// writeUTF throws on a null title or body, or on text longer than 65535 encoded bytes.
			// That exception is rethrown unchecked.
			out.writeUTF(this.title);
			out.writeUTF(this.body);
			return bytes.toByteArray();
		}
		catch(IOException e) {
			// rethrow always throws, so this throw is never reached. It only lets the method
			// compile without a return.
			throw TaskEntry.<RuntimeException>rethrow(e);
		}
		finally {
			// Closing happens on every path, including after the array has been returned.
			GraphicsUtil.closeOutputStream(bytes);
			GraphicsUtil.closeOutputStream(out);
		}
	}

	public final static TaskEntry read(DataInputStream in) throws IOException {
		TaskEntry message;
		(message = new TaskEntry()).taskId = in.readByte();
		message.flag = in.readByte();
		message.title = in.readUTF();
		message.body = in.readUTF();
		return message;
	}

	// Passes a checked exception on without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased, so the original IOException is thrown unchanged.
		throw (T) thrown;
	}
}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SlotRecord extends Skill
{
	public SlotRecord(byte type)
	{
		super(type);
	}
	/**
	 * Reads only the shared fields, while write stores only type and id.
	 */
	public final void read(DataInputStream in) throws IOException // Loads a data file or persisted-state fragment from the supplied stream.
	{
		readBase(in);
	}
	public final void write(DataOutputStream out) throws IOException // Writes persistent state to the supplied output stream.
	{
		out.writeByte(type);
		out.writeShort(id);
	}
	public final String getDescription() // Returns the readable description shown for the current item.
	{
		StringBuffer buf=new StringBuffer();
		buf.append(description);
		// Adds sentence-ending punctuation to the description when it is missing.
		ensureSentenceEnd(buf);
		return buf.toString();
	}
}

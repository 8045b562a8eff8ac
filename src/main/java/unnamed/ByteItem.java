/*
 * Holds a skill entry whose payload is one signed byte. read() takes the base fields and then that
 * byte, getValue() widens it to int, and write() emits only the type and id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ByteItem extends Skill
{

	public ByteItem(byte type)
	{
		super(type);
	}
	
	public final void read(DataInputStream in)
	throws IOException
	{
		super.readBase(in);
		this.value = in.readByte();
	}
	
	public final void write(DataOutputStream out)
	throws IOException
	{
		out.writeByte(this.type);
		out.writeShort(this.id);
	}
	
	public final int getValue()
	{
		return this.value;
	}
	
	private byte value = 0;
}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ByteRecord extends Skill {
    private byte secondByte= 0;
    private byte firstByte= 0;

    public ByteRecord(byte data) {
        super(data);
    }

    /**
     * Reads two extra bytes after the header; write does not store them, so they are lost on a
     * write and read back.
     */
    public final void read(DataInputStream obj) throws IOException {
        super.readBase(obj);
        this.firstByte= obj.readByte();
        this.secondByte= obj.readByte();
    }

    public final void write(DataOutputStream obj) throws IOException {
        obj.writeByte(this.type);
        obj.writeShort(this.id);
    }

    public final byte getLearnCost() {
        return this.firstByte;
    }

    public final byte getRequiredLevel() {
        return this.secondByte;
    }
}

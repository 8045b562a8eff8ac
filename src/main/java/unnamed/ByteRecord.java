/*
 * Skill record that reads two extra bytes after the base fields, the learning cost first and the
 * required level second; write emits only the type byte followed by the id as a short.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ByteRecord extends Skill {
    private byte requiredLevel= 0;
    private byte learnCost= 0;

    public ByteRecord(byte type) {
        super(type);
    }

    public final void read(DataInputStream in) throws IOException {
        super.readBase(in);
        this.learnCost= in.readByte();
        this.requiredLevel= in.readByte();
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(this.type);
        out.writeShort(this.id);
    }

    public final byte getLearnCost() {
        return this.learnCost;
    }

    public final byte getRequiredLevel() {
        return this.requiredLevel;
    }
}

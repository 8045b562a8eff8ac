package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Save record; read and serialize must keep exactly the same field order, or every later field is
 * misread.
 */
public final class SaveData {

    public int playerId = 0;

    public int exp = 0;

    public int gold = 0;
    public int saveVersion = 2;

    public String playerName = "";
    public String guildName = "";

    public int sessionTag = 0;

    public byte[][] blobs = null;

    public byte[] flags = null;

    public Hero[] roles = null;

    public EquipRequest[] skillTrees = null;

    public ActionNode[] equipment = null;

    public Vector skillsA = new Vector();

    public Vector skillsB = new Vector();

    public boolean autoSave = true;

    public int progressA = 0;

    public int progressB = 0;

    private int progressC = 0;

    public boolean hasTutorial = false;

    public short checksum = 0;

    public boolean[] unlockedFlags = new boolean[GameScreen.lastSetId
            - GameScreen.firstSetId + 1];

    public byte[] unlockCounts = new byte[GameScreen.lastSetId
            - GameScreen.firstSetId + 1];

    public static SaveData read(DataInputStream dis) {
        SaveData result = new SaveData();

        try {
            // These two values go straight into GameResources, so a read changes global state even
            // when it later fails and returns null.
            GameResources.killCount = dis.readInt();
            GameResources.playTime = dis.readLong();

            result.playerId = dis.readInt();

            result.playerName = dis.readUTF();

            result.guildName = dis.readUTF();

            result.exp = dis.readInt();
            result.gold = dis.readInt();
            result.saveVersion = dis.readByte();

            result.sessionTag = dis.readInt();

            // Counts for blobs and skill trees are stored as a byte and read unsigned, giving 0 to
            // 255 entries.
            result.blobs = new byte[GraphicsUtil.unsignedByte(dis.readByte())][];

            for (int i = 0; i < result.blobs.length; ++i) {
                int length = dis.readInt();

                result.blobs[i] = new byte[length];
                dis.readFully(result.blobs[i]);
            }

            result.skillTrees = new EquipRequest[GraphicsUtil.unsignedByte(dis
                    .readByte())];

            for (int i = 0; i < result.skillTrees.length; ++i)
                if (dis.readBoolean()) {
                    result.skillTrees[i] = new EquipRequest();
                    result.skillTrees[i].count = GraphicsUtil
                            .unsignedByte(dis.readByte());
                    result.skillTrees[i].item = GameResources.findEntryById(dis
                            .readShort());
                }

            short length = dis.readShort();
            result.flags = new byte[length];

            for (int i = 0; i < length; ++i)
                result.flags[i] = dis.readByte();

            // Flag 99 is always cleared on load, so the file needs at least 100 flag bytes or the
            // read fails and returns null.
            result.flags[99] = 0;

            byte count;

            // A zero count leaves roles, equipment or skillsA at their defaults: null for roles
            // and equipment, an empty Vector for skillsA.
            if ((count = dis.readByte()) > 0) {
                result.roles = new Hero[count];

                for (int i = 0; i < count; ++i) {
                    result.roles[i] = new Hero();
                    result.roles[i].fromStream(dis);
                }
            }

            if ((count = dis.readByte()) > 0) {
                result.equipment = new ActionNode[count];

                for (int i = 0; i < count; ++i)
                    result.equipment[i] = ActionNode.read(dis, null);
            }

            if ((count = dis.readByte()) > 0) {
                result.skillsA = new Vector();

                for (int i = 0; i < count; ++i)
                    result.skillsA.addElement(NetMessage.read(dis));
            }

            result.readSkillsB(dis);

            result.readFlags(dis);

            result.autoSave = dis.readBoolean();
            result.progressA = dis.readByte();
            result.progressB = dis.readByte();
            result.progressC = dis.readByte();
            result.hasTutorial = dis.readBoolean();

            result.checksum = dis.readShort();
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    private void readFlags(DataInputStream dis) throws IOException {
        for (int i = 0; i < unlockedFlags.length; ++i)
            unlockedFlags[i] = dis.readBoolean();

        for (int i = 0; i < unlockCounts.length; ++i)
            unlockCounts[i] = (byte) dis.readByte();
    }

    public final byte[] serialize() {
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boas);

        try {
            dos.writeInt(GameResources.killCount);

            // Adds time since the last mark to the stored total, then restarts the mark so the
            // same span is not counted twice.
            GameResources.playTime += GameResources.elapsedSinceStart();
            dos.writeLong(GameResources.playTime);

            GameResources.markStartTime();

            dos.writeInt(playerId);

            dos.writeUTF(playerName);

            dos.writeUTF(guildName);

            dos.writeInt(exp);
            dos.writeInt(gold);
            dos.writeByte((byte) saveVersion);

            dos.writeInt(sessionTag);

            writeBlobs(dos);

            writeSkillTrees(dos);

            writeFlagBytes(dos);

            writeRoles(dos);

            writeEquipment(dos);

            writeSkillsA(dos);

            writeSkillsB(dos);

            writeFlags(dos);

            dos.writeBoolean(autoSave);
            dos.writeByte((byte) progressA);
            dos.writeByte((byte) progressB);
            dos.writeByte((byte) progressC);
            dos.writeBoolean(hasTutorial);

            dos.writeShort(checksum);

            return boas.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GraphicsUtil.closeOutputStream(boas);
            GraphicsUtil.closeOutputStream(dos);
        }

        return null;
    }

    private void writeFlags(DataOutputStream dos) throws IOException {
        for (int i = 0; i < unlockedFlags.length; ++i)
            dos.writeBoolean(unlockedFlags[i]);

        for (int i = 0; i < unlockCounts.length; ++i)
            dos.writeByte(unlockCounts[i]);

    }

    private void writeEquipment(DataOutputStream dos) throws IOException {
        // A null or empty list is written as count 0, which read treats as absent.
        if (equipment == null || equipment.length == 0) {
            dos.writeByte(0);
        } else {
            dos.writeByte(equipment.length);

            for (int i = 0; i < equipment.length; ++i)
                dos.write(equipment[i].serialize());
        }
    }

    private void writeSkillsA(DataOutputStream dos) throws IOException {
        if (skillsA == null || skillsA.size() == 0) {
            dos.writeByte(0);
        } else {
            dos.writeByte(skillsA.size());

            for (int i = 0; i < skillsA.size(); ++i)
                dos.write(((NetMessage) skillsA.elementAt(i)).toBytes());
        }
    }

    private void writeSkillsB(DataOutputStream dos) throws IOException {
        if (skillsB == null || skillsB.size() == 0) {
            dos.writeByte(0);
        } else {
            dos.writeByte(skillsB.size());

            for (int i = 0; i < skillsB.size(); ++i)
                dos.write(((NetMessage) skillsB.elementAt(i)).toBytes());
        }
    }

    private void readSkillsB(DataInputStream dis) throws IOException {
        byte count;
        if ((count = dis.readByte()) > 0) {
            skillsB = new Vector();

            for (int i = 0; i < count; ++i)
                skillsB.addElement(NetMessage.read(dis));
        }
    }

    private void writeRoles(DataOutputStream dos) throws IOException {
        // A null or empty list is written as count 0, which read treats as absent.
        if (roles == null || roles.length == 0) {
            dos.writeByte(0);
        } else {
            dos.writeByte(roles.length);

            for (int i = 0; i < roles.length; ++i)
                dos.write(roles[i].toBytes());
        }
    }

    private void writeFlagBytes(DataOutputStream dos) throws IOException {
        dos.writeShort(flags.length);

        for (int i = 0; i < flags.length; ++i)
            dos.writeByte(flags[i]);
    }

    private void writeBlobs(DataOutputStream dos) throws IOException {
        // Lengths above 255 cannot be represented in the single count byte.
        dos.writeByte(GraphicsUtil.toSignedByte(blobs.length));

        for (int i = 0; i < blobs.length; ++i) {
            dos.writeInt(blobs[i].length);
            dos.write(blobs[i]);
        }
    }

    private void writeSkillTrees(DataOutputStream dos) throws IOException {
        dos.writeByte(GraphicsUtil.toSignedByte(skillTrees.length));

        for (int i = 0; i < skillTrees.length; ++i) {
            EquipRequest request = skillTrees[i];

            // A presence flag per slot lets empty slots round-trip as null.
            if (skillTrees[i] == null)
                dos.writeBoolean(false);
            else {
                dos.writeBoolean(true);
                dos.writeByte(GraphicsUtil.toSignedByte(request.count));
                dos.writeShort(request.item.getId());
            }
        }
    }
}

/*
 * Holds one saved game and converts it to and from a byte stream. serialize writes the fields and
 * its private write helpers in a fixed order, and read consumes that same order through matching
 * reads, so a new field must be added at the same point on both sides. Both directions also touch
 * static state in GameResources, because the kill count and accumulated play time travel at the
 * head of the stream. Either direction returns null when any step throws.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class SaveData {

    public int mapId = 0;

    public int facing = 0;

    public int gold = 0;
    public int saveVersion = 2;

    public String mapName = "";
    public String saveTime = "";

    public int money = 0;

    public byte[][] mapData = null;

    public byte[] variables = null;

    public Hero[] roles = null;

    public InventoryEntry[] inventory = null;

    public ActionNode[] questHints = null;

    /**
     * Starts as an empty Vector. read replaces it only when the stored count is positive, so a
     * loaded save with no tasks keeps an empty Vector rather than null.
     */
    public Vector tasks = new Vector();

    public Vector pendingTasks = new Vector();

    public boolean followEnabled = true;

    public int cellX = 0;

    public int cellY = 0;

    private int progressC = 0;

    public boolean eventDoubleDrop = false;

    public short achievementPoints = 0;

    /**
     * Both set tables hold one slot per set id from firstSetId to lastSetId inclusive; with ids 10
     * to 14 each has 5 entries. The stream stores no length for them, so writer and reader must
     * agree on that range.
     */
    public boolean[] unlockedSets = new boolean[GameScreen.lastSetId
            - GameScreen.firstSetId + 1];

    public byte[] setPiecesFound = new byte[GameScreen.lastSetId
            - GameScreen.firstSetId + 1];

    public static SaveData read(DataInputStream dis) {
        SaveData result = new SaveData();

        try {
            // The static kill count and play time are assigned before any other field, so a read
            // that fails later has already replaced them even though it returns null.
            GameResources.killCount = dis.readInt();
            GameResources.playTime = dis.readLong();

            result.mapId = dis.readInt();

            result.mapName = dis.readUTF();

            result.saveTime = dis.readUTF();

            result.facing = dis.readInt();
            result.gold = dis.readInt();
            // Written with writeByte, so only the low 8 bits of saveVersion survive and values
            // above 127 come back negative.
            result.saveVersion = dis.readByte();

            result.money = dis.readInt();

            // Counts for map data and inventory are stored as a byte and read unsigned, giving 0 to
            // 255 entries.
            result.mapData = new byte[GraphicsUtil.unsignedByte(dis.readByte())][];

            for (int i = 0; i < result.mapData.length; ++i) {
                // Each map block is an int length followed by that many raw bytes. readFully
                // throws on a short stream, which read turns into a null result.
                int length = dis.readInt();

                result.mapData[i] = new byte[length];
                dis.readFully(result.mapData[i]);
            }

            result.inventory = new InventoryEntry[GraphicsUtil.unsignedByte(dis
                    .readByte())];

            // Each slot starts with a presence flag, and an absent slot stays null, so the array
            // keeps its stored length with gaps. A present slot holds an unsigned count and a
            // short item id looked up through findEntryById.
            for (int i = 0; i < result.inventory.length; ++i)
                if (dis.readBoolean()) {
                    result.inventory[i] = new InventoryEntry();
                    result.inventory[i].count = GraphicsUtil
                            .unsignedByte(dis.readByte());
                    result.inventory[i].item = GameResources.findEntryById(dis
                            .readShort());
                }

            short length = dis.readShort();
            result.variables = new byte[length];

            for (int i = 0; i < length; ++i)
                result.variables[i] = dis.readByte();

            // Index 99 is cleared on every load, whatever was saved there. The stored table must
            // hold at least 100 bytes or this indexing throws and read returns null.
            result.variables[99] = 0;

            byte count;

            // A zero count leaves roles, questHints or tasks at their defaults: null for roles
            // and questHints, an empty Vector for tasks.
            if ((count = dis.readByte()) > 0) {
                result.roles = new Hero[count];

                for (int i = 0; i < count; ++i) {
                    result.roles[i] = new Hero();
                    result.roles[i].fromStream(dis);
                }
            }

            if ((count = dis.readByte()) > 0) {
                result.questHints = new ActionNode[count];

                for (int i = 0; i < count; ++i)
                    result.questHints[i] = ActionNode.read(dis, null);
            }

            if ((count = dis.readByte()) > 0) {
                result.tasks = new Vector();

                for (int i = 0; i < count; ++i)
                    result.tasks.addElement(TaskEntry.read(dis));
            }

            // Pending tasks follow the task list and use the same count-then-entries layout and
            // the same zero-count rule.
            result.readPendingTasks(dis);

            result.readSetTables(dis);

            result.followEnabled = dis.readBoolean();
            result.cellX = dis.readByte();
            result.cellY = dis.readByte();
            // cellX, cellY and progressC are each stored as a single signed byte, so they
            // round-trip only within -128 to 127.
            result.progressC = dis.readByte();
            result.eventDoubleDrop = dis.readBoolean();

            result.achievementPoints = dis.readShort();
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Reads exactly as many entries as the preallocated tables hold, unlockedSets first and then
     * setPiecesFound, matching writeSetTables.
     */
    private void readSetTables(DataInputStream dis) throws IOException {
        for (int i = 0; i < unlockedSets.length; ++i)
            unlockedSets[i] = dis.readBoolean();

        for (int i = 0; i < setPiecesFound.length; ++i)
            setPiecesFound[i] = dis.readByte();
    }

    public final byte[] serialize() {
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boas);

        try {
            dos.writeInt(GameResources.killCount);

            // Adds the time since the last mark to the running total before writing it, then
            // resets the mark, so each save counts every interval once. Two saves in a row add
            // only the time between the calls.
            GameResources.playTime += GameResources.elapsedSinceStart();
            dos.writeLong(GameResources.playTime);

            GameResources.markStartTime();

            dos.writeInt(mapId);

            dos.writeUTF(mapName);

            dos.writeUTF(saveTime);

            dos.writeInt(facing);
            dos.writeInt(gold);
            dos.writeByte(saveVersion);

            dos.writeInt(money);

            writeMapData(dos);

            writeInventory(dos);

            writeVariables(dos);

            writeRoles(dos);

            writeQuestHints(dos);

            writeTasks(dos);

            writePendingTasks(dos);

            writeSetTables(dos);

            dos.writeBoolean(followEnabled);
            dos.writeByte(cellX);
            dos.writeByte(cellY);
            dos.writeByte(progressC);
            dos.writeBoolean(eventDoubleDrop);

            dos.writeShort(achievementPoints);

            // toByteArray runs before the finally block closes both streams, so the returned array
            // already holds every written byte.
            return boas.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GraphicsUtil.closeOutputStream(boas);
            GraphicsUtil.closeOutputStream(dos);
        }

        return null;
    }

    private void writeSetTables(DataOutputStream dos) throws IOException {
        for (int i = 0; i < unlockedSets.length; ++i)
            dos.writeBoolean(unlockedSets[i]);

        for (int i = 0; i < setPiecesFound.length; ++i)
            dos.writeByte(setPiecesFound[i]);

    }

    /**
     * A null or empty array writes a zero count, which read answers by leaving questHints null.
     * Each hint's serialize output is appended as is, so its length must be exactly what
     * ActionNode.read consumes.
     */
    private void writeQuestHints(DataOutputStream dos) throws IOException {
        if (questHints == null || questHints.length == 0) {
            dos.writeByte(0);
        } else {
            dos.writeByte(questHints.length);

            for (int i = 0; i < questHints.length; ++i)
                dos.write(questHints[i].serialize());
        }
    }

    /**
     * Same layout as writeQuestHints: a byte count, then each TaskEntry's toBytes output back to
     * back, which TaskEntry.read must consume exactly.
     */
    private void writeTasks(DataOutputStream dos) throws IOException {
        if (tasks == null || tasks.size() == 0) {
            dos.writeByte(0);
        } else {
            dos.writeByte(tasks.size());

            for (int i = 0; i < tasks.size(); ++i)
                dos.write(((TaskEntry) tasks.elementAt(i)).toBytes());
        }
    }

    private void writePendingTasks(DataOutputStream dos) throws IOException {
        if (pendingTasks == null || pendingTasks.size() == 0) {
            dos.writeByte(0);
        } else {
            dos.writeByte(pendingTasks.size());

            for (int i = 0; i < pendingTasks.size(); ++i)
                dos.write(((TaskEntry) pendingTasks.elementAt(i)).toBytes());
        }
    }

    private void readPendingTasks(DataInputStream dis) throws IOException {
        byte count;
        if ((count = dis.readByte()) > 0) {
            pendingTasks = new Vector();

            for (int i = 0; i < count; ++i)
                pendingTasks.addElement(TaskEntry.read(dis));
        }
    }

    private void writeRoles(DataOutputStream dos) throws IOException {
        if (roles == null || roles.length == 0) {
            dos.writeByte(0);
        } else {
            dos.writeByte(roles.length);

            for (int i = 0; i < roles.length; ++i)
                dos.write(roles[i].toBytes());
        }
    }

    /**
     * Unlike the lists, variables has no null check, so it must be set before serialize. Its
     * length is written as a short, matching the readShort in read.
     */
    private void writeVariables(DataOutputStream dos) throws IOException {
        dos.writeShort(variables.length);

        for (int i = 0; i < variables.length; ++i)
            dos.writeByte(variables[i]);
    }

    /**
     * The count goes through toSignedByte here and unsignedByte in read, so it is stored as one
     * byte, matching the 0 to 255 range read accepts. mapData must be set before serialize.
     */
    private void writeMapData(DataOutputStream dos) throws IOException {
        dos.writeByte(GraphicsUtil.toSignedByte(mapData.length));

        for (int i = 0; i < mapData.length; ++i) {
            dos.writeInt(mapData[i].length);
            dos.write(mapData[i]);
        }
    }

    /**
     * Mirrors the inventory loop in read: a byte count, then for each slot a presence flag and,
     * when present, a one-byte count and the item's short id.
     */
    private void writeInventory(DataOutputStream dos) throws IOException {
        dos.writeByte(GraphicsUtil.toSignedByte(inventory.length));

        for (int i = 0; i < inventory.length; ++i) {
            InventoryEntry request = inventory[i];

            if (inventory[i] == null)
                dos.writeBoolean(false);
            else {
                dos.writeBoolean(true);
                dos.writeByte(GraphicsUtil.toSignedByte(request.count));
                dos.writeShort(request.item.getId());
            }
        }
    }
}

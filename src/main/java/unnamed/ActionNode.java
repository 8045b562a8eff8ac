/*
 * Reads a script tree from a byte stream and runs it one tick at a time, for cutscenes, map events
 * and menus. read takes a signed opcode byte and fills the shared slots (mode, subMode, value,
 * limit, extra, extra2, targetId, index, name, label) in that opcode's own layout. It reads child
 * lists recursively and sets parent links as it goes. The game loop then calls advance on the root
 * each tick: one-tick actions set done at once, while longer ones keep their state in progress,
 * target and childIndex, and container opcodes drive their children through runChild (in order),
 * stepChildren (together), checkBranch (the 19 or 20 child) and chooseBranch (player choice).
 * Actions reach the game through the static world and GameScreen.instance, and the chest action
 * also needs runningEventId set first. Nothing resets done or progress, so a tree runs through
 * only once.
 */
package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Action script node for cutscenes and dialogue.
 * Nodes form a tree structure: branches contain sub-nodes,
 * leaves perform actions (show text, move sprite, etc).
 */
public final class ActionNode {

    /** Node type identifier */
    public int opcode;

    /**
     * Per-opcode object slot: the MessageBox of a dialogue, the sprite a walk, animation or effect
     * works on, or for opcode 40 the int[] of item ids read from the stream. advance casts it
     * back, so each opcode must store the type it later reads.
     */
    private Object target;

    /**
     * General integer slot whose meaning depends on the opcode, for example the tile count of a
     * walk step, the target camera X of a pan, the saved animation of a blink, or the stored
     * branch result of a battle or item check.
     */
    private int value;

    /**
     * Second general slot: the tick budget of a walk step, the target camera Y of a pan, the
     * map-or-object switch of a teleport, or the rolled outcome of a chance check.
     */
    private int limit;

    /**
     * Third slot, mostly read as a byte: the portrait animation for dialogue, the object state for
     * opcode 14, the comparison kind for opcode 16, flag bits for a battle, rounds for a spin.
     */
    public int extra;

    /**
     * Fourth slot: tile Y for teleports and object moves, the follow-up animation for opcode 10,
     * the hide-on-arrival flag for opcode 64.
     */
    private int extra2;

    /**
     * Usually the id of the actor, object or reserve unit an action applies to; dialogue keeps
     * flag bits here instead, and a wait keeps its tick count.
     */
    public int targetId;

    /**
     * Usually a second id or a coordinate; dialogue keeps the speaker actor id here and walk steps
     * keep the pixel speed per tick.
     */
    public int index;

    /**
     * Mode byte whose meaning changes per opcode, such as the actor id for stop, spin and blink
     * actions or the portrait number for dialogue.
     */
    public int mode;

    /**
     * Sub-mode byte, for example the facing for walk and stop actions, the box style bits for
     * dialogue, or the variable or stat index for a test.
     */
    public int subMode;

    /**
     * Text payload: dialogue text, option caption, resource name or product name, depending on the
     * opcode.
     */
    public String name;

    /**
     * Second text payload, such as the dialogue speaker name, a banner resource or a task body.
     */
    public String label;

    /** Step counter of the running action */
    private int progress;

    /** Sub-action list */
    private ActionNode[] children;

    /** Child iteration index */
    private int childIndex;

    /** Completion flag: 1 once the action has finished */
    private int done;

    /** Parent node (for navigation) */
    private ActionNode parent;

    /** Id of the running event (an object's own id for its script); the chest action finds its object by it */
    public static int runningEventId = -1;

    /** Game screen the actions work on */
    public static GameScreen world = null;

    /**
     * Captions for the save, upload, contest and shop menus. advance compares getSelectedText
     * against the same passThrough strings, so a caption changed here must also change where it is
     * compared.
     */
    private static String[] saveMenuItems = {TipTexts.passThrough("\u5b58\u6863"), TipTexts.passThrough("\u8fd4\u56de")};
    private static String[] uploadMenuItems = {TipTexts.passThrough("\u4e0a\u4f20\u6210\u5c31"), TipTexts.passThrough("\u8fd4\u56de")};
    private static String[] contestMenuItems = {TipTexts.passThrough("\u53c2\u4e0e\u7ade\u4e89"), TipTexts.passThrough("\u8fd4\u56de")};
    private static String[] buyMenuItems = {TipTexts.passThrough("\u8d2d\u4e70"), TipTexts.passThrough("\u5356\u51fa"), TipTexts.passThrough("\u79bb\u5f00")};

    static {
        String[] toggleOptions = {TipTexts.passThrough("\u5f00\u542f"), TipTexts.passThrough("\u4e0d\u7528\u4e86")};
    }

    /**
     * Private constructor for subclasses or internal use.
     */
    private ActionNode(int type) {
        // Every numeric slot starts at -1, and any slot an opcode does not read keeps that value
        // for the node's life.
        this.opcode = -1;
        this.target = null;
        this.value = -1;
        this.limit = -1;
        this.extra = -1;
        this.extra2 = -1;
        this.targetId = -1;
        this.index = -1;
        this.mode = -1;
        this.subMode = -1;
        // progress 0 marks the first tick; multi-tick actions run their one-time setup only while
        // it is 0.
        this.progress = 0;
        this.name = null;
        this.label = null;
        // done starts at 2, not 0; isDone counts only 1 as finished, so any other value means
        // still running.
        this.done = 2;
        this.parent = null;
        // The opcode is set last, replacing the -1 placeholder written above.
        this.opcode = type;
    }

    /**
     * Reads a single action node from stream.
     * Handles all opcode types and optional string fields.
     *
     * @param in   data stream
     * @param parent parent node for reference
     * @return parsed node, or null on error
     */
    public static ActionNode read(DataInputStream in, ActionNode parent) {
        // A null stream yields null instead of throwing, so a caller reading a child list gets a
        // null entry.
        if (in == null) {
            return null;
        }

        try {
            ActionNode result = null;
            // The opcode is a signed byte. Values with no case, including negative ones and
            // numbers such as 11 or 29, fall to default and return null, which leaves a null in
            // the parent's array; runChild steps over such an entry, using up one tick.
            int opcode = in.readByte();

            switch (opcode) {
                case 1: {
                    // Dialogue
                    ActionNode node = new ActionNode(1);
                    // Dialogue layout: the text, an unsigned speaker actor id, then a flag byte
                    // kept in targetId. Bit 0 says an explicit speaker name follows, and bit 1
                    // says an explicit portrait number follows. When a bit is clear, advance fills
                    // label or mode from the speaker on the first tick. Example: flags 3 reads
                    // both, flags 0 reads neither.
                    node.name = in.readUTF();
                    node.index = GraphicsUtil.unsignedByte(in.readByte());
                    node.targetId = in.readByte();
                    if ((node.targetId & 0x01) != 0) {
                        node.label = in.readUTF();
                    }
                    if ((node.targetId & 0x02) != 0) {
                        node.mode = in.readByte();
                    }
                    // subMode holds the box style bits handed to MessageBox, and its bit 3 also
                    // picks the portrait animation variant; extra is the portrait animation index.
                    node.subMode = in.readByte();
                    node.extra = in.readByte();
                    result = node;
                    break;
                }
                case 2: {
                    ActionNode node = new ActionNode(2);
                    // The count is a signed byte, so 128 or more reads as negative and leaves no
                    // options. Each child is one option: its name is shown, and once it is picked
                    // its own children run, see chooseBranch.
                    int count = in.readByte();
                    ActionNode[] children = null;
                    if (count > 0) {
                        children = new ActionNode[count];
                        for (int i = 0; i < count; i++) {
                            children[i] = read(in, node);
                        }
                    }
                    node.children = children;
                    result = node;
                    break;
                }
                case 3: {
                    ActionNode node = new ActionNode(3);
                    // advance has no case for opcode 3, so such a node ends on its first tick
                    // through the default; its children are still read so the following nodes
                    // start at the right place in the stream.
                    node.name = in.readUTF();
                    short count = in.readShort();
                    if (count > 0) {
                        node.children = new ActionNode[count];
                        for (int i = 0; i < count; i++) {
                            node.children[i] = read(in, node);
                        }
                    }
                    result = node;
                    break;
                }
                case 4: {
                    ActionNode node = new ActionNode(4);
                    // Sequence node with a four-byte count; advance runs its children one after
                    // another through runChild.
                    int count = in.readInt();
                    if (count > 0) {
                        node.children = new ActionNode[count];
                        for (int i = 0; i < count; i++) {
                            node.children[i] = read(in, node);
                        }
                    }
                    result = node;
                    break;
                }
                case 5: {
                    // Walk step
                    ActionNode node = new ActionNode(5);
                    // Walk step: actor id, the direction passed to move, tile count, final facing,
                    // and pixel speed per tick. createRunActions builds the same layout in memory.
                    node.targetId = in.readShort();
                    node.mode = in.readByte();
                    node.value = in.readShort();
                    node.subMode = in.readByte();
                    node.index = in.readShort();
                    result = node;
                    break;
                }
                case 6: {
                    // Stop and face: mode is the actor id and subMode the facing applied on the
                    // only tick.
                    byte mode = in.readByte();
                    byte subMode = in.readByte();
                    ActionNode node = new ActionNode(6);
                    node.mode = mode;
                    node.subMode = subMode;
                    result = node;
                    break;
                }
                case 7: {
                    // Camera pan
                    ActionNode node = new ActionNode(7);
                    // mode keeps the target kind in its low nibble and the motion style in its
                    // high nibble. targetId is the pan speed, value and limit are tile coordinates
                    // that are replaced by pixel camera positions on the first tick, index is the
                    // actor to centre on, and subMode 1 keeps the camera on that actor afterwards.
                    node.mode = in.readByte();
                    node.targetId = in.readByte();
                    node.value = in.readInt();
                    node.limit = in.readInt();
                    node.index = in.readShort();
                    node.subMode = in.readByte();
                    result = node;
                    break;
                }
                case 8: {
                    // mode is the actor the camera follows from then on.
                    byte mode = in.readByte();
                    ActionNode node = new ActionNode(8);
                    node.mode = mode;
                    result = node;
                    break;
                }
                case 9: {
                    // Teleport
                    ActionNode node = new ActionNode(9);
                    // value is the map id, where -1 or the current map id means this map. limit 0
                    // selects explicit tile coordinates in extra and extra2; any other limit reads
                    // an unsigned object id into targetId instead.
                    node.value = in.readShort();
                    node.limit = in.readByte();
                    if (node.limit == 0) {
                        node.extra = in.readShort();
                        node.extra2 = in.readShort();
                    } else {
                        node.targetId = GraphicsUtil.unsignedByte(in.readByte());
                    }
                    result = node;
                    break;
                }
                case 10: {
                    ActionNode node = new ActionNode(10);
                    // Animation action: actor, animation index, play mode, follow-up animation,
                    // then a flip flag and a flag that skips the follow-up, followed by a child
                    // list.
                    node.targetId = in.readShort();
                    node.index = in.readShort();
                    node.mode = in.readByte();
                    node.extra2 = in.readShort();
                    node.value = in.readBoolean() ? 1 : 0;
                    node.limit = in.readBoolean() ? 1 : 0;
                    int count = in.readShort();
                    if (count > 0) {
                        node.children = new ActionNode[count];
                        for (int i = 0; i < count; i++) {
                            node.children[i] = read(in, node);
                        }
                    }
                    result = node;
                    break;
                }
                case 12: {
                    // Set variable
                    ActionNode node = new ActionNode(12);
                    // Variable action: mode is an unsigned variable index, subMode the operand,
                    // and value the operation (1 sets, 2 adds).
                    node.mode = GraphicsUtil.unsignedByte(in.readByte());
                    node.subMode = in.readByte();
                    node.value = in.readByte();
                    result = node;
                    break;
                }
                case 14: {
                    ActionNode node = new ActionNode(14);
                    // Object update: object id, visibility flag bits, tile X and Y (-1 leaves each
                    // unchanged), trigger, state and a resource name. The two range shorts are
                    // present only when the state byte is 1, so the record's length depends on
                    // that byte.
                    node.targetId = in.readShort();
                    node.mode = in.readByte();
                    node.index = in.readShort();
                    node.extra2 = in.readShort();
                    node.subMode = in.readByte();
                    node.extra = in.readByte();
                    if (node.extra == 1) {
                        node.value = in.readShort();
                        node.limit = in.readShort();
                    }
                    node.name = in.readUTF();
                    result = node;
                    break;
                }
                case 15: {
                    ActionNode node = new ActionNode(15);
                    // Reserve-unit change: the unit id, then three arguments handed straight to
                    // applyChange.
                    node.targetId = in.readShort();
                    node.mode = in.readByte();
                    node.index = in.readShort();
                    node.subMode = in.readByte();
                    result = node;
                    break;
                }
                case 16: {
                    ActionNode ctx = new ActionNode(16);
                    // The flag picks the tested subject: 0 is a game variable (unsigned index
                    // only), 1 is a reserve unit stat (unit id, then unsigned stat index). Any
                    // other flag reads no subject bytes and compares -1 at run time.
                    byte flag = in.readByte();
                    ctx.mode = flag;
                    switch (flag) {
                        case 0:
                            ctx.subMode = GraphicsUtil.unsignedByte(in.readByte());
                            break;
                        case 1:
                            ctx.targetId = in.readShort();
                            ctx.subMode = GraphicsUtil.unsignedByte(in.readByte());
                            break;
                    }
                    // Then come the comparison kind and the threshold, followed by the children
                    // that run when the test passes.
                    ctx.extra = in.readByte();
                    ctx.value = in.readShort();
                    ctx.children = readChildren(in, ctx);
                    result = ctx;
                    break;
                }
                case 17: {
                    ActionNode node = new ActionNode(17);
                    // Parallel group, run through stepChildren. Here the test is count >= 0, so a
                    // zero count gives an empty array instead of null.
                    short count = in.readShort();
                    if (count >= 0) {
                        node.children = new ActionNode[count];
                        for (int i = 0; i < count; i++) {
                            node.children[i] = read(in, node);
                        }
                    }
                    result = node;
                    break;
                }
                case 18: {
                    ActionNode node = new ActionNode(18);
                    // Sequential group; its children run one after another through runChild.
                    short count = in.readShort();
                    if (count >= 0) {
                        node.children = new ActionNode[count];
                        for (int i = 0; i < count; i++) {
                            node.children[i] = read(in, node);
                        }
                    }
                    result = node;
                    break;
                }
                case 19: {
                    ActionNode node = new ActionNode(19);
                    // True branch, run by checkBranch when its parent's condition holds.
                    node.children = readChildren(in, node);
                    result = node;
                    break;
                }
                case 20: {
                    ActionNode node = new ActionNode(20);
                    // False branch, run by checkBranch when the condition fails; advanced on its
                    // own it acts as a plain sequence.
                    node.children = readChildren(in, node);
                    result = node;
                    break;
                }
                case 24: {
                    // End-of-script marker; running it marks the root done.
                    result = new ActionNode(24);
                    break;
                }
                case 25: {
                    ActionNode ctx = new ActionNode(25);
                    // A mode byte and an unsigned child count. advance has no case for opcode 25,
                    // so the node ends on its first tick through the default.
                    ctx.mode = in.readByte();
                    int count = GraphicsUtil.unsignedByte(in.readByte());
                    if (count > 0) {
                        ctx.children = new ActionNode[count];
                        for (int i = 0; i < count; i++) {
                            ctx.children[i] = read(in, ctx);
                        }
                    }
                    result = ctx;
                    break;
                }
                case 26: {
                    ActionNode ctx = new ActionNode(26);
                    // Text popup: mode 0 shows name in a Toast, mode 1 in a TypewriterPanel.
                    ctx.name = in.readUTF();
                    ctx.mode = in.readByte();
                    result = ctx;
                    break;
                }
                case 27: {
                    ActionNode node = new ActionNode(27);
                    // Plain sequence of children.
                    node.children = readChildren(in, node);
                    result = node;
                    break;
                }
                case 28: {
                    // Ends two levels at once: running it marks its parent and grandparent done.
                    result = new ActionNode(28);
                    break;
                }
                case 31: {
                    // Battle trigger
                    ActionNode node = new ActionNode(31);

                    // Battle: four enemy ids, then mode, subMode (passed to the battle), extra
                    // with the flee and lose bits, extra2 (passed to the battle), and the two
                    // branches as children.
                    node.targetId = in.readShort();
                    node.index = in.readShort();
                    node.value = in.readShort();
                    node.limit = in.readShort();
                    node.mode = in.readByte();
                    node.subMode = in.readByte();
                    node.extra = in.readByte();
                    node.extra2 = in.readByte();
                    node.children = readChildren(in, node);
                    result = node;
                    break;
                }
                case 32: {
                    ActionNode task = new ActionNode(32);
                    // Path walk: actor id, destination tile X and Y, final facing and walking
                    // speed.
                    task.targetId = in.readShort();
                    task.index = in.readShort();
                    task.value = in.readShort();
                    task.mode = in.readByte();
                    task.subMode = in.readByte();
                    result = task;
                    break;
                }
                case 34: {
                    ActionNode cmd = new ActionNode(34);
                    // Music: mode and subMode go to playMusic together with the current volume
                    // index.
                    cmd.mode = in.readByte();
                    cmd.subMode = in.readByte();
                    result = cmd;
                    break;
                }
                case 35: {
                    // Party change: mode is the reserve unit id; subMode 0 adds it and 1 removes
                    // it.
                    ActionNode cmd = new ActionNode(35);
                    cmd.mode = in.readByte();
                    cmd.subMode = in.readByte();
                    result = cmd;
                    break;
                }
                case 36: {
                    ActionNode cmd = new ActionNode(36);
                    // Item change, handed to applyItemChange as (targetId, mode, index).
                    cmd.targetId = in.readShort();
                    cmd.mode = in.readByte();
                    cmd.index = in.readShort();
                    result = cmd;
                    break;
                }
                case 37: {
                    ActionNode cmd = new ActionNode(37);
                    // mode is the map event id whose script runs as the only child.
                    cmd.mode = in.readByte();
                    result = cmd;
                    break;
                }
                case 38: {
                    ActionNode cmd = new ActionNode(38);
                    // Chest: targetId is the reward item id, or -1 for money, or -2; index is the
                    // amount; mode 1 requires item 1516 first.
                    cmd.targetId = in.readShort();
                    cmd.index = in.readShort();
                    cmd.mode = in.readByte();
                    result = cmd;
                    break;
                }
                case 39: {
                    ActionNode node = new ActionNode(39);
                    // Effect sprite: resource name, two play arguments, X and Y, and extra
                    // choosing map (0) or screen (1) coordinates.
                    node.name = in.readUTF();
                    node.mode = in.readByte();
                    node.subMode = in.readByte();
                    node.index = in.readShort();
                    node.value = in.readShort();
                    node.extra = in.readByte();
                    result = node;
                    break;
                }
                case 40: {
                    ActionNode cmd = new ActionNode(40);
                    // Shop: item ids for the buy screen, stored as an int[] in target. A count of
                    // zero or less leaves target null, and the buy option then does nothing.
                    short count = in.readShort();
                    if (count > 0) {
                        int[] ids = new int[count];
                        for (int i = 0; i < count; i++) {
                            ids[i] = in.readShort();
                        }
                        cmd.target = ids;
                    }
                    result = cmd;
                    break;
                }
                case 42: {
                    ActionNode ctx = new ActionNode(42);
                    // Follow toggle, stored as 1 or 0 in mode.
                    ctx.mode = (byte) (in.readBoolean() ? 1 : 0);
                    result = ctx;
                    break;
                }
                case 43: {
                    ActionNode node = new ActionNode(43);
                    // Item-check branch: the item id and amount tested by checkItemChange, then
                    // the two branch children.
                    node.targetId = in.readShort();
                    node.index = in.readShort();
                    node.children = readChildren(in, node);
                    result = node;
                    break;
                }
                case 44: {
                    result = new ActionNode(44);
                    break;
                }
                case 45: {
                    result = new ActionNode(45);
                    break;
                }
                case 46: {
                    result = new ActionNode(46);
                    break;
                }
                case 47: {
                    result = new ActionNode(47);
                    break;
                }
                case 48: {
                    // Award/achievement
                    ActionNode node = new ActionNode(48);
                    // Achievement upload: targetId, a name passed to runPage as its last argument,
                    // and a label.
                    node.targetId = in.readShort();
                    node.name = in.readUTF();
                    node.label = in.readUTF();
                    result = node;
                    break;
                }
                case 49: {
                    // Check product purchased
                    ActionNode node = new ActionNode(49);
                    // Purchase gate: product name and product id, then branches for bought and not
                    // bought.
                    node.name = in.readUTF();
                    node.mode = in.readByte();
                    node.children = readChildren(in, node);
                    result = node;
                    break;
                }
                case 50: {
                    result = new ActionNode(50);
                    break;
                }
                case 51: {
                    result = new ActionNode(51);
                    break;
                }
                case 52: {
                    result = new ActionNode(52);
                    break;
                }
                case 53: {
                    ActionNode cmd = new ActionNode(53);
                    // Wait: targetId is the number of ticks before the node ends.
                    cmd.targetId = in.readShort();
                    result = cmd;
                    break;
                }
                case 54: {
                    ActionNode node = new ActionNode(54);
                    // Spin: actor id, turn step, number of rounds and ticks between turns.
                    node.mode = in.readByte();
                    node.subMode = in.readByte();
                    node.extra = in.readByte();
                    node.targetId = in.readByte();
                    result = node;
                    break;
                }
                case 55: {
                    ActionNode node = new ActionNode(55);
                    // Scene effect with two bytes and an int duration copied into the scene.
                    node.mode = in.readByte();
                    node.subMode = in.readByte();
                    node.value = in.readInt();
                    result = node;
                    break;
                }
                case 56: {
                    result = new ActionNode(56);
                    break;
                }
                case 57: {
                    ActionNode node = new ActionNode(57);
                    // Second scene effect form, with a byte duration.
                    node.mode = in.readByte();
                    node.subMode = in.readByte();
                    node.extra = in.readByte();
                    result = node;
                    break;
                }
                case 58: {
                    result = new ActionNode(58);
                    break;
                }
                case 60: {
                    ActionNode node = new ActionNode(60);
                    // Blink: actor id, toggle count and ticks per toggle.
                    node.mode = in.readByte();
                    node.subMode = in.readByte();
                    node.extra = in.readByte();
                    result = node;
                    break;
                }
                case 62: {
                    ActionNode node = new ActionNode(62);
                    // Banner: text, resource name, and a kind byte (0 image, 1 animation).
                    node.name = in.readUTF();
                    node.label = in.readUTF();
                    node.value = in.readByte();
                    result = node;
                    break;
                }
                case 63: {
                    ActionNode node = new ActionNode(63);
                    // Both values are read so the stream stays aligned; advance ends the node at
                    // once.
                    node.mode = in.readByte();
                    node.value = in.readBoolean() ? 1 : 0;
                    result = node;
                    break;
                }
                case 64: {
                    ActionNode node = new ActionNode(64);
                    // Relative walk, one byte each: walker id, reference actor id, final facing,
                    // speed, direction, offset in tiles and hide flag.
                    node.mode = in.readByte();
                    node.subMode = in.readByte();
                    node.extra = in.readByte();
                    node.targetId = in.readByte();
                    node.index = in.readByte();
                    node.value = in.readByte();
                    node.extra2 = in.readByte();
                    result = node;
                    break;
                }
                case 65: {
                    ActionNode node = new ActionNode(65);
                    // Face icon: unsigned actor id and the animation played above it.
                    node.mode = GraphicsUtil.unsignedByte(in.readByte());
                    node.subMode = in.readByte();
                    result = node;
                    break;
                }
                case 66: {
                    ActionNode node = new ActionNode(66);
                    // Quest hint container; only its dialogue children are kept when it runs.
                    node.children = readChildren(in, node);
                    result = node;
                    break;
                }
                case 67: {
                    ActionNode node = new ActionNode(67);
                    // Amount added to the achievement points.
                    node.targetId = in.readShort();
                    result = node;
                    break;
                }
                case 68: {
                    result = new ActionNode(68);
                    break;
                }
                case 69: {
                    ActionNode node = new ActionNode(69);
                    // Trade: the item taken and its count, then the item given and its count.
                    node.targetId = in.readShort();
                    node.index = in.readShort();
                    node.value = in.readShort();
                    node.extra2 = in.readShort();
                    result = node;
                    break;
                }
                case 70: {
                    result = new ActionNode(70);
                    break;
                }
                case 71: {
                    ActionNode node = new ActionNode(71);
                    // mode is read, and advance ends the node at once.
                    node.mode = in.readByte();
                    result = node;
                    break;
                }
                case 72: {
                    // Random chance check
                    ActionNode node = new ActionNode(72);
                    // Chance checked against randomInt(100), followed by the two branch children.
                    node.value = in.readByte();
                    node.children = readChildren(in, node);
                    result = node;
                    break;
                }
                case 73: {
                    ActionNode node = new ActionNode(73);
                    // Skill link: value is the skill entry id and extra the reserve unit; limit is
                    // read as well.
                    node.value = in.readShort();
                    node.limit = in.readByte();
                    node.extra = in.readByte();
                    result = node;
                    break;
                }
                case 74: {
                    ActionNode node = new ActionNode(74);
                    result = node;
                    break;
                }
                case 75: {
                    result = new ActionNode(75);
                    break;
                }
                case 76: {
                    result = new ActionNode(76);
                    break;
                }
                case 77: {
                    ActionNode node = new ActionNode(77);
                    // Task record: completed flag, task id, flag value, title and body.
                    node.value = in.readBoolean() ? 1 : 0;
                    node.limit = in.readByte();
                    node.extra = in.readByte();
                    node.name = in.readUTF();
                    node.label = in.readUTF();
                    result = node;
                    break;
                }
                case 78: {
                    ActionNode ctx = new ActionNode(78);
                    // Overlay slide: name is the image path without the .png suffix.
                    ctx.name = in.readUTF();
                    result = ctx;
                    break;
                }
                case 79: {
                    result = new ActionNode(79);
                    break;
                }
                default:
                    return null;
            }

            // Children already got this node as their parent during the recursive reads; here the
            // node itself is linked to its caller. getRoot walks these links.
            result.parent = parent;
            return result;
        } catch (Exception e) {
            // Any failure, including reading past the end of the stream, prints and returns null,
            // so a truncated script still yields a tree with null entries where reading stopped.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true if this node's action has completed.
     */
    public final boolean isDone() {
        // Only done == 1 counts; the constructor's 2 and any other value mean still running.
        return this.done == 1;
    }

    private static ActionNode[] readChildren(DataInputStream in, ActionNode parent) {
        try {
            // Shared child-list format: a short count, then that many nodes. A zero or negative
            // count gives null, which runChild and checkBranch treat as finished.
            short count = in.readShort();
            if (count <= 0) {
                return null;
            }
            ActionNode[] result = new ActionNode[count];
            for (int i = 0; i < count; i++) {
                result[i] = ActionNode.read(in, parent);
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns a path of directions into walk steps, one per run of equal directions.
     */
    private static ActionNode[] createRunActions(byte[] path, MapObject target, int speed) {
        // Runs of equal directions collapse into one step. Example: path {2,2,2,0} yields a step
        // in direction 2 for 3 tiles and a step in direction 0 for 1 tile, each at the given
        // speed.
        if (path == null || path.length == 0 || target == null) {
            return null;
        }
        Vector nodes = new Vector();
        for (int i = 0; i < path.length; i++) {
            byte dir = path[i];
            short count = 1;
            // The inner loop moves i to the end of the run, so the outer loop continues at the
            // next change of direction.
            while (i + 1 < path.length && dir == path[i + 1]) {
                count++;
                i++;
            }
            // Built steps have no parent, so getRoot called from one of them stops at the step
            // itself.
            ActionNode node = new ActionNode(5);
            node.targetId = target.id;
            node.mode = dir;
            node.value = count;
            node.subMode = dir;
            node.index = speed;
            nodes.addElement(node);
        }
        if (nodes.isEmpty()) {
            return null;
        }
        ActionNode[] arr = new ActionNode[nodes.size()];
        nodes.copyInto(arr);
        return arr;
    }

    private ActionNode getRoot() {
        // Follows parent links up to the node read with a null parent. The teleport to another map
        // and opcode 24 use it to end the whole script.
        ActionNode n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    /**
     * Advances this node by one frame/tick.
     *
     * @param key key code pressed this frame, 0 for none
     */
    public final void advance(int key) {
        // Finished nodes return at once, so containers may call advance on them again with no
        // effect.
        if (isDone()) {
            return;
        }
        switch (opcode) {
            case 1: {
                // First tick only: resolve the speaker, build and show the box, register it as an
                // overlay, and place the marker.
                if (progress == 0) {
                    Hero speaker;
                    speaker = GameScreen.instance.scene.findActor(index);
                    // Name and portrait come from the speaker only when the flags say they were
                    // not stored. A missing speaker gives an empty name and portrait -1.
                    if ((targetId & 0x01) == 0) {
                        label = speaker == null ? "" : speaker.name;
                    }
                    if ((targetId & 0x02) == 0) {
                        mode = speaker == null ? -1 : (int)speaker.originId;
                    }
                    // Portraits load from "h_r" plus the portrait number, e.g. portrait 3 gives
                    // "h_r3". A missing set leaves anim null, and the box is shown without it.
                    SpriteSet spriteSet = SpriteSet.load("h_r" + mode);
                    Animation anim = null;
                    if (spriteSet != null) {
                        if ((subMode & 0x08) != 0) {
                            anim = spriteSet.getAnimation(extra, true);
                        } else {
                            anim = spriteSet.getAnimation(extra, false);
                        }
                        if (anim != null) {
                            // A loop count of -1 is passed so the portrait keeps animating while
                            // the box is open.
                            anim.setLoopCount(-1);
                        }
                    }
                    target = new MessageBox(label, name, anim, subMode);
                    ((MessageBox)target).show();
                    world.overlays.addElement(target);
                    progress++;
                    if (speaker != null) {
                        world.sprites.addElement(GameResources.speakerMarker);
                        GameResources.speakerMarker.play(1, -1);
                        // The marker uses screen coordinates: the speaker's map position minus the
                        // camera plus the scene offset, moved 8 pixels right and 24 pixels up.
                        GameResources.speakerMarker.x = speaker.x - GameScreen.instance.scene.cameraX + 8 + GameScreen.instance.scene.offsetX;
                        GameResources.speakerMarker.y = speaker.y - 24 - GameScreen.instance.scene.cameraY + GameScreen.instance.scene.offsetY;
                    }
                }
                // The marker advances every tick, even when no speaker was found and the marker
                // was never added to the sprites.
                GameResources.speakerMarker.advance();
                MessageBox msg = (MessageBox)target;
                // The box closes only when handleKey reports the key press. The overlay and marker
                // are then removed again so that later dialogues can add them afresh.
                if (msg.handleKey(key, game.GameScreen.heldKeyCode())) {
                    msg.hide();
                    done = 1;
                    world.overlays.removeElement(target);
                    world.sprites.removeElement(GameResources.speakerMarker);
                }
                return;
            }
            case 2: {
                // Player choice between options; see chooseBranch.
                chooseBranch(key);
                return;
            }
            case 4: {
                // Sequence: ends once runChild reports that the last child is done.
                if (runChild(key)) {
                    done = 1;
                }
                return;
            }
            case 20: {
                if (runChild(key)) {
                    done = 1;
                }
                return;
            }
            case 5: {
                // First tick: find the actor, fix the speed, and work out how many ticks the walk
                // lasts.
                if (progress == 0) {
                    SkillSprite sprite = GameScreen.instance.scene.findActor(targetId);
                    if (sprite == null) {
                        // With no actor the node ends; the break leaves the switch and the method
                        // returns.
                        done = 1;
                        break;
                    }
                    target = sprite;
                    // A speed of 0 would divide by zero below, so it becomes 4 pixels per tick.
                    if (index == 0) {
                        index = 4;
                    }
                    // Ticks = tiles * 16 / speed, with integer division. Example: 3 tiles at speed
                    // 4 gives 48 / 4 = 12 ticks; at speed 5 it gives 9 ticks, which cover 45 of
                    // the 48 pixels.
                    limit = value << 4;
                    limit /= index;
                    sprite.setFacing(subMode);
                    // Frozen sprites keep their current animation instead of switching to walking.
                    if (!sprite.frozen) {
                        sprite.setWalking(true);
                    }
                }
                // Each tick moves the actor by speed pixels in direction mode; the walk ends once
                // progress reaches limit.
                SkillSprite p = (Hero)target;
                p.move(mode, index);
                progress++;
                if (progress < limit) break;
                // On the last tick the key state is reset, and unless the actor is frozen it faces
                // subMode and stops its walk animation.
                game.GameScreen.resetKeys();
                done = 1;
                if (!p.frozen) {
                    p.setFacing(subMode);
                    p.setWalking(false);
                }
                return;
            }
            case 6: {
                // Single tick: a missing actor is ignored, and the node still ends.
                Hero hero = GameScreen.instance.scene.findActor(mode);
                if (hero != null) {
                    hero.setFacing(subMode);
                    hero.setWalking(false);
                }
                done = 1;
                return;
            }
            case 7: {
                if (progress == 0) {
                    // First tick: turn the target into a top-left camera position and clamp it to
                    // the map.
                    GameMap map = GameScreen.instance.scene;
                    if ((mode & 0xF) == 2) {
                        Hero actor;
                        if ((actor = map.findActor(index)) != null) {
                            // Centring on an actor: x + 8 puts the middle of the 16-pixel tile at
                            // the screen centre. A missing actor makes the current camera position
                            // the target.
                            value = actor.x + 8 - game.GameScreen.centerX;
                            limit = actor.y - 8 - game.GameScreen.centerY;
                        } else {
                            value = map.cameraX;
                            limit = map.cameraY;
                        }
                    } else {
                        // Tile target example: tile 10 with centerX 88 gives 160 + 8 - 88 = 80.
                        value = (value << 4) + 8 - game.GameScreen.centerX;
                        limit = (limit << 4) + 8 - game.GameScreen.centerY;
                    }
                    // cameraMode 2 detaches the camera from any actor it was following while the
                    // pan runs.
                    GameResources.cameraMode = 2;
                    // Clamp so the view stays inside the map. Example: a 640-pixel map and a
                    // 176-pixel screen cap value at 464, and a negative value becomes 0.
                    if (value < 0) {
                        value = 0;
                    } else if (value + game.GameScreen.screenWidth > map.getPixelWidth()) {
                        value = map.getPixelWidth() - game.GameScreen.screenWidth;
                    }
                    if (limit < 0) {
                        limit = 0;
                    } else if (limit + game.GameScreen.screenHeight > map.getPixelHeight()) {
                        limit = map.getPixelHeight() - game.GameScreen.screenHeight;
                    }
                    progress++;
                }
                GameMap map = GameScreen.instance.scene;
                // The high nibble picks the movement: 1 eases in, 2 pans at targetId speed, and 3
                // sets the camera directly. Any other value never moves the camera, so the node
                // only ends if it is already in place.
                switch (mode >> 4 & 0xF) {
                    case 1: {
                        map.easeTo(value, limit);
                        break;
                    }
                    case 2: {
                        map.panTo(value, limit, targetId);
                        break;
                    }
                    case 3: {
                        map.cameraX = value;
                        map.cameraY = limit;
                    }
                }
                // The node ends only when both coordinates match exactly; with target kind 2 and
                // subMode 1, the camera then locks onto the actor.
                if (map.cameraY == limit && map.cameraX == value) {
                    if ((mode & 0xF) == 2 && subMode == 1) {
                        Hero target;
                        if ((target = map.findActor(index)) != null) {
                            GameResources.cameraMode = 1;
                            GameResources.cameraTarget = target;
                        }
                    }
                    done = 1;
                }
                return;
            }
            case 8: {
                // Single tick: camera mode 1 makes the camera follow the actor; a missing actor
                // leaves the camera as it was.
                done = 1;
                Hero p;
                if ((p = GameScreen.instance.scene.findActor(mode)) != null) {
                    GameResources.cameraMode = 1;
                    GameResources.cameraTarget = p;
                }
                return;
            }
            case 9: {
                // Same map: move the leader in place, turning tiles into pixels by shifting 4
                // (tile 5 becomes 80). A missing object leaves the leader where it is.
                if (value == -1 || value == GameScreen.instance.scene.mapId) {
                    if (limit == 0) {
                        world.party[0].x = extra << 4;
                        world.party[0].y = extra2 << 4;
                    } else {
                        MapObject object;
                        if ((object = GameScreen.instance.scene.findActorById(targetId)) != null) {
                            world.party[0].x = object.getCellX() << 4;
                            world.party[0].y = object.getCellY() << 4;
                        }
                    }
                } else {
                    // Other map: record the spawn point or target object for the map change, then
                    // end the whole script through the root.
                    if (limit == 0) {
                        GameScreen.instance.setSpawnPoint(value, extra, extra2);
                    } else {
                        GameScreen.instance.setTargetObject(value, targetId);
                    }
                    getRoot().done = 1;
                }
                done = 1;
                return;
            }
            case 10: {
                // progress 0 starts the animation, 1 waits for it, and any higher value does
                // nothing.
                switch (progress) {
                    case 0: {
                        SkillSprite hero = GameScreen.instance.scene.findActor(targetId);
                        // The actor must exist and have a frame set; otherwise the node ends at
                        // once.
                        if (hero != null && hero.getFrameSet() != null) {
                            target = hero;
                            hero.play(index, mode);
                            // play gave no player, so there is nothing to wait for.
                            if (hero.player == null) {
                                done = 1;
                                return;
                            }
                            // A value of 1 mirrors the animation.
                            if (value == 1) {
                                hero.player.setFlipped(true);
                            } else {
                                hero.player.setFlipped(false);
                            }
                            progress++;
                            // A mode of -1 is passed to play as-is, and the node finishes at
                            // once without waiting for the animation.
                            if (mode != -1) break;
                            done = 1;
                            break;
                        }
                        done = 1;
                        return;
                    }
                    case 1: {
                        break;
                    }
                    default:
                        return;
                }
                SkillSprite hero = (Hero)target;
                // When the animation goes idle the node ends. Unless limit is 1, extra2 is then
                // started with a loop count of -1, but only if the player is missing or not
                // already looping.
                if (hero.isIdle()) {
                    done = 1;
                    progress++;
                    if (limit != 1) {
                        if (hero.player == null || hero.player.getLoopCount() != -1) {
                            hero.play(extra2, -1);
                        }
                    }
                }
                return;
            }
            case 12: {
                // value 1 stores subMode and value 2 adds it, after subMode goes through
                // toSignedByte; any other value changes nothing.
                switch (value) {
                    case 1: {
                        world.setVariable(mode, GraphicsUtil.toSignedByte(subMode));
                        break;
                    }
                    case 2: {
                        world.addVariable(mode, GraphicsUtil.toSignedByte(subMode));
                    }
                }
                // These special cases test mode and subMode whatever value is. Variable 100 with
                // operand 1 swaps the leader to the "r87" frame set and turns following off;
                // operand 2 restores "r0_0". Variable 110 with operand 1 renames the first reserve
                // unit and the leader.
                if (mode == 100 && subMode == 1) {
                    GameScreen.pendingCutscene = true;
                    world.party[0].setFrameSet(SpriteSet.load("r87"));
                    world.party[0].setAnimation(0);
                    world.party[0].setWalking(true);
                    world.followEnabled = false;
                }
                if (mode == 100 && subMode == 2) {
                    GameScreen.pendingCutscene = false;
                    world.party[0].setFrameSet(SpriteSet.load("r0_0"));
                    world.party[0].refreshAppearance();
                    world.party[0].setAnimation(0);
                    world.party[0].setWalking(true);
                }
                if (mode == 110 && subMode == 1) {
                    GameScreen.instance.reserveUnits[0].name = TipTexts.passThrough("\u8042\u5b50\u8f69");
                    GameScreen.instance.party[0].name = TipTexts.passThrough("\u8042\u5b50\u8f69");
                }
                done = 1;
                return;
            }
            case 14: {
                // The node ends on this tick whether or not the object exists.
                done = 1;
                MonsterUnit p;
                if ((p = GameScreen.instance.scene.findActorById(targetId)) != null) {
                    // Bits of mode: bit 0 visible, bit 1 walkThrough, bit 2 active.
                    p.visible = (mode & 1) != 0;
                    p.walkThrough = (mode >> 1 & 1) != 0;
                    p.active = (mode >> 2 & 1) != 0;
                    // A new, non-empty resource name that differs from the current one clears the
                    // object's graphics, so the load below uses the new name.
                    if (name != null && !name.equals("") && p.resName != null && !p.resName.equals(name)) {
                        p.clear();
                        p.resName = name;
                    }
                    // Visible objects without graphics load them; frozen ones then show animation
                    // 0 and others a standing pose. Hidden objects drop their graphics.
                    if (p.visible) {
                        if (p.getFrameSet() == null) {
                            p.loadFrameSet();
                            if (p.frozen) {
                                p.setAnimation(0);
                            } else {
                                p.setWalking(false);
                            }
                        }
                    } else if (!p.visible) {
                        p.clear();
                    }
                    // Tile to pixel, and the home tile follows: e.g. index 5 gives x 80 and homeX
                    // 5.
                    if (index != -1) {
                        p.x = index << 4;
                        p.homeX = p.x / 16;
                    }
                    if (extra2 != -1) {
                        p.y = extra2 << 4;
                        p.homeY = p.y / 16;
                    }
                    // A trigger of 4 and a state of 2 mean leave unchanged; the ranges apply only
                    // when the new state is 1.
                    if (subMode != 4) {
                        p.trigger = subMode;
                    }
                    if (extra != 2) {
                        p.state = extra;
                        if (extra == 1) {
                            p.rangeX = (short)value;
                            p.rangeY = (short)limit;
                        }
                    }
                }
                return;
            }
            case 15: {
                done = 1;
                Hero p;
                // Unknown unit ids are ignored.
                if ((p = world.getReserveUnit(targetId)) != null) {
                    p.applyChange(mode, subMode, index);
                }
                return;
            }
            case 16: {
                switch (progress) {
                    // The test runs once, on the first tick; a false result ends the node without
                    // running the children.
                    case 0: {
                        int actual = -1;
                        switch (mode) {
                            case 0: {
                                actual = world.getVariable(subMode);
                                break;
                            }
                            case 1: {
                                Hero p;
                                // A missing reserve unit ends the node as if the test had failed.
                                if ((p = world.getReserveUnit(targetId)) == null) {
                                    done = 1;
                                    return;
                                }
                                actual = p.getStat(subMode);
                            }
                        }
                        // extra selects the comparison: 0 greater, 1 equal, 2 less
                        int result = 0;
                        switch (extra) {
                            case 0: {
                                result = actual > value ? 1 : 0;
                                break;
                            }
                            case 1: {
                                result = actual == value ? 1 : 0;
                                break;
                            }
                            case 2: {
                                result = actual < value ? 1 : 0;
                            }
                        }
                        // Example: extra 0, value 5 and a subject holding 7 gives 7 > 5, so the
                        // children run from the next tick.
                        if (result == 0) {
                            done = 1;
                            return;
                        }
                        progress = 1;
                        return;
                    }
                    case 1: {
                        // After a passed test, the children run in order until the last one
                        // finishes.
                        if (!runChild(key)) return;
                        done = 1;
                        return;
                    }
                }
                return;
            }
            case 17: {
                // Parallel group; see stepChildren.
                stepChildren(key);
                return;
            }
            case 18: {
                if (runChild(key)) {
                    done = 1;
                }
                return;
            }
            case 19: {
                if (runChild(key)) {
                    done = 1;
                }
                return;
            }
            case 24: {
                // Ends the whole script by marking the root, then itself.
                getRoot().done = 1;
                done = 1;
                return;
            }
            case 26: {
                switch (mode) {
                    case 0: {
                        // mode 0 shows a Toast with -1L as its duration argument, mode 1 a
                        // TypewriterPanel; other modes show nothing, and the node still ends.
                        new Toast(name, -1L).run();
                        break;
                    }
                    case 1: {
                        new TypewriterPanel(name).run();
                    }
                }
                done = 1;
                return;
            }
            case 27: {
                if (runChild(key)) {
                    done = 1;
                }
                return;
            }
            case 28: {
                // Marks the parent and grandparent done, so the enclosing branch and its container
                // stop too, and relies on both existing. Example: a 28 inside a 19 branch under a
                // battle ends the branch and the battle.
                done = 1;
                ActionNode r = parent;
                r.done = 1;
                r = parent.parent;
                r.done = 1;
                return;
            }
            case 29: {
                done = 1;
                return;
            }
            case 31: {
                // The first tick runs the battle; later ticks run the chosen branch.
                if (progress == 0) {
                    Enemy[] sprites;
                    // All four ids go to loadEnemies together. A null result skips the battle, and
                    // the node ends.
                    if ((sprites = GameResources.loadEnemies(new int[]{targetId, index, value, limit})) != null) {
                        // Bit 0 of extra allows fleeing, bit 1 allows losing.
                        boolean canFlee = (extra & 1) != 0;
                        BattleScene battle;
                        boolean canLose = (extra & 2) != 0;
                        (battle = new BattleScene(sprites, subMode, extra2, canFlee, canLose)).run();
                        // Result 2 in a battle that may not be lost aborts the scene and stops this
                        // branch.
                        if (!canLose && battle.battleResult == 2) {
                            world.abortRequested = true;
                            done = 1;
                            break;
                        }
                        // Result 1 selects the type 19 branch; any other result selects the type
                        // 20 branch.
                        value = battle.battleResult == 1 ? 1 : 0;
                    } else {
                        done = 1;
                    }
                    // progress moves on even after a failed load, but done is already set, so the
                    // branch never runs.
                    progress++;
                    break;
                }
                // checkBranch decides on every tick from the stored value.
                if (checkBranch(value == 1, key)) {
                    done = 1;
                }
                return;
            }
            case 32: {
                switch (progress) {
                    case 0: {
                        GameMap map = GameScreen.instance.scene;
                        Hero sprite;
                        // A missing actor ends the node.
                        if ((sprite = map.findActor(targetId)) == null) {
                            done = 1;
                        } else {
                            byte[] path;
                            // With no path the actor is placed on the destination tile, faces
                            // mode, and the node ends. Otherwise the path becomes walk steps at
                            // speed subMode, stored as this node's children.
                            if ((path = map.findPath(sprite.getCellX(), sprite.getCellY(), index, value)) == null) {
                                sprite.x = index << 4;
                                sprite.y = value << 4;
                                sprite.setFacing(mode);
                                sprite.setWalking(false);
                                done = 1;
                            } else {
                                target = sprite;
                                children = createRunActions(path, sprite, subMode);
                            }
                        }
                        // A direct placement ends here on the first tick, with progress still 0.
                        if (isDone()) return;
                        progress++;
                        break;
                    }
                    case 1: {
                        break;
                    }
                    default:
                        return;
                }
                if (runChild(key)) {
                    ((SkillSprite)target).setFacing(mode);
                    ((SkillSprite)target).setWalking(false);
                    // After the last step the actor faces mode, stops walking, and the key state
                    // is reset.
                    game.GameScreen.resetKeys();
                    done = 1;
                }
                return;
            }
            case 34: {
                // Single tick.
                GameResources.playMusic(mode, subMode, GameResources.volumeIndex);
                done = 1;
                return;
            }
            case 35: {
                changeParty();
                return;
            }
            case 36: {
                // Single tick.
                world.applyItemChange(targetId, mode, index);
                done = 1;
                return;
            }
            case 37: {
                // First tick: load the event script; if none is found the node ends.
                if (progress == 0) {
                    progress++;
                    ActionNode script;
                    if ((script = GameScreen.instance.scene.getEvent(mode, world)) == null) {
                        done = 1;
                        break;
                    }
                    // The script runs as the only child, one tick at a time.
                    children = new ActionNode[]{script};
                }
                if (runChild(key)) {
                    done = 1;
                }
                return;
            }
            case 38: {
                // When the chest needs item 1516 and ServiceMenu.treasureUnlocked is false, the
                // player must hold that item.
                if (mode == 1 && !ServiceMenu.treasureUnlocked) {
                    int items;
                    // Without it, the player may buy it in a trade screen. After a purchase the
                    // node returns without ending, so the next tick repeats this block and then
                    // asks to use the item.
                    if ((items = GameScreen.instance.countItemType(1516)) <= 0) {
                        new Toast(TipTexts.passThrough("\u94a5\u5319\u4e0d\u8db3,\u662f\u5426\u8d2d\u4e70?"), -1L).run();
                        if (ChoiceDialog.confirm(true)) {
                            TradeScreen tradeScreen = new TradeScreen(new int[]{1516}, true);
                            WidgetWindow panel = new WidgetWindow(tradeScreen, game.GameScreen.offsetX, game.GameScreen.offsetY, game.GameScreen.logicalWidth, game.GameScreen.logicalHeight);
                            panel.background = GraphicsUtil.loadImage("/bg.png");
                            panel.run();
                            if (GameScreen.instance.countItemType(1516) <= 0) {
                                done = 1;
                                break;
                            }
                            return;
                        } else {
                            done = 1;
                            break;
                        }
                    }
                    new Toast(TipTexts.passThrough("\u4f7f\u7528\u94a5\u5319\u6253\u5f00\u5b9d\u7bb1?"), 2000L).run();
                    if (ChoiceDialog.confirm(true)) {
                        // One item 1516 is used up; mode becomes 0, so later ticks skip this step.
                        GameScreen.instance.setItemCount(1516, items - 1);
                        mode = 0;
                    } else {
                        done = 1;
                        break;
                    }
                }
                int result;
                // A non-zero result from checkItemChange is an error code and aborts the chest.
                // Note that this call repeats on every tick the node runs.
                if ((result = GameScreen.instance.checkItemChange(targetId, index)) != 0) {
                    new Toast(GameScreen.getErrorMessage(result), -1L).run();
                    done = 1;
                    break;
                }
                // The chest actor comes from the static runningEventId, which must be set before
                // this node runs.
                MonsterUnit chest = GameScreen.instance.scene.findActorById(runningEventId);
                if (chest == null) {
                    done = 1;
                    break;
                }
                // progress 0 or 1 starts the chest's open animation and moves to 2; the following
                // tick grants the reward, so opening takes two ticks.
                switch (progress) {
                    case 0: 
                    case 1: {
                        chest.play(1, 0);
                        progress = 2;
                        break;
                    }
                    case 2: {
                        StringBuffer text = new StringBuffer();
                        // -1 adds index money, and -2 only builds the message. Any other id is
                        // looked up and added to the inventory with count index; an unknown id
                        // only builds a message.
                        if (targetId == -1) {
                            world.addMoney(index);
                            text.append(TipTexts.passThrough("\u5f97\u5230\u91d1\u94b1")).append(index);
                        } else if (targetId == -2) {
                            text.append(TipTexts.passThrough("\u5f97\u5230\u6f5c\u80fd")).append(index);
                        } else {
                            Skill item = null;
                            if ((item = GameResources.findEntryById(targetId)) == null) {
                                text.append(TipTexts.passThrough("\u65e0"));
                            } else {
                                world.addItemToInventory(item, index);
                                text.append(TipTexts.passThrough("\u5f97\u5230")).append(item.getName()).append(index).append(TipTexts.passThrough("\u4e2a"));
                            }
                        }
                        new Toast(text.toString(), 3000L).run();
                        // The chest object is made inactive once its reward is given.
                        chest.active = false;
                        done = 1;
                    }
                }
                return;
            }
            case 39: {
                if (progress == 0) {
                    // First tick: create the sprite from name, start its animation, and add it to
                    // the drawn sprites.
                    SkillSprite sprite = new SkillSprite(name);
                    sprite.loadFrameSet();
                    sprite.loadFrameSet();
                    sprite.play(mode, subMode);
                    // No player means nothing to show, so the node ends.
                    if (sprite.player == null) {
                        done = 1;
                        break;
                    }
                    target = sprite;
                    world.sprites.addElement(sprite);
                    sprite.visible = true;
                    if (extra == 0) {
                        GameMap map;
                        if ((map = GameScreen.instance.scene) == null) {
                            done = 1;
                            break;
                        }
                        // extra 0 turns map coordinates into screen ones by subtracting the
                        // camera; extra 1 uses them as screen coordinates; other values leave the
                        // sprite's own position.
                        sprite.x = index - map.cameraX;
                        sprite.y = value - map.cameraY;
                    } else if (extra == 1) {
                        sprite.x = index;
                        sprite.y = value;
                    }
                    progress++;
                    break;
                }
                SkillSprite p = (SkillSprite)target;
                // Later ticks animate the sprite until it is idle, then remove it.
                p.advance();
                if (!p.isIdle()) return;
                done = 1;
                world.sprites.removeElement(p);
                target = null;
                return;
            }
            case 40: {
                // done is set before the menu, so every path ends the node on this tick.
                done = 1;
                ChoiceDialog cd = new ChoiceDialog(buyMenuItems, 4, 1, true);
                cd.run();
                // A non-zero result or the leave option does nothing further.
                if (cd.getResult() != 0) break;
                String text;
                if ((text = cd.getSelectedText()).equals(TipTexts.passThrough("\u8d2d\u4e70"))) {
                    if (target == null) break;
                    // Buy opens a trade screen over the item ids kept in target.
                    TradeScreen tradeScreen = new TradeScreen((int[])target, true);
                    WidgetWindow panel = new WidgetWindow(tradeScreen, game.GameScreen.offsetX, game.GameScreen.offsetY, game.GameScreen.logicalWidth, game.GameScreen.logicalHeight);
                    panel.background = GraphicsUtil.loadImage("/bg.png");
                    panel.run();
                    break;
                }
                if (!text.equals(TipTexts.passThrough("\u5356\u51fa"))) break;
                // Sell opens the sell panel in the same window layout.
                SellPanel sv = new SellPanel();
                WidgetWindow panel = new WidgetWindow(sv, game.GameScreen.offsetX, game.GameScreen.offsetY, game.GameScreen.logicalWidth, game.GameScreen.logicalHeight);
                panel.background = GraphicsUtil.loadImage("/bg.png");
                panel.run();
                return;
            }
            case 41: {
                done = 1;
                return;
            }
            case 42: {
                setFollowing();
                return;
            }
            case 43: {
                if (progress == 0) {
                    // The item check runs once and its result is kept; 0 selects the true branch.
                    value = world.checkItemChange(targetId, index);
                    progress++;
                }
                if (checkBranch(value == 0, key)) {
                    done = 1;
                }
                return;
            }
            case 46: {
                // Requests that the scene abort, then ends.
                world.abortRequested = true;
                done = 1;
                return;
            }
            case 48: {
                // Shows the points, then offers an upload; choosing it passes the points and name
                // to runPage.
                done = 1;
                new Toast(new StringBuffer().append(TipTexts.passThrough("\u4f60\u7684\u6210\u5c31\u503c\u8fbe\u5230\u4e86:")).append(world.achievementPoints).toString(), 3000L).run();
                ChoiceDialog cd2 = new ChoiceDialog(uploadMenuItems, 4, 1, true);
                cd2.run();
                if (cd2.getResult() != 0 || !cd2.getSelectedText().equals(TipTexts.passThrough("\u4e0a\u4f20\u6210\u5c31"))) break;
                PayGateway.runPage(MainMIDlet.instance, game.GameScreen.instance, "GAME_CODE", String.valueOf(world.achievementPoints), name);
                return;
            }
            case 49: {
                boolean active = false;
                // A product already bought, or bought now and then saved, selects the true branch.
                // This check runs on every tick until the chosen branch finishes.
                if (ServiceMenu.isBought(mode)) {
                    active = true;
                } else if (ServiceMenu.buyProduct(name, mode)) {
                    active = true;
                    ServiceMenu.markBought(mode);
                    ServiceMenu.saveState();
                }
                if (checkBranch(active, key)) {
                    done = 1;
                }
                return;
            }
            case 50: {
                done = 1;
                return;
            }
            case 51: {
                done = 1;
                GameResources.noEncounter = true;
                return;
            }
            case 52: {
                done = 1;
                GameResources.noEncounter = false;
                return;
            }
            case 53: {
                // Example: targetId 30 counts up on 30 ticks and ends on the 31st; 0 ends at once.
                if (progress >= targetId) {
                    done = 1;
                    break;
                }
                progress++;
                return;
            }
            case 54: {
                // The actor is looked up on every tick.
                Hero hero = GameScreen.instance.scene.findActor(mode);
                if (progress == 0) {
                    // No rounds, or no actor, ends the node.
                    if (extra <= 0) {
                        done = 1;
                        break;
                    }
                    if (hero == null) {
                        done = 1;
                        break;
                    }
                    // value is the number of turns, four per round. index counts ticks down
                    // between turns and starts at 0, so the first turn happens at once.
                    value = extra << 2;
                    index = 0;
                }
                // Example: extra 1 and targetId 2 give 4 turns on ticks 1, 4, 7 and 10, and the
                // node ends on tick 10.
                if (index <= 0) {
                    hero.setFacing(MapObject.turn(hero.getFacing(), subMode));
                    hero.setWalking(false);
                    index = targetId;
                    progress++;
                } else {
                    index--;
                }
                if (progress >= value) {
                    done = 1;
                }
                return;
            }
            case 55: {
                done = 1;
                // Effect mode 2, with X, Y and an int duration copied into the scene.
                if (world.scene != null) {
                    world.scene.effectMode = 2;
                    world.scene.effectX = mode;
                    world.scene.effectY = subMode;
                    world.scene.effectDuration = value;
                }
                return;
            }
            case 56: {
                done = 1;
                if (world.scene != null) {
                    // Both 56 and 58 set the effect mode back to 0.
                    world.scene.effectMode = 0;
                }
                return;
            }
            case 57: {
                done = 1;
                if (world.scene != null) {
                    // Effect mode 1, with a byte duration.
                    world.scene.effectMode = 1;
                    world.scene.effectX = mode;
                    world.scene.effectY = subMode;
                    world.scene.effectDuration = extra;
                }
                return;
            }
            case 58: {
                done = 1;
                if (world.scene != null) {
                    world.scene.effectMode = 0;
                    // Moves the frame graphics translation back to the origin.
                    game.GameScreen.frameGraphics.translate(-game.GameScreen.frameGraphics.getTranslateX(), -game.GameScreen.frameGraphics.getTranslateY());
                }
                return;
            }
            case 60: {
                // The actor is looked up again on every tick.
                SkillSprite hero = GameScreen.instance.scene.findActor(mode);
                if (progress == 0) {
                    if ((hero = GameScreen.instance.scene.findActor(mode)) == null) {
                        done = 1;
                        break;
                    }
                    // Saves the current animation to restore later; targetId becomes the tick
                    // counter and index the toggle counter.
                    value = hero.currentAnimation;
                    ++progress;
                    targetId = 0;
                    index = 0;
                }
                // Every extra ticks the animation toggles: with a player present it is set to -1,
                // otherwise to the saved one. Example: subMode 4 and extra 3 toggle on ticks 3, 6,
                // 9 and 12, and the saved animation returns on tick 13.
                if (index < subMode) {
                    if (++targetId < extra) return;
                    targetId = 0;
                    if (hero.player == null) {
                        hero.setAnimation(value);
                    } else {
                        hero.setAnimation(-1);
                    }
                    ++index;
                    return;
                }
                hero.setAnimation(value);
                done = 1;
                return;
            }
            case 61: {
                done = 1;
                return;
            }
            case 62: {
                switch (value) {
                    case 0: {
                        // Kind 0 loads "/" + label + ".png" as a still image; kind 1 loads label
                        // as a sprite set and plays animation 0 with loop count 0.
                        Image img = GraphicsUtil.loadImage("/" + label + ".png");
                        new BannerPanel(name, img).run();
                        break;
                    }
                    case 1: {
                        SpriteSet spriteSet = SpriteSet.load(label);
                        Animation anim = null;
                        if (spriteSet != null && (anim = spriteSet.getAnimation(0, false)) != null) {
                            anim.setLoopCount(0);
                        }
                        new BannerPanel(name, anim).run();
                    }
                }
                // Any other kind shows nothing, and the node still ends.
                done = 1;
                return;
            }
            case 63: {
                done = 1;
                return;
            }
            case 64: {
                if (progress == 0) {
                    // First tick: both the walker and the reference actor must exist.
                    Hero actor = GameScreen.instance.scene.findActor(mode);
                    MapObject target;
                    if ((target = GameScreen.instance.scene.findActor(subMode)) == null || actor == null) {
                        done = 1;
                        break;
                    }
                    this.target = actor;
                    int tileX = target.getCellX();
                    int tileY = target.getCellY();
                    // Destination is the reference tile moved by value tiles: index 0 adds to X, 1
                    // subtracts from X, 2 adds to Y, 3 subtracts from Y. Example: reference at
                    // (4,6) with index 3 and value 2 gives (4,4).
                    switch (index) {
                        case 0: {
                            tileX += value;
                            break;
                        }
                        case 1: {
                            tileX -= value;
                            break;
                        }
                        case 2: {
                            tileY += value;
                            break;
                        }
                        case 3: {
                            tileY -= value;
                        }
                    }
                    byte[] path;
                    // With no path the walker is placed directly and the node ends this tick;
                    // otherwise the path becomes walk steps and the node continues.
                    if ((path = GameScreen.instance.scene.findPath(actor.getCellX(), actor.getCellY(), tileX, tileY)) == null) {
                        actor.x = tileX << 4;
                        actor.y = tileY << 4;
                        actor.setFacing(extra);
                        actor.setWalking(false);
                        // extra2 1 hides the actor on arrival. Monster units are also set to
                        // walkThrough and not active, on both the direct-placement path and the
                        // walking path.
                        if (extra2 == 1) {
                            actor.visible = false;
                            if (actor.kind == 1) {
                                ((MonsterUnit)actor).walkThrough = true;
                                ((MonsterUnit)actor).active = false;
                            }
                        }
                        game.GameScreen.resetKeys();
                    } else {
                        children = createRunActions(path, actor, targetId);
                        ++progress;
                        break;
                    }
                } else {
                    // Later ticks run the steps; after the last one the walker faces extra and
                    // stops.
                    if (!runChild(key)) return;
                    SkillSprite sprite = (SkillSprite)target;
                    sprite.setFacing(extra);
                    sprite.setWalking(false);
                    if (extra2 == 1) {
                        sprite.visible = false;
                        if (sprite.kind == 1) {
                            ((MonsterUnit)sprite).walkThrough = true;
                            ((MonsterUnit)sprite).active = false;
                        }
                    }
                }
                // Reached only after a direct placement or after the last walk step.
                done = 1;
                return;
            }
            case 65: {
                SkillSprite face;
                if (progress == 0) {
                    MapObject actor;
                    // First tick: a missing actor or icon frame set ends the node.
                    if ((actor = GameScreen.instance.scene.findActor(mode)) == null) {
                        done = 1;
                        break;
                    }
                    face = new SkillSprite("r_face");
                    face.loadFrameSet();
                    if (face.getFrameSet() == null) {
                        done = 1;
                        break;
                    }
                    world.sprites.addElement(face);
                    target = face;
                    face.play(subMode, 0);
                    // The icon is placed in screen coordinates, 8 pixels right of and 32 pixels
                    // above the actor.
                    face.x = actor.x - GameScreen.instance.scene.cameraX + 8 + GameScreen.instance.scene.offsetX;
                    face.y = actor.y - 32 - GameScreen.instance.scene.cameraY + GameScreen.instance.scene.offsetY;
                    ++progress;
                }
                face = (SkillSprite)target;
                // Later ticks animate the icon until it is idle, then remove it.
                face.advance();
                if (!face.isIdle()) return;
                done = 1;
                world.sprites.removeElement(target);
                target = null;
                return;
            }
            case 66: {
                storeQuestHints();
                return;
            }
            case 67: {
                // Adds targetId through clampAdd with 1000 and 0, and stores the result as a
                // short.
                world.achievementPoints = (short)GraphicsUtil.clampAdd(world.achievementPoints, targetId, 1000, 0);
                done = 1;
                return;
            }
            case 68: {
                done = 1;
                new Toast(new StringBuffer().append(TipTexts.passThrough("\u4f60\u7684\u6210\u5c31\u503c\u8fbe\u5230\u4e86:")).append(world.achievementPoints).toString(), 3000L).run();
                return;
            }
            case 69: {
                done = 1;
                int result;
                // Both changes are checked before either is made: first the removal as a negative
                // amount, then the addition. A negative result shows an error and leaves the
                // inventory as it was.
                if ((result = world.checkItemChange(targetId, -index)) < 0) {
                    new Toast(GameScreen.getErrorMessage(result), 2000L).run();
                    break;
                }
                if ((result = world.checkItemChange(value, extra2)) < 0) {
                    new Toast(GameScreen.getErrorMessage(result), 2000L).run();
                    break;
                }
                // Then index of item targetId is removed and extra2 of item value is added.
                world.removeItemByTypeId(targetId, index);
                world.addItem(value, extra2);
                return;
            }
            case 70: {
                done = 1;
                // Save menu: only the save option writes the game and shows a confirmation.
                ChoiceDialog cd3 = new ChoiceDialog(saveMenuItems, 4, 1, true);
                cd3.run();
                if (cd3.getResult() != 0 || !cd3.getSelectedText().equals(TipTexts.passThrough("\u5b58\u6863"))) return;
                GameResources.saveGame(world);
                new Toast(TipTexts.passThrough("\u5b58\u6863\u6210\u529f"), 2000L).run();
                return;
            }
            case 71: {
                done = 1;
                return;
            }
            case 72: {
                if (progress == 0) {
                    // Rolled once and kept in limit, so the branch choice stays fixed on later
                    // ticks. Example: value 30 succeeds when the roll is 30 or less.
                    limit = GraphicsUtil.randomInt(100) <= value ? 1 : 0;
                    progress = 1;
                }
                if (checkBranch(limit == 1, key)) {
                    done = 1;
                }
                return;
            }
            case 73: {
                done = 1;
                Skill use;
                Hero hero;
                // Only skill entries of type 6, 7, 8 or 9 are linked, and only for an existing
                // reserve unit extra.
                if ((use = GameResources.findEntryById(value)) != null && (use.type == 6 || use.type == 8 || use.type == 9 || use.type == 7) && (hero = world.getReserveUnit(extra)) != null) {
                    hero.tryLinkPair(use);
                }
                return;
            }
            case 74: {
                done = 1;
                return;
            }
            case 75: {
                // Sets the event double-drop flag on the game screen.
                GameScreen.instance.eventDoubleDrop = true;
                done = 1;
                return;
            }
            case 76: {
                done = 1;
                // Contest: a prompt, a menu, and, on the join option, an upload followed by a
                // result toast.
                new Toast(TipTexts.passThrough("\u4e0a\u4f20\u6e38\u620f\u6570\u636e,\u548c\u6240\u6709\u73a9\u5bb6\u4e00\u8f83\u9ad8\u4e0b?"), 3000L).run();
                ChoiceDialog cd3 = new ChoiceDialog(contestMenuItems, 4, 1, true);
                cd3.run();
                if (cd3.getResult() != 0 || !cd3.getSelectedText().equals(TipTexts.passThrough("\u53c2\u4e0e\u7ade\u4e89"))) return;
                if (uploadGameData()) {
                    new Toast(TipTexts.passThrough("\u4e0a\u4f20\u6210\u529f"), 2000L).run();
                } else {
                    new Toast(TipTexts.passThrough("\u4e0a\u4f20\u5931\u8d25"), 2000L).run();
                }
                return;
            }
            case 77: {
                recordTask();
                return;
            }
            case 78: {
                // Loads the image once; overlayX starts half the image width to the left of the
                // screen's left edge.
                if (GameScreen.instance.overlayImage == null && !GameScreen.instance.hasOverlay) {
                    GameScreen.instance.hasOverlay = true;
                    GameScreen.instance.overlayImage = GraphicsUtil.loadImage(name + ".png");
                    GameScreen.instance.overlayX = -GameScreen.instance.overlayImage.getWidth() / 2;
                }
                // Slides 2 pixels per tick until it reaches the middle of the screen, then counts
                // 30 ticks of holding. Example: a 100-pixel image on a 176-pixel screen starts at
                // -50, reaches 88 after 69 ticks, then holds for 30 more.
                if (GameScreen.instance.overlayX < game.GameScreen.screenWidth / 2) {
                    GameScreen.instance.overlayX += 2;
                } else if (GameScreen.instance.overlayX >= game.GameScreen.screenWidth / 2) {
                    GameScreen.instance.overlayX = game.GameScreen.screenWidth / 2;
                    ++progress;
                }
                if (progress >= 30) {
                    done = 1;
                }
                return;
            }
            case 79: {
                done = 1;
                // Clears the overlay so a later opcode 78 loads its image afresh.
                GameScreen.instance.hasOverlay = false;
                GameScreen.instance.overlayImage = null;
                return;
            }
            default: {
                // Unknown opcodes, and types without a case here such as 3 and 25, end on their
                // first tick.
                done = 1;
            }
        }
    }

    private void recordTask() {
        done = 1;
        // value 1 marks the task completed.
        boolean completed = value == 1;
        // The task id in limit is also a game variable, set to the flag in extra.
        GameScreen.instance.setVariable((byte)limit, (byte)extra);
        TaskEntry entry = new TaskEntry();
        entry.taskId = (byte)limit;
        entry.flag = (byte)extra;
        entry.title = name;
        entry.body = label;

        Vector list;
        // Task ids 41 to 60 live in pendingTasks. Completing one removes its entry, and any other
        // update replaces or appends it.
        if (limit >= 41 && limit <= 60) {
            list = GameScreen.instance.pendingTasks;
            // A completed id that is not yet listed falls through the loop and is appended, as any
            // new id is.
            for (int i = 0; i < list.size(); ++i) {
                TaskEntry e;
                if ((e = (TaskEntry)list.elementAt(i)) == null) continue;
                if (e.taskId != limit) continue;
                if (completed) {
                    list.removeElementAt(i);
                    return;
                }
                list.setElementAt(entry, i);
                return;
            }
            list.addElement(entry);
            return;
        }
        // Other ids live in tasks. An existing entry is replaced, with its body swapped for a
        // fixed text when completed; a new id is appended with its own body, even when completed.
        list = GameScreen.instance.tasks;
        for (int i = 0; i < list.size(); ++i) {
            TaskEntry e;
            if ((e = (TaskEntry)list.elementAt(i)) == null) continue;
            if (e.taskId != limit) continue;
            if (completed) {
                entry.body = TipTexts.passThrough("\u5df2\u5b8c\u6210");
            }
            list.setElementAt(entry, i);
            return;
        }
        list.addElement(entry);
    }

    private static boolean uploadGameData() {
        String url = "http://scores.example:8081/portal/gameupdata?";
        String[] account = null;
        // Builds a form-encoded POST from fourteen numbered values and reports whether the reply
        // carries respCode 200.
        Hashtable headerTable = new Hashtable();
        headerTable.put("Content-Type", "application/x-www-form-urlencoded");
        // The account data comes from PayGateway after startPage; account[2] becomes the k
        // parameter.
        PayGateway.startPage(MainMIDlet.instance, game.GameScreen.instance, "GAME_CODE");
        account = PayGateway.getAccountInfo();
        // Redraws the screen stack onto the frame graphics before the upload starts.
        Screen.drawStack(game.GameScreen.frameGraphics);
        // Sum of the inventory sizes of all reserve units.
        int totalItemCount = 0;
        for (int i = 0; i < GameScreen.instance.reserveUnits.length; i++) {
            totalItemCount += GameScreen.instance.reserveUnits[i].getInventory().size();
        }
        // Variable ids handed to the two mask helpers for entries 7 and 8.
        int[] taskVars = new int[]{11, 13, 14, 15, 16, 18, 19, 21, 25};
        int[] endingVars = new int[]{41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 53};
        // Each entry is a {id:n,value:"..."} text; entry 3 divides the summed play time by 1000.
        String p1 = new StringBuffer().append("{id:1,value:\"").append(GameScreen.instance.achievementPoints).append("\"").append("}").toString();
        String p2 = new StringBuffer().append("{id:2,value:\"").append(Hero.averageLevel(GameScreen.instance.reserveUnits)).append("\"").append("}").toString();
        String p3 = new StringBuffer().append("{id:3,value:\"").append((GameResources.playTime + GameResources.elapsedSinceStart()) / 1000L).append("\"").append("}").toString();
        String p4 = new StringBuffer().append("{id:4,value:\"").append(totalItemCount).append("\"").append("}").toString();
        String p5 = new StringBuffer().append("{id:5,value:\"").append(GameScreen.instance.getVariable(2)).append("\"").append("}").toString();
        String p6 = new StringBuffer().append("{id:6,value:\"").append(GameScreen.instance.getCompletionPercent()).append("\"").append("}").toString();
        String p7 = new StringBuffer().append("{id:7,value:\"").append(GameScreen.instance.getCompletedTaskMask(taskVars)).append("\"").append("}").toString();
        String p8 = new StringBuffer().append("{id:8,value:\"").append(GameScreen.instance.getPendingTaskMask(endingVars)).append("\"").append("}").toString();
        String p9 = new StringBuffer().append("{id:9,value:\"").append(GameScreen.getUnlockPercent()).append("\"").append("}").toString();
        String p10 = new StringBuffer().append("{id:10,value:\"").append(GameScreen.getUnlockedMask()).append("\"").append("}").toString();
        String p11 = new StringBuffer().append("{id:11,value:\"").append(GameScreen.sessionCount).append("\"").append("}").toString();
        String p12 = new StringBuffer().append("{id:12,value:\"").append(GameScreen.sessionFlag).append("\"").append("}").toString();
        String p13 = new StringBuffer().append("{id:13,value:\"").append(GameScreen.sessionMark).append("\"").append("}").toString();
        String p14 = new StringBuffer().append("{id:14,value:\"").append(GameResources.killCount).append("\"").append("}").toString();
        // The entries are joined in id order into one bracketed array.
        String dataArray = new StringBuffer().append("[").append(p1).append(",").append(p2).append(",").append(p3).append(",").append(p4).append(",").append(p5).append(",").append(p6).append(",").append(p7).append(",").append(p8).append(",").append(p9).append(",").append(p10).append(",").append(p11).append(",").append(p12).append(",").append(p13).append(",").append(p14).append("]").toString();
        // Body format: k=account[2]&data=<array>&gc=GAME_CODE, encoded as UTF-8 below.
        String sendContent = new StringBuffer().append("k=").append(account[2]).append("&data=").append(dataArray).append("&gc=").append("GAME_CODE").toString();
        byte[] body = null;
        try {
            body = sendContent.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The streams only copy body into postData, and they are closed in finally whether or not
        // the write fails.
        ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
        OutputStream outStream = new DataOutputStream(bOutputStream);
        byte[] postData;
        try {
            outStream.write(body);
            postData = bOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            GraphicsUtil.closeOutputStream(bOutputStream);
            GraphicsUtil.closeOutputStream(outStream);
        }
        HttpRequest request = new HttpRequest(url, "POST", postData, headerTable);
        Hashtable resultTable;
        // The send is first tried with true; any exception retries it once with false, and a
        // second failure returns false.
        try {
            resultTable = HttpRequest.send(request, true, null);
        } catch (Exception e) {
            try {
                resultTable = HttpRequest.send(request, false, null);
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
        }
        // Success needs a respCode key that parses to 200; a missing table, a missing key or an
        // unparsable value gives false.
        if (resultTable != null && resultTable.containsKey("respCode")) {
            try {
                if (Integer.parseInt(resultTable.get("respCode").toString()) != 200) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Advances all children together and finishes once every child is done.
     */
    private void stepChildren(int key) {
        switch (progress) {
            case 0: {
                // No children ends the group at once.
                if (children == null || children.length == 0) {
                    done = 1;
                    return;
                }
                // Every child advances on the same tick; children already done return at once from
                // advance.
                for (int i = 0; i < children.length; i++) {
                    children[i].advance(key);
                }
                // The group ends only when all children are done; progress then moves past 0, so
                // later calls return at once.
                for (int i = 0; i < children.length; i++) {
                    if (children[i].isDone()) continue;
                    return;
                }
                done = 1;
                progress++;
                return;
            }
            default:
                return;
        }
    }

    /**
     * Runs the type 19 child when the condition holds, else the type 20 child.
     */
    private boolean checkBranch(boolean condition, int key) {
        // Exactly two children are required; null or any other count counts as finished.
        if (children == null || children.length != 2) return true;
        // The first child whose type fits the condition runs: 19 when true, 20 when false.
        // Example: children [20, 19] with a true condition skip index 0 and run index 1. The
        // result is that child's done state.
        for (int i = 0; i < children.length; ++i) {
            if (children[i].opcode == 19 && condition) {
                children[i].advance(key);
                return children[i].isDone();
            }
            if (children[i].opcode != 20 || condition) continue;
            children[i].advance(key);
            return children[i].isDone();
        }
        // No fitting child counts as finished.
        return true;
    }

    private void setFollowing() {
        done = 1;
        // mode 1 turns following on; any other value turns it off without moving the party.
        world.followEnabled = mode == 1;
        if (world.followEnabled) {
            int i = 1;
            // Followers from index 1 on are stacked on the leader's pixel position with its
            // facing, standing still.
            while (i < world.party.length) {
                Hero p = world.party[i];
                p.x = world.party[0].x;
                p.y = world.party[0].y;
                p.setFacing(world.party[0].getFacing());
                p.setWalking(false);
                ++i;
            }
        }
    }

    public final byte[] serialize() {
        ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(bOutputStream);
        try {
            // Always writes the dialogue layout that read's case 1 expects, whatever the opcode,
            // so reading the output back yields a dialogue node.
            dataStream.writeByte(1);
            dataStream.writeUTF(name == null ? "" : name);
            // index goes out through toSignedByte and read takes it back with unsignedByte; null
            // texts are written as empty strings.
            dataStream.writeByte(GraphicsUtil.toSignedByte(index));
            dataStream.writeByte(targetId);
            // label and mode are written under the same flag bits that read tests, so the two
            // layouts line up.
            if ((targetId & 0x01) != 0) {
                dataStream.writeUTF(label == null ? "" : label);
            }
            if ((targetId & 0x02) != 0) {
                dataStream.writeByte(mode);
            }
            dataStream.writeByte(subMode);
            dataStream.writeByte(extra);
            return bOutputStream.toByteArray();
        } catch (IOException e) {
            // An IOException leaves as an unchecked throw through sneakyThrow.
            throw ActionNode.<RuntimeException>sneakyThrow(e);
        } finally {
            GraphicsUtil.closeOutputStream(bOutputStream);
            GraphicsUtil.closeOutputStream(dataStream);
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception is thrown without a throws clause at
        // the caller; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    private void changeParty() {
        done = 1;
        Hero hero;
        // An unknown unit id ends the node with no change.
        if ((hero = world.getReserveUnit(mode)) == null) {
            return;
        }
        // subMode 0 adds the unit and 1 removes it; other values return before the followers are
        // moved.
        switch (subMode) {
            case 0: {
                world.addToParty(hero);
                break;
            }
            case 1: {
                world.removeFromParty(hero);
                break;
            }
            default: {
                return;
            }
        }
        // Followers snap to the pixel start of the leader's tile (getCellX shifted by 4), while
        // setFollowing copies the leader's exact pixel position.
        int i = 1;
        while (i < world.party.length) {
            Hero member = world.party[i];
            member.x = world.party[0].getCellX() << 4;
            member.y = world.party[0].getCellY() << 4;
            member.setFacing(world.party[0].getFacing());
            member.setWalking(false);
            ++i;
        }
    }

    /**
     * Lets the player pick one child by its name, then runs the picked child's sub-actions.
     */
    private void chooseBranch(int key) {
        switch (progress) {
            case 0: {
                // No options ends the node.
                if (children == null || children.length <= 0) {
                    done = 1;
                } else {
                    // The option captions are the children's names; the dialog's selected index
                    // picks one.
                    String[] labels = new String[children.length];
                    for (int i = 0; i < children.length; ++i) {
                        labels[i] = children[i].name;
                    }
                    ChoiceDialog cd;
                    (cd = new ChoiceDialog(labels, 4, 0, false)).run();
                    int choice = cd.getSelectedIndex();
                    if (children != null && children.length > 0) {
                        if (choice >= 0 && choice < children.length) {
                            // The node's own children are replaced by the chosen option's
                            // children, so progress 1 runs them as a sequence. An index out of
                            // range leaves null, which ends the node on the next tick.
                            children = children[choice].children;
                        } else {
                            children = null;
                        }
                    }
                    ++progress;
                }
                return;
            }
            case 1: {
                if (runChild(key)) {
                    done = 1;
                }
                return;
            }
        }
    }

    private boolean runChild(int key) {
        // A null or empty list counts as finished.
        if (children == null || children.length == 0) {
            return true;
        }
        // childIndex persists across ticks and never goes back, so each child runs only once.
        if (childIndex >= children.length) return true;
        ActionNode child;
        // A null entry is skipped, and that uses up this tick.
        if ((child = children[childIndex]) == null) {
            ++childIndex;
            return false;
        }
        // One child advances per tick, and when it finishes the next starts on the following tick.
        // Example: three children that each end on their first tick make runChild return true on
        // the third tick.
        child.advance(key);
        if (!child.isDone()) return false;
        if (++childIndex < children.length) return false;
        return true;
    }

    private void storeQuestHints() {
        // Keeps only the dialogue children (opcode 1), in order, as the world's quest hints; no
        // dialogue children, or no children at all, clears them.
        if (children != null) {
            Vector filtered = new Vector();
            for (int i = 0; i < children.length; ++i) {
                if (children[i].opcode != 1) continue;
                filtered.addElement(children[i]);
            }
            if (filtered.size() > 0) {
                world.questHints = new ActionNode[filtered.size()];
                for (int i = 0; i < world.questHints.length; ++i) {
                    world.questHints[i] = (ActionNode)filtered.elementAt(i);
                    // The parent link is cleared on each stored hint.
                    world.questHints[i].parent = null;
                }
            } else {
                world.questHints = null;
            }
        } else {
            world.questHints = null;
        }
        // The node ends after this single tick.
        done = 1;
    }
}

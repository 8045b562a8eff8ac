/*
 * Builds a map file in memory and reads it through GameMap as the game would, then checks two
 * things: a wall tile stops a leader stepping onto it while ground does not, and a character's
 * moved cell survives getSaveBytes and parseMapData. A windowless MicroEmulator device is set up
 * first for the fonts GraphicsUtil measures. Positions are pixel coordinates, 16 to a cell.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Reads a 3x3 map in the GameMap file format (a wall at cell 2,1 and one map character). */
public class GameMapTest {

    /** A MicroEmulator device without a window, for the fonts GraphicsUtil measures when it loads. */
    @BeforeClass
    public static void device() {
        // Gives the device a display that draws nowhere, J2SE fonts and input, and resources from
        // the test classpath, and it refuses every platformRequest.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return GameMapTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        DeviceFactory.setDevice(device);
        device.init(context);
    }

    private static byte[] mapFile() throws IOException {
        // The writes follow the order in which readTiles and then readObjects consume them; one
        // field out of place shifts every later read.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("test");
        out.writeBoolean(true);
        out.writeShort(3);
        out.writeShort(3);
        out.writeByte(1);                     // one tileset: frame 0 ground, frame 1 wall
        out.writeUTF("t.png");
        out.writeUTF("");
        out.writeByte(16);
        out.writeByte(16);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(1);
        out.writeByte(0);
        out.write(new byte[] {0, 1});
        out.writeByte(1);                     // one layer
        out.writeByte(0);
        out.writeBoolean(false);
        // Nine layer cells, row by row: index 5 is row 1, column 2, the wall frame at cell (2,1);
        // every other cell is ground frame 0.
        out.write(new byte[] {0, 0, 0, 0, 0, 1, 0, 0, 0});
        out.writeShort(1);                    // one map character (MonsterUnit.readFrom)
        // The id that findActorById(10) looks up.
        out.writeShort(10);
        out.writeUTF("npc");
        out.writeUTF("");
        out.writeByte(0);
        // Start cell x 0 and y 2, which movedCharacterKeepsItsCell reads back through getCellX and
        // getCellY.
        out.writeShort(0);
        out.writeShort(2);
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(2);
        out.writeBoolean(false);
        out.writeByte(1);
        out.writeShort(0);                    // no scripts
        return bytes.toByteArray();
    }

    private static GameMap readMap(int mapId) throws IOException {
        // Each call builds a fresh map from a fresh copy of the bytes, so nothing moved in one map
        // carries over to another.
        GameMap map = new GameMap(mapId);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(mapFile()));
        map.readTiles(in);
        map.readObjects(in);
        return map;
    }

    @Test
    public void wallBlocksTheLeaderAndGroundDoesNot() throws IOException {
        GameMap map = readMap(5);
        Hero leader = new Hero();
        // A position of 16 pixels is cell 1, so the leader stands at (1,1); facing 0 leads to the
        // wall at (2,1), and facing 2 leads to ground.
        leader.x = 1 << 4;
        leader.y = 1 << 4;
        leader.setFacing(0);
        assertFalse(map.canStepAhead(leader));
        leader.setFacing(2);
        assertTrue(map.canStepAhead(leader));
    }

    @Test
    public void movedCharacterKeepsItsCell() throws IOException {
        GameMap map = readMap(5);
        MonsterUnit npc = map.findActorById(10);
        assertEquals(0, npc.getCellX());
        assertEquals(2, npc.getCellY());
        // Moves the character to pixel (16, 0), which is cell (1,0), in memory only; the save blob
        // carries this, and its first byte is the map id 5.
        npc.x = 1 << 4;
        npc.y = 0;
        byte[] blob = map.getSaveBytes();
        assertEquals(5, blob[0]);

        GameMap again = readMap(5);
        // The re-read map starts the character at (0,2) from the file again; parseMapData then
        // puts it back at the saved (1,0), which is why it runs after readTiles and readObjects.
        again.parseMapData(blob);
        MonsterUnit restored = again.findActorById(10);
        assertEquals(1, restored.getCellX());
        assertEquals(0, restored.getCellY());
    }
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Writes a small SpriteSet (with its image), a ResourceArchive and a tileset with its palette patch
 * in their formats to a temporary directory, then loads and plays them through the game classes.
 * The game reads resources with "".getClass().getResourceAsStream, as on the phone; so the classes
 * run inside MicroEmulator's MIDlet class loader, which serves those calls from the directory, as
 * the emulator does.
 */
public class SpriteSetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsSetAndArchiveAndPlaysAnimationToItsEnd() throws Exception {
        File dir = folder.getRoot();
        // The test expects SpriteSet.load("zt_set") and the image name "zt_img" to be found under
        // sprite/, so the files go there.
        new File(dir, "sprite").mkdirs();

        // Image "zt_img": frame id 0 = left half (red), frame id 1 = right half (blue), 8x8 each.
        ByteArrayOutputStream fra = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(fra);
        out.writeByte(2);
        out.write(new byte[] { 0, 0, 0, 8, 8, 0, 0 });
        out.write(new byte[] { 1, 8, 0, 8, 8, 0, 0 });
        // One 16x8 PNG follows the frame table. Columns 0-7 are red and columns 8-15 are blue,
        // which are the two 8x8 frames.
        out.write(png(16, 8, 0xFF0000, 0x0000FF));
        write(new File(dir, "sprite/zt_img.fra"), fra.toByteArray());

        // Set "zt_set": anim 0 = one frame; anim 1 = frames of 2, 1 (hit; blue, 4 px right) and 3 ticks.
        ByteArrayOutputStream ani = new ByteArrayOutputStream();
        out = new DataOutputStream(ani);
        out.writeByte(1);
        out.writeUTF("zt_img");
        out.writeByte(2);
        out.writeByte(1);
        out.write(new byte[] { 1, 0, 1, 0, 0, 0, 0, 0 });
        // Animation 1's frames last 2, 1 and 3 ticks, so one pass takes 6 updates, the 6 expected
        // in r[11].
        out.writeByte(3);
        out.write(new byte[] { 2, 0, 1, 0, 0, 0, 0, 0 });
        out.write(new byte[] { 1, 1, 1, 0, 1, 4, 0, 0 });
        out.write(new byte[] { 3, 0, 1, 0, 0, 0, 0, 0 });
        write(new File(dir, "sprite/zt_set.ani"), ani.toByteArray());

        // Archive "/zt.pak" with "a.png" (4x4) and "b.png" (6x2).
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        out = new DataOutputStream(pak);
        // The entry count comes first, then each entry's name, byte length and PNG bytes.
        out.writeShort(2);
        byte[] a = png(4, 4, 0x00FF00, 0x00FF00);
        // The name is stored without a leading slash; the Driver expects to find it both as
        // "/a.png" and as "a.png".
        out.writeUTF("a.png");
        out.writeInt(a.length);
        out.write(a);
        byte[] b = png(6, 2, 0x00FF00, 0x00FF00);
        out.writeUTF("b.png");
        out.writeInt(b.length);
        out.write(b);
        write(new File(dir, "zt.pak"), pak.toByteArray());

        // Tileset "/zt_pal.png" of 128 red shades (a PLTE of 384 bytes) and its patch "/zt_pal.pl": green shades.
        byte[] palette = new byte[384];
        for (int i = 0; i < 128; i++) {
            // Only the green byte of each RGB triple is set, so colour i becomes green i * 2;
            // colour 43 becomes 0x005600.
            palette[i * 3 + 1] = (byte) (i * 2);
        }
        // Pixel x of the tileset has colour x, so pixel 43 shows colour 43, which is red 86 before
        // the patch.
        write(new File(dir, "zt_pal.png"), indexedPng(128));
        write(new File(dir, "zt_pal.pl"), palette);

        setUpDevice();
        MIDletClassLoader loader = new MIDletClassLoader(SpriteSetTest.class.getClassLoader());
        loader.disableClassPreporcessing(Injected.class);
        // The directory comes first, so the written resources are found there. Next come the game
        // classes, then this test's classes, which hold Driver.
        loader.addURL(dir.toURI().toURL());
        loader.addURL(classRoot(SpriteSet.class));
        loader.addURL(classRoot(SpriteSetTest.class));
        // The game classes' resource loads go through this loader and so reach the directory.
        MIDletResourceLoader.classLoader = loader;

        // Driver is loaded through the MIDlet loader, so it and the game classes it uses are
        // separate from the ones this test class sees.
        int[] results = (int[]) loader.loadClass(Driver.class.getName()).getMethod("run").invoke(null);

        assertArrayEquals(new int[] {
            4, 4, 6, -1, 1,              // archive: "/a.png" and "a.png" found, "b.png" 6 wide, "/c.png" absent, missing archive empty
            1, 1, 1, 1,                  // set found, unknown set null, index out of range null, findImage
            1, 1,                        // independent players, one hit frame
            6, 1, 2, 0, 0xFF0000,        // once: finished after 6 updates, hit seen once, stays on its last frame (red), other copy untouched
            0x0000FF, 0x0000FF, 1,       // hit frame blue 4 px right; flipped copy draws it 4 px left, not right
            0,                           // looping for ever: not finished in the middle of a pass (only on its last frame)
            0x005600,                    // tileset patched: colour 43 is the patch's
            1,                           // a queued range equal to the finished one plays again
        }, results);
    }

    /** Runs inside the MIDlet class loader; answers in an int[] because the classes differ from the test's. */
    public static class Driver {
        public static int[] run() {
            // 22 answers, one for each expected value.
            int[] r = new int[22];

            ResourceArchive archive = ResourceArchive.get("/zt.pak");
            r[0] = archive.getImage("/a.png").getWidth();
            r[1] = archive.getImage("a.png").getHeight();
            r[2] = archive.getImage("b.png").getWidth();
            // Gives -1 when the entry is absent and 0 otherwise.
            r[3] = archive.getImage("/c.png") == null ? -1 : 0;
            // An archive that does not exist still gives an object, and lookups on it give null.
            r[4] = ResourceArchive.get("/none.pak").getImage("a.png") == null ? 1 : 0;

            SpriteSet set = SpriteSet.load("zt_set");
            r[5] = set != null ? 1 : 0;
            r[6] = SpriteSet.load("zt_none") == null ? 1 : 0;
            // The set has only animations 0 and 1, so 2 and -1 are out of range.
            r[7] = set.getAnimation(2, false) == null && set.getAnimation(-1, false) == null ? 1 : 0;
            r[8] = set.findImage("zt_img") != null && set.findImage("zt_x") == null ? 1 : 0;

            Animation anim = set.getAnimation(1, false);
            Animation other = set.getAnimation(1, false);
            r[9] = anim != other ? 1 : 0;
            r[10] = anim.getHitCount();

            // A loop count of 0 plays one pass. Without it, as for loop below, the animation
            // repeats for ever.
            anim.setLoopCount(0);
            Graphics g = Image.createImage(32, 32).getGraphics();
            int updates = 0;
            int hits = 0;
            int lastFrame = -1;
            // The 100-update cap turns an animation that never finishes into a failed assertion
            // instead of a hang.
            while (!anim.isFinished() && updates < 100) {
                anim.update();
                updates++;
                anim.paint(g, 16, 16);
                // isKeyFrame holds on every update spent on the hit frame; lastFrame makes each
                // arrival on it count once.
                if (anim.isKeyFrame() && lastFrame != anim.getFrameIndex()) {
                    hits++;
                    lastFrame = anim.getFrameIndex();
                }
            }
            r[11] = updates;
            r[12] = hits;
            r[13] = anim.getFrameIndex();
            r[14] = other.getFrameIndex();
            r[15] = pixel(anim, 16, 16);

            other.setFrameIndex(1);
            // The hit frame is drawn 4 px right of the anchor at x 16, so x 21 is blue.
            r[16] = pixel(other, 21, 16);
            Animation flipped = set.getAnimation(1, true);
            flipped.setFrameIndex(1);
            // Flipping mirrors the offset to the left, so x 11 is blue and x 21 is not.
            r[17] = pixel(flipped, 11, 16);
            r[18] = flipped.isFlipped() && pixel(flipped, 21, 16) != 0x0000FF ? 1 : 0;

            Animation loop = set.getAnimation(1, false);
            // 50 updates are 8 passes of 6 plus 2, which stops inside a pass, away from its last
            // frame.
            for (int i = 0; i < 50; i++) {
                loop.update();
            }
            r[19] = loop.isFinished() ? 1 : 0;

            Image tiles = GraphicsUtil.loadPatchedImage("/zt_pal.png", "/zt_pal.pl");
            int[] rgb = new int[1];
            if (tiles != null) {
                // Reads one pixel at x 43, which has colour 43.
                tiles.getRGB(rgb, 0, 1, 43, 0, 1, 1);
            }
            r[20] = tiles == null ? -1 : rgb[0] & 0xFFFFFF;
            // A range queued on a sprite whose same range has finished plays again.
            SkillSprite sprite = new SkillSprite(set);
            // 10 advances outlast the 6-tick pass, so the range has finished before it is queued
            // again.
            sprite.play(1, 0);
            for (int i = 0; i < 10; i++) {
                sprite.advance();
            }
            sprite.enqueue(1, 0);
            sprite.advance();
            r[21] = sprite.isIdle() ? 0 : 1;
            return r;
        }

        private static int pixel(Animation anim, int x, int y) {
            // A new screen on each call, so no earlier painting shows through; the anchor is
            // always 16,16.
            Image screen = Image.createImage(32, 32);
            anim.paint(screen.getGraphics(), 16, 16);
            int[] rgb = new int[1];
            screen.getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xFFFFFF;
        }
    }

    private static void setUpDevice() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            private final InputMethod input = new J2SEInputMethod();
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return SpriteSetTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, SpriteSetTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    private static URL classRoot(Class<?> c) throws Exception {
        // The directory or jar the class was loaded from.
        return c.getProtectionDomain().getCodeSource().getLocation();
    }

    private static byte[] png(int w, int h, int left, int right) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The left half is x < w / 2; for w 16 that is columns 0-7.
                image.setRGB(x, y, x < w / 2 ? left : right);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** An indexed PNG one pixel high, pixel x of colour x; colour i is red i * 2. */
    private static byte[] indexedPng(int colours) throws Exception {
        byte[] red = new byte[colours];
        for (int i = 0; i < colours; i++) {
            red[i] = (byte) (i * 2);
        }
        BufferedImage image = new BufferedImage(colours, 1, BufferedImage.TYPE_BYTE_INDEXED,
                new java.awt.image.IndexColorModel(8, colours, red, new byte[colours], new byte[colours]));
        for (int x = 0; x < colours; x++) {
            image.getRaster().setSample(x, 0, 0, x);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(data);
        stream.close();
    }
}

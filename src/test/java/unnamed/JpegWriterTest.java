/*
 * Sets up a windowless MicroEmulator J2SE device once, then paints an lcdui image red on the left
 * and blue on the right, encodes it with JpegWriter at quality 75 into memory, and decodes the
 * bytes with ImageIO. It then checks that one pixel on each side keeps its dominant channel. The
 * device is registered globally through DeviceFactory, so @BeforeClass must run before any
 * Image.createImage call.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

/** JpegWriter's output decodes with javax.imageio to the image's colours. */
public class JpegWriterTest {

	/** MicroEmulator's lcdui Image needs a device; this sets up its plain J2SE one without a window. */
	@BeforeClass
	public static void setUpDevice() {
		// Set first, before the context below builds its J2SE display and font manager.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			// Gets the anonymous context itself while it is still being constructed; Java runs
			// field initialisers in textual order.
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			// getClass() is the anonymous class in package unnamed, so relative names resolve
			// against unnamed/.
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
	}

	@Test
	public void outputKeepsTheColours() throws Exception {
		// 37 x 21 is no multiple of 8, so the last blocks are padded
		Image image = Image.createImage(37, 21);
		Graphics g = image.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 37, 21);
		g.setColor(0x0000FF);
		// Blue covers x 20 to 36, which leaves x 0 to 19 red.
		g.fillRect(20, 0, 17, 21);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The constructor writes the whole JPEG into out; nothing else needs to be called.
		new JpegWriter(image, 75, out);
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));

		// x 5 is in block 0 to 7 and x 32 is in the padded block 32 to 39, both away from the
		// colour edge at x 20, which falls inside block 16 to 23.
		int left = decoded.getRGB(5, 10);
		int right = decoded.getRGB(32, 10);
		// (left >> 16) & 0xFF is red and left & 0xFF is blue; the 200 and 60 bounds allow for
		// lossy compression.
		assertTrue(((left >> 16) & 0xFF) > 200 && (left & 0xFF) < 60);
		assertTrue((right & 0xFF) > 200 && ((right >> 16) & 0xFF) < 60);
	}
}

/*
 * Exercises three desktop helpers. ModifyTime is run through its main method on a temporary folder
 * and checked through file timestamps and captured standard output. GPSUtils.distanceBetween is
 * checked against known distances. HTML2IMG's three conversion methods each render a small
 * temporary HTML page to PNG bytes. The rendering tests share page() to build the input and
 * count() to decode the PNG and tally the pixels that match a colour predicate. A render counts as
 * drawn when enough clearly red heading pixels appear. The windowed variant is skipped on a
 * headless machine, and it also checks that no window stays visible.
 */
package edu.stanford.prpl.app.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Test;

public class DesktopToolsTest {

	@Test
	public void modifyTimeShiftsEveryFileOfTheFolder() throws Exception {
		File dir = Files.createTempDirectory("modtime").toFile();
		File a = new File(dir, "a.txt");
		File b = new File(dir, "b.txt");
		a.createNewFile();
		b.createNewFile();
		// The two files get different timestamps, so the test shows that each file is shifted from
		// its own value rather than set to a shared one.
		a.setLastModified(1000000000000L);
		b.setLastModified(1100000000000L);

		// The second argument is a count of hours, and -2 moves each timestamp back by 2 * 3600000
		// ms. For example, 1000000000000 becomes 999992800000.
		ModifyTime.main(new String[] { dir.getPath(), "-2" });
		assertEquals(1000000000000L - 2 * 3600000L, a.lastModified());
		assertEquals(1100000000000L - 2 * 3600000L, b.lastModified());
	}

	@Test
	public void modifyTimeReportsAPathThatIsNoFolder() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Standard output is swapped for an in-memory stream so the message that main prints can
		// be inspected; the finally block restores it even if main throws.
		System.setOut(new PrintStream(out));
		try {
			ModifyTime.main(new String[] { "/no/such/folder", "1" });
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().contains("is not a dir"));
	}

	@Test
	public void gpsDistanceIsTheGreatCircle() {
		// Results come out in the unit of GPSUtils.R: a 90-degree arc along the equator must equal
		// pi/2 times R.
		assertEquals(0.0, GPSUtils.distanceBetween(37.4, -122.1, 37.4, -122.1), 1e-9);
		// a quarter of the equator
		assertEquals(Math.PI / 2 * GPSUtils.R, GPSUtils.distanceBetween(0, 0, 0, 90), 1e-6);
		// Stanford to the Golden Gate bridge, about 50 km
		assertEquals(50.0, GPSUtils.distanceBetween(37.4275, -122.1697, 37.8199, -122.4783), 2.0);
	}

	@Test
	public void pageIsRenderedWithoutADisplay() throws Exception {
		// convertUrlToImage2 is the variant expected to work without a display, so this test also
		// runs on headless machines.
		assertPageDrawn(HTML2IMG.convertUrlToImage2(page()));
	}

	@Test
	public void pageIsRenderedInAWindow() throws Exception {
		// Assume marks the test as skipped rather than failed when no display is available.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		byte[] png = HTML2IMG.convertUrlToImage(page());
		// A green pixel is one whose green byte (bits 8-15) is above 100 and whose red byte (bits
		// 16-23) is below 80, so an image cut short before the last paragraph fails.
		assertPageDrawn(png);
		// the green paragraph at the page's end
		assertTrue("the page is cut off", count(png, p -> ((p >> 8) & 0xff) > 100 && ((p >> 16) & 0xff) < 80) > 50);
		// Every window the JVM knows of is checked after both windowed conversions, so either
		// method leaving its frame visible fails the test.
		assertPageDrawn(HTML2IMG.convertUrlToImage3(page()));
		for (Window window : Window.getWindows())
			assertFalse("a window is left open", window.isShowing());
	}

	private static URL page() throws Exception {
		File html = File.createTempFile("page", ".html");
		// The page has a red heading for assertPageDrawn, a bordered table, and a green final
		// paragraph that only the windowed test looks for.
		Files.writeString(html.toPath(), "<html><body><h1 style='color:red'>Hello PRPL</h1><table border=1><tr><td>one</td></tr><tr><td>two</td></tr></table>"
				+ "<p style='color:green'>The end of the page</p></body></html>");
		return html.toURI().toURL();
	}

	/**
	 * The heading is red, so some pixels must be far more red than green.
	 */
	private static void assertPageDrawn(byte[] png) throws Exception {
		// getRGB packs a pixel as 0xAARRGGBB, so (p >> 16) & 0xff is red and (p >> 8) & 0xff is
		// green. The test needs more than 50 pixels with red above 200 and green below 100:
		// 0xFFFF0000 counts, white 0xFFFFFFFF does not.
		assertTrue("no red heading drawn", count(png, p -> ((p >> 16) & 0xff) > 200 && ((p >> 8) & 0xff) < 100) > 50);
	}

	private static int count(byte[] png, IntPredicate colour) throws Exception {
		// ImageIO.read returns null for bytes no reader can decode; getWidth then throws and the
		// test errors instead of failing an assertion.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				if (colour.test(img.getRGB(x, y)))
					n++;
			}
		}
		return n;
	}
}

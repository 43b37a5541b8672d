/*
 * Writes one valid and one invalid SVG into C:/Images, starts the MIDlet and opens the file
 * browser from a background field. convert highlights a file and runs Convert from the File menu.
 * Tests check pixels of the PNG that is written, and the single error line with no output file.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** "Convert" in the browser's File list renders an SVG through the JSR-226 stand-in and saves a PNG beside it. */
public class SvgConvertIT {
	@Rule
	public MidletDriver d = new MidletDriver();

	/** Yellow ground, red rectangle top left, blue circle bottom right. */
	private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='40' height='30'>"
			+ "<rect width='40' height='30' fill='#ffff00'/><rect width='20' height='15' fill='#ff0000'/>"
			+ "<circle cx='30' cy='20' r='6' fill='#0000ff'/></svg>";

	@Before
	public void openBrowser() throws Exception {
		d.write("C:/Images/pic.svg", SVG.getBytes("UTF-8"));
		d.write("C:/Images/bad.svg", "this is not SVG".getBytes("UTF-8"));
		d.start();
		d.chooseFor("Background image", "Home screen");
		// The leading bar matches the browser entry as it appears in the driver's texts, after the
		// title.
		d.waitText("|pic.svg");
	}

	private void convert(String name) {
		d.highlight(name);
		d.command("File");
		d.waitTitle("File");
		d.select("Convert");
	}

	@Test
	public void convertWritesPngOfTheSvg() throws Exception {
		convert("pic.svg");
		d.waitTitle("");
		d.waitText("|pic.png");
		d.waitStreamsClosed("C:/Images/pic.png");
		BufferedImage png = ImageIO.read(d.file("C:/Images/pic.png"));
		assertEquals(40, png.getWidth());
		assertEquals(30, png.getHeight());
		// Masking with 0xffffff drops alpha. (10,7) lies inside the 20 x 15 red rectangle, (30,20)
		// is the circle's centre, and (5,25) and (37,3) are outside both, so they show the yellow
		// ground.
		assertEquals(0xff0000, png.getRGB(10, 7) & 0xffffff);
		assertEquals(0x0000ff, png.getRGB(30, 20) & 0xffffff);
		assertEquals(0xffff00, png.getRGB(5, 25) & 0xffffff);
		assertEquals(0xffff00, png.getRGB(37, 3) & 0xffffff);
	}

	@Test
	public void invalidSvgShowsErrorWithBack() {
		convert("bad.svg");
		d.waitText("Error: ");
		Form log = (Form) d.current();
		// The log form holds just one item, the error line.
		assertEquals(1, log.size());
		String text = ((StringItem) log.get(0)).getText();
		assertTrue(text, text.startsWith("Error: "));
		// A failed conversion must not create a PNG.
		assertFalse(d.file("C:/Images/bad.png").exists());
		d.command("Back");
		d.waitText("|bad.svg");
	}
}

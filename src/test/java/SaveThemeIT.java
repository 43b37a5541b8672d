/*
 * Builds themes in the New Theme screen through the MidletDriver rule, saves them and opens the
 * .nth archive that results. Each test starts from startWithThemeFiles, which supplies the files
 * it picks: C:/Images/a.png and b.png, and C:/Sounds/ring.mp3. The choose and save helpers end on
 * a known screen, so steps can follow one another without checking where they are. The archive is
 * read with java.util.zip, and theme_descriptor.xml is parsed with DOM to check the attributes
 * that each choice should produce.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** New Theme → Save packs the fields into <theme folder><name>.nth. */
public class SaveThemeIT {
	/**
	 * Label of the confirm command in the Theme Name box and in the overwrite prompt; it is passed
	 * to d.command as it stands.
	 */
	private static final String OK = "\u041e\u041a";
	@Rule
	public MidletDriver d = new MidletDriver();

	@Before
	public void start() throws Exception {
		d.startWithThemeFiles();
	}

	/**
	 * After d.pick it presses Back and waits for New Theme, so the next choose or select starts
	 * from that screen.
	 */
	private void choose(String section, String field, String file) {
		d.pick(section, field, file);
		d.command("Back");
		d.waitTitle("New Theme");
	}

	/**
	 * Types the name, confirms it, and waits for the result text, which is the escaped prefix
	 * followed by name.nth. It returns that text, which also lists the packed files.
	 */
	private String save(String name) {
		d.command("Save");
		((TextBox) d.waitTitle("Theme Name")).setString(name);
		d.command(OK);
		return d.waitText("\u0422\u0435\u043c\u0430: " + name + ".nth");
	}

	@Test
	public void saveWritesDescriptorAndFilesAndAsksBeforeOverwriting() throws Exception {
		d.select("New Theme");
		d.waitTitle("New Theme");
		choose("Background image", "Home screen", "a.png");
		choose("Signals", "call log", "ring.mp3");
		choose("Main menu icons", "Messages", "b.png");
		// Waits until the driver reports no open stream on b.png, which was read to show the icon,
		// before going on.
		d.waitStreamsClosed("C:/Images/b.png");
		d.select("Colours");
		d.waitTitle("Properties");
		d.itemCommand(d.item("menu title"), "Chose");
		d.waitFor(javax.microedition.lcdui.Canvas.class);
		d.key(-1);
		d.key(-5);
		d.waitTitle("Properties");
		d.command("Back");
		d.waitTitle("New Theme");
		// "Extral" is the menu entry's label, spelled as the MIDlet shows it.
		d.select("Extral");
		d.waitTitle("Properties");
		((TextField) d.item("delay")).setString("1500");
		d.command("Back");
		d.waitTitle("New Theme");

		// Confirming without typing a name must leave the Theme Name screen open. The 300 ms pause
		// gives the MIDlet time to switch screens before the title is checked.
		d.command("Save");
		d.waitTitle("Theme Name");
		d.command(OK);
		MidletDriver.pause(300);
		assertEquals("Theme Name", d.current().getTitle());
		d.command("Cancel");
		d.waitTitle("New Theme");

		String log = save("mine");
		d.waitClosed("C:/Themes/mine.nth");
		// The save text names each packed file followed by " (", so each chosen file has to appear
		// in it.
		assertTrue(log, log.contains("a.png (") && log.contains("b.png (") && log.contains("ring.mp3 ("));
		File nth = d.file("C:/Themes/mine.nth");
		try (ZipFile zip = new ZipFile(nth)) {
			// Five entries: the descriptor, transparent.png and the three chosen files, with
			// nothing else.
			assertEquals(5, zip.size());
			for (String name : new String[] {"theme_descriptor.xml", "transparent.png", "a.png", "b.png", "ring.mp3"}) {
				assertNotNull(name, zip.getEntry(name));
			}
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Loading of the external DTD is turned off, so parsing needs no DTD file, while the
			// doctype name is still read from the declaration.
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = f.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("theme_descriptor.xml")));
			assertEquals("theme", doc.getDoctype().getName());
			Element theme = doc.getDocumentElement();
			assertEquals("mine", theme.getAttribute("name"));
			assertEquals("2.0", theme.getAttribute("version"));
			assertEquals("a.png", tag(doc, "wallpaper").getAttribute("main_display_graphics"));
			assertEquals("ring.mp3", tag(doc, "tones").getAttribute("ringtone"));
			assertEquals("0x010000", tag(doc, "colors").getAttribute("header_font_color"));
			assertEquals("main", tag(doc, "colors").getAttribute("display"));
			assertEquals("1500", tag(doc, "startup").getAttribute("duration"));
			assertEquals("messages", tag(doc, "menu_item").getAttribute("item_id"));
			assertEquals("b.png", tag(doc, "menu_item").getAttribute("grid_view_icon"));
			// Areas that were not chosen point at the packed transparent.png.
			assertEquals("transparent.png", tag(doc, "background").getAttribute("idle_status_area_bg"));
			assertEquals("transparent.png", tag(doc, "background").getAttribute("idle_softkey_area_bg"));
			// No screensaver was chosen, so the descriptor has no such element.
			assertEquals(0, doc.getElementsByTagName("screensaver").getLength());
		}

		// A fresh New Theme saved as "mine" has to ask before it replaces the existing file.
		d.command("Back");
		d.waitTitle("Main Menu");
		d.select("New Theme");
		d.waitTitle("New Theme");
		d.command("Save");
		((TextBox) d.waitTitle("Theme Name")).setString("mine");
		d.command(OK);
		d.waitText("Overwrite it?");
		d.command("Cancel");
		d.waitTitle("New Theme");
		// The timestamp is set to 0 after the cancelled prompt, so a later lastModified above 0
		// proves that the confirmed overwrite rewrote the file.
		nth.setLastModified(0);
		d.command("Save");
		((TextBox) d.waitTitle("Theme Name")).setString("mine");
		d.command(OK);
		d.waitText("Overwrite it?");
		d.command(OK);
		d.waitText("\u0422\u0435\u043c\u0430: mine.nth");
		assertTrue(nth.lastModified() > 0);
	}

	@Test
	public void nameWithAmpersandIsEscapedInTheDescriptor() throws Exception {
		d.select("New Theme");
		d.waitTitle("New Theme");
		save("Rock & Roll");
		try (ZipFile zip = new ZipFile(d.file("C:/Themes/Rock & Roll.nth"))) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = f.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("theme_descriptor.xml")));
			assertEquals("Rock & Roll", doc.getDocumentElement().getAttribute("name"));
		}
	}

	/**
	 * Returns the first element with that tag. Returns null when there is none, and the caller's
	 * getAttribute then throws NullPointerException.
	 */
	private static Element tag(Document doc, String name) {
		return (Element) doc.getElementsByTagName(name).item(0);
	}

	@Test
	public void scalingPacksBackgroundAtScreenSizeAndRemovesTemporaryFile() throws Exception {
		// An 8 x 8 GIF, smaller than any screen, so scaling shows up as a width above 8.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", d.file("C:/Images/c.gif"));
		d.select("Settings");
		d.waitTitle("Settings");
		((ChoiceGroup) ((Form) d.current()).get(4)).setSelectedFlags(new boolean[] {true, true, true});
		d.command("Save");
		d.waitTitle("Warning");
		d.command("OK");
		d.waitTitle("Main Menu");
		d.select("New Theme");
		d.waitTitle("New Theme");
		choose("The main background", "default background for the main screen", "a.png");
		choose("The main background", "default background for the second screen", "c.gif");
		save("scaled");
		try (ZipFile zip = new ZipFile(d.file("C:/Themes/scaled.nth"))) {
			ZipEntry bg = zip.getEntry("a.png");
			// a.png is 8 pixels wide in the fixture, so a width above 8 means it was packed at
			// screen size.
			assertTrue(ImageIO.read(zip.getInputStream(bg)).getWidth() > 8);
			// The scaled GIF is PNG data now, packed and named as a .png.
			assertNull(zip.getEntry("c.gif"));
			assertTrue(ImageIO.read(zip.getInputStream(zip.getEntry("c.png"))).getWidth() > 8);
			// The \A delimiter makes the Scanner return the whole stream as one token.
			String descriptor = new java.util.Scanner(zip.getInputStream(zip.getEntry("theme_descriptor.xml")), "UTF-8").useDelimiter("\\A").next();
			assertTrue(descriptor, descriptor.contains("second_default_bg=\"c.png\""));
		}
		// Afterwards the folder holds only the original three files: the GIF is kept and no
		// temporary scaled file is left behind.
		String[] images = d.file("C:/Images").list((dir, n) -> true);
		Arrays.sort(images);
		assertArrayEquals(new String[] {"a.png", "b.png", "c.gif"}, images);
	}
}

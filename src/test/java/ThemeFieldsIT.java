/*
 * Starts in the New Theme screen with the fixture files, then works the field commands. Chose
 * opens the browser, Clean empties a field, the colour picker writes hex, and View location shows
 * a screenshot. Menu icons are replaced and then restored.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ThemeFieldsIT {
	@Rule
	public MidletDriver d = new MidletDriver();

	@Before
	public void start() throws Exception {
		d.startWithThemeFiles();
		d.select("New Theme");
		d.waitTitle("New Theme");
	}

	/**
	 * Returns the field's text after the pick, which is the full path of the chosen file.
	 */
	private String choose(String section, String field, String file) {
		d.pick(section, field, file);
		return ((TextField) d.item(field)).getString();
	}

	@Test
	public void chooseOpenReopenAndCleanFileFields() {
		assertEquals("C:/Images/b.png", choose("Background image", "Home screen", "b.png"));
		d.itemCommand(d.item("Home screen"), "Chose");
		// The reopened browser has the field's current file selected.
		List browser = (List) d.waitTitle("");
		assertEquals("b.png", browser.getString(browser.getSelectedIndex()));
		d.command("Cancel");
		d.waitTitle("Properties");
		d.itemCommand(d.item("Home screen"), "Clean");
		assertEquals("", ((TextField) d.item("Home screen")).getString());
		d.command("Back");
		d.waitTitle("New Theme");
		assertEquals("C:/Sounds/ring.mp3", choose("Signals", "call log", "ring.mp3"));
	}

	@Test
	public void colourPickerWritesHexAndViewLocationShowsScreenshot() {
		d.select("Colours");
		d.waitTitle("Properties");
		d.itemCommand(d.item("menu title"), "Chose");
		d.waitFor(Canvas.class);
		// This key sequence ends at 0x01FF00, checked below.
		d.key(-1);
		d.key(-4);
		d.key(-2);
		d.key(-5);
		d.waitTitle("Properties");
		assertEquals("0x01FF00", ((TextField) d.item("menu title")).getString());
		d.itemCommand(d.item("menu title"), "View location");
		d.waitTitle("Screenshot");
		// View location shows a Screenshot form whose image item uses the field's label.
		assertNotNull(((ImageItem) d.item("menu title")).getImage());
	}

	@Test
	public void menuIconIsReplacedAndRestored() {
		d.select("Main menu icons");
		d.waitTitle("Main menu icons");
		// The original image is kept so that Clean can be checked to restore the same object, not
		// just an equal one.
		Image original = ((ImageItem) d.item("Messages")).getImage();
		d.itemCommand(d.item("Messages"), "Chose");
		d.waitText("a.png");
		d.select("a.png");
		d.waitTitle("Main menu icons");
		// a.png in the fixture is 8 pixels wide, so this width shows the replacement.
		assertEquals(8, ((ImageItem) d.item("Messages")).getImage().getWidth());
		d.itemCommand(d.item("Messages"), "Clean");
		assertSame(original, ((ImageItem) d.item("Messages")).getImage());
	}
}

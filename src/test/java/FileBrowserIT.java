/*
 * Drives the MIDlet's file browser end to end through MidletDriver, which the rule starts for each
 * test and stops afterward. Setup writes two 8x8 PNGs and a subfolder under C:/Images and makes a
 * card folder E:/Pics. It then starts the MIDlet and opens the browser from the Home screen
 * background image field. Each test fires screen commands, waits for titles or texts, and checks
 * both the screens and the files on the phone's disk.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class FileBrowserIT {
	@Rule
	public MidletDriver d = new MidletDriver();
	/**
	 * The phone's C:/Images folder on the host disk, where tests add files and check them.
	 */
	private File images;

	/** Opens the browser as "Chose" on an image field does: at the image folder. */
	@Before
	public void openBrowser() throws Exception {
		images = d.file("C:/Images");
		MidletDriver.png(new File(images, "a.png"), 8, 8, 0xff0000);
		MidletDriver.png(new File(images, "b.png"), 8, 8, 0x0000ff);
		new File(images, "sub").mkdirs();
		d.file("E:/Pics").mkdirs();
		d.start();
		d.chooseFor("Background image", "Home screen");
		d.waitText("a.png");
	}

	@Test
	public void rootsOpenBackRefreshAndProperties() throws Exception {
		d.highlight("sub");
		d.command("Properties");
		assertTrue(d.waitTitle("sub") instanceof Form);
		d.waitText("Folder:sub");
		d.command("Back");
		// The browser list has an empty title, so waiting for "" means the list is showing again.
		d.waitTitle("");
		d.highlight("a.png");
		d.command("Properties");
		d.waitTitle("a.png");
		d.waitText("File:a.png");
		d.command("Back");
		d.waitTitle("");

		// This file is written after the listing was read, so it only appears once Refresh runs.
		MidletDriver.png(new File(images, "c.png"), 8, 8, 0);
		d.command("Refresh");
		d.waitText("c.png");

		// texts() starts with the screen title, which is empty here, so the rows begin with "|".
		backToRoots("|E:|Images|Videos|Sounds|Themes|Graphics|Tones|Recordings");
		d.select("E:");
		d.waitText("|Pics");
		d.command("Back");
		d.waitText("Recordings");
	}

	@Test
	public void rootsWithoutCardOrAFolderProperty() throws Exception {
		// Properties are applied at start, so the emulator is stopped, the properties are changed,
		// and it is started again.
		d.stop();
		// A null value clears the property, so Videos drops out of the roots while Graphics stays.
		d.properties.put("fileconn.dir.videos", null);
		d.properties.put("fileconn.dir.graphics", "Graphics");
		MidletDriver.png(d.file("C:/Tones/t.png"), 8, 8, 0);
		d.start();
		new File(d.file("E:"), "Pics").delete();
		// Removing the card folder drops E: from the expected roots.
		d.file("E:").delete();
		d.chooseFor("Background image", "Home screen");
		d.waitText("a.png");
		backToRoots("|Images|Sounds|Themes|Graphics|Tones|Recordings");
		d.select("Tones");
		d.waitText("t.png");
	}

	/** Back from the image folder shows these root rows, with the folder just left selected. */
	private void backToRoots(String rows) {
		d.command("Back");
		d.waitText("Recordings");
		assertEquals(rows, d.texts());
		List roots = (List) d.current();
		// The folder just left stays selected in the roots list.
		assertEquals("Images", roots.getString(roots.getSelectedIndex()));
	}

	@Test
	public void memoryFiguresRefresh() {
		d.command("Memory");
		d.waitText("free:");
		StringItem free = (StringItem) d.item("free:");
		// Overwrites the figure, then polls up to 40 × 50 ms = 2 s for the screen to write a new
		// one.
		free.setText("?");
		for (int i = 0; i < 40 && free.getText().equals("?"); i++) MidletDriver.pause(50);
		assertTrue(free.getText().endsWith("byte)"));
		d.command("Back");
		d.waitText("a.png");
	}

	@Test
	public void fileRenameNewFolderAndRemove() throws Exception {
		d.highlight("a.png");
		fileAction("Rename", "z.png");
		d.waitText("z.png");
		assertTrue(new File(images, "z.png").exists());
		fileAction("New Folder", "made");
		d.waitText("made");
		assertTrue(new File(images, "made").isDirectory());
		d.highlight("z.png");
		d.command("File");
		d.waitTitle("File");
		d.select("Remove");
		d.waitTitle("Confirm");
		d.command("Yes");
		d.waitTitle("");
		assertFalse(d.texts().contains("z.png"));
		assertFalse(new File(images, "z.png").exists());
	}

	private void fileAction(String action, String name) {
		d.command("File");
		d.waitTitle("File");
		d.select(action);
		((TextBox) d.waitTitle(action.equals("Rename") ? "New name:" : "Folder name:")).setString(name);
		d.command("Yes");
		d.waitTitle("");
	}

	@Test
	public void reviewStepsThroughImagesAndLargeFileWarns() throws Exception {
		d.highlight("a.png");
		d.command("Review");
		Form view = (Form) d.waitTitle("View images");
		assertEquals("a.png", ((ImageItem) view.get(2)).getLabel());
		d.itemCommand(view.get(1), "Further");
		assertEquals("b.png", ((ImageItem) view.get(2)).getLabel());
		d.itemCommand(view.get(0), "Previous results.");
		assertEquals("a.png", ((ImageItem) view.get(2)).getLabel());
		d.command("Back");
		d.waitTitle("");

		try (RandomAccessFile big = new RandomAccessFile(new File(images, "big.png"), "rw")) {
			// 1048577 bytes is one byte over 1 MiB; selecting this file shows a Warning, and its
			// Open command still sets the field.
			big.setLength(1048577);
		}
		// A sound the image list does not show, cached ahead of the images.
		new File(images, "0.mp3").createNewFile();
		d.command("Refresh");
		d.waitText("big.png");
		d.select("big.png");
		d.waitTitle("Warning");
		d.command("Open");
		d.waitTitle("Properties");
		assertEquals("C:/Images/big.png", ((TextField) d.item("Home screen")).getString());
	}

	@Test
	public void exitSavesTheFolderCache() throws Exception {
		d.command("Cancel");
		d.waitTitle("Properties");
		d.command("Back");
		d.waitTitle("New Theme");
		d.command("Back");
		d.waitTitle("Main Menu");
		d.command("Exit");
		File store = null;
		// Polls up to 100 × 50 ms = 5 s, since the file may appear only some time after Exit.
		for (int i = 0; i < 100 && store == null; i++, MidletDriver.pause(50)) {
			store = Files.walk(d.home().toPath()).map(p -> p.toFile())
					.filter(f -> f.getName().startsWith("NTB_FilSystem_Cache_v2.0")).findFirst().orElse(null);
		}
		assertNotNull(store);
		// ISO-8859-1 maps each byte to one char, so the URL is found whatever other bytes the file
		// holds.
		assertTrue(new String(Files.readAllBytes(store.toPath()), "ISO-8859-1").contains("file:///C:/Images/"));
	}
}

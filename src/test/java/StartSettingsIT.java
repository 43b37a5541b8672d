/*
 * Starts the MIDlet from the driver's files and checks the main menu, the Help screen and the
 * Settings form. Settings has to take folders from the browser and keep its option flags across a
 * stop and a fresh start.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.Test;

public class StartSettingsIT {
	@Rule
	public MidletDriver d = new MidletDriver();

	@Test
	public void startShowsMainMenuAndHelp() throws Exception {
		d.start();
		assertEquals("Main Menu|New Theme|Settings|Help|About the program", d.texts());
		d.select("Help");
		assertTrue(d.waitTitle("Help") instanceof Form);
		d.command("Back");
		d.waitTitle("Main Menu");
	}

	@Test
	public void settingsPickFoldersAndKeepOptionsAcrossRestart() throws Exception {
		// Created before start so the folder browser lists it.
		d.file("C:/Images/walls").mkdirs();
		d.start();
		d.select("Settings");
		d.waitTitle("Settings");
		d.itemCommand(d.item("Image"), "Change");
		d.waitText("walls");
		d.highlight("walls");
		d.command("The specified folder");
		d.waitTitle("Settings");
		assertEquals("C:/Images/walls/", ((TextField) d.item("Image")).getString());
		d.itemCommand(d.item("music"), "Change");
		// The folder browser's title is empty; "Current. folder" takes the folder being shown,
		// C:/Sounds/.
		d.waitTitle("");
		d.command("Current. folder");
		d.waitTitle("Settings");
		assertEquals("C:/Sounds/", ((TextField) d.item("music")).getString());

		// Item 4 of the Settings form holds three options, and only the first is switched on.
		ChoiceGroup options = (ChoiceGroup) ((Form) d.current()).get(4);
		options.setSelectedFlags(new boolean[] {true, false, false});
		d.command("Save");
		d.waitTitle("Warning");
		// Stopping and starting again means the flags read back must come from saved settings, not
		// from the open form.
		d.stop();
		d.start();
		d.select("Settings");
		d.waitTitle("Settings");
		boolean[] flags = new boolean[3];
		((ChoiceGroup) ((Form) d.current()).get(4)).getSelectedFlags(flags);
		assertArrayEquals(new boolean[] {true, false, false}, flags);
	}
}

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartSettingsIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MidletDriver d;

	@After
	public void stop() {
		if (d != null) d.stop();
	}

	@Test
	public void startShowsMainMenuAndHelp() throws Exception {
		d = MidletDriver.start(tmp.getRoot());
		assertEquals("Main Menu|New Theme|Settings|Help|About the program", d.texts());
		d.select("Help");
		assertTrue(d.waitTitle("Help") instanceof Form);
		d.command("Back");
		d.waitTitle("Main Menu");
	}

	@Test
	public void settingsPickFoldersAndKeepOptionsAcrossRestart() throws Exception {
		new File(tmp.getRoot(), "C:/Images/walls").mkdirs();
		d = MidletDriver.start(tmp.getRoot());
		d.select("Settings");
		d.waitTitle("Settings");
		d.itemCommand(d.item("Image"), "Change");
		d.waitText("walls");
		d.highlight("walls");
		d.command("The specified folder");
		d.waitTitle("Settings");
		assertEquals("C:/Images/walls/", ((TextField) d.item("Image")).getString());
		d.itemCommand(d.item("music"), "Change");
		d.waitTitle("");
		d.command("Current. folder");
		d.waitTitle("Settings");
		assertEquals("C:/Sounds/", ((TextField) d.item("music")).getString());

		ChoiceGroup options = (ChoiceGroup) ((Form) d.current()).get(4);
		options.setSelectedFlags(new boolean[] {true, false, false});
		d.command("Save");
		d.waitTitle("Warning");
		d.stop();
		d = null;

		d = MidletDriver.start(tmp.getRoot());
		d.select("Settings");
		d.waitTitle("Settings");
		boolean[] flags = new boolean[3];
		((ChoiceGroup) ((Form) d.current()).get(4)).getSelectedFlags(flags);
		assertArrayEquals(new boolean[] {true, false, false}, flags);
	}
}

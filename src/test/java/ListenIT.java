import static org.junit.Assert.*;

import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * Plays sounds from the browser that a signal field of a new theme opens. tune1.mp3 has ID3 tags
 * (Test Artist, Test Album, Test Title) and lasts about 1.6 s; tune2.mp3 has no tags.
 */
public class ListenIT {
	@Rule
	public MidletDriver d = new MidletDriver();

	@Test
	public void playerShowsTagsAndNextFileFollowsAtEnd() throws Exception {
		listen("tune1.mp3");
		String texts = d.waitText("File: tune1.mp3");
		assertTrue(texts, texts.contains("Artist: Test Artist|Album: Test Album|Title: Test Title"));
		// The first file ends after about 1.6 s, and the next file in the folder starts.
		d.waitText("File: tune2.mp3");
		assertEquals("Audio Player", d.current().getTitle());
	}

	@Test
	public void fileWithoutTagsShowsNoTagLabels() throws Exception {
		listen("tune2.mp3");
		String texts = d.waitText("File: tune2.mp3");
		assertFalse(texts, texts.contains("Artist:") || texts.contains("Album:") || texts.contains("Title:"));
	}

	/** Copies the sounds to the music folder, opens it from the call log signal, and listens to one file. */
	private void listen(String name) throws Exception {
		d.file("C:/Sounds").mkdirs();
		for (String s : new String[] {"beep.wav", "tune1.mp3", "tune2.mp3"}) {
			try (InputStream in = getClass().getResourceAsStream("/sounds/" + s)) {
				Files.copy(in, d.file("C:/Sounds/" + s).toPath());
			}
		}
		d.start();
		d.chooseFor("Signals", "call log");
		d.waitText(name);
		List browser = (List) d.current();
		for (int i = 0; i < browser.size(); i++) {
			if (name.equals(browser.getString(i))) browser.setSelectedIndex(i, true);
		}
		d.command("Listen");
		d.waitTitle("Audio Player");
	}
}

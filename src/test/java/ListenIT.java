import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.microemu.MIDletBridge;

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

	@Test
	public void longFileShowsItsSecondsAndNextTrackClosesIt() throws Exception {
		// 37 minutes of silence at 8 kHz, 8 bits, mono: more than 2^31 microseconds.
		int frames = 37 * 60 * 8000;
		d.file("C:/Sounds").mkdirs();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames]), new AudioFormat(8000, 8, 1, false, false),
				frames), AudioFileFormat.Type.WAVE, d.file("C:/Sounds/long.wav"));
		listen("long.wav");
		d.waitText("|37:0 ");
		assertEquals(2220, ((Gauge) d.item("37:0")).getMaxValue());

		Field players = MIDletBridge.class.getDeclaredField("players");
		players.setAccessible(true);
		int open = ((java.util.List<?>) players.get(null)).size();
		d.itemCommand(((Form) d.current()).get(1), "Further");
		d.waitText("File: tune1.mp3");
		assertEquals(open, ((java.util.List<?>) players.get(null)).size());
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

/*
 * Stand-in for the host device, a Nokia Series 40 phone: MicroEmulator is not that phone. It gives the
 * JSR-75 properties the MIDlet reads (fileconn.dir.photos, videos, music, themes, graphics, tones,
 * recordings, memorycard) and serves a folder as the phone's file system: C: is the phone memory
 * holding the system folders, E: the memory card. The folder is filesystem/ in MicroEmulator's home;
 * missing folders are created at start.
 * Registered with: --impl stubs.phone.Series40Phone
 */
package stubs.phone;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.microemu.app.Config;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplementationInitialization;

public class Series40Phone implements ImplementationInitialization {

	/** Property key, folder on drive C:. */
	private static final String[][] FOLDERS = {
		{ "photos", "Images" },
		{ "videos", "Videos" },
		{ "music", "Sounds" },
		{ "themes", "Themes" },
		{ "graphics", "Graphics" },
		{ "tones", "Tones" },
		{ "recordings", "Recordings" },
	};

	private final FileSystem fileSystem = new FileSystem();

	public void registerImplementation(Map parameters) {
		File rootDir = new File(Config.getConfigPath(), "filesystem");
		new File(rootDir, "E:").mkdirs();
		for (int i = 0; i < FOLDERS.length; i++) {
			new File(rootDir, "C:/" + FOLDERS[i][1]).mkdirs();
			MIDletSystemProperties.setProperty("fileconn.dir." + FOLDERS[i][0], "file:///C:/" + FOLDERS[i][1] + "/");
		}
		MIDletSystemProperties.setProperty("fileconn.dir.memorycard", "file:///E:/");

		Map fsParameters = new HashMap(parameters);
		fsParameters.put(FileSystem.fsRootConfigProperty, rootDir.getAbsolutePath());
		fileSystem.registerImplementation(fsParameters);
	}

	public void notifyMIDletStart() {
		fileSystem.notifyMIDletStart();
	}

	public void notifyMIDletDestroyed() {
		fileSystem.notifyMIDletDestroyed();
	}
}

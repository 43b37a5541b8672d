import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * A test rule that starts the MIDlet JAR in a headless MicroEmulator inside the test JVM, as
 * org.microemu.app.Headless does, with a temporary emulator home (the phone's files and record
 * stores, as phone/ for the start command), and drives it through the commands of its screens.
 */
public final class MidletDriver extends ExternalResource {

	/** Phone properties that differ from Series40Phone's, set at start; a null value removes one. */
	public final java.util.Map<String, String> properties = new java.util.HashMap<String, String>();
	/** URLs the MIDlet asked the platform to open. */
	public final List<String> platformRequests = new ArrayList<String>();
	private final TemporaryFolder home = new TemporaryFolder();

	protected void before() throws Throwable {
		home.create();
	}

	protected void after() {
		stop();
		home.delete();
	}

	/** The emulator's home. */
	public File home() {
		return home.getRoot();
	}

	/** A file on the phone, such as "C:/Images/a.png", where Series40Phone serves the file system. */
	public File file(String path) {
		return new File(home(), ".microemulator/filesystem/" + path);
	}

	/** Waits up to 10 s until no file connection holds this phone file, such as "C:/Images/a.png", open. */
	public void waitClosed(String path) throws java.io.IOException {
		waitNotOpen(path, false);
	}

	/** Waits up to 10 s until no stream of this JVM holds this phone file open (its descriptors in /proc/self/fd). */
	public void waitStreamsClosed(String path) throws java.io.IOException {
		waitNotOpen(path, true);
	}

	private void waitNotOpen(String path, boolean streams) throws java.io.IOException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			List<String> open = new ArrayList<String>();
			if (streams) {
				for (File fd : new File("/proc/self/fd").listFiles()) {
					try {
						String link = java.nio.file.Files.readSymbolicLink(fd.toPath()).toString();
						if (link.startsWith(home().getAbsolutePath())) open.add(link);
					} catch (java.io.IOException gone) {
					}
				}
			} else {
				// The emulator lists each file connection from its opening until it is closed.
				javax.microedition.io.file.FileConnection probe =
						(javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open("file:///C:/");
				Object connector = field(probe, probe.getClass(), "notifyClosed");
				for (Object c : ((List<?>) field(connector, connector.getClass(), "openConnection")).toArray()) {
					if (c != probe) open.add(((javax.microedition.io.file.FileConnection) c).getURL());
				}
				probe.close();
			}
			if (!open.contains(streams ? file(path).getAbsolutePath() : "file:///" + path)) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(path + " is still open: " + open);
			}
			pause(50);
		}
	}

	/** A headless emulator context, as org.microemu.app.Headless has, that records platform requests. */
	public static EmulatorContext headlessContext(final List<String> platformRequests) {
		return new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) {
				platformRequests.add(url);
				return false;
			}
		};
	}

	/** The emulator's default device. */
	public static DeviceEntry defaultDevice() {
		return new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
	}

	/** Writes a file on the phone, with its folders. */
	public File write(String path, byte[] content) throws java.io.IOException {
		File f = file(path);
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), content);
		return f;
	}

	/** Starts on a phone with C:/Images/a.png (red), C:/Images/b.png (green) and C:/Sounds/ring.mp3. */
	public void startWithThemeFiles() throws java.io.IOException {
		png(file("C:/Images/a.png"), 8, 8, 0xff0000);
		png(file("C:/Images/b.png"), 8, 8, 0x00ff00);
		write("C:/Sounds/ring.mp3", new byte[0]);
		start();
	}

	/** Starts the MIDlet, as the start command does with its home, and goes on to the main menu. */
	public void start() {
		System.setProperty("user.home", home().getAbsolutePath());
		setStatic(Config.class, "meHome", null);
		EmulatorContext context = headlessContext(platformRequests);
		Common emulator = new Common(context);
		DeviceEntry device = defaultDevice();
		// As the emulator window does: its config gives the profile and configuration properties.
		Config.loadConfig(device, context);
		List<String> params = new ArrayList<String>(Arrays.asList("--rms", "file", "--impl", "stubs.phone.Series40Phone",
				System.getProperty("midlet.jar", "midlet/target/NokiaThemeBuilder.jar")));
		emulator.initParams(params, device, J2SEDevice.class);
		for (java.util.Map.Entry<String, String> p : properties.entrySet()) {
			if (p.getValue() == null) org.microemu.app.util.MIDletSystemProperties.clearProperty(p.getKey());
			else org.microemu.app.util.MIDletSystemProperties.setProperty(p.getKey(), p.getValue());
		}
		// FileSystemRegistry keeps the registry of the first start in this JVM: give it this phone's.
		setStatic(javax.microedition.io.file.FileSystemRegistry.class, "impl", org.microemu.microedition.ImplFactory
				.getImplementation(javax.microedition.io.file.FileSystemRegistry.class,
						org.microemu.cldc.file.FileSystemRegistryDelegate.class));
		// The emulator makes its Menu list on first use: made here, not by the event thread and the
		// MIDlet's start at once, which can give the list its Select command twice.
		CommandManager.getInstance().updateCommands(null);
		emulator.initMIDlet(true);
		// The emulator reports its own platform name, so the MIDlet warns that it is made for Nokia phones.
		waitTitle("Here it is cho ...");
		command("Yes");
		waitTitle("Main Menu");
	}

	public void stop() {
		try {
			Common.dispose();
		} catch (Throwable ignored) {
		}
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public Displayable current() {
		return access().getCurrent();
	}

	/** Waits up to 10 s for a screen with this title and returns it. */
	public Displayable waitTitle(String title) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Displayable c = current();
			if (c != null && title.equals(c.getTitle())) {
				return c;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected screen '" + title + "', showing: " + texts());
			}
			pause(50);
		}
	}

	/** Waits up to 10 s for a screen of this type and returns it. */
	public <T> T waitFor(Class<T> type) {
		long end = System.currentTimeMillis() + 10000;
		while (!type.isInstance(current())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected a " + type.getSimpleName() + ", showing: " + texts());
			}
			pause(50);
		}
		return type.cast(current());
	}

	/** Waits up to 10 s until the current screen's text holds this part. */
	public String waitText(String part) {
		long end = System.currentTimeMillis() + 10000;
		while (!texts().contains(part)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected '" + part + "', showing: " + texts());
			}
			pause(50);
		}
		return texts();
	}

	/**
	 * Fires the command with this label on the current screen as the window does: with the soft key
	 * that holds it, else by opening the emulator's Menu and selecting its row there.
	 */
	public void command(String label) {
		if (!softKey(label)) {
			if (!softKey("Menu")) {
				throw new AssertionError("no command '" + label + "' on " + texts());
			}
			waitTitle("Menu");
			highlight(label);
			softKey("Select");
		}
		settle();
	}

	/** Presses the soft key that holds the command with this label, once the queued events have run. */
	private boolean softKey(String label) {
		settle();
		for (Object o : DeviceFactory.getDevice().getSoftButtons()) {
			Command c = ((SoftButton) o).getCommand();
			if (c != null && label.equals(c.getLabel())) {
				J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
				keys.buttonPressed((J2SEButton) o, '\0');
				keys.buttonReleased((J2SEButton) o, '\0');
				return true;
			}
		}
		return false;
	}

	/** Waits until the display has run the events queued so far, such as a switch of screen or a key. */
	private void settle() {
		final CountDownLatch done = new CountDownLatch(1);
		access().getDisplay().callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("the display's events do not run, showing: " + texts());
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Moves the selection of the current List to the row with this text. */
	public javax.microedition.lcdui.List highlight(String text) {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		for (int i = 0; i < list.size(); i++) {
			if (text.equals(list.getString(i))) {
				list.setSelectedIndex(i, true);
				return list;
			}
		}
		throw new AssertionError("no row '" + text + "' in " + texts());
	}

	/** Selects the row with this text in the current List and fires its select command. */
	public void select(String text) {
		javax.microedition.lcdui.List list = highlight(text);
		Command select = (Command) field(list, javax.microedition.lcdui.List.class, "selCommand");
		((CommandListener) call(list, Displayable.class, "getCommandListener")).commandAction(select, list);
	}

	/** From the main menu: New Theme → a section → "Chose" on one of its fields opens the browser. */
	public void chooseFor(String section, String field) {
		select("New Theme");
		waitTitle("New Theme");
		select(section);
		waitTitle(formOf(section));
		itemCommand(item(field), "Chose");
	}

	/** From the New Theme list: picks a file for a field of a section; the section's form is shown again. */
	public void pick(String section, String field, String file) {
		select(section);
		waitTitle(formOf(section));
		itemCommand(item(field), "Chose");
		waitText("|" + file);
		select(file);
		waitTitle(formOf(section));
	}

	private static String formOf(String section) {
		return section.equals("Main menu icons") ? section : "Properties";
	}

	/** The item with this label on the current Form. */
	public Item item(String label) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (label.equals(form.get(i).getLabel())) {
				return form.get(i);
			}
		}
		throw new AssertionError("no item '" + label + "' in " + texts());
	}

	/**
	 * Moves the focus to the item with the UP/DOWN keys, as the window does, then fires its command:
	 * the default command with FIRE, any other as {@link #command} does.
	 */
	public void itemCommand(Item item, String label) {
		Form form = (Form) current();
		int target = 0;
		while (form.get(target) != item) target++;
		for (int i = 0; i < 2 * form.size() && focus(form) != target; i++) {
			int from = focus(form);
			key(from < target ? -2 : -1);
			for (int t = 0; t < 20 && focus(form) == from; t++) pause(50);
		}
		if (focus(form) != target) {
			throw new AssertionError("item '" + item.getLabel() + "' does not take the focus on " + texts());
		}
		Command defaultCommand = (Command) field(item, Item.class, "defaultCommand");
		if (defaultCommand != null && label.equals(defaultCommand.getLabel())) {
			key(-5);
			return;
		}
		command(label);
	}

	private static int focus(Form form) {
		return (Integer) field(form, Form.class, "focusItemIndex");
	}

	public void key(int keyCode) {
		access().keyPressed(keyCode);
	}

	/** The title and all text of the current screen. */
	public String texts() {
		Displayable d = current();
		if (d == null) {
			return "(nothing)";
		}
		StringBuilder s = new StringBuilder(String.valueOf(d.getTitle()));
		if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				Item it = f.get(i);
				s.append('|').append(it.getLabel());
				if (it instanceof StringItem) s.append(' ').append(((StringItem) it).getText());
				if (it instanceof TextField) s.append(' ').append(((TextField) it).getString());
				if (it instanceof Gauge) s.append(' ').append(((Gauge) it).getValue());
			}
		} else if (d instanceof Choice) {
			for (int i = 0; i < ((Choice) d).size(); i++) s.append('|').append(((Choice) d).getString(i));
		} else if (d instanceof Alert) {
			s.append('|').append(((Alert) d).getString());
		} else if (d instanceof TextBox) {
			s.append('|').append(((TextBox) d).getString());
		}
		return s.toString();
	}

	/** Writes a PNG of one colour. */
	public static File png(File file, int w, int h, int rgb) {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
		try {
			file.getParentFile().mkdirs();
			javax.imageio.ImageIO.write(img, "png", file);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return file;
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static Object call(Object target, Class<?> owner, String name) {
		try {
			Method m = owner.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void setStatic(Class<?> owner, String name, Object value) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Object field(Object target, Class<?> owner, String name) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}

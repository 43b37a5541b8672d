import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.server.AppServer;

/** Version check, changelog, project page and crash report, against the stand-in server as HTTP proxy. */
public class ServerJobsIT {
	private static final String PROJECT = "NokiaThemeBuilder";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppServer server;
	private MidletDriver d;

	@Before
	public void start() throws Exception {
		server = new AppServer(0, new File(System.getProperty("basedir", "."), "../stubs/appserver.properties"),
				tmp.newFolder("reports"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		File phone = tmp.newFolder("phone");
		new File(phone, "C:/Images").mkdirs();
		Files.write(new File(phone, "C:/Images/broken.png").toPath(), "not an image".getBytes("US-ASCII"));
		d = MidletDriver.start(phone);
	}

	@After
	public void stop() {
		if (d != null) {
			d.stop();
		}
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void update() {
		d.select("About the program");
		d.waitTitle("About the program");
		d.command("Update");
	}

	@Test
	public void updateShowsServerVersionAndChangelog() {
		update();
		assertTrue(d.waitTitle("Unchanged") instanceof Form);
		d.waitText("Current version:2.0");
		d.command("Back");
		d.waitTitle("Main Menu");

		server.setVersion(PROJECT, "2.1");
		update();
		d.waitTitle("New version");
		d.waitText("Current version:2.0");
		d.waitText("На сервере: 2.1");
		d.command("List of changes");
		d.waitTitle("Changes");
		d.waitText("- main menu icons can be replaced");
		d.waitText("Go to download page");
		d.command("Back");
		d.waitTitle("Main Menu");

		server.setVersion(PROJECT, null);
		update();
		d.waitTitle("Strangely");
		d.waitText("The project was not found on the server");
		d.command("Back");
		d.waitTitle("Main Menu");

		server.stop();
		update();
		d.waitTitle("WTF?");
		d.waitText("Error:");
	}

	@Test
	public void pageLinkAsksThePlatformToOpenTheProjectPage() {
		d.select("About the program");
		d.waitTitle("About the program");
		d.itemCommand(d.item("Page c Internete"), "Go");
		assertEquals(Arrays.asList("http://apps.example/project/" + PROJECT), d.platformRequests);
		assertEquals("About the program", d.current().getTitle());
	}

	@Test
	public void crashScreenSendsReport() {
		d.chooseFor("Main menu icons", "Messages");
		d.waitText("broken.png");
		d.select("broken.png");

		Form errorForm = (Form) d.waitTitle("Ошибка");
		String error = ((TextField) errorForm.get(0)).getString();
		assertFalse(error.isEmpty());
		Item link = reportLink(errorForm);
		d.itemCommand(link, "Да");
		d.waitTitle("Текст отчёта");
		d.waitText("Текст ошибки: " + error);
		d.command("Отмена");
		d.waitTitle("Ошибка");
		assertTrue(server.getReports().isEmpty());

		d.itemCommand(link, "Да");
		d.waitTitle("Текст отчёта");
		d.command("OK");
		d.waitText("Отправлено!");
		List<Map<String, String>> reports = server.getReports();
		assertEquals(1, reports.size());
		assertEquals(PROJECT, reports.get(0).get("project"));
		assertEquals(error, reports.get(0).get("error_msg"));

		d.command("OK");
		d.waitTitle("Текст отчёта");
		d.command("Отмена");
		d.waitTitle("Ошибка");
		d.command("Выйти");
		d.waitTitle("Launcher");
	}

	private static Item reportLink(Form form) {
		for (int i = 0; i < form.size(); i++) {
			Item it = form.get(i);
			if (it instanceof StringItem && "отправить отчёт".equals(((StringItem) it).getText())) {
				return it;
			}
		}
		throw new AssertionError("no report link");
	}
}

/*
 * Runs the MIDlet's network jobs against a local AppServer that the JVM's http.proxyHost and
 * http.proxyPort point at. The server's answers come from a properties file written under the
 * driver's home. serve can be called again within a test to restart the server with other data.
 * stop shuts the server down and clears the proxy properties after each test. The tests cover
 * version checks, the changelog connection, the project page request and a crash report that the
 * server writes to reports/reports.txt.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import stubs.server.AppServer;

/** Version check, changelog, project page and crash report, against the stand-in server as HTTP proxy. */
public class ServerJobsIT {
	/**
	 * Key prefix in the server's properties and the project field expected in a report.
	 */
	private static final String PROJECT = "NokiaThemeBuilder";
	@Rule
	public MidletDriver d = new MidletDriver();
	/**
	 * Replaced on each serve call; the field always holds the most recent server.
	 */
	private AppServer server;

	@Before
	public void start() throws Exception {
		// 2.0 matches the MIDlet's own version, as "Current version:2.0" shows, so the first
		// update check reports no change.
		serve(PROJECT + ".version=2.0\n");
		// Bytes that are not an image; choosing this file makes the MIDlet fail and show its error
		// form.
		d.write("C:/Images/broken.png", "not an image".getBytes("US-ASCII"));
		d.start();
	}

	/** Starts a stand-in server, the JVM's HTTP proxy, with a data file of this text; stops the one before. */
	private void serve(String data) throws Exception {
		if (server != null) {
			server.stop();
		}
		File file = new File(d.home(), "appserver.properties");
		Files.write(file.toPath(), data.getBytes("UTF-8"));
		// Port 0 is passed, and getPort gives the port to put into the proxy setting.
		server = new AppServer(0, file, new File(d.home(), "reports"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void stop() {
		server.stop();
		// Cleared so that later tests in the same JVM do not send HTTP through a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void update() {
		d.select("About the program");
		d.waitTitle("About the program");
		d.command("Update");
	}

	@Test
	public void updateShowsServerVersionAndChangelog() throws Exception {
		update();
		assertTrue(d.waitTitle("Unchanged") instanceof Form);
		d.waitText("Current version:2.0");
		d.command("Back");
		d.waitTitle("Main Menu");

		// A higher version with a changelog leads to the New version screen, and from there to the
		// Changes screen.
		serve(PROJECT + ".version=2.1\n" + PROJECT + ".changelog=- main menu icons can be replaced\n");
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

		// Empty data has no key for the project, so the screen reports that the project was not
		// found.
		serve("");
		update();
		d.waitTitle("Strangely");
		d.waitText("The project was not found on the server");
		d.command("Back");
		d.waitTitle("Main Menu");

		// The proxy still names the stopped server's port, so the request fails and the error
		// screen appears.
		server.stop();
		update();
		d.waitTitle("WTF?");
		d.waitText("Error:");
	}

	@Test
	public void changelogClosesItsConnectionWhenTheServerHasNoList() throws Exception {
		serve(PROJECT + ".version=2.1\n");
		update();
		d.waitTitle("New version");
		// The server has no list of changes, and sees whether the phone closes the connection or
		// keeps it open.
		final ServerSocket changes = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(changes.getLocalPort()));
		FutureTask<Boolean> closed = new FutureTask<Boolean>(() -> {
			try (Socket s = changes.accept()) {
				InputStream in = s.getInputStream();
				// n counts consecutive CR or LF bytes and is reset by any other byte, so the loop
				// stops after the blank line that ends the headers. For example, "Host: x\r\n\r\n"
				// brings n to 4.
				for (int n = 0, c; n < 4 && (c = in.read()) >= 0;) n = c == '\r' || c == '\n' ? n + 1 : 0;
				// The body "No list.\n" is 9 bytes, matching Content-Length.
				s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\n\r\nNo list.\n".getBytes("US-ASCII"));
				// After the reply, a read of -1 within 3 s means the phone closed the connection.
				// A timeout means the connection was left open.
				s.setSoTimeout(3000);
				try {
					return in.read() < 0;
				} catch (SocketTimeoutException open) {
					return false;
				}
			}
		});
		// Runs on its own thread so the test can issue the command while the socket waits.
		new Thread(closed).start();
		d.command("List of changes");
		d.waitText("The server is not available.");
		try {
			assertTrue("the connection is still open", closed.get(10, TimeUnit.SECONDS));
		} finally {
			// The listener is closed even when the assertion fails or get times out.
			changes.close();
		}
	}

	@Test
	public void pageLinkAsksThePlatformToOpenTheProjectPage() {
		d.select("About the program");
		d.waitTitle("About the program");
		d.itemCommand(d.item("Page c Internete"), "Go");
		// d.platformRequests records the URLs the MIDlet passed to the platform. Exactly one URL
		// is expected, and the current screen must not change.
		assertEquals(Arrays.asList("http://apps.example/project/" + PROJECT), d.platformRequests);
		assertEquals("About the program", d.current().getTitle());
	}

	@Test
	public void crashScreenSendsReport() throws Exception {
		d.chooseFor("Main menu icons", "Messages");
		d.waitText("broken.png");
		d.select("broken.png");

		Form errorForm = (Form) d.waitTitle("Ошибка");
		// The failed load must not leave broken.png open.
		d.waitStreamsClosed("C:/Images/broken.png");
		String error = ((TextField) errorForm.get(0)).getString();
		assertFalse(error.isEmpty());
		Item link = reportLink(errorForm);
		d.itemCommand(link, "Да");
		d.waitTitle("Текст отчёта");
		d.waitText("Текст ошибки: " + error);
		d.command("Отмена");
		d.waitTitle("Ошибка");
		// Cancelling the report text sends nothing, so the report file does not exist yet.
		File reports = new File(d.home(), "reports/reports.txt");
		assertFalse(reports.exists());

		d.itemCommand(link, "Да");
		d.waitTitle("Текст отчёта");
		d.command("OK");
		d.waitText("Отправлено!");
		String report = new String(Files.readAllBytes(reports.toPath()), "UTF-8");
		// Splitting on the marker and subtracting one counts the markers: "# report\n..." splits
		// into two parts, which means one report.
		assertEquals(1, report.split("# report").length - 1);
		assertTrue(report, report.contains("\nproject: " + PROJECT + "\n") && report.contains("\nerror_msg: " + error + "\n"));

		d.command("OK");
		d.waitTitle("Текст отчёта");
		d.command("Отмена");
		d.waitTitle("Ошибка");
		// Exiting from the error form leaves the MIDlet, and the emulator's Launcher screen
		// appears.
		d.command("Выйти");
		d.waitTitle("Launcher");
	}

	/**
	 * Finds the form's link by its text; AssertionError fails the test with a message when the
	 * link is absent.
	 */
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

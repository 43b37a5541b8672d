/*
 * Stand-in for the two web servers the MIDlet talks to, which cannot be reached from here:
 * apps.example, which answers GET /version/<project> with the version it holds for that project
 * ("null" when it does not know the project) and GET /changelog/<project> with the project's list of
 * changes, and bugreports.example, which takes crash reports POSTed to /bugs as an
 * application/x-www-form-urlencoded form. Clients reach it through the JVM's HTTP proxy settings
 * (http.proxyHost/http.proxyPort set to this server), so requests name the real host in an absolute
 * URI or the Host header.
 *
 * Data file (properties, UTF-8): <project>.version=2.0 and <project>.changelog=<text>. Each report is
 * appended as one block to reports.txt in the reports folder.
 *
 * Run: java stubs.server.AppServer <port> <data file> <reports folder>   (binds 127.0.0.1)
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AppServer {

	public static final String APPS_HOST = "apps.example";
	public static final String BUGS_HOST = "bugreports.example";

	private final Map<String, String> versions = new HashMap<>();
	private final Map<String, String> changelogs = new HashMap<>();
	private final File reportsFile;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "AppServer");
		t.setDaemon(true);
		return t;
	});
	private final HttpServer server;

	/** Binds 127.0.0.1:port (0 picks a free port) and starts serving. */
	public AppServer(int port, File dataFile, File reportsDir) throws IOException {
		load(dataFile);
		reportsDir.mkdirs();
		reportsFile = new File(reportsDir, "reports.txt");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: AppServer <port> <data file> <reports folder>");
			System.exit(2);
		}
		AppServer s = new AppServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("AppServer on 127.0.0.1:" + s.getPort() + " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
				+ s.getPort() + ")");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void load(File dataFile) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		for (String key : p.stringPropertyNames()) {
			String value = p.getProperty(key);
			if (key.endsWith(".version")) {
				versions.put(key.substring(0, key.length() - ".version".length()), value.trim());
			} else if (key.endsWith(".changelog")) {
				changelogs.put(key.substring(0, key.length() - ".changelog".length()), value);
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = host(ex);
			String path = ex.getRequestURI().getPath();
			if (APPS_HOST.equals(host) && path.startsWith("/version/")) {
				String version = versions.get(path.substring("/version/".length()));
				send(ex, 200, version != null ? version : "null");
			} else if (APPS_HOST.equals(host) && path.startsWith("/changelog/")) {
				String text = changelogs.get(path.substring("/changelog/".length()));
				send(ex, text != null ? 200 : 404, text != null ? text : "No list of changes for this project");
			} else if (BUGS_HOST.equals(host) && path.equals("/bugs")) {
				storeReport(ex);
				send(ex, 200, "OK");
			} else {
				send(ex, 404, "Not found");
			}
		} finally {
			ex.close();
		}
	}

	/** The host the request names (absolute URI, else the Host header), without port. */
	private static String host(HttpExchange ex) {
		String host = ex.getRequestURI().getHost();
		if (host == null) {
			host = ex.getRequestHeaders().getFirst("Host");
		}
		return host == null ? null : host.split(":")[0].toLowerCase();
	}

	private void storeReport(HttpExchange ex) throws IOException {
		String body;
		try (InputStream in = ex.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		synchronized (this) {
			StringBuilder block = new StringBuilder("# report, ").append(OffsetDateTime.now()).append('\n');
			for (Map.Entry<String, String> f : fields.entrySet()) {
				block.append(f.getKey()).append(": ")
						.append(f.getValue().replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n")).append('\n');
			}
			block.append('\n');
			try (Writer w = Files.newBufferedWriter(reportsFile.toPath(), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
				w.write(block.toString());
			}
		}
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's HTTP backend: a small server on this machine (port 8086, which the
 * app's `domain` string names as localhost:8086). Each endpoint does the work its caller in the
 * app asks for, on the accounts and data it keeps, and answers in the format that caller parses.
 * Every request and answer is logged to standard output and to target/backend.log; that log is
 * also where the stand-in makes known what a real backend would send by SMS.
 *
 * Run it alone with `java -cp target/test-classes backend.Backend`; tests and the start example
 * call {@link #ensureRunning()}, which starts it in-process unless one already listens.
 */
public final class Backend implements HttpHandler {
	public static final int PORT = 8086;
	public static final File LOG = new File("target/backend.log");
	/**
	 * A system property, set while the phone's network cannot reach the backend (host.Network):
	 * each request then meets a connection that breaks without an answer.
	 */
	public static final String UNREACHABLE = "backend.unreachable";

	/** One endpoint: the request's form fields in, the body of the answer out. */
	public interface Endpoint {
		String answer(Map<String, String> form) throws Exception;
	}

	private static Backend running;
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	/** PNG images served as they are (the packages' icons), by path. */
	private final Map<String, File> images = new HashMap<String, File>();
	final Accounts accounts;
	/** The presence gateway on the XMPP server, or null when it could not connect. */
	final PresenceGateway gateway;

	private Backend() {
		CountryList.register(this);
		accounts = Accounts.register(this);
		gateway = PresenceGateway.connect(this);
		Contacts.register(this);
		Profile.register(this, accounts);
		Rates.register(this);
		Packages.register(this, accounts);
		Push.register(this);
		Messages.register(this);
		EarnCredit.register(this, accounts);
	}

	void on(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	void serve(String path, File png) {
		images.put(path, png);
	}

	/**
	 * Starts the stand-in in this process unless a backend already answers on the port, after the
	 * XMPP server (prosody) it opens its accounts' IM accounts on.
	 */
	public static synchronized void ensureRunning() throws IOException {
		if (running != null || listening(PORT)) {
			return;
		}
		try {
			Xmpp.ensureRunning();
		} catch (IOException e) {
			log("no XMPP server (prosody), so no IM: " + e);
		}
		running = new Backend();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", running);
		server.start();
		log("backend listening on 127.0.0.1:" + PORT);
	}

	/** Whether a server listens on that loopback port. */
	static boolean listening(int port) {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void main(String[] args) throws IOException {
		ensureRunning();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (System.getProperty(UNREACHABLE) != null) {
			log(exchange.getRequestMethod() + " " + path + " -> no answer: the backend cannot be reached");
			exchange.close();
			return;
		}
		Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			form.putAll(parseForm(query));
		}
		if (images.containsKey(path)) {
			byte[] png = java.nio.file.Files.readAllBytes(images.get(path).toPath());
			log(exchange.getRequestMethod() + " " + path + " -> 200 (a PNG of " + png.length + " bytes)");
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
			return;
		}
		Endpoint endpoint = endpoints.get(path);
		int status = 200;
		String body;
		if (endpoint == null) {
			status = 404;
			body = "no such endpoint";
		} else {
			try {
				synchronized (this) {
					body = endpoint.answer(form);
				}
			} catch (Exception e) {
				status = 500;
				body = e.toString();
			}
		}
		String shown = body.replace('\n', ' ');
		log(exchange.getRequestMethod() + " " + path + " " + form + " -> " + status + " "
				+ (shown.length() > 160 ? shown.substring(0, 160) + " ... (" + body.length() + " characters)" : shown));
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Where the log ends now: {@link #logSince} then reads what was logged after this point. */
	public static long logMark() {
		return LOG.length();
	}

	public static String logSince(long mark) throws IOException {
		byte[] all = java.nio.file.Files.readAllBytes(LOG.toPath());
		return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
	}

	static synchronized void log(String line) {
		System.out.println("[backend] " + line);
		LOG.getParentFile().mkdirs();
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(LOG, true));
			writer.println(line);
			writer.close();
		} catch (IOException e) {
			System.out.println("[backend] cannot write " + LOG + ": " + e);
		}
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	/**
	 * Posts the form (name, value, name, value, ...) to the running backend (in this process or
	 * another), as the backend's other side or another phone would, and returns its answer.
	 */
	public static String post(String path, String... form) throws IOException {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2) {
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
		post.setDoOutput(true);
		OutputStream out = post.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		return readAll(post.getInputStream());
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}
}

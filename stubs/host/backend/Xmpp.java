package backend;

import java.io.File;
import java.io.IOException;

/**
 * The XMPP server the app's IM host (the im_server string, localhost) names on this machine:
 * Debian's prosody with stubs/xmpp/prosody.cfg.lua, serving port 9222, the port the app connects
 * to. One server serves every run on this machine and outlives them; {@link #ensureRunning()}
 * starts it when it is not running. The backend opens its accounts' XMPP accounts on it, as the
 * app's backend does: the account's number on localhost, with the account's password.
 */
final class Xmpp {
	static final String HOST = "localhost";
	static final int PORT = 9222;
	/** Where prosody serves components: the presence gateway connects there. */
	static final int COMPONENT_PORT = 9223;
	static final String CONFIG = "stubs/xmpp/prosody.cfg.lua";

	private Xmpp() {
	}

	/** Starts prosody (prosodyctl start, which returns once it runs in the background) unless it listens already. */
	static synchronized void ensureRunning() throws IOException {
		if (Backend.listening(PORT)) {
			return;
		}
		// the directory of its pid, log and data (the config's paths)
		new File("/tmp/zaldatia-xmpp").mkdirs();
		prosodyctl("start");
		for (int i = 0; i < 50 && !Backend.listening(PORT); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		Backend.log(Backend.listening(PORT) ? "XMPP server (prosody) listening on " + HOST + ":" + PORT
				: "XMPP server (prosody) did not start: see /tmp/zaldatia-xmpp/prosody.log");
	}

	/**
	 * Opens the XMPP account user@localhost with that password, or gives an open one the new
	 * password; without an XMPP server the account has no IM (logged).
	 */
	static void register(String user, String password) {
		try {
			prosodyctl("register", user, HOST, password);
		} catch (IOException e) {
			Backend.log("no XMPP account for " + user + ": " + e);
		}
	}

	private static void prosodyctl(String... command) throws IOException {
		String[] line = new String[command.length + 3];
		line[0] = "prosodyctl";
		line[1] = "--config";
		line[2] = new File(CONFIG).getAbsolutePath(); // prosodyctl does not read a relative one
		System.arraycopy(command, 0, line, 3, command.length);
		new File("target").mkdirs();
		Process process = new ProcessBuilder(line).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/prosodyctl.log"))).start();
		try {
			if (process.waitFor() != 0) {
				throw new IOException("prosodyctl " + command[0] + " failed: see target/prosodyctl.log");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}

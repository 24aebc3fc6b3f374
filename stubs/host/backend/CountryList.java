package backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend's country and routing list (live_update_url): it holds the newest list in
 * countrylist.xml beside this file and answers it when the client's `version` is older, else 201.
 */
final class CountryList {
	static final File LIST = new File("stubs/host/backend/countrylist.xml");

	private CountryList() {
	}

	static void register(Backend backend) {
		backend.on("/live_update", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				String list = new String(Files.readAllBytes(LIST.toPath()), StandardCharsets.UTF_8);
				Matcher held = Pattern.compile("<Version>([^<]*)</Version>").matcher(list);
				held.find();
				String clientVersion = form.get("version");
				return clientVersion == null || isOlder(clientVersion.trim(), held.group(1).trim()) ? list : "201";
			}
		});
	}

	/** Compares dotted versions part by part as numbers: "1.9" is older than "1.10". */
	static boolean isOlder(String version, String than) {
		String[] a = version.split("\\.");
		String[] b = than.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? Long.parseLong(a[i]) : 0;
			long y = i < b.length ? Long.parseLong(b[i]) : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}
}

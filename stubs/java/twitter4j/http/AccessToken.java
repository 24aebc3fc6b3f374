/*
 * Stand-in for twitter4j.http.AccessToken of twitter4j 2.0, in the form the app uses it: built from
 * the service's raw answer "oauth_token=...&oauth_token_secret=..." and giving that answer back
 * with getResponse(), so the app can keep it as one string (twitter4j 2.0.x and 2.1.x have the
 * String constructor only package-private and no getResponse()).
 */
package twitter4j.http;

public class AccessToken {

	private final String response;
	private String token;
	private String tokenSecret;

	public AccessToken(String response) {
		this.response = response;
		if (response != null) {
			String[] params = response.split("&");
			for (int i = 0; i < params.length; i++) {
				int eq = params[i].indexOf('=');
				if (eq < 0) {
					continue;
				}
				String name = params[i].substring(0, eq);
				if ("oauth_token".equals(name)) {
					token = params[i].substring(eq + 1);
				} else if ("oauth_token_secret".equals(name)) {
					tokenSecret = params[i].substring(eq + 1);
				}
			}
		}
	}

	public String getResponse() {
		return response;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}

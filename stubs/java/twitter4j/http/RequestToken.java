/*
 * Stand-in for twitter4j.http.RequestToken of twitter4j 2.0: the unauthorized OAuth request token
 * that twitter4j.Twitter (the stand-in) hands out, with the page where the user allows access.
 */
package twitter4j.http;

public class RequestToken {

	private final String token;
	private final String tokenSecret;
	private final String authorizationURL;

	public RequestToken(String token, String tokenSecret, String authorizationURL) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.authorizationURL = authorizationURL;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getAuthorizationURL() {
		return authorizationURL;
	}
}

/*
 * Stand-in for twitter4j.Twitter of twitter4j 2.0 (OAuth sign-in and posting a status), for a
 * sign-in service that cannot be reached here: no network. It plays the service's side itself:
 * - getOAuthRequestToken(callbackURL) hands out a request token. Its authorization URL is where
 *   the service's sign-in page ends once the user has allowed access: the callback URL with
 *   oauth_token and oauth_verifier. A run or test completes the sign-in by passing that URL to
 *   the WebView's client (shouldOverrideUrlLoading), as the service's redirect would.
 * - getOAuthAccessToken(token, tokenSecret, verifier) exchanges a request token it handed out,
 *   with its verifier, for an access token; anything else is refused.
 * - updateStatus(status) is accepted only with the consumer and an access token it handed out.
 * Tokens are signed with the consumer secret (HMAC-SHA1), so the stand-in knows its own tokens
 * without keeping them. Refusals come as the service sent them: "<error>...</error>".
 */
package twitter4j;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

public class Twitter {

	private static final SecureRandom RANDOM = new SecureRandom();

	private String consumerKey;
	private String consumerSecret;
	private AccessToken accessToken;

	public void setOAuthConsumer(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public void setOAuthAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public RequestToken getOAuthRequestToken(String callbackURL) throws TwitterException {
		checkConsumer();
		String token = randomToken();
		String separator = callbackURL.indexOf('?') < 0 ? "?" : "&";
		String authorizationURL = callbackURL + separator + "oauth_token=" + token
				+ "&oauth_verifier=" + sign("verifier", token);
		return new RequestToken(token, sign("request", token), authorizationURL);
	}

	public AccessToken getOAuthAccessToken(String token, String tokenSecret, String oauthVerifier)
			throws TwitterException {
		checkConsumer();
		if (token == null || !sign("request", token).equals(tokenSecret)
				|| !sign("verifier", token).equals(oauthVerifier)) {
			throw new TwitterException(error("Invalid request token or oauth_verifier."));
		}
		String access = randomToken();
		return new AccessToken("oauth_token=" + access + "&oauth_token_secret=" + sign("access", access));
	}

	public void updateStatus(String status) throws TwitterException {
		checkConsumer();
		if (accessToken == null || accessToken.getToken() == null
				|| !sign("access", accessToken.getToken()).equals(accessToken.getTokenSecret())) {
			throw new TwitterException(error("Could not authenticate you."));
		}
	}

	private void checkConsumer() throws TwitterException {
		if (consumerKey == null || consumerKey.length() == 0 || consumerSecret == null
				|| consumerSecret.length() == 0) {
			throw new TwitterException(error("Failed to validate oauth signature and token."));
		}
	}

	private String sign(String purpose, String token) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(consumerSecret.getBytes("UTF-8"), "HmacSHA1"));
			return toHex(mac.doFinal((consumerKey + ":" + purpose + ":" + token).getBytes("UTF-8")));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String randomToken() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return toHex(bytes);
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			hex.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
		}
		return hex.toString();
	}

	private static String error(String message) {
		return "<hash><error>" + message + "</error></hash>";
	}
}

/*
 * Stand-in for twitter4j.TwitterException of twitter4j 2.0 (no served twitter4j version has the
 * AccessToken members the app calls, see twitter4j.Twitter). The message carries the service's
 * error answer, "<error>...</error>", which the app cuts out of it.
 */
package twitter4j;

public class TwitterException extends Exception {

	private static final long serialVersionUID = 1L;

	public TwitterException(String message) {
		super(message);
	}
}

package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.security.SecureRandom;

/**
 * The sign-in services the app shares through, played for a run or test as they end once the user
 * has allowed the app access: Twitter's sign-in page, shown in the app's WebView, leads on to the
 * address it names (the stand-in twitter4j's page leads to the app's callback with the verifier);
 * the Facebook app, which the app asked to sign the user in, answers with a new session.
 */
public final class SignIn {
	private static final SecureRandom RANDOM = new SecureRandom();

	private SignIn() {
	}

	/**
	 * The user allows access on Twitter's page on the screen in front: the page leads on to the
	 * address it names, which the WebView's client is asked about first, as a page's redirect is.
	 */
	public static Device twitter(Device device) throws Exception {
		WebView page = webView(device.screen().getWindow().getDecorView());
		if (page == null) {
			throw new IllegalStateException("no sign-in page on " + device.describe());
		}
		String next = shadowOf(page).getLastLoadedUrl();
		if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next)) {
			page.loadUrl(next);
		}
		device.settle();
		return device;
	}

	/** The user allows access in the Facebook app: it answers with a new access token that lasts an hour. */
	public static Device facebook(Device device) throws Exception {
		return device.answer(Activity.RESULT_OK, new Intent().putExtra("access_token", Long.toHexString(RANDOM.nextLong()))
				.putExtra("expires_in", "3600"));
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}

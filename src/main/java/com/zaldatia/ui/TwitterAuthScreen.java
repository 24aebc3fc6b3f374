/*
 * Signs a user in to Twitter through OAuth inside a WebView and returns the access token to the
 * caller as an activity result. onCreate builds the client and asks for a request token through
 * initTwitter, then loads that token's authorization URL; if no token was obtained it shows a
 * toast and closes. The WebView client watches each navigation: a URL that starts with the
 * callback URL followed by "?" ends the flow, its oauth_verifier is exchanged for an access token,
 * and that token is put under AUTH_TOKEN in the result intent. A progress dialog is shown while a
 * page loads and dismissed when it finishes or the activity is destroyed.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaldatia.utils.ToastNotificationUtil;

import resource.whitelabel.vender.AppVenderResource;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.http.RequestToken;

public class TwitterAuthScreen extends Activity {

	private WebView twitterAuthWebView;

	private Twitter twitter;

	private RequestToken requestToken;

	private String callbackUrl;

	private ProgressDialog mSpinner;

	/**
	 * Extra key under which the caller reads the access token from the result intent.
	 */
	public static final String AUTH_TOKEN = "auth_token";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppVenderResource.layout.twitter_auth);
		
		mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getString(AppVenderResource.string.str_loading));
		// Runs before the WebView is set up; the requestToken it leaves behind decides whether the
		// page loads or the screen closes.
		initTwitter();

		twitterAuthWebView = (WebView) findViewById(AppVenderResource.id.twitter_auth_webview);

		TwitterAuthWebViewClient twitterAuthWebViewClient = new TwitterAuthWebViewClient();
		twitterAuthWebView.setWebViewClient(twitterAuthWebViewClient);

		WebSettings webSettings = twitterAuthWebView.getSettings();
		// Nothing typed into the sign-in page is stored by the WebView.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);

		if (requestToken != null) {
			twitterAuthWebView.loadUrl(requestToken.getAuthorizationURL());
		} else {
			// no internet connection or unknown error
			ToastNotificationUtil.showMessageTost(this,getString(AppVenderResource.string.twitter_request_token_error));
			finish();
		}
	}

	private void initTwitter() {

		callbackUrl = getString(AppVenderResource.string.twitter_auth_scheme) + "://"
				+ getString(AppVenderResource.string.twitter_auth_host);

		twitter = new Twitter();
		// Trimmed so that stray whitespace in the resource values does not end up in the OAuth
		// signature.
		twitter.setOAuthConsumer(getString(AppVenderResource.string.twitter_consumer_key).trim(),
				getString(AppVenderResource.string.twitter_consumer_secret).trim());
		try {

			// On TwitterException the stack trace is printed and requestToken stays null, which
			// onCreate treats as failure.
			requestToken = twitter.getOAuthRequestToken(callbackUrl);
		} catch (TwitterException e) {

			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// The spinner is dismissed here too, so it does not outlive the activity when it is closed
		// mid-load.
		twitterAuthWebView.destroy();
		if(mSpinner != null)
			mSpinner.dismiss();
	}

	private class TwitterAuthWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("verifier url==============", ">>>>>" + url);

			// The "?" in the match means only callback URLs that carry query parameters end the
			// flow.
			if (url.startsWith(callbackUrl + "?")) {
				Uri uri = Uri.parse(url);
				String accessToekn = null;
				try {
					if (uri.getQueryParameter("oauth_verifier") != null)
						accessToekn = twitter.getOAuthAccessToken(
								requestToken.getToken(),
								requestToken.getTokenSecret(),
								uri.getQueryParameter("oauth_verifier").trim())
								.getResponse();
					else
						finish();

				} catch (TwitterException e) {

					e.printStackTrace();
				}
				Bundle bundle = new Bundle();
				bundle.putString(AUTH_TOKEN, accessToekn);
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				// When the activity is embedded in a parent activity, the result is set on the
				// parent, because the caller receives its result from that activity.
				if (getParent() == null) {
					setResult(RESULT_OK, mIntent);
				} else {
					getParent().setResult(RESULT_OK, mIntent);
				}
				finish();

			} else {

				// Every other URL is loaded in this same view, and returning true keeps the
				// WebView from handling navigation itself.
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			super.onReceivedError(view, errorCode, description, failingUrl);

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
			if(mSpinner != null)
				mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
			if(mSpinner != null)
				mSpinner.dismiss();
		}

	}
}

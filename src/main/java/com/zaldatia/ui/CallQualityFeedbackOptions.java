/*
 * Shows a server-hosted call feedback form in a WebView. The form is opened by POSTing
 * form-encoded device and call details to a URL from VMUtilsImp. The page closes the screen by
 * navigating to one of two pseudo-URLs. The WebViewClient catches these, stores the show-again
 * preference and finishes; every other link is loaded in the same view. While a page loads, a
 * managed progress dialog is shown and then removed.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaldatia.R;
import com.zaldatia.log.Logger;
import com.zaldatia.template.IVMUtils;
import com.zaldatia.template.VMUtilsImp;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;

public class CallQualityFeedbackOptions extends Activity {

    private WebView feedbackWebView;
    public static final String CALL_ID = "call_id";
    /**
     * Pseudo-URLs that the page navigates to as close signals; they are matched by substring, not
     * loaded.
     */
    public static final String URL_LATER = "http://doitlater:";
    public static final String URL_FEEDBACK_SENT = "http://feedbacksent:";
    /**
     * Managed dialog id shared by showDialog, removeDialog and onCreateDialog.
     */
    private static final int CONNECTING_DIALOG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_quality_feedback_screen);
        feedbackWebView = (WebView) findViewById(R.id.callQualityFeedBackWebView);
        feedbackWebView.getSettings().setJavaScriptEnabled(true);
        feedbackWebView.setWebViewClient(new CallQualityFeedbackWebViewClient());

        String cdrId = getIntent().getStringExtra(CALL_ID);
        IVMUtils vmUtilsImp = new VMUtilsImp();
        String url = vmUtilsImp.getCallFeedBackUrl(this);
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

        requestParams.add(new BasicNameValuePair("osv", Build.VERSION.RELEASE));

        String versionNameStr;
        try {
            versionNameStr = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the literal placeholder "[apv]" is sent as the app
            // version.
            versionNameStr = "[apv]";
            e.printStackTrace();
        }

        requestParams.add(new BasicNameValuePair("apv", versionNameStr));
        // The id is wrapped in brackets; a null id is sent as "[null]".
        requestParams.add(new BasicNameValuePair("imei", "[" + getId() + "]"));
        requestParams.add(new BasicNameValuePair("callid", cdrId));
        requestParams.add(new BasicNameValuePair("useragent", PhoenixUtil.getUserAgent(this)));

        // Joins the pairs as name=value separated by "&", percent-encoded in UTF-8, and the result
        // is posted as the request body bytes.
        String formatedString = URLEncodedUtils.format(requestParams, "UTF-8");
        Logger.d("feedback url:" + url);
        feedbackWebView.postUrl(url, EncodingUtils.getBytes(formatedString, "UTF-8"));
    }

    private class CallQualityFeedbackWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d("feedback_url" + url);
            if (url.contains(URL_LATER) || url.contains(URL_FEEDBACK_SENT)) {
                boolean showAgain = true;
                if (url.contains("dontshowagain"))
                    showAgain = false;
                PhoenixPreference.setCallQualityFeedbackOptionShowAgain(CallQualityFeedbackOptions.this,
                        showAgain);
                finish();
            } else {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // On any certificate error the load is cancelled, so the page does not appear.
            handler.cancel();

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            // Runs on every page start; with the same id, the managed dialog is reused if it still
            // exists.
            showDialog(CONNECTING_DIALOG);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                // removeDialog discards the dialog so the next page start builds a fresh one; any
                // failure is only logged.
                removeDialog(CONNECTING_DIALOG);

            } catch (Exception e) {
                Logger.e(e.getMessage(), e);
            }
        }
    }

    /**
     * Reads the "android_id" setting by name from Settings.System; the value is passed through
     * unchecked.
     */
    public String getId() {
        String androudId = Settings.System.getString(super.getContentResolver(), "android_id");

        return androudId;
    }

    /**
     * Builds only the connecting dialog; any other id yields null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case CONNECTING_DIALOG:
                dialog = ProgressDialog.show(CallQualityFeedbackOptions.this,
                        getString(R.string.connecting), getString(R.string.please_wait));
                break;


            default:
                dialog = null;
        }
        return dialog;
    }

}

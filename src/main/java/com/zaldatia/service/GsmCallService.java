/*
 * Starts phone calls with ACTION_CALL intents and posts DTMF requests over HTTP. Both plain call
 * methods dial the number directly. The DTMF variant saves the destination as the last dialed
 * number, then dials an access number followed by pauses and the destination.
 */
package com.zaldatia.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zaldatia.http.IHttpApi;
import com.zaldatia.service.interfaces.IGsmCallService;
import com.zaldatia.utils.PhoenixPreference;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URLEncoder;

import okhttp3.Request;

public class GsmCallService implements IGsmCallService {

    private IHttpApi httpApi;

    @Override
    public void callViaLocalOperator(Context context, String phoneNumber) {
        routeCall(context, phoneNumber);
    }

    @Override
    public void callViaZaldatiaGsm(Context context, String phoneNumber) {
        routeCall(context, phoneNumber);
    }

    @Override
    public void callViaZaldatiaGsmWithDtfm(Context context,
                                         String accessNumber, String destinationNumber) {
        PhoenixPreference.saveLastDialedNumber(context, destinationNumber);
        // Each comma is a dialer pause, and "#" is URL-encoded to %23 so that Uri.parse does not
        // treat it as a fragment start; access 123 and destination 456 give "tel:123,,456%23".
        String number = "tel:" + accessNumber + ",," + destinationNumber + URLEncoder.encode("#");
        Intent DialIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
        // Needed because the given context may not be an Activity.
        DialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(DialIntent);
    }

    private void routeCall(Context context, String phoneNumber) {
        String number = "tel:" + phoneNumber;
        Intent DialIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
        DialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(DialIntent);
    }

    public GsmCallService(IHttpApi httpApi) {
        this.httpApi = httpApi;
    }

    /**
     * Posts the source, destination and user agent as form values; httpApi is used only by this
     * method.
     */
    @Override
    public String sendDtmf(String url, String srcNumber, String dstNumber, String userAgent)
            throws IllegalArgumentException, ConnectException, IOException {

        ContentValues contentValues = new ContentValues();

        contentValues.put("src", srcNumber);
        contentValues.put("dst", dstNumber);
        contentValues.put("useragent", userAgent);

	    Request post = httpApi.createHttpPost(url, contentValues);
        return httpApi.doHttpRequest(post);
    }
}

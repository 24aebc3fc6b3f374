/*
 * Shows a long-duration toast built from the inflated vendor `toast_layout`, filling its text view
 * with the message and its image view with the app icon. When the message contains one of two
 * vendor strings, part of it is styled with spans before display. The exception-based entry point
 * picks a localized error string by exception type and passes it to the same toast method.
 */
package com.zaldatia.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.UnknownHostException;

import resource.whitelabel.vender.AppVenderResource;

public class ToastNotificationUtil {
	
	public static void showMessageTost(Context context, String message) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(AppVenderResource.layout.toast_layout, null);

		TextView text = (TextView) layout.findViewById(AppVenderResource.id.toast_message);
		ImageView image = (ImageView) layout.findViewById(AppVenderResource.id.toast_image);
		int id = AppVenderResource.string.rate_verify_check;
		// The rate-verify check comes first, so a message containing both vendor strings gets only
		// the last-word highlight.
		if(message.contains(context.getString(id))){
			SpannableString s;
			
			// highlight the last word of the message
			s = new SpannableString(message);
			// The span starts one past the last space; with no space, `lastIndexOf` gives -1, so
			// the whole message turns white. For "Rate verified 42" the span covers just "42".
			s.setSpan(new ForegroundColorSpan(Color.WHITE), message.lastIndexOf(" ")+1, message.length(), 0);	
			text.setMovementMethod(null);
			text.setText(s, TextView.BufferType.SPANNABLE);
		} else {
			int id2 = AppVenderResource.string.free_;
			if(message.contains(context.getString(id2))){
				SpannableString s;
				
				// bold and highlight the text from the first "F" up to the last "!"
				s = new SpannableString(message);
				// Bold and white use the same range: from the first capital "F" up to and
				// including the last "!". For "Get FREE minutes!" that covers "FREE minutes!".
				s.setSpan(new StyleSpan(Typeface.BOLD), message.indexOf("F"), message.lastIndexOf("!")+1, 0);	
				s.setSpan(new ForegroundColorSpan(Color.WHITE), message.indexOf("F"), message.lastIndexOf("!")+1, 0);	
				text.setMovementMethod(null);
				text.setText(s, TextView.BufferType.SPANNABLE);
			} else {
				text.setText(message);
			}
		}
		
		int image_id = AppVenderResource.drawable.icon;
		image.setImageResource(image_id);
	    
	    // The toast shows the inflated custom view instead of the default text toast.
	    Toast toast = new Toast(context);
	    toast.setView(layout);
	    toast.setDuration(Toast.LENGTH_LONG);
	    toast.show();
		
	}
	
	public static void showFailureMessageToast(Context context, Exception e) {

		// A null exception shows no toast at all.
		if (e != null) {

			// Only these three exception types get specific messages; every other exception falls
			// through to the network-connection message.
			if (e instanceof IllegalArgumentException) {
				showMessageTost(context, context
						.getString(AppVenderResource.string.error_invalid_params));

			} else if (e instanceof UnknownHostException) {

				showMessageTost(context, context
						.getString(AppVenderResource.string.error_while_prcessing));

			} else if (e instanceof ConnectException) {

				// The service-down string is formatted with the app name as its argument.
				showMessageTost(context, context.getString(
						AppVenderResource.string.error_service_down, context
								.getString(AppVenderResource.string.app_name)));
			} else {

				showMessageTost(context,
						context.getString(AppVenderResource.string.error_network_connection));
			}
		}
	}

}

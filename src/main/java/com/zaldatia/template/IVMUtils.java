/*
 * Call-related hooks: the feedback URL, an incoming-call check, and sending feedback.
 */
package com.zaldatia.template;

import android.content.Context;

public interface IVMUtils {

	public String getCallFeedBackUrl(Context context);

	public boolean isIncomingCallAllowed();

	public void sendCallFeedback(Context context);

}

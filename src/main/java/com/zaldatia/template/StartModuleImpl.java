/*
 * Starts IM login indirectly by broadcasting a network state-changed intent and triggers loading
 * text with a broadcast of its own. Logout goes through the PresenceIMHandler singleton, and SIP
 * subscription is allowed unconditionally. Receivers of these broadcasts decide what happens next.
 */
package com.zaldatia.template;

import android.content.Context;
import android.content.Intent;

import com.zaldatia.im.PresenceIMHandler;

public class StartModuleImpl implements IStartModule {

	@Override
	public void startLoginIM(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.zaldatia.ui.network.STATE_CHANGED");
		context.sendBroadcast(intent);
	}

	@Override
	public void startLodingText(Context context) {
		Intent intent = new Intent("com.zaldatia.ui.load.facebook.twitter.text.EVENT");
		context.sendBroadcast(intent);
	}

	@Override
	public void startLogoutIM() {
		PresenceIMHandler.getInstance().logOutIm();
	}

	@Override
	public boolean isSipSubscriptionAllowed(Context context) {
		return true;
	}

}

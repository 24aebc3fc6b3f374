package com.zaldatia.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards every received {@link Intent} to the {@link C2dmService} service.
 */

public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Reusing the received intent keeps its action and extras when it reaches the service.
		final String receiver = C2dmService.class.getName();
		intent.setClassName(context, receiver);
		context.startService(intent);
	}

}

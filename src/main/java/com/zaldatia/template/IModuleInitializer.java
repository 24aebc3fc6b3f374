/*
 * Two setup hooks: presence IM start-up, and a rewards refresh for a user id.
 */
package com.zaldatia.template;

import android.content.Context;

public interface IModuleInitializer {
	public void initializePresenceIM(Context context);

	public void initializeRewards(Context context , String userID);

}

/*
 * Starts presence IM through its singleton and refreshes reward values for a user. The Rewards
 * object is created lazily from the first context passed and is reused on later calls.
 */
package com.zaldatia.template;

import android.content.Context;

import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.utils.Rewards;

public class ModuleInitializerImpl implements IModuleInitializer {
	private Rewards rewards;

	@Override
	public void initializePresenceIM(Context context) {
		PresenceIMHandler.getInstance().init(context);
	}

	@Override
	public void initializeRewards(Context context, String userID) {
		if (null == rewards)
			rewards = new Rewards(context);
		rewards.updateRewardValues(userID);
	}

}

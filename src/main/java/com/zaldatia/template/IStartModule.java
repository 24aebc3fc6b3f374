/*
 * Hooks for IM login and logout, a loading-text trigger, and a SIP subscription check.
 */
package com.zaldatia.template;

import android.content.Context;

public interface IStartModule {

	public void startLoginIM(Context context);

	public void startLodingText(Context context);

	public void startLogoutIM();
	
	public boolean isSipSubscriptionAllowed(Context context);

}

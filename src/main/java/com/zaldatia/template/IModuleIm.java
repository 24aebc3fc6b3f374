/*
 * One hook that sets an ImageView to show a SIP contact's presence.
 */
package com.zaldatia.template;

import android.content.Context;
import android.widget.ImageView;

public interface IModuleIm {
	public void updateContactStatus(Context context, ImageView Image, String sip);

}

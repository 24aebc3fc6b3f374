/*
 * Shows the online icon only when the application reports SIP as registered and PresenceIMHandler
 * reports the given SIP contact as online; in every other case it shows the offline icon. The
 * application context must be a Zaldatia.
 */
package com.zaldatia.template;

import android.content.Context;
import android.widget.ImageView;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.im.PresenceIMHandler;

public class ModuleImImpl implements IModuleIm {
	@Override
	public void updateContactStatus(Context context, ImageView Image, String sip) {
		boolean pi = ((Zaldatia) (context.getApplicationContext())).isSipRegisterd();
		boolean PIM = PresenceIMHandler.getInstance().isContactOnline(sip);
		if (pi && PIM) {
			Image.setImageResource(R.drawable.presence_wifi);
		} else {
			Image.setImageResource(R.drawable.presence_offline);
		}

	}
}

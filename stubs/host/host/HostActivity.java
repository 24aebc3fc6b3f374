package host;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * A screen's dialogs as a phone runs them (robolectric.properties names this shadow): removeDialog
 * dismisses the screen's dialog of that id before forgetting it, as Android's Activity does;
 * Robolectric's own shadow only forgets it, leaving it on the screen.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
	@Override
	@Implementation
	protected void removeDialog(int id) {
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.removeDialog(id);
	}
}

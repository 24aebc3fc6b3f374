package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.view.menu.MenuBuilder;

import backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The device the app runs on, played under Robolectric: it starts the backend stand-in, lets the
 * app's process start (the Application), opens the launcher's screen, and then carries out what
 * a user does on the screen in front (tap, type, back), bringing up each screen the app starts.
 * The phone (its SIM: HostApplication) receives the SMS a run or test delivers as the network
 * would ({@link #receiveSms}).
 */
public final class Device {
	public final Application app;
	/** The app's screens, the one in front first. */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	/** The last screen the app started, and whether it is a screen the manifest does not declare. */
	private Intent started;
	private boolean undeclared;

	private Device(Application app) {
		this.app = app;
	}

	/** The app's process has started (Robolectric made the Application); open the launcher. */
	public static Device start() throws Exception {
		Backend.ensureRunning();
		Device device = new Device(RuntimeEnvironment.getApplication());
		Intent launcher = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
		device.open(launcher);
		return device;
	}

	/** The screen in front, or null once the app has closed all its screens. */
	public Activity screen() {
		return screens.isEmpty() ? null : screens.peek().get();
	}

	/**
	 * The last screen the app started. A screen the manifest does not declare is not opened (the
	 * device says so in {@link #describe()}) but is still given here.
	 */
	public Intent started() {
		return started;
	}

	/** Opens the screen an intent names, as the system would when the app starts it. */
	@SuppressWarnings("unchecked")
	public Device open(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!screens.isEmpty()) {
			screens.peek().pause().stop();
		}
		screens.push(Robolectric.buildActivity(type, intent).setup());
		settle();
		return this;
	}

	public Device tap(String id) throws Exception {
		View view = view(id);
		if (!view.performClick()) {
			throw new IllegalStateException(id + " does not respond to a tap");
		}
		settle();
		return this;
	}

	public Device type(String id, String text) throws Exception {
		((EditText) view(id)).setText(text);
		settle();
		return this;
	}

	public Device back() throws Exception {
		screen().onBackPressed();
		settle();
		return this;
	}

	/** Taps the row at that position of the list on the screen in front. */
	public Device tapRow(int position) throws Exception {
		ListView list = ((ListActivity) screen()).getListView();
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		settle();
		return this;
	}

	/** Holds the row at that position (a long press) and chooses the item with that title in its context menu. */
	public Device holdRow(int position, String item) throws Exception {
		ListView list = ((ListActivity) screen()).getListView();
		if (!list.showContextMenuForChild(row(list, position))) {
			throw new IllegalStateException("row " + position + " has no context menu");
		}
		settle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				settle();
				return this;
			}
		}
		throw new IllegalArgumentException("no " + item + " in the context menu of row " + position);
	}

	private static View row(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) {
			throw new IllegalArgumentException("no row " + position + " in sight");
		}
		return row;
	}

	/**
	 * Opens the options menu of the screen in front (the menu key) and chooses the item with that
	 * title, as the window does: the screen fills the menu, then hears of the item chosen.
	 */
	public Device menu(String item) throws Exception {
		Menu menu = new MenuBuilder(screen());
		screen().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (item.equals(menu.getItem(i).getTitle().toString())) {
				screen().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				settle();
				return this;
			}
		}
		throw new IllegalArgumentException("no " + item + " in the options menu of " + describe());
	}

	/** Presses the button with that text on the dialog in front. */
	public Device press(String button) throws Exception {
		for (int d = ShadowDialog.getShownDialogs().size() - 1; d >= 0; d--) {
			Dialog dialog = ShadowDialog.getShownDialogs().get(d);
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				for (int which = AlertDialog.BUTTON_NEUTRAL; which <= AlertDialog.BUTTON_POSITIVE; which++) {
					Button b = ((AlertDialog) dialog).getButton(which);
					if (b != null && b.getVisibility() == View.VISIBLE && button.equals(b.getText().toString())) {
						b.performClick();
						settle();
						return this;
					}
				}
			}
		}
		throw new IllegalArgumentException("no dialog with the button " + button);
	}

	/** The view with that id name (an R.java id) on the screen in front. */
	public View view(String id) {
		int resId = app.getResources().getIdentifier(id, "id", app.getPackageName());
		View view = resId == 0 ? null : screen().findViewById(resId);
		if (view == null) {
			throw new IllegalArgumentException("no view " + id + " on " + describe());
		}
		return view;
	}

	/**
	 * Lets the app run: the main thread handles what is posted to it and background work (such
	 * as requests to the backend) gets time to finish; a screen the app started comes to the front,
	 * and a screen the app finished goes, uncovering the one below it.
	 */
	public void settle() throws Exception {
		for (int quiet = 0; quiet < 5;) {
			Thread.sleep(40);
			shadowOf(Looper.getMainLooper()).idle();
			if (!screens.isEmpty() && screens.peek().get().isFinishing()) {
				screens.pop().pause().stop().destroy();
				if (!screens.isEmpty()) {
					screens.peek().restart().resume();
				}
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				started = next;
				undeclared = app.getPackageManager().resolveActivity(next, 0) == null;
				if (!undeclared) {
					open(next);
					return;
				}
			}
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
	}

	/**
	 * An SMS arrives from the network: the SMS_RECEIVED broadcast with the message as a 3GPP
	 * SMS-DELIVER PDU, as the platform hands it to apps. A sender that is not a phone number is
	 * an alphanumeric sender name (GSM 7-bit packed).
	 */
	public Device receiveSms(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages waiting
		if (from.matches("\\+?\\d+")) {
			byte[] bcd = PhoneNumberUtils.numberToCalledPartyBCD(from, PhoneNumberUtils.BCD_EXTENDED_TYPE_EF_ADN);
			pdu.write(from.replace("+", "").length());
			pdu.write(bcd, 0, bcd.length);
		} else {
			byte[] packed = GsmAlphabet.stringToGsm7BitPacked(from);
			pdu.write((packed[0] * 7 + 3) / 4); // the address length counts semi-octets
			pdu.write(0xD0); // alphanumeric
			pdu.write(packed, 1, packed.length - 1);
		}
		pdu.write(0); // protocol identifier
		pdu.write(0); // GSM 7-bit alphabet
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int[] stamp = { now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0 };
		for (int field : stamp) {
			pdu.write((field % 10) << 4 | field / 10); // semi-octets swapped
		}
		byte[] body = GsmAlphabet.stringToGsm7BitPacked(text); // the length in septets, then the septets
		pdu.write(body, 0, body.length);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		settle();
		return this;
	}

	/** The texts of the last toast the app showed, or null when it has shown none. */
	public String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		if (toast.getView() == null) {
			return ShadowToast.getTextOfLatestToast();
		}
		StringBuilder out = new StringBuilder();
		describe(toast.getView(), out);
		return out.toString().replaceAll("\n  \\w*: ", " ").trim();
	}

	/** Waits up to ten seconds for a condition that the app brings about. */
	public void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			settle();
		}
	}

	/** Waits for the screen of that class (its simple name) to come to the front. */
	public Device awaitScreen(final String screen) throws Exception {
		await(screen, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen() != null && screen().getClass().getSimpleName().equals(screen);
			}
		});
		return this;
	}

	/**
	 * From the launcher, signs up with the number as a new user does: the code arrives by SMS and
	 * fills in, then the tour's start leads on to the main screen.
	 */
	public Device signUp(String number) throws Exception {
		long mark = Backend.logMark();
		tap("btnStartZaldatia").type("login_number", number).tap("sign_up").awaitScreen("EnterCodeScreen");
		Network.deliverSms(this, mark);
		tap("go").awaitScreen("TourScreen");
		return tap("btnStartZaldatia");
	}

	/** The screen in front and the texts it shows. */
	public String describe() {
		StringBuilder out = new StringBuilder();
		if (screen() == null) {
			out.append("(no screen: the app has closed its screens)");
		} else {
			out.append(screen().getClass().getSimpleName());
			describe(screen().getWindow().getDecorView(), out);
		}
		if (undeclared) {
			out.append("\n  (the app started ").append(started.getComponent().getShortClassName())
					.append(", which the manifest does not declare)");
		}
		return out.toString();
	}

	private void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String id = "";
			if (view.getId() != View.NO_ID) {
				try {
					id = app.getResources().getResourceEntryName(view.getId());
				} catch (RuntimeException noName) {
					// an id the code made itself
				}
			}
			out.append("\n  ").append(id).append(": ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}

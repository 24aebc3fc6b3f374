package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.GsmAlphabet;

import backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The device the app runs on, played under Robolectric: it starts the backend stand-in, lets the
 * app's process start (the Application), opens the launcher's screen, and then carries out what
 * a user does on the screen in front (tap, type, back), bringing up each screen the app starts
 * and running each service it starts, until it stops.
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
	/** The screens the app started for a result, which they hand back when they finish. */
	private final Set<Intent.FilterComparison> forResult = new HashSet<Intent.FilterComparison>();
	/** The last intent the app started for another app (the phone's dialer, a browser, ...). */
	private Intent outside;
	/** The app's services that run, by class name; the system hands out start ids in order. */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private int startId;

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

	/**
	 * The last intent the app started for another app to carry out, such as the phone's dialer for
	 * an ACTION_CALL, or null.
	 */
	public Intent startedOutside() {
		return outside;
	}

	/** The app's running service of that class (its simple name), or null when it does not run. */
	public Service service(String simpleName) {
		for (ServiceController<? extends Service> service : services.values()) {
			if (service.get().getClass().getSimpleName().equals(simpleName)) {
				return service.get();
			}
		}
		return null;
	}

	/**
	 * Opens the screen an intent names, as the system would when the app starts it; a screen in
	 * front that is started again single-top gets the intent instead (onNewIntent).
	 */
	@SuppressWarnings("unchecked")
	public Device open(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!screens.isEmpty() && screens.peek().get().getClass() == type
				&& ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
						|| app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)) {
			screens.peek().newIntent(intent);
			settle();
			return this;
		}
		if (!screens.isEmpty()) {
			screens.peek().pause().stop();
		}
		screens.push(Robolectric.buildActivity(type, intent).setup());
		show(screens.peek().get());
		settle();
		return this;
	}

	/**
	 * The screen in front is on the display: its window is visible to its views (which Robolectric
	 * does not tell them), so that views that run only while seen, such as a Chronometer, run.
	 */
	private static void show(Activity screen) {
		if (screen.getWindow().getDecorView().getViewRootImpl() != null) {
			screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		}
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

	/** Picks the entry that shows the text in the menu that pops over the screen in front. */
	public Device choose(String text) throws Exception {
		View entry = menu() == null ? null : find(menu().getContentView(), text);
		if (entry == null || !entry.performClick()) {
			throw new IllegalArgumentException("no menu entry " + text + " on " + describe());
		}
		settle();
		return this;
	}

	/** Taps the row of a list on the screen in front that shows the text, as the user picks it. */
	public Device tapItem(String text) throws Exception {
		View view = find(screen().getWindow().getDecorView(), text);
		for (View row = view; row != null && row.getParent() instanceof View; row = (View) row.getParent()) {
			if (row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				settle();
				return this;
			}
		}
		throw new IllegalArgumentException("no row shows " + text + " on " + describe());
	}

	/** The menu that pops over the screen, or null. */
	private PopupWindow menu() {
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		return menu != null && menu.isShowing() ? menu : null;
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public Device back() throws Exception {
		screen().onBackPressed();
		settle();
		return this;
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
	 * as requests to the backend) gets time to finish, while the device's clock goes on; a screen
	 * the app started comes to the front, and a screen the app finished goes, uncovering the one
	 * below it.
	 */
	public void settle() throws Exception {
		for (int quiet = 0; quiet < 5;) {
			Thread.sleep(40);
			// the device's clock goes on as time passes
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			runServices();
			for (ShadowActivity.IntentForResult start; !screens.isEmpty()
					&& (start = shadowOf(screens.peek().get()).getNextStartedActivityForResult()) != null;) {
				if (start.requestCode >= 0) {
					forResult.add(new Intent.FilterComparison(start.intent));
				}
			}
			if (!screens.isEmpty() && screens.peek().get().isFinishing()) {
				Activity done = screens.pop().pause().stop().destroy().get();
				if (!screens.isEmpty()) {
					// a screen started for a result hands it to the screen that started it
					if (forResult.remove(new Intent.FilterComparison(done.getIntent()))) {
						shadowOf(screens.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
								shadowOf(done).getResultIntent());
					}
					screens.peek().restart().resume();
					show(screens.peek().get());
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
			} else if (next != null) {
				outside = next;
			}
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
	}

	/**
	 * As the system does with the app's services: a service the app starts is created on its first
	 * start (and bound to from then on) and gets each start's intent; one the app stops, or that
	 * stops itself, is destroyed. A service the manifest does not declare does not run.
	 */
	@SuppressWarnings("unchecked")
	private void runServices() throws Exception {
		Intent start;
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			if (start.getComponent() == null || app.getPackageManager().resolveService(start, 0) == null) {
				continue;
			}
			String name = start.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), start).create();
				services.put(name, service);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(start.getComponent()),
						start.getComponent(), service.get().onBind(start));
			}
			service.get().onStartCommand(start, 0, ++startId);
		}
		Intent stop;
		while ((stop = shadowOf(app).getNextStoppedService()) != null) {
			if (stop.getComponent() != null && services.containsKey(stop.getComponent().getClassName())) {
				services.remove(stop.getComponent().getClassName()).destroy();
			}
		}
		for (String name : new ArrayList<String>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				services.remove(name).destroy();
			}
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
		if (menu() != null) {
			out.append("\n  (a menu pops over it)");
			describe(menu().getContentView(), out);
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

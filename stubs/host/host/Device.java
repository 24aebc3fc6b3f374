package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.view.menu.MenuBuilder;

import backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The device the app runs on, played under Robolectric: it starts the backend stand-in, lets the
 * app's process start (the Application), opens the launcher's screen, and then carries out what
 * a user does on the screen in front (tap, type, back), bringing up each screen the app starts
 * and running each service it starts, until it stops.
 * The phone (its SIM: HostApplication) receives the SMS a run or test delivers as the network
 * would ({@link #receiveSms}); its Market app (host.Market) answers the app's in-app billing.
 */
public final class Device {
	public final Application app;
	/** The app's screens, the one in front first. */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	/** The last screen the app started, and whether it is a screen the manifest does not declare. */
	private Intent started;
	private boolean undeclared;
	/** The last intent the app started for another app (the phone's dialer, a browser, ...). */
	private Intent outside;
	/** For the last intent started for another app for a result: the screen that asked and its request code. */
	private Object[] outsideRequest;
	/**
	 * The app's services that run, by class name (an IntentService runs only while it handles an
	 * intent); the system hands out start ids in order.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private int startId;
	/** For a screen started for a result: the screen that asked and its request code. */
	private final Map<Activity, Object[]> forResult = new HashMap<Activity, Object[]>();
	private Object[] requested;
	/** The window last told it is visible, and how many views it had then. */
	private View shownWindow;
	private int shownViews;

	private Device(Application app) {
		this.app = app;
	}

	/** The app's process has started (Robolectric made the Application); open the launcher. */
	public static Device start() throws Exception {
		Backend.ensureRunning();
		Device device = new Device(RuntimeEnvironment.getApplication());
		Market.install(device.app);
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
	 * an ACTION_CALL or the push service for a REGISTER, or null.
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
	 * front that is started again single-top gets the intent instead (onNewIntent). An intent that
	 * names no screen (another app's, such as an SMS to a number) opens the app's screen whose
	 * intent filter in the manifest takes it.
	 */
	@SuppressWarnings("unchecked")
	public Device open(Intent intent) throws Exception {
		if (intent.getComponent() == null) {
			ResolveInfo taker = app.getPackageManager().resolveActivity(intent, 0);
			if (taker == null) {
				throw new IllegalArgumentException("no screen of the app takes " + intent);
			}
			intent = new Intent(intent).setClassName(app, taker.activityInfo.name);
		}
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
			if (screens.peek().get().isFinishing()) {
				// the screen that started this one and finished goes without coming back
				screens.pop().destroy();
			}
		}
		// the screen gets its own copy, as the system hands it over
		screens.push(Robolectric.buildActivity(type, new Intent(intent)).setup());
		if (requested != null) {
			forResult.put(screens.peek().get(), requested);
			requested = null;
		}
		settle();
		return this;
	}

	/**
	 * The screen in front is on the display: its views learn that their window is visible, which
	 * Robolectric does not tell them, so that views that run only while seen (a Chronometer) run.
	 * They are told again when views come or go; the window itself stays undrawn.
	 */
	private void show() {
		if (!screens.isEmpty()) {
			View window = screens.peek().get().getWindow().getDecorView();
			int views = count(window);
			if (window != shownWindow || views != shownViews) {
				window.dispatchWindowVisibilityChanged(View.VISIBLE);
				shownWindow = window;
				shownViews = views;
			}
		}
	}

	private static int count(View view) {
		int views = 1;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views += count(((ViewGroup) view).getChildAt(i));
			}
		}
		return views;
	}

	public Device tap(String id) throws Exception {
		View view = view(id);
		// a check box toggles whether or not anything listens for the click
		if (!view.performClick() && !(view instanceof CompoundButton)) {
			throw new IllegalStateException(id + " does not respond to a tap");
		}
		settle();
		return this;
	}

	/**
	 * Taps the row of a list on the screen in front that shows the text (a setting's title, a
	 * contact's name), as the user picks it.
	 */
	public Device tapItem(String text) throws Exception {
		if (!tapItem(screen().getWindow().getDecorView(), text)) {
			throw new IllegalArgumentException("no row shows " + text + " on " + describe());
		}
		settle();
		return this;
	}

	private boolean tapItem(View view, String text) {
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (describe(list.getChildAt(i)).contains(": " + text + "\n")) {
					int position = list.getFirstVisiblePosition() + i;
					return list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tapItem(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Taps what shows the text: an entry of the menu that pops over the screen in front, or else a
	 * view on the screen, or the view around it that takes taps (a tab's title).
	 */
	public Device choose(String text) throws Exception {
		View view = find(popup() != null ? popup().getContentView() : screen().getWindow().getDecorView(), text);
		while (view != null && !view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		if (view == null || !view.performClick()) {
			throw new IllegalArgumentException("nothing that takes a tap shows " + text + " on " + describe());
		}
		settle();
		return this;
	}

	/** The menu that pops over the screen, or null. */
	private PopupWindow popup() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup : null;
	}

	private static View find(View view, String text) {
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
	 * id name or title, as the window does: the screen fills the menu, then hears of the item chosen.
	 */
	public Device menu(String item) throws Exception {
		Menu menu = new MenuBuilder(screen());
		screen().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		int id = app.getResources().getIdentifier(item, "id", app.getPackageName());
		for (int i = 0; i < menu.size(); i++) {
			if ((id != 0 && menu.getItem(i).getItemId() == id) || item.equals(menu.getItem(i).getTitle().toString())) {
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

	/** The view with that id name (an R.java id) on the screen in front (in the tab in front). */
	public View view(String id) {
		int resId = app.getResources().getIdentifier(id, "id", app.getPackageName());
		View view = resId == 0 ? null : screen().findViewById(resId);
		if (view == null && resId != 0 && tab() != null) {
			// a screen of tabs: the views of the tab in front are its screen's own
			view = tab().findViewById(resId);
		}
		if (view == null) {
			throw new IllegalArgumentException("no view " + id + " on " + describe());
		}
		return view;
	}

	/**
	 * Lets the app run: the main thread handles what is posted to it and background work (such
	 * as requests to the backend) gets time to finish, while the device's clock goes on; the
	 * services the app started run; a screen the app started comes to the front (a single-task
	 * screen that runs already takes the start itself), and a screen the app finished goes,
	 * uncovering the one below it, which gets its result if it asked for one.
	 */
	public void settle() throws Exception {
		for (int quiet = 0; quiet < 5;) {
			Thread.sleep(40);
			show();
			// the device's clock goes on as time passes
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			runServices();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				started = next;
				ResolveInfo declared = app.getPackageManager().resolveActivity(next, 0);
				undeclared = declared == null;
				if (!undeclared) {
					requested = requestFor(next);
					if (declared.activityInfo.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK || !bringToFront(next)) {
						open(next);
					}
					requested = null;
					return;
				}
			} else if (next != null) {
				outside = next;
				outsideRequest = requestFor(next);
			}
			if (!screens.isEmpty() && screens.peek().get().isFinishing()) {
				Activity finished = screens.peek().get();
				screens.pop().pause().stop().destroy();
				Object[] request = forResult.remove(finished);
				if (!screens.isEmpty()) {
					screens.peek().restart();
					if (request != null && asking(request)) {
						// the screen that asked for the finished one's result (or its tab that did) gets it
						shadowOf((Activity) request[0]).callOnActivityResult((Integer) request[1],
								shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
					}
					screens.peek().resume();
				}
			}
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
	}

	/**
	 * For a start the screen in front made for a result: the screen that asked (it or one of its
	 * tabs) and the request code; else null.
	 */
	private Object[] requestFor(Intent started) {
		ShadowActivity.IntentForResult request = screens.isEmpty() ? null
				: shadowOf(screens.peek().get()).getNextStartedActivityForResult();
		return request == null || !request.intent.filterEquals(started) ? null
				: new Object[] { RealTabs.TabRequests.asker(started, screens.peek().get()), request.requestCode };
	}

	/** Whether the screen that asked for a result (request: the screen, the request code) is in front, or its tab is. */
	private boolean asking(Object[] request) {
		return request[0] == screens.peek().get() || request[0] == tab();
	}

	/** The screen of the tab in front, when the screen in front holds tabs; else null. */
	public Activity tab() {
		return screen() instanceof ActivityGroup ? ((ActivityGroup) screen()).getLocalActivityManager().getCurrentActivity() : null;
	}

	/**
	 * The other app the app last started for a result (such as a sign-in app) answers: the screen
	 * that asked gets the result.
	 */
	public Device answer(int resultCode, Intent data) throws Exception {
		if (outsideRequest == null || !asking(outsideRequest)) {
			throw new IllegalStateException("no screen in front waits for another app's result");
		}
		Object[] request = outsideRequest;
		outsideRequest = null;
		shadowOf((Activity) request[0]).callOnActivityResult((Integer) request[1], resultCode, data);
		settle();
		return this;
	}

	/**
	 * A screen of a single task that runs already takes the new start itself: the screens above it
	 * close and it gets the intent (onNewIntent). Returns false when no such screen runs.
	 */
	private boolean bringToFront(Intent intent) throws Exception {
		ActivityController<? extends Activity> target = null;
		for (ActivityController<? extends Activity> screen : screens) {
			if (screen.get().getClass().getName().equals(intent.getComponent().getClassName())) {
				target = screen;
			}
		}
		if (target == null) {
			return false;
		}
		if (screens.peek() == target) {
			target.pause().newIntent(new Intent(intent)).resume();
		} else {
			screens.pop().pause().stop().destroy();
			while (screens.peek() != target) {
				screens.pop().destroy();
			}
			target.restart().newIntent(new Intent(intent)).resume();
		}
		settle();
		return true;
	}

	/**
	 * Runs the services the app started, as the system would: a service the manifest declares is
	 * created on its first start (and bound to from then on) and gets each start; an IntentService
	 * handles each intent and ends. A service the app stops, or that stops itself, is destroyed. A
	 * start meant for the phone's Market goes to it (host.Market).
	 */
	@SuppressWarnings("unchecked")
	private void runServices() throws Exception {
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			if (Market.takes(intent)) {
				continue;
			}
			if (intent.getComponent() == null) {
				outside = intent; // another app's service, such as the push service's REGISTER
				continue;
			}
			if (app.getPackageManager().resolveService(intent, 0) == null) {
				continue;
			}
			String name = intent.getComponent().getClassName();
			Class<?> type = Class.forName(name);
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
				continue;
			}
			if (!services.containsKey(name)) {
				ServiceController<? extends Service> service = Robolectric.buildService((Class<? extends Service>) type, intent).create();
				services.put(name, service);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()),
						intent.getComponent(), service.get().onBind(intent));
			}
			services.get(name).withIntent(intent).startCommand(0, ++startId);
		}
		for (Intent intent = shadowOf(app).getNextStoppedService(); intent != null; intent = shadowOf(app).getNextStoppedService()) {
			ServiceController<? extends Service> service = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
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

	/** Waits for the view of that id (on the screen in front, or its tab in front) to show the text. */
	public Device awaitText(final String id, final String text) throws Exception {
		await(id + " to show " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) view(id)).getText().toString().equals(text);
			}
		});
		return this;
	}

	/** Waits for the app to show a toast of that text. */
	public Device awaitToast(final String text) throws Exception {
		await("the toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(toast());
			}
		});
		return this;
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

	/** The dialog the screen in front (or its tab in front) shows, or null. */
	public Dialog dialog() {
		if (screen() == null) {
			return null;
		}
		Activity tab = tab();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context owner = shown.get(i).getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			if (shown.get(i).isShowing() && (owner == screen() || owner == tab)) {
				return shown.get(i);
			}
		}
		return null;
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
		if (popup() != null) {
			out.append("\n  (a menu pops over it)");
			describe(popup().getContentView(), out);
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("\n  (dialog)");
			describe(dialog.getWindow().getDecorView(), out);
		}
		if (undeclared) {
			out.append("\n  (the app started ").append(started.getComponent().getShortClassName())
					.append(", which the manifest does not declare)");
		}
		return out.toString();
	}

	private String describe(View view) {
		StringBuilder out = new StringBuilder();
		describe(view, out);
		return out.append("\n").toString();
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

package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Callable;

/**
 * The device the app runs on, played under Robolectric: it starts the backend stand-in, lets the
 * app's process start (the Application), opens the launcher's screen, and then carries out what
 * a user does on the screen in front (tap, type, back), bringing up each screen the app starts.
 */
public final class Device {
	public final Application app;
	/** The app's screens, the one in front first. */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();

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
				open(next);
				return;
			}
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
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

	/** The screen in front and the texts it shows. */
	public String describe() {
		if (screen() == null) {
			return "(no screen: the app has closed its screens)";
		}
		StringBuilder out = new StringBuilder(screen().getClass().getSimpleName());
		describe(screen().getWindow().getDecorView(), out);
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

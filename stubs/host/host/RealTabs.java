package host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Instrumentation;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tabs that hold screens, as on a phone. Robolectric's own ActivityGroup, TabActivity, TabHost and
 * TabSpec are stand-ins that keep a list of tabs and never start a tab's screen: here the
 * framework's own classes run (the first four shadows add nothing of their own, the screens' being
 * those of every screen, host.HostActivity, so every call reaches the real code). A tab's
 * screen is started by LocalActivityManager, whose framework code needs a system process that
 * Robolectric lacks; {@link TabScreens} plays it with Robolectric's activity controllers: each tab's
 * screen is created when its tab is first shown and follows the holding screen through its
 * lifecycle, the tab in front resumed, the others paused. A tab's screen that starts another for a
 * result gets the result itself, as on a phone ({@link TabRequests}). Named in robolectric.properties.
 */
public final class RealTabs {
	private RealTabs() {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends HostActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends HostActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Starts for a result: on a phone the result goes back to the screen that asked, which may be a
	 * tab's screen rather than the screen in front that holds the tabs. Robolectric's own
	 * instrumentation forgets which screen asked; this one keeps it for the device (host.Device).
	 */
	@Implements(Instrumentation.class)
	public static class TabRequests extends ShadowInstrumentation {
		private static final Map<Intent.FilterComparison, Activity> asked = new HashMap<Intent.FilterComparison, Activity>();

		@Override
		@Implementation
		protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
				Activity target, Intent intent, int requestCode, Bundle options) {
			if (requestCode >= 0 && target != null) {
				asked.put(new Intent.FilterComparison(intent), target);
			}
			return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
		}

		/** The screen that started the intent for a result, or the fallback when none is known. */
		static Activity asker(Intent intent, Activity fallback) {
			Activity target = asked.remove(new Intent.FilterComparison(intent));
			return target == null ? fallback : target;
		}
	}

	/** The screens of a screen's tabs (ActivityGroup's LocalActivityManager, single mode). */
	@Implements(LocalActivityManager.class)
	public static class TabScreens {
		private static final int NONE = 0;
		private static final int CREATED = 1;
		private static final int STARTED = 2;
		private static final int RESUMED = 3;

		private static final class Screen {
			final String id;
			final Intent intent;
			final ActivityController<? extends Activity> controller;
			int state = NONE;
			boolean started;

			Screen(String id, Intent intent) throws ClassNotFoundException {
				this.id = id;
				this.intent = intent;
				controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			}
		}

		@RealObject
		private LocalActivityManager real;
		private final Map<String, Screen> screens = new HashMap<String, Screen>();
		private Screen current;
		private int state = NONE;

		@Implementation
		public Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			Screen screen = screens.get(id);
			if (screen != null && !screen.intent.filterEquals(intent)) {
				destroyActivity(id, true);
				screen = null;
			}
			if (screen == null) {
				screen = new Screen(id, intent);
				screens.put(id, screen);
			}
			if (current != null && current != screen && current.state == RESUMED) {
				moveTo(current, STARTED);
			}
			current = screen;
			moveTo(screen, state);
			return screen.controller.get().getWindow();
		}

		@Implementation
		public Window destroyActivity(String id, boolean finish) {
			Screen screen = screens.remove(id);
			if (screen == null) {
				return null;
			}
			if (screen == current) {
				current = null;
			}
			moveTo(screen, CREATED);
			screen.controller.destroy();
			return screen.controller.get().getWindow();
		}

		@Implementation
		public Activity getCurrentActivity() {
			return current == null ? null : current.controller.get();
		}

		@Implementation
		public String getCurrentId() {
			return current == null ? null : current.id;
		}

		@Implementation
		public Activity getActivity(String id) {
			Screen screen = screens.get(id);
			return screen == null ? null : screen.controller.get();
		}

		@Implementation
		public void dispatchCreate(Bundle state) {
			this.state = CREATED;
		}

		@Implementation
		public Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		public void dispatchResume() {
			state = RESUMED;
			if (current != null) {
				moveTo(current, RESUMED);
			}
		}

		@Implementation
		public void dispatchPause(boolean finishing) {
			state = STARTED;
			if (current != null) {
				moveTo(current, STARTED);
			}
		}

		@Implementation
		public void dispatchStop() {
			state = CREATED;
			for (Screen screen : screens.values()) {
				moveTo(screen, CREATED);
			}
		}

		@Implementation
		public HashMap<String, Object> dispatchRetainNonConfigurationInstance() {
			return null;
		}

		@Implementation
		public void removeAllActivities() {
			dispatchDestroy(true);
		}

		@Implementation
		public void dispatchDestroy(boolean finishing) {
			for (String id : new ArrayList<String>(screens.keySet())) {
				destroyActivity(id, finishing);
			}
		}

		/** Moves a tab's screen through its lifecycle to a state: created (or stopped), started (or paused), resumed. */
		private void moveTo(Screen screen, int target) {
			if (screen.state == NONE) {
				screen.controller.create();
				// a tab's screen is the child of the screen that holds the tabs, also to getParent,
				// which Robolectric's activity answers from its own field
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				ReflectionHelpers.setField(Activity.class, screen.controller.get(), "mParent", parent);
				Shadows.shadowOf(screen.controller.get()).setParent(parent);
				screen.state = CREATED;
			}
			while (screen.state < target) {
				if (screen.state == CREATED) {
					if (screen.started) {
						screen.controller.restart();
					} else {
						screen.controller.start().postCreate(null);
						screen.started = true;
					}
				} else {
					screen.controller.resume();
				}
				screen.state++;
			}
			while (screen.state > target) {
				if (screen.state == RESUMED) {
					screen.controller.pause();
				} else {
					screen.controller.stop();
				}
				screen.state--;
			}
		}
	}
}

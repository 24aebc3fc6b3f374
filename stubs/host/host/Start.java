package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zaldatia.notifications.NotificationIds;

import backend.Backend;
import backend.Push;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.RemoteParty;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * The start example: runs the app from its launcher on the Robolectric device and prints each
 * screen. Steps given in the `steps` property are carried out in turn, separated by ";":
 * "tap ID", "type ID TEXT", "back" (ID being a view's id name), "wait SCREEN" (until that screen,
 * by its class's simple name, is in front), "sms" (the network delivers the last SMS the backend
 * sent since the previous "sms"), "item TEXT" (taps the list row that shows the text), "row N"
 * (taps the list's row N, from 0), "hold N ITEM" (holds row N and chooses ITEM in its context
 * menu), "menu ITEM" (chooses ITEM, an id name or title, in the options menu) and "press BUTTON"
 * (presses a dialog's button); for calls, "wifi" (the phone joins a Wi-Fi network), "remote
 * answer|busy|hangup" and "remote invite NUMBER" (the far end of a SIP call, as
 * org.pjsip.pjsua2.RemoteParty plays it) and "dialler SECONDS" (the phone's dialer carries out the
 * call the app handed it, lasting that long); for push, Google's push service is played by
 * "registration NAME=VALUE" (its answer to the app's registration, e.g. registration_id=ID or
 * error=SERVICE_NOT_AVAILABLE) and "push NAME=VALUE ..." (a push message, e.g. messageType=101; a
 * value may hold spaces), and "missedcall NUMBER" has the backend's SIP side record a call from
 * NUMBER that the signed-in user missed. A toast the app shows, or an intent the app hands to
 * another app, is printed after the step that brought it. See the README's start command. For
 * contacts: "choose TEXT" (the entry of the menu that pops over the screen, or the view that shows
 * the text, such as a tab), "signup NUMBER" (signs up from the launcher, as Device.signUp),
 * "contact NAME NUMBER" (the phone's contacts app saves a contact), "friend NUMBER" (another user
 * signs up on another phone), "online NUMBER" and "offline NUMBER" (that friend's IM client logs in
 * or out), "inbox NUMBER" (the next chat message that friend received). For the system: "network
 * down" (the phone loses its connections; "wifi" joins Wi-Fi again), "airplane on|off" (the user
 * turns airplane mode on, the radios going off with it, or off, mobile data coming back) and "smsto
 * NUMBER" (another app, such as the phone's messaging app, hands over an SMS to NUMBER), "tel NUMBER"
 * (another app, such as the browser or the phone's dialler, hands over a number to dial) and "pause
 * SECONDS" (the phone's clock runs that long, the app going on meanwhile). The app's
 * status notification is printed after a step that posted it again. For sharing: "twitter" (on
 * Twitter's sign-in page in front the user allows access and the page leads back to the app) and
 * "facebook" (the Facebook app the app asked signs the user in), as host.SignIn plays them. The
 * device's screen is a tall phone's, as the contacts tests', so that a list lays out all its rows.
 */
@RunWith(DeviceRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
	@Test
	public void run() throws Exception {
		long smsMark = Backend.logMark();
		final Device device = Device.start();
		System.out.println(device.describe());
		int toasts = 0;
		Map<String, Friend> friends = new HashMap<String, Friend>();
		Intent outside = null;
		Notification status = null;
		String steps = System.getProperty("steps", "").trim();
		for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
			String[] words = step.trim().split(" ", 3);
			if (words[0].equals("tap")) {
				device.tap(words[1]);
			} else if (words[0].equals("type")) {
				device.type(words[1], words.length > 2 ? words[2] : "");
			} else if (words[0].equals("item")) {
				device.tapItem(step.trim().substring(5));
			} else if (words[0].equals("choose")) {
				device.choose(step.trim().substring(7));
			} else if (words[0].equals("signup")) {
				device.signUp(words[1]);
			} else if (words[0].equals("contact")) {
				String contact = step.trim().substring(8);
				Host.addContact(device.app, contact.substring(0, contact.lastIndexOf(' ')), contact.substring(contact.lastIndexOf(' ') + 1));
			} else if (words[0].equals("friend")) {
				friends.put(words[1], Friend.signUp(words[1]));
			} else if (words[0].equals("online")) {
				friends.get(words[1]).goOnline();
			} else if (words[0].equals("offline")) {
				friends.get(words[1]).goOffline();
			} else if (words[0].equals("inbox")) {
				System.out.println("(friend " + words[1] + ") received: " + friends.get(words[1]).nextMessage());
			} else if (words[0].equals("back")) {
				device.back();
			} else if (words[0].equals("wait")) {
				device.awaitScreen(words[1]);
			} else if (words[0].equals("row")) {
				device.tapRow(Integer.parseInt(words[1]));
			} else if (words[0].equals("hold")) {
				device.holdRow(Integer.parseInt(words[1]), words[2]);
			} else if (words[0].equals("menu")) {
				device.menu(step.trim().substring(4).trim());
			} else if (words[0].equals("press")) {
				device.press(step.trim().substring(5).trim());
			} else if (words[0].equals("wifi")) {
				Network.joinWifi(device);
			} else if (step.trim().equals("network down")) {
				Network.loseNetwork(device);
			} else if (words[0].equals("airplane")) {
				Network.airplaneMode(device, words[1].equals("on"));
			} else if (words[0].equals("smsto")) {
				device.open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + words[1])));
			} else if (words[0].equals("tel")) {
				device.open(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + words[1])));
			} else if (words[0].equals("pause")) {
				for (long end = System.currentTimeMillis() + Long.parseLong(words[1]) * 1000; System.currentTimeMillis() < end;) {
					device.settle();
				}
			} else if (words[0].equals("remote")) {
				remote(device, words);
			} else if (words[0].equals("dialler")) {
				Network.carryOutCall(device, device.startedOutside(), Integer.parseInt(words[1]));
			} else if (words[0].equals("sms")) {
				System.out.println("(network) SMS: " + Network.deliverSms(device, smsMark));
				smsMark = Backend.logMark();
			} else if (words[0].equals("registration") || words[0].equals("push")) {
				// NAME=VALUE pairs; a value runs on, spaces and all, up to the next NAME=
				String[] pairs = step.trim().substring(words[0].length()).trim().split("\\s+(?=\\w+=)");
				String[] extras = new String[pairs.length * 2];
				for (int i = 0; i < pairs.length; i++) {
					extras[2 * i] = pairs[i].substring(0, pairs[i].indexOf('='));
					extras[2 * i + 1] = pairs[i].substring(pairs[i].indexOf('=') + 1);
				}
				C2dm.send(device, words[0].equals("push") ? C2dm.RECEIVE : C2dm.REGISTRATION, extras);
			} else if (words[0].equals("twitter")) {
				SignIn.twitter(device);
			} else if (words[0].equals("facebook")) {
				SignIn.facebook(device);
			} else if (words[0].equals("missedcall")) {
				Push.missedCall(PreferenceManager.getDefaultSharedPreferences(device.app).getString("userName", ""), words[1]);
			} else {
				throw new IllegalArgumentException("unknown step: " + step);
			}
			System.out.println("> " + step.trim() + "\n" + device.describe());
			if (device.startedOutside() != outside) {
				outside = device.startedOutside();
				Intent chosen = outside.getParcelableExtra(Intent.EXTRA_INTENT);
				System.out.println("  (handed to another app) " + (outside.getAction() != null ? outside.getAction()
						: outside.getComponent().flattenToShortString()) + " " + outside.getDataString()
						+ (chosen == null ? "" : " choosing for " + chosen.getAction() + " " + chosen.getExtras()));
			}
			NotificationManager notifications = device.app.getSystemService(NotificationManager.class);
			if (shadowOf(notifications).getNotification(NotificationIds.NOTIFICATION_STATUS) != status) {
				status = shadowOf(notifications).getNotification(NotificationIds.NOTIFICATION_STATUS);
				System.out.println("  (status bar) " + (status == null ? "none" : shadowOf(status).getContentTitle() + ": " + shadowOf(status).getContentText()));
			}
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("  (toast) " + device.toast());
			}
		}
	}

	/** The far end of the SIP call acts, and the app gets the time to take it in. */
	private static void remote(Device device, String[] words) throws Exception {
		boolean done;
		if (words[1].equals("answer")) {
			done = RemoteParty.answer(10000);
		} else if (words[1].equals("busy")) {
			done = RemoteParty.busy(10000);
		} else if (words[1].equals("hangup")) {
			done = RemoteParty.hangUp(10000);
		} else if (words[1].equals("invite")) {
			done = RemoteParty.invite("sip:" + words[2] + "@" + device.app.getString(com.zaldatia.R.string.sip_server), 10000) >= 0;
		} else {
			throw new IllegalArgumentException("unknown remote step: " + words[1]);
		}
		if (!done) {
			throw new IllegalStateException("no call (or registration) for: remote " + words[1]);
		}
		for (int i = 0; i < 10; i++) {
			device.settle();
		}
	}
}

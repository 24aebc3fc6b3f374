package backend;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One account of the backend: the phone number it was signed up with (international digits,
 * without "00" or "+"), the code the backend last issued for it, which is also its password, and
 * what the backend keeps for it. Endpoints of later areas add to it.
 */
final class Account {
	final String number;
	/** The ISO code of the number's country (SC in the country list). */
	final String country;
	/** The MCCs of the number's country, the first one the account's home MCC. */
	final List<Integer> homeMcc;
	String code;
	boolean verified;
	/** Invitations the user may still send. */
	int invitesLeft = 10;
	/** The friends the user has invited by SMS (international digits). */
	final Set<String> invited = new LinkedHashSet<String>();
	/** What the account got free on sign-up and has not used yet. */
	int freeMinutes = 5;
	int freeSms = 5;
	/** The account's credit, in its currency's big units; a new account starts with some. */
	double balance = 1.00;
	String firstName = "";
	String lastName = "";
	String email = "";
	/** The numbers of the user's phone book (international digits), as the app last uploaded them. */
	final Set<String> contacts = new LinkedHashSet<String>();
	/** When the account was made, and how often its owner has opened its overview (its balance). */
	final long created = System.currentTimeMillis();
	int visits;
	/** The destination of the account's next call through the access number (call_dtm), as digits. */
	String accessDestination;
	/** The call-quality feedback the account has sent, each as the form it came in. */
	final List<Map<String, String>> callFeedback = new ArrayList<Map<String, String>>();
	/** The push (C2DM) registration id the app gave for the account, or null. */
	String pushId;
	/** Calls to the account that nobody answered and the app has not fetched yet: caller id, time in seconds. */
	final List<String[]> missedCalls = new ArrayList<String[]>();

	Account(String number, String country, List<Integer> homeMcc) {
		this.number = number;
		this.country = country;
		this.homeMcc = homeMcc;
	}

	String status() {
		return verified ? "VERIFIED" : "UNVERIFIED";
	}
}

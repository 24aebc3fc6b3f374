package backend;

import java.util.Map;

/**
 * Earning credit (the app's Earn-credit tab): an invitation by SMS to a friend (sms_invite), which
 * the backend records for the account and sends to the friend (made known in its log as the SMS
 * it would send), the texts to post on Facebook and Twitter with the rewards offered
 * (get_twitter_fb_text), and a post reported after it was made (twitter_post, facebook_post),
 * which adds its reward to the account's balance.
 */
final class EarnCredit {
	private final Accounts accounts;

	private EarnCredit(Accounts accounts) {
		this.accounts = accounts;
	}

	static void register(Backend backend, Accounts accounts) {
		final EarnCredit earn = new EarnCredit(accounts);
		backend.on("/sms_invite", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) throws Exception {
				return earn.invite(form.get("username"), form.get("password"), form.get("tophone"));
			}
		});
		backend.on("/get_twitter_fb_text", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) {
				Account account = earn.accounts.find(form.get("username"));
				return account == null ? Accounts.INVALID_USER + "|INVALID USER" : texts(account);
			}
		});
		backend.on("/twitter_post", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) {
				return earn.posted(form.get("username"), form.get("passwd"), form.get("text"), "Twitter", Accounts.TWITTER_REWARD);
			}
		});
		backend.on("/facebook_post", new Backend.Endpoint() {
			@Override
			public String answer(Map<String, String> form) {
				return earn.posted(form.get("username"), form.get("passwd"), form.get("text"), "Facebook", Accounts.FACEBOOK_REWARD);
			}
		});
	}

	/**
	 * InviteResponse's JSON: the invitation is recorded for the account and the friend, and the
	 * friend gets it by SMS. A wrong number or password is an invalid user, a number of no country
	 * the backend serves an invalid invitee.
	 */
	private String invite(String number, String password, String to) throws Exception {
		Account account = accounts.authenticated(number, password);
		if (account == null) {
			return "{\"statuscode\":" + Accounts.INVALID_USER + ",\"message\":\"INVALID USER\"}";
		}
		String invitee = Accounts.normalise(to);
		if (Accounts.countryOf(invitee) == null) {
			return "{\"statuscode\":403,\"message\":\"INVALID INVITEE\",\"invitedto\":\"" + invitee + "\"}";
		}
		account.invited.add(invitee);
		if (account.invitesLeft > 0) {
			account.invitesLeft--;
		}
		Backend.log("invitation from " + account.number + " to " + invitee);
		Backend.log("SMS to 00" + invitee + " from " + Accounts.SMS_SENDER + ": " + account.number + " invites you to "
				+ Accounts.SMS_SENDER + ": free calls and chat between its users.");
		return "{\"statuscode\":" + Accounts.OK + ",\"invitecount\":" + account.invitesLeft
				+ ",\"message\":\"Invitation sent\",\"invitedto\":\"" + invitee + "\"}";
	}

	/**
	 * 200|Facebook text|Twitter text|200|tell-a-friend|Facebook|Twitter (in big units)|big currency
	 * symbol|free minutes|free SMS|tell-a-friend|a post (in small units)|small units symbol.
	 */
	private static String texts(Account account) {
		String[] currency = Accounts.currency(account.country);
		String text = "I call and chat with " + Accounts.SMS_SENDER + ": free between its users, cheap to any phone.";
		return Accounts.OK + "|" + text + " Join me!|" + text + " #" + Accounts.SMS_SENDER + "|" + Accounts.OK + "|"
				+ Accounts.big(Accounts.TELL_FRIEND_REWARD) + "|" + Accounts.big(Accounts.FACEBOOK_REWARD) + "|" + Accounts.big(Accounts.TWITTER_REWARD)
				+ "|" + currency[0] + "|" + account.freeMinutes + "|" + account.freeSms + "|" + Accounts.TELL_FRIEND_REWARD
				+ "|" + Accounts.TWITTER_REWARD + "|" + currency[1];
	}

	/** code|message: the post's reward, in small units, is added to the account's balance. */
	private String posted(String number, String password, String text, String network, int reward) {
		Account account = accounts.authenticated(number, password);
		if (account == null) {
			return Accounts.INVALID_USER + "|Wrong number or password";
		}
		account.balance += reward / 100.0;
		Backend.log("post on " + network + " by " + account.number + ": " + text);
		String[] currency = Accounts.currency(account.country);
		return Accounts.OK + "|Thank you for sharing on " + network + ": " + reward + currency[1] + " added to your credit";
	}
}

/*
 * Lets the user compose a text message to one or more numbers, showing a live per-message cost and
 * sending it either as an IM chat message or as an SMS. The recipient field autocompletes from
 * device contacts. Typing a single valid number schedules a rate lookup 1200 ms after the last
 * keystroke, and its response sets the cost text and the onlineOnPush flag. On send, onlineOnPush
 * together with IM login status chooses between the IM path (send, record in history, open
 * ChatWindow) and SendSMSTask, whose listener drives a progress dialog and a result dialog. The
 * static destinationNumber outlives instances: onResume refills the field from it, and back
 * navigation clears it.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.log.Logger;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.task.SendSMSTask;
import com.zaldatia.utils.CallRateUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.StringUtils;
import com.zaldatia.utils.SystemServicesUtil;
import com.zaldatia.utils.ToastNotificationUtil;
import com.zaldatia.utils.country.CountryCodesUtil;
import com.zaldatia.utils.country.CurrentLocation;
import com.zaldatia.widget.ContactAdapter;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import resource.whitelabel.vender.AppVenderResource;

public class TextMessageScreen extends Activity {
	/**
	 * Dialog id for the progress dialog; SHOW_SMS_MSG (2) is the result dialog. These ids are
	 * separate from the activity request codes 1 and 2 used by onActivityResult.
	 */
	private static final int SENDING_SMS = 1;
	private AutoCompleteTextView toNumbersTextView;
	private EditText messageTextBody;
	private ImageButton btnSendSms;
	private ImageButton imageButton;
	private TextView messageTextCounter;
	private TextView messageCostView;
	private RelativeLayout smsMessageContainer;
	private LinearLayout freeLayout;
	private Zaldatia zaldatia;
	/**
	 * A negative value means no per-message rate is known, so setMessageCounterAndCost falls back
	 * to smsPackageInfo instead of showing a price.
	 */
	float oneSmsCost = -1;
	private String currencySymbol = "";
	/**
	 * Package name and remaining count, joined as "name/count", shown when the rate response names
	 * an SMS package.
	 */
	private String smsPackageInfo = null;
	/**
	 * True only after the latest rate response reported the number as online or on push. Every
	 * edit of the recipient field resets it, so a stale lookup can't send the message through IM.
	 */
	private boolean onlineOnPush = false;
	/**
	 * Pending delayed rate lookup. It is cancelled on every keystroke, and a cancelled Timer can't
	 * be rescheduled, so afterTextChanged always creates a new one.
	 */
	private Timer callRateTimer = null;
	/**
	 * Delay in milliseconds passed to Timer.schedule before the rate lookup runs.
	 */
	private final int CALLRATETIMER = 1200;
	private final String SMS_RESPONSE_MSG = "sms_msg";
	private final int SHOW_SMS_MSG = 2;

	public static final String ACTION_NETWORK_STATE_CHANGED = "com.zaldatia.ui.network.STATE_CHANGED";

	private UserInfo userInfo;

	public static final String THIS_FILE = "TextMessageScreen";
	/**
	 * Static, so it is shared by all instances and survives this activity. It is set when a lookup
	 * fires, from onResume and from a picked contact, and cleared on back or when the field holds
	 * neither a number nor a comma list.
	 */
	public static String destinationNumber = "";

	public static int fromAhead = 0;
	/**
	 * Last known IM login state, set in onResume and by the IM state broadcast; read by
	 * updateOnlineState.
	 */
	private boolean imOnlineStatus;
	/**
	 * Conversation id set by insertChat and read afterwards when building the ChatWindow intent.
	 */
	private int message_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.text_message_screen);

		zaldatia = ((Zaldatia) this.getApplicationContext());

		toNumbersTextView = ((AutoCompleteTextView) findViewById(AppVenderResource.id.toNumberField));
		imageButton = ((ImageButton) findViewById(AppVenderResource.id.btnSelectContactOnSms));
		messageTextCounter = (TextView) findViewById(AppVenderResource.id.messageCharCount);
		messageTextBody = (EditText) findViewById(AppVenderResource.id.txtSmsText);
		btnSendSms = ((ImageButton) findViewById(AppVenderResource.id.btnSendSms));
		messageCostView = (TextView) findViewById(AppVenderResource.id.lblcostValue);
		smsMessageContainer = ((RelativeLayout) findViewById(AppVenderResource.id.smsMessageContainer));
		freeLayout = ((LinearLayout) findViewById(AppVenderResource.id.free_layout));
		userInfo = PhoenixPreference.getUserInfo(this);
		// Counter format is messages/characters.
		messageTextCounter.setText("0/0");
		// Both selection placeholders get this LIKE pattern, so only rows whose display name or
		// data1 contains an @ character are offered.
		String key = "%@%";
		String[] keyword = { key, key };
		Cursor contactCursor = this.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PhoenixUtil.COLUMN_NAMES,
				"display_name like ? OR data1 like ?", keyword, "display_name ASC");
		ContactAdapter contactAdapter = null;
		contactAdapter = new ContactAdapter(this, contactCursor);
		toNumbersTextView.setAdapter(contactAdapter);

		// Each receiver registered here is unregistered in onDestroy. One unregisterReceiver call
		// removes all three filters registered for phoneStateChangedNotification.
		registerReceiver(imOnlineStatusNotification, new IntentFilter(
				"com.zaldatia.ui.im.STATE_CHANGED"));
		registerReceiver(phoneStateChangedNotification, new IntentFilter(
				Intent.ACTION_SCREEN_ON));
		registerReceiver(phoneStateChangedNotification, new IntentFilter(
				Intent.ACTION_SCREEN_OFF));
		registerReceiver(phoneStateChangedNotification, new IntentFilter(
				ACTION_NETWORK_STATE_CHANGED));

		imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(TextMessageScreen.this,
						ContactsScreen.class);
				// Request code 1 routes the picked contact to the first branch of
				// onActivityResult.
				mIntent.putExtra(getString(AppVenderResource.string.contact_book_type_id), 2); 
				startActivityForResult(mIntent, 1);
			}
		});

		toNumbersTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// onTextChanged runs before afterTextChanged, so the previous lookup is already
				// cancelled when a new one may be scheduled below.
				if (callRateTimer != null) {
					callRateTimer.cancel();
				}
				onlineOnPush = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				final String toNumbers = toNumbersTextView.getText().toString();
				// Under 4 characters clears the cost and hides the free layout, but the checks
				// below still run.
				if (toNumbers.length() < 4) {
					messageCostView.setText("");
					freeLayout.setVisibility(View.INVISIBLE);
				}
				// A comma means several recipients, and no single rate applies, so the SMS view is
				// shown with a rate-unavailable text.
				if (toNumbers.contains(",")) {
					smsMessageContainer.setVisibility(View.VISIBLE);
					messageCostView
							.setText(getString(AppVenderResource.string.rate_unavailable));
					messageCostView.setSelected(true);
				} else if (StringUtils.isPhoneNumber(toNumbers)) {
					// Debounce: typing 5551234 key by key schedules a lookup on each key and
					// cancels the previous one, so only the last schedule runs if no key follows
					// within 1200 ms.
					callRateTimer = new Timer();
					callRateTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							// The Timer task runs on a background thread, and the fetch and its
							// callback touch views, so the work is posted to the UI thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									destinationNumber = toNumbers;
									CallRateUtil.getInstance().fetchCallRate(
											TextMessageScreen.this,
											onRateResponse, toNumbers);
								}
							});
						}
					}, CALLRATETIMER);
				} else {
					// Forget the stored destination once the field no longer holds a usable
					// number.
					destinationNumber = "";
				}
			}
		});

		messageTextBody.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Messages are counted as length divided by 160, rounded up: 160 characters show
				// "1/160", and 161 show "2/161".
				String totalCharacters = messageTextBody.getText().toString();
				int length = totalCharacters.length();
				if (length < 1) {
					messageTextCounter.setText("0/0");
				} else {
					messageTextCounter.setVisibility(View.VISIBLE);
					if (length >= 0) {
						int noOfMessages = length / 160;
						if ((length % 160) > 0) {
							noOfMessages += 1;
						}
						messageTextCounter.setText("" + noOfMessages + "/"
								+ length);
					}
				}
			}
		});
		// Built once from the send_sms_url format with the domain string, then reused by every
		// send.
		final String url = getString(AppVenderResource.string.send_sms_url, 
				getString(AppVenderResource.string.domain));
		btnSendSms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: empty recipient, empty text, then number validity after
				// removing dashes; each failure shows a toast and stops.
				if (toNumbersTextView.getText().toString().length() == 0) {
					ToastNotificationUtil.showMessageTost(TextMessageScreen.this, getString(AppVenderResource.string.enter_destination_number));
				} else if (messageTextBody.getText().toString().length() == 0) {
					ToastNotificationUtil.showMessageTost(TextMessageScreen.this, getString(AppVenderResource.string.enter_message_text));
				} else {

					// This local shadows the static field, so formatting here leaves the static
					// destinationNumber unchanged.
					String destinationNumber = toNumbersTextView.getText()
							.toString();
					destinationNumber = PhoenixUtil
							.excludeDashesFromNumber(destinationNumber);
					if (StringUtils.isPhoneNumber(destinationNumber)) {
						String countryCode = null;
						CurrentLocation location = CurrentLocation
								.getInstance(TextMessageScreen.this);
						if (location.isInLand()) {
							countryCode = location.getSelectedCountry()
									.getCountryCC();
						} else {
							countryCode = CountryCodesUtil.getInstance(
									TextMessageScreen.this).getCurrentCC();
						}
						// Builds "+" plus the number in Zaldatia format. The country code comes from
						// the chosen country when in-land, otherwise from the current country, and
						// is an empty string when neither gives one.
						destinationNumber = "+"
								+ StringUtils.getPhoneNumberInZaldatiaFormat(
										destinationNumber,
										(countryCode != null && countryCode
												.length() > 0) ? countryCode
												: "");
						// The IM path needs both a positive rate lookup and an active IM login;
						// otherwise the message goes as SMS.
						if (onlineOnPush
								&& PresenceIMHandler.getInstance()
										.isImLoggedIn()) {
							onlineOnPush = false;
							// Clearing the field also fires the recipient watcher, which cancels
							// any pending lookup and resets onlineOnPush again.
							toNumbersTextView.setText("");
							// createNewChatWindow
							String contactName = ServiceFactory.getInstance()
									.getContactsContentService()
									.getContactName(TextMessageScreen.this,
											destinationNumber);
							PresenceIMHandler.getInstance().sendImMessage(
									destinationNumber,
									messageTextBody.getText().toString());
							// Must run before the intent is built, because it sets message_id,
							// which is passed as an extra.
							insertChat(
									contactName,
									destinationNumber,
									messageTextBody.getText().toString(), false);
							Intent chatWindowIntent = new Intent(
									TextMessageScreen.this, ChatWindow.class);
							chatWindowIntent.putExtra("message_id",
									message_id);
							chatWindowIntent.putExtra("seen", 1);
							chatWindowIntent.putExtra("contact_name",
									contactName);
							chatWindowIntent.putExtra("from_screen",
									"conversation");
							chatWindowIntent.putExtra("contact_number",
									destinationNumber);
							chatWindowIntent.putExtra("chat_status", true);
							chatWindowIntent.putExtra("sms_rate", "-1");
							startActivity(chatWindowIntent);
						} else {
							// The task gets the field text with dashes removed, not the
							// "+"-prefixed formatted number built above.
							SendSMSTask sendSMSTask = new SendSMSTask(
									TextMessageScreen.this,
									new SendSmsTaskListener(),
									url,
									messageTextBody.getText().toString(),
									PhoenixUtil.excludeDashesFromNumber(toNumbersTextView
											.getText().toString()),
									getResources()
											.getString(AppVenderResource.string.multilang),
									getResources()
											.getString(AppVenderResource.string.language));

							// The listener's onPreExecute shows the progress dialog, and
							// onTaskResult replaces it with the result.
							sendSMSTask.execute((Void) null);
						}
					} else {
						ToastNotificationUtil.showMessageTost(TextMessageScreen.this, getString(AppVenderResource.string.lbl_enter_valid_number));
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A number handed over through the application object is used once: copied into the static
		// field, then cleared so a later resume doesn't apply it again.
		String destNumber = zaldatia.getSmsNumber();
		if (!TextUtils.isEmpty(destNumber)) {
			destinationNumber = destNumber;
			zaldatia.setSmsNumber(null);
		}

		if (!TextUtils.isEmpty(destinationNumber)) {
			// Setting the text fires the recipient watcher, so a valid number also schedules a
			// rate lookup here.
			toNumbersTextView.setText(destinationNumber);
			messageTextBody.requestFocus();
		}

		// Tries to log in before reading the state, so imOnlineStatus reflects the state after
		// that attempt.
		if (!PresenceIMHandler.getInstance().isImLoggedIn()) {
			connectIm();
		}
		imOnlineStatus = PresenceIMHandler.getInstance().isImLoggedIn();

		// With no recipient, the screen returns to the plain SMS view with no cost shown.
		if (TextUtils.isEmpty(toNumbersTextView.getText().toString())) {
			freeLayout.setVisibility(View.INVISIBLE);
			smsMessageContainer.setVisibility(View.VISIBLE);
			messageCostView.setText("");
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(imOnlineStatusNotification);
		unregisterReceiver(phoneStateChangedNotification);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Clears the shared number so the next opening of this screen starts empty.
		destinationNumber = "";
		super.onBackPressed();
	}

	private void setMessageCounterAndCost() {
		// noOfMessages is 1 whenever a price is shown, so the price is one message's rate cast to
		// int: a rate of 2.7 with currency "USD" shows " 2USD". A negative rate falls back to the
		// package text, if any.
		int length = messageTextBody.getText().toString().length();
		if (length >= 0) {
			int noOfMessages = 0;
			noOfMessages += 1;
			if (oneSmsCost >= 0) {
				float totalSmsCost = noOfMessages * oneSmsCost;
				messageCostView.setText(" " + (int) totalSmsCost
						+ currencySymbol);
				messageCostView.setSelected(true);
			} else if (!TextUtils.isEmpty(smsPackageInfo)) {
				messageCostView.setText(smsPackageInfo);
				messageCostView.setSelected(true);
			}
		} else {
			messageTextCounter.setText("0/0");
		}
	}

	/**
	 * Connect IM.
	 */
	private void connectIm() {
		// Login starts only when the service preference is on and a data plan is available;
		// otherwise nothing happens.
		if (PhoenixPreference.isZaldatiaServiceOn(this)) {
			if(NetworkUtils.isDataPlanAvailable())
				PresenceIMHandler.getInstance().startLogin();
		}
	}

	private void insertChat(String name, String number, String message,
			boolean seen) {
		Date date = new Date();
		// The conversation id is looked up for each message's number. A negative id means no
		// conversation exists, so one is created and its id is taken from the last path segment of
		// the returned Uri. History is written only for a positive id.
		message_id = ServiceFactory.getInstance().getMessageContentService()
				.getMessageIdByNumber(this, number);
		if (message_id < 0) {

			String contactName = "";
			// An empty name falls back to the number as the conversation title.
			if (TextUtils.isEmpty(name)) {
				contactName = number;
			} else {
				contactName = name;
			}
			Uri result = ServiceFactory.getInstance()
					.getMessageContentService()
					.insertMessageInfo(this, contactName, number, 0, true, date.getTime(), 0);
			// Integer.parseInt throws NumberFormatException if the Uri's last segment isn't
			// numeric.
			message_id = Integer.parseInt(result.getLastPathSegment());
		}
		
		if (message_id > 0) {
			ServiceFactory
					.getInstance()
					.getMessageContentService()
					.insertMessageHistory(this, message_id,
							"",
							message, 0, seen, "", date.getTime());
		}
	}

	/**
	 * Receives the number picked in ContactsScreen or the text picked in
	 * MessageTemplateScreen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code from Contacts Screen = 1
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// Get selected contact number
				String selectedName = data.getExtras().getString("display_name");
				String selectedNumber = data.getExtras().getString(
						"phone_number");
				selectedNumber = PhoenixUtil
						.excludeDashesFromNumber(selectedNumber);

				// Add selected contact number
				if (toNumbersTextView.getText().toString().length() > 0) {
					selectedNumber = toNumbersTextView.getText() + ","
							+ selectedNumber;
				}
				destinationNumber = selectedNumber;
				toNumbersTextView.setText(destinationNumber);
			}
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				String message = data.getExtras().getString("message");
				messageTextBody.setText(message);
				// Puts the cursor after the inserted template text.
				messageTextBody.setSelection(message.length());
			}
		}
	}

	/**
	 * Bridges SendSMSTask to this screen's dialogs: the progress dialog is shown before the task
	 * runs and replaced by a message dialog when it finishes.
	 */
	class SendSmsTaskListener implements ITaskListener<String> {

		@Override
		public void onPreExecute() {
			TextMessageScreen.this.showDialog(SENDING_SMS);
		}

		@Override
		public void onTaskResult(String result, Exception exception) {
			try {
				// A failure to remove the progress dialog is only logged, so the result is still
				// shown.
				removeDialog(SENDING_SMS);
			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
			}
			Bundle bundle = new Bundle();
			// A failure is shown through getFailureMessage. A success is shown as the raw result
			// text, and both fields are cleared only when that text starts with one of the two
			// sent prefixes.
			if (exception != null) {
				bundle.putString(SMS_RESPONSE_MSG, getFailureMessage(
						TextMessageScreen.this,
						exception));
				TextMessageScreen.this.showDialog(SHOW_SMS_MSG, bundle);
			} else {
				if (result.startsWith(getString(AppVenderResource.string.message_sent_1))) {
					TextMessageScreen.this.toNumbersTextView.setText("");
					TextMessageScreen.this.messageTextBody.setText("");
				} else if (result.startsWith(getString(AppVenderResource.string.message_sent_2))) {
					TextMessageScreen.this.toNumbersTextView.setText("");
					TextMessageScreen.this.messageTextBody.setText("");
				}
				bundle.putString(SMS_RESPONSE_MSG, result);
				TextMessageScreen.this.showDialog(SHOW_SMS_MSG, bundle);
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id, final Bundle bundle) {
		// Only SHOW_SMS_MSG reads the bundle, which is supplied by the showDialog(id, bundle)
		// calls in SendSmsTaskListener.
		switch (id) {
		case SHOW_SMS_MSG:
			// Dialogs are cached per id after first creation. Removing this one on OK or cancel makes the
			// next result build a new dialog with its own message text.
			return new AlertDialog.Builder(this).setMessage(
					bundle.getString(SMS_RESPONSE_MSG)).setPositiveButton(
					getString(AppVenderResource.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								removeDialog(SHOW_SMS_MSG);
							} catch (Exception exception) {
								Logger.e(exception.getMessage(), exception);
							}
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(SHOW_SMS_MSG);
						}
					}).show();
		// ProgressDialog.show both builds and shows the dialog; it stays cached until onTaskResult
		// removes it.
		case SENDING_SMS:
			return ProgressDialog.show(this,
                    getString(AppVenderResource.string.sending_sms),
                    getString(AppVenderResource.string.please_wait));
		default:
			return super.onCreateDialog(id, bundle);
		}
	}

	/**
	 * The free layout appears only when the number is online or on push and IM is logged in; every
	 * other combination shows the SMS view.
	 */
	public void updateOnlineState() {
		if (onlineOnPush) {
			if (imOnlineStatus) {
				freeLayout.setVisibility(View.VISIBLE);
				smsMessageContainer.setVisibility(View.INVISIBLE);
			} else {
				freeLayout.setVisibility(View.INVISIBLE);
				smsMessageContainer.setVisibility(View.VISIBLE);
			}
		} else {
			freeLayout.setVisibility(View.INVISIBLE);
			smsMessageContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps the exception of an unsent message to a user-facing text.
	 * 
	 * @param e
	 *            Exception
	 * @return String format Exception
	 */
	public String getFailureMessage(Context context, Exception e) {
		// Returns an empty string for a null exception. Checks run in order, and any type not
		// listed maps to the service-down message with the app name.
		String result = "";
		if (null != e) {
			if (e instanceof IllegalArgumentException) {
				result = context.getString(AppVenderResource.string.error_invalid_params);
			} else if (e instanceof UnknownHostException) {
				result = context.getString(AppVenderResource.string.error_while_prcessing);
			} else if (e instanceof ConnectException) {
				result = context.getString(AppVenderResource.string.error_network_connection);
			} else {
				result = context.getString(AppVenderResource.string.error_service_down,
						context.getString(AppVenderResource.string.app_name));
			}
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard when the screen leaves the foreground.
		InputMethodManager imm = SystemServicesUtil.getInstance()
        .getInputMethodManager();
		 imm.hideSoftInputFromWindow(messageTextBody.getWindowToken(),
				 InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private BroadcastReceiver phoneStateChangedNotification = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while ZaldatiaMain.isChatTab is set: screen off logs out of IM, and screen
			// on or a network change tries to log in again.
			if (ZaldatiaMain.isChatTab) {
				Logger.i("here in new phoneStateChangedNotification ()--");
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					PresenceIMHandler.getInstance().logOutIm();
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)
						|| intent.getAction().equals(ACTION_NETWORK_STATE_CHANGED)) {
					connectIm();
				}
			}
		}
	};

	private BroadcastReceiver imOnlineStatusNotification = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as offline.
			imOnlineStatus = intent.getBooleanExtra(
					"key_im_online", false);
			updateOnlineState();
		}
	};
	private CallRateUtil.OnRateResponse onRateResponse = new CallRateUtil.OnRateResponse() {

		@Override
		public void onCallRateResponse(CallRateResponse[] rateResponses) {
			if (rateResponses != null) {
				// Only the first response is used, so an empty array throws
				// ArrayIndexOutOfBoundsException.
				final CallRateResponse rateResponse = rateResponses[0];

				if (rateResponse != null) {
					if (rateResponse.isOnline() || rateResponse.isOnPush()) {
						onlineOnPush = true;
					} else {
						onlineOnPush = false;
					}

					oneSmsCost = -1;

					// Without a package name, the rate string must parse as a float, or
					// Float.parseFloat throws. With one, the text reads like "Basic/25" and no
					// price is shown.
					if (TextUtils.isEmpty(rateResponse.getSmsPackageName())) {
						oneSmsCost = Float.parseFloat(rateResponse
								.getSmsRate());
						currencySymbol = rateResponse.getBaseCurrency();
					} else {
						smsPackageInfo = rateResponse.getSmsPackageName() + "/"
								+ rateResponse.getAvailableSmsCount();
						oneSmsCost = -1;
					}
					setMessageCounterAndCost();
				}

			} else {
				// A null response array means no rate: the IM path is disabled and
				// rate-unavailable is shown as the cost.
				onlineOnPush = false;
				messageCostView
						.setText(getString(AppVenderResource.string.rate_unavailable));
				messageCostView.setSelected(true);
				smsPackageInfo = getString(AppVenderResource.string.rate_unavailable);
				oneSmsCost = -1;
			}
			// Runs after every response, so the free or SMS view follows the updated onlineOnPush.
			updateOnlineState();
		}
	};
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem smsTemplate;
		// Item id 0 is matched in onOptionsItemSelected, which opens MessageTemplateScreen with
		// request code 2; the chosen text returns through onActivityResult.
		smsTemplate = menu.add(0, 0, 0,
                getString(AppVenderResource.string.choose_message_template));
		smsTemplate.setIcon(AppVenderResource.drawable.chat_icon);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Intent mIntent = new Intent(TextMessageScreen.this,
					MessageTemplateScreen.class);
			startActivityForResult(mIntent, 2);
			break;
		}
		return true;
	}

	/**
	 * Returns the toNumbersTextView
	 * 
	 * @return the toNumbersTextView
	 */
	public AutoCompleteTextView getToNumbersTextView() {
		return toNumbersTextView;
	}

	public ImageButton getImageButton() {
		return imageButton;
	}

	public TextView getMessageCostView() {
		return messageCostView;
	}

}

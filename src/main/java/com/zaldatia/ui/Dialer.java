/*
 * Runs a phone dialer screen. It picks a dial-pad layout or a keyboard-only layout from the screen
 * size and keyboard type, and edits one number field from pad buttons, hardware keys and a delete
 * button. Each edit cancels and reschedules a delayed call-rate lookup, whose response fills the
 * call-rate and SMS-cost views. Each pad or delete edit also restarts a short countdown that
 * checks whether the number belongs to a Zaldatia user. onResume sets isFreeCallPossible from the
 * network preferences, and showCallRate combines it with the stored rate response to set
 * onlineOnPush. That flag picks the chat or SMS look of the message button and is passed on to the
 * call prompt screen.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.data.beans.SmsRateResponse;
import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.syncadapter.ContactsManager;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.utils.CallRateUtil;
import com.zaldatia.utils.DTMFToneGenerator;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.StringUtils;
import com.zaldatia.utils.SystemServicesUtil;
import com.zaldatia.utils.country.CountryCodesUtil;
import com.zaldatia.utils.country.CurrentLocation;

import java.util.Timer;
import java.util.TimerTask;

public class Dialer extends Activity implements View.OnClickListener,
		ITaskListener<SmsRateResponse> {

	/**
	 * These are the values of inputMethodUsed. When it holds SELECTED_INPUT, the next pad press,
	 * delete or contacts tap first empties the field and switches to MANUAL_INPUT.
	 */
	private static final int MANUAL_INPUT = 1, SELECTED_INPUT = 2;
	private RelativeLayout topBarLayout;
	private Button callBtn;
	private ImageButton contactBtn;
	private EditText phoneNumber;
	private Button smsChatBtn;
	/**
	 * These are vibration lengths in milliseconds: the shorter one for a single delete tap, the
	 * longer one for a long press on delete.
	 */
	long vibrationTime = 100, vibrationTimeLong = 200;
	private Vibrator vbr;
	private int inputMethodUsed = 0;
	/***** Component for keypad support *****/
	private final int KEYBOARD_QWERTY = 2;
	/**
	 * Restarted after each pad or delete edit, so the Zaldatia-user lookup runs only once typing
	 * has paused for the full countdown.
	 */
	private CheckForFreeChatTimer checkForFreeChatTimer;
	private LinearLayout freeLayout;
	private RelativeLayout ratesContainer;
	private TextView rate_text, sms_text, rate, sms_rate;
	private CallRateResponse callRateResponse;
	private boolean isFreeCallPossible;
	private DTMFToneGenerator dtmfToneGenerator;

	/**
	 * The countdown lasts 600 ms in total. Its 200 ms ticks do nothing, so only the finish
	 * matters.
	 */
	private static final long millisInFuture = 600;
	private static final long countDownInterval = 200;

	/**
	 * A value of -1 means no per-SMS price is known. The cost is shown truncated to an int.
	 */
	float oneSmsCost = -1;
	private String currencySymbol = "";

	/**
	 * When non-null, this package text is shown in place of the per-SMS cost.
	 */
	private String smsPackageInfo = null;
	private boolean isSmsRateTaskRunning = false;

	/**
	 * Holds the pending delayed rate fetch. It is replaced on every accepted edit and cancelled on
	 * the next text change.
	 */
	private Timer callRateTimer = null;

	/**
	 * Delay in milliseconds between the last edit and the call-rate fetch.
	 */
	private final int CALLRATETIMER = 1200;

	/**
	 * True when a free call is possible and the rate response reports the callee online or on
	 * push. It selects the chat look and is sent as call_state to the prompt screen.
	 */
	private boolean onlineOnPush = false;

	/**
	 * Set by the call button and consumed in onPause to choose the orientation and whether
	 * isFreeCallPossible survives.
	 */
	private boolean callBtnClicked = false;

	/**
	 * Remembers the layout choice so onResume can reapply the matching orientation.
	 */
	private boolean noDialPad = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int h = dm.heightPixels;
		int w = dm.widthPixels;
		Configuration cfg = this.getResources().getConfiguration();

		// Both the width and the height must be small, and a QWERTY keyboard must be present. For
		// example, 320x240 with a hardware keyboard gets the keyboard-only landscape layout, while
		// 480x800 gets the dial pad in portrait.
		if (w <= 320 && h <= 240 && cfg.keyboard == KEYBOARD_QWERTY) {
			setContentView(R.layout.no_dialpad_dialer);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			noDialPad = true;
		} else {

			setContentView(R.layout.dialer);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// Pad button listeners are attached only in this branch, alongside the dial-pad
			// layout.
			setDialPadListeners();
		}
		smsChatBtn = (Button) findViewById(R.id.smsChatBtn);
		callBtn = (Button) findViewById(R.id.callBtn1);
		contactBtn = (ImageButton) findViewById(R.id.contacts_button);
		phoneNumber = (EditText) findViewById(R.id.toNumberField);
		freeLayout = (LinearLayout) findViewById(R.id.free_layout);
		ratesContainer = (RelativeLayout) findViewById(R.id.ratesContainer);
		Button delBtn = (Button) findViewById(R.id.clearBtn);
		rate_text = (TextView) findViewById(R.id._chat);
		sms_text = (TextView) findViewById(R.id._sms);
		rate = (TextView) findViewById(R.id._rate);
		sms_rate = (TextView) findViewById(R.id._sms_rate);
		
		contactBtn.setVisibility(View.VISIBLE);
		// The cursor is hidden; digits are inserted at the selection start, or appended when there
		// is no selection.
		phoneNumber.setCursorVisible(false);

		// The generator is created once, started here and stopped in onDestroy.
		if (dtmfToneGenerator == null) {
			dtmfToneGenerator = new DTMFToneGenerator(this, false);
		}
		dtmfToneGenerator.start();
		delBtn.setOnClickListener(delBtnOnClickListener);
		delBtn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press wipes the whole field and restarts the lookup countdown, so a stale
				// number is not checked.
				vbr.vibrate(vibrationTimeLong);
				phoneNumber.getEditableText().clear();
				checkForFreeChatTimer.cancel();
				checkForFreeChatTimer.start();
				return true;
			}
		});
		smsChatBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// freeLayout is visible only after updateOnlineState saw onlineOnPush. In that
				// case a chat window opens; otherwise the number is handed to the SMS tab.
				if (freeLayout.isShown()) {
					String contactNumber = "";

					if (TextUtils.isEmpty(contactNumber)) {
						contactNumber = phoneNumber.getText().toString();
					}

					contactNumber = PhoenixUtil
							.excludeDashesFromNumber(contactNumber);
					// The number is normalised to "+" plus the Zaldatia format only for a valid
					// number with IM logged in. The country code comes from the selected country
					// when in land, otherwise from the current country code, and a null code
					// becomes "".
					if (StringUtils.isPhoneNumber(contactNumber)
							&& PresenceIMHandler.getInstance().isImLoggedIn()) {
						CurrentLocation currentLocation = CurrentLocation
								.getInstance(Dialer.this);
						String countryCode = "";
						if (currentLocation.isInLand()) {
							countryCode = currentLocation.getSelectedCountry().getCountryCC();
						}else{
                           countryCode = CountryCodesUtil.getInstance(Dialer.this)
									.getCurrentCC();
						}
						contactNumber = "+"+ StringUtils.getPhoneNumberInZaldatiaFormat(contactNumber,
								(countryCode != null && (countryCode.length() > 0) ? countryCode : ""));

					}
					// The name is looked up with whichever form the number ended up in:
					// normalised, or just dash-free.
					String contactName = ServiceFactory.getInstance()
							.getContactsContentService()
							.getContactName(Dialer.this, contactNumber);

					Intent stChatWindow = new Intent(Dialer.this,
							ChatWindow.class);
					stChatWindow.putExtra("message_id", "");
					stChatWindow.putExtra("seen", 1);
					stChatWindow.putExtra("contact_name", contactName);
					stChatWindow.putExtra("from_screen", "conversation");
					stChatWindow.putExtra("contact_number", contactNumber);
					stChatWindow.putExtra("chat_status", true);
					stChatWindow.putExtra("sms_rate", "-1");
					startActivity(stChatWindow);

				} else {

					String destNum = phoneNumber.getText().toString();

					// Starting only if it has some number!

					if (destNum.length() > 0) {
						// Only a ZaldatiaMain parent gets the number handed to tab 3; the field is
						// cleared just in that case.
						Activity parent = (Activity) getParent();

						if (parent != null) {

							if (parent instanceof ZaldatiaMain) {
								// The number travels to the SMS screen through a static field set
								// before the tab switch.
								TextMessageScreen.destinationNumber = destNum;
								phoneNumber.setText("");
								((ZaldatiaMain) parent).switchTab(3);
							}
						}
					}
				}
			}
		});
		callBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callBtnClicked = true;
				call();
			}
		});

		callBtn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// A long press replaces the field with the last dialed number or, failing that,
				// with "+" and the country code (for example "+44"), once the location is
				// initialised.
				String lastDialedNumber = PhoenixPreference
						.getLastDialedNumber(Dialer.this);
				if (TextUtils.isEmpty(lastDialedNumber)) {

					CurrentLocation currentLocation = CurrentLocation
							.getInstance(Dialer.this);
					if (currentLocation.isInit()) {

						phoneNumber.getText().clear();
						phoneNumber
								.getEditableText()
								.insert(0,
										"+"
												+ currentLocation
														.getSelectedCountry()
														.getCountryCC());
					}
				} else {
					phoneNumber.getText().clear();
					phoneNumber.getEditableText().insert(0, lastDialedNumber);
				}
				return true;
			}
		});

		contactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A previously selected number is cleared before picking again. Request code 1 is
				// matched in onActivityResult.
				if (inputMethodUsed == SELECTED_INPUT) {
					inputMethodUsed = MANUAL_INPUT;
					phoneNumber.setText("");
				}
				Intent intent = new Intent(Dialer.this, ContactsScreen.class);
				intent.putExtra(getString(R.string.contact_book_type_id),
						2);
				startActivityForResult(intent, 1);
			}
		});
		// The vibrator is read here; it is first used only when a delete listener fires later.
		vbr = SystemServicesUtil.getInstance().getVibrator();
		if (checkForFreeChatTimer == null)
			checkForFreeChatTimer = new CheckForFreeChatTimer(millisInFuture,
					countDownInterval);

		smsChatBtn.setEnabled(false);

		phoneNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// onTextChanged runs before afterTextChanged, so cancelling here drops the fetch
				// from the previous edit before a new one is scheduled.
				if (callRateTimer != null) {
					callRateTimer.cancel();
					callRateTimer.purge();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				CurrentLocation currentLocation = CurrentLocation
						.getInstance(Dialer.this);

				// Nothing on the screen changes while the location is not initialised.
				if (currentLocation.isInit()) {
					String cc = currentLocation.getSelectedCountry()
							.getCountryCC();

					// A field holding only the country prefix (for example "+44" or "0044" for
					// code 44) hides both panels and disables the message button.
					if (phoneNumber.getText().toString().equals("+" + cc)
							|| phoneNumber.getText().toString()
									.equals("00" + cc)) {
						freeLayout.setVisibility(View.INVISIBLE);
						ratesContainer.setVisibility(View.INVISIBLE);
						smsChatBtn.setEnabled(false);
						smsChatBtn.setBackgroundResource(R.drawable.dialer_chat_disable);
					} else {

						// The fetch runs on the Timer thread after CALLRATETIMER ms and is posted
						// back to the UI thread, because it reads phoneNumber and its callback
						// updates views.
						if (StringUtils.isPhoneNumber(phoneNumber.getText()
								.toString())) {
							callRateTimer = new Timer();

							callRateTimer.schedule(new TimerTask() {

								@Override
								public void run() {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											CallRateUtil.getInstance()
													.fetchCallRate(
															Dialer.this,
															onRateResponse,
															PhoenixUtil
																	.excludeDashesFromNumber(phoneNumber
																			.getText()
																			.toString()));
										}
									});
								}
							}, CALLRATETIMER);
						}

						// Entries under four characters, such as "+12", hide both panels even if a
						// fetch was scheduled just above.
						if (phoneNumber.getText().toString().length() < 4) {
							ratesContainer.setVisibility(View.INVISIBLE);
							freeLayout.setVisibility(View.INVISIBLE);
						}

						// The button background follows freeLayout: the chat look while it is
						// shown, the SMS look otherwise.
						if (freeLayout.isShown()) {
							smsChatBtn
									.setBackgroundResource(R.drawable.dialpad_chat_button_selector);
						} else {
							smsChatBtn
									.setBackgroundResource(R.drawable.dialpad_sms_button_selector);

						}

					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The orientation is reapplied because onPause may have switched it to sensor.
		setRequestedOrientation(noDialPad ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		try {
			// isFreeCallPossible is set here from the current network; onPause also resets it to
			// false except when the call button was pressed with an empty or prefix-only field.
			if (PhoenixPreference.getWifiCalling(this)
					&& NetworkUtils.isWifiConnected()) {
				isFreeCallPossible = true;
				rate_text.setText(getString(R.string.zaldatia_wifi_call,
						getString(R.string.app_name)));
			} else if (PhoenixPreference.getMobileDataCalling(this)
					&& NetworkUtils.isMobileDataConnected()) {
				isFreeCallPossible = true;
				rate_text
						.setText(getString(R.string.lbl_zaldatia_mobile_data_call));
			} else {
				isFreeCallPossible = false;
				rate_text.setText(getString(R.string.lbl_zaldatia_local_call,
						getString(R.string.app_name)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Numbers longer than six characters hide both panels and are redrawn from the stored
		// callRateResponse. If none is stored yet, this shows the unavailable text.
		if (phoneNumber.getText().toString().length() > 6) {
			ratesContainer.setVisibility(View.GONE);
			freeLayout.setVisibility(View.GONE);
			showCallRate();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		CurrentLocation currentLocation = CurrentLocation
				.getInstance(Dialer.this);
		// When the call button was pressed with an empty or prefix-only field, that press only
		// prefilled the number. Portrait and isFreeCallPossible are then kept; any other pause
		// clears the free-call flag and lets the sensor choose the orientation.
		if (currentLocation != null
				&& currentLocation.getSelectedCountry() != null
				&& (phoneNumber
					.getText()
					.toString()
					.equalsIgnoreCase(
							"+" + currentLocation.getSelectedCountry()
									.getCountryCC())
					|| phoneNumber
							.getText()
							.toString()
							.equalsIgnoreCase(
									"00"
											+ currentLocation
													.getSelectedCountry()
													.getCountryCC()) || TextUtils
						.isEmpty(phoneNumber.getText().toString()))
				&& callBtnClicked) {
			callBtnClicked = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			isFreeCallPossible = false;
			callBtnClicked = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

	}

	private void connectIm() {
		// IM login starts only when the service preference is on and a data plan is available.
		if (PhoenixPreference.isZaldatiaServiceOn(Dialer.this)
				&& NetworkUtils.isDataPlanAvailable()) {
			PresenceIMHandler.getInstance().startLogin();
		}
	}

	/**
	 * onlineOnPush true shows the free panel, hides the rates and gives the button the chat look.
	 * False hides only the free panel, leaves the rates as they are and gives the SMS look.
	 */
	public void updateOnlineState() {

		if (onlineOnPush) {
			if (!freeLayout.isShown())
				freeLayout.setVisibility(View.VISIBLE);
			if (ratesContainer.isShown())
				ratesContainer.setVisibility(View.INVISIBLE);
			smsChatBtn.setBackgroundResource(R.drawable.dialpad_chat_button_selector);
		} else {
			// Switch from zaldatia to sms
			if (freeLayout.isShown())
				freeLayout.setVisibility(View.INVISIBLE);
			smsChatBtn.setBackgroundResource(R.drawable.dialpad_sms_button_selector);
		}

	}

	private void showCallRate() {

		if (callRateResponse != null) {

			// A free call needs both the network flag from onResume and an online or on-push
			// callee. Otherwise rates are shown.
			if (isFreeCallPossible
					&& (callRateResponse.isOnline() || callRateResponse
							.isOnPush())) {
				onlineOnPush = true;

			} else {
				onlineOnPush = false;
				// Under two free minutes, the per-minute rate is shown with its currency (for
				// example 0.05 and "USD" fill rate_per_min with "0.05USD"). Two or more free
				// minutes show the package text.
				if (callRateResponse.getFreeMinutes().intValue() < 2) {
					if (!ratesContainer.isShown())
						ratesContainer.setVisibility(View.VISIBLE);
					rate.setText(getString(
							R.string.rate_per_min,
							callRateResponse.getRate()
									+ callRateResponse.getBaseCurrency()));
					rate.setSelected(true);
				} else {
					if (!ratesContainer.isShown())
						ratesContainer.setVisibility(View.VISIBLE);
					rate.setText(getString(R.string.packages_info,
							callRateResponse.getFreeMinutes()));
					rate.setSelected(true);
				}

			}
			updateOnlineState();

		} else {
			// With no response stored, the unavailable text is shown and onlineOnPush keeps its
			// previous value.
			ratesContainer.setVisibility(View.VISIBLE);
			freeLayout.setVisibility(View.INVISIBLE);
			rate.setText(getString(R.string.rate_unavailable));
			rate.setSelected(true);
		}
	}

	/**
	 * Each pad button sends its click to this activity's onClick, which inserts the button's tag
	 * text.
	 */
	private void setDialPadListeners() {
		((ImageButton) findViewById(R.id.btn_1)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_2)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_3)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_4)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_5)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_6)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_7)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_8)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_9)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_0)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_star)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_hash)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_0))
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// The tag is swapped to "+" for one onClick call and then restored, so a
						// long press on 0 enters "+". The onClick guard drops a "0" typed directly
						// after "+".
						v.setTag("+");
						onClick(v);
						v.setTag("0");
						return false;
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (inputMethodUsed == SELECTED_INPUT) {
			inputMethodUsed = MANUAL_INPUT;
			phoneNumber.setText("");
		}
		// The tag supplies the inserted character, and the view id selects the DTMF tone.
		String k = (String) v.getTag();
		int id = v.getId();
		dtmfToneGenerator.generateTone(id);
		int lBegin = phoneNumber.getSelectionStart();
		// A selection start of -1 means append at the end.
		if (lBegin == -1) {
			lBegin = phoneNumber.getEditableText().length();
		}
		if (lBegin >= 0) {
			String contPhoneNo = phoneNumber.getText().toString();
			// A second "+" is refused. For example, pressing "+" on "+44" changes nothing.
			if (!k.equals("+") || !contPhoneNo.contains("+")) {
				int indOfPlus = contPhoneNo.indexOf("+");
				// A "0" typed right after "+" is ignored. For example, with "+" and the cursor at
				// 1, pressing 0 returns early, and the countdown is not restarted.
				if (k.equals("0") && indOfPlus > -1
						&& (indOfPlus + 1) == lBegin) {
					return;
				} else {
					phoneNumber.getEditableText().insert(lBegin, k);
					checkForFreeChatTimer.cancel();
					checkForFreeChatTimer.start();
				}
			}
		}
	}

	/**
	 * Removes the character just before lBegin. At position 0 nothing is deleted, yet the
	 * countdown still restarts.
	 */
	final View.OnClickListener delBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			vbr.vibrate(vibrationTime);
			if (inputMethodUsed == SELECTED_INPUT) {
				inputMethodUsed = MANUAL_INPUT;
				phoneNumber.setText("");
			}
			if (phoneNumber.length() > 0) {
				int lBegin;
				lBegin = phoneNumber.getSelectionStart();
				if (lBegin == -1) {
					lBegin = phoneNumber.getEditableText().length() - 1;
				}
				if (lBegin > 0) {
					phoneNumber.getEditableText().delete(lBegin - 1, lBegin);
				}
			}
			checkForFreeChatTimer.cancel();
			checkForFreeChatTimer.start();
		}
	};

	/**
	 * This method is used for showing a common alert dialog to user
	 * 
	 * @param message
	 *            Message which has to be displayed
	 * @param title
	 *            Title of alert dialog
	 */
	private void showAlertDialog(String title, String message) {
		// The neutral OK button's empty handler leaves the dialog to close on its own.
		new AlertDialog.Builder(this).setTitle(title)
				.setIcon(R.drawable.info_icon).setMessage(message)
				.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}// end showAlertDialog

	private void call() {

		String strPhoneNumber = phoneNumber.getText().toString();
		// An empty field is only prefilled, with the last dialed number or "+" and the country
		// code, and no call starts. A non-empty field goes to the prompt screen.
		if (TextUtils.isEmpty(strPhoneNumber)) {

			String lastDialedNumber = PhoenixPreference
					.getLastDialedNumber(Dialer.this);
			if (TextUtils.isEmpty(lastDialedNumber)) {

				CurrentLocation currentLocation = CurrentLocation
						.getInstance(Dialer.this);
				if (currentLocation.isInit()) {

					phoneNumber
							.getEditableText()
							.insert(0,
									"+"
											+ currentLocation
													.getSelectedCountry()
													.getCountryCC());
				}
			} else {
				phoneNumber.getEditableText().insert(0, lastDialedNumber);
			}

		} else {
			Application app = this.getApplication();
			// The prompt screen is started only under the Zaldatia application; the field is cleared
			// in both cases.
			if(app instanceof Zaldatia){
				
	            Intent i = new Intent(this, PromptOnCallActivity.class);
	            i.putExtra(Intent.EXTRA_PHONE_NUMBER, strPhoneNumber);
	            // The prompt screen receives onlineOnPush as computed by the last showCallRate.
	            i.putExtra("call_state", onlineOnPush);
	            startActivity(i);
			}
			phoneNumber.getEditableText().clear();
		}
	}// end call()

	/**
	 * This method will be called in case of contact has been selected.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Only results from the contacts request with RESULT_OK replace the field, with dashes
			// removed.
			if (resultCode == RESULT_OK) {
				String contactName = data.getExtras().getString("display_name");
				String contactNumber = data.getExtras().getString(
						"phone_number");
				contactNumber = PhoenixUtil
						.excludeDashesFromNumber(contactNumber);
				phoneNumber.getText().clear();
				phoneNumber.getEditableText().insert(0, contactNumber);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Digits, "#", "*" and "+" from a hardware keyboard go in at the selection start, or at
		// the end when there is none. DEL is routed through the delete listener with a placeholder
		// View that the listener never reads. super still handles every key.
		if (((event.getNumber() >= '0') && (event.getNumber() <= '9'))
				|| (event.getNumber() == '#' || event.getNumber() == '*')
				|| (event.getNumber() == '+')) {

			int lBegin = phoneNumber.getSelectionStart();
			if (lBegin == -1) {
				lBegin = phoneNumber.getEditableText().length();
			}
			if (lBegin >= 0) {
				phoneNumber.getEditableText().insert(lBegin,
						String.valueOf(event.getNumber()));
			}
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
			View v = new View(Dialer.this);
			delBtnOnClickListener.onClick(v);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The countdown only acts in onFinish, which reads the field at that moment, not at start
	 * time.
	 */
	class CheckForFreeChatTimer extends CountDownTimer {

		CheckForFreeChatTimer(long millisInFuture, long countDownInterval) {

			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			String number = phoneNumber.getText().toString();
			// An empty field skips the Zaldatia-user lookup.
			if (number.length() > 0) {
				ContactsManager.isZaldatiaUser(Dialer.this, number);
			}
		}
	}

	@Override
	protected void onDestroy() {

		// Stops the tone generator started in onCreate before the activity is torn down.
		dtmfToneGenerator.stop();
		super.onDestroy();
	}

	@Override
	public void onPreExecute() {

		Log.v("TextMessageScreen", "onPreExecute called");

	}

	@Override
	public void onTaskResult(SmsRateResponse response, Exception exp) {

		// Starts from "no per-SMS price". On success without a package, the small rate string is
		// parsed as a float; with a package, "info/free count" is shown; on failure, the
		// unavailable text is shown.
		oneSmsCost = -1;
		isSmsRateTaskRunning = false;
		if (response != null
				&& response.getResponseCode().equals(
						SmsRateResponse.SmsRateResponseCode.SUCCESS)) {

			if (TextUtils.isEmpty(response.getPackageInfo())) {
				oneSmsCost = Float.parseFloat(response.getSmallRate());
				currencySymbol = response.getSmallSymbol();
			} else {
				smsPackageInfo = response.getPackageInfo() + "/"
						+ response.getNumFreeSms();
				oneSmsCost = -1;
			}

		} else {
			sms_rate.setText(getString(R.string.rate_unavailable));
			sms_rate.setSelected(true);
			smsPackageInfo = getString(R.string.rate_unavailable);
			oneSmsCost = -1;
		}

		setMessageCounterAndCost();
	}

	private void setMessageCounterAndCost() {

		// smsPackageInfo takes precedence whenever it is non-null.
		if (smsPackageInfo != null) {

			sms_rate.setText(" " + smsPackageInfo);
			sms_rate.setSelected(true);

		} else {

			// The cost is truncated to an int. For example, 2.5 with "$" shows " 2$", and the
			// unset value shows " -1".
			sms_rate.setText(" " + ((int) oneSmsCost) + currencySymbol);
			sms_rate.setSelected(true);
		}
	}

	/**
	 * Only the first array element is used. It is stored for later redraws from onResume, then
	 * drives showCallRate and the SMS cost: either a parsed SMS rate in the base currency, or
	 * "package name/available count" when a package name is present.
	 */
	private CallRateUtil.OnRateResponse onRateResponse = new CallRateUtil.OnRateResponse() {

		@Override
		public void onCallRateResponse(CallRateResponse[] callRateResponses) {

			if (callRateResponses != null) {
				CallRateResponse callRateResponse = callRateResponses[0];
				Dialer.this.callRateResponse = callRateResponse;
				showCallRate();
				oneSmsCost = -1;
				isSmsRateTaskRunning = false;

				if (TextUtils.isEmpty(callRateResponse.getSmsPackageName())) {

					smsPackageInfo = null;
					oneSmsCost = Float.parseFloat(callRateResponse.getSmsRate());

					currencySymbol = callRateResponse.getBaseCurrency();
				} else {
					smsPackageInfo = callRateResponse.getSmsPackageName() + "/"
							+ callRateResponse.getAvailableSmsCount();
					oneSmsCost = -1;
				}
			} else {
				// A null response array marks both the SMS price and the package text as
				// unavailable.
				sms_rate.setText(getString(R.string.rate_unavailable));
				sms_rate.setSelected(true);
				smsPackageInfo = getString(R.string.rate_unavailable);
				oneSmsCost = -1;
			}
			setMessageCounterAndCost();
		}
	};
}// end Dialer

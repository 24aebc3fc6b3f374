/*
 * Runs the chat screen for one phone number: it lists the stored message thread and sends new text
 * either as a free IM message or as a paid SMS. History is read through an asynchronous
 * QueryHandler whose cursor comes back in cursorOnQueryComplete and is handed to ChatAdapter. By
 * default only messages since dateToday are selected, until the user taps the older-messages bar.
 * Three broadcast receivers, registered in onCreate and unregistered in onDestroy, take in
 * incoming messages for this number, track IM login and reconnect or log out IM on screen and
 * network changes. contactOnlineStatus and imOnlineStatus together decide chatStateFree, which
 * switches the header between the free-chat banner and the SMS cost shown by setCostAndNumChar.
 */
package com.zaldatia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatia.data.beans.CallRateResponse;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.handlers.QueryHandler;
import com.zaldatia.im.PresenceIMHandler;
import com.zaldatia.interfaces.OnQueryComplete;
import com.zaldatia.log.Logger;
import com.zaldatia.providers.MessageHistory;
import com.zaldatia.providers.MessageInfo;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.task.GetSMSRateTask;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.task.SendSMSTask;
import com.zaldatia.task.UserImageFetcherTask;
import com.zaldatia.utils.CallRateUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.Resource;
import com.zaldatia.utils.SystemServicesUtil;
import com.zaldatia.utils.ToastNotificationUtil;
import com.zaldatia.widget.ChatAdapter;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;

import resource.whitelabel.vender.AppVenderResource;

public class ChatWindow extends BaseListView implements
		AdapterView.OnItemLongClickListener, ITaskListener<Bitmap>, OnQueryComplete {

	/**
	 * Static, so it is shared by every ChatWindow in the process. True means queries select the
	 * whole thread instead of only messages since dateToday. onCreate resets it only when the
	 * thread id is missing from the chat id map.
	 */
	private static boolean showOlderMessage = false;
	private EditText chatText;
	private Date dateToday;
	private RelativeLayout chatHeaderLayout;
	private ImageView sendButton;
	private ChatAdapter chatAdapter;
	private QueryHandler queryHandler;
	private Cursor cursor;
	private LinearLayout freeLayout;

	/**
	 * Row id of this thread in the message info table; 0 or negative means not yet known, and
	 * updateListView and insertChat then look it up by number.
	 */
	private int message_id;
	private String number;
	private int seen;
	private TextView chatNameTextView;
	private NotificationManager notificationManager;
	private ChatWindow chatWindow;
	private LinearLayout olderMessageLayout;
	/**
	 * Whether sending counts as free chat; it comes from the extras, is recomputed by
	 * updateOnlineState and is cleared after every send attempt.
	 */
	private boolean chatStateFree;
	private TextView smsCostValue;
	private RelativeLayout smsCostContainer;
	private TextView smsNumChars;
	private ImageView userOnlineStatusIcon;
	/**
	 * While true, chatReceivedReceiver ignores incoming messages, so they are not aborted and
	 * written into this window.
	 */
	private boolean paused = false;
	private final int MENU_ITEM_DELETE = 0;
	GetSMSRateTask smsRateTask;
	SendSmsTaskListener sendSmsTaskListener = new SendSmsTaskListener();
	private UserInfo userInfo;
	AlertDialog addNewContactAlertDialog = null;
	/**
	 * Price of one 160-character SMS; -1 means no per-message rate is known, and setCostAndNumChar
	 * then shows packageInfo instead.
	 */
	float oneSmsCost = -1;
	String smsCurrencySymbol = "";
	String packageInfo = "";
	boolean contactOnlineStatus = false;
	boolean imOnlineStatus = false;
	private boolean sendBtnPressed = false;
	private static final int DIALOG_SEND_SMS = 10;
	private static final int DIALOG_FIALED_FREE_CHAT = 11;
	private String chatName = "";
	public static final String KEY_SMS_PACKAGE = "sms_package";
	public static final String KEY_CURRENCY_SYMBOL = "currency_symbol";
	public static final String KEY_SMS_RATE = "sms_rate";
	public static final String KEY_SEEN = "seen";
	public static final String KEY_MESSAGE_ID = "message_id";
	public static final String KEY_CONTACT_NUMBER = "contact_number";
	public static final String KEY_CONTACT_NAME = "contact_name";
	public static final String KEY_CHAT_STATUS = "chat_status";
	public static final String KEY_FROM_SCREEN = "from_screen";

	public static final String[] common_projection = {

	"mi._id as _id", "unread_count" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.chat_window);
		// Every receiver registered here must be unregistered in onDestroy; the screen on, screen
		// off and network actions all go to the same receiver.
		registerReceiver(chatReceivedReceiver, new IntentFilter(
				"com.zaldatia.ui.chat.message.EVENT"));
		registerReceiver(imOnlineStatusNotification, new IntentFilter(
				"com.zaldatia.ui.im.STATE_CHANGED"));
		registerReceiver(phoneStateChangedNotification, new IntentFilter(
				Intent.ACTION_SCREEN_ON));
		registerReceiver(phoneStateChangedNotification, new IntentFilter(
				Intent.ACTION_SCREEN_OFF));
		registerReceiver(phoneStateChangedNotification, new IntentFilter(
				"com.zaldatia.ui.network.STATE_CHANGED"));
		chatHeaderLayout = (RelativeLayout) findViewById(AppVenderResource.id.chatHeaderLayout);
		freeLayout = (LinearLayout) findViewById(AppVenderResource.id.free_layout);
		smsCostContainer = (RelativeLayout) findViewById(AppVenderResource.id.smsCostContainer);
		queryHandler = new QueryHandler(this, this, true);
		chatNameTextView = (TextView) findViewById(AppVenderResource.id.chat_name_text);
		olderMessageLayout = (LinearLayout) findViewById(AppVenderResource.id.older_message_layout);
		userOnlineStatusIcon = (ImageView) findViewById(AppVenderResource.id.user_online_icon);
		chatWindow = (ChatWindow) getLastNonConfigurationInstance();
		chatText = (EditText) findViewById(AppVenderResource.id.message_sms_txt);
		freeLayout.setVisibility(View.INVISIBLE);
		String smsRate = "";
		String currencySymbol = "";
		String smsPackage = null;
		Bundle extras = getIntent().getExtras();
		// Without extras these fields keep their defaults, and number stays null.
		if (extras != null) {
			message_id = extras.getInt(KEY_MESSAGE_ID);
			// A thread whose older messages were never expanded in this process starts in the
			// today-only view again.
			if (!PhoenixUtil.getChatIdMap().containsKey(message_id)) {
				showOlderMessage = false;
			}
			chatName = extras.getString(KEY_CONTACT_NAME);
			// The number is stored without dashes; chatReceivedReceiver compares it verbatim with
			// the sender extra.
			number = PhoenixUtil.excludeDashesFromNumber(extras
					.getString(KEY_CONTACT_NUMBER));
			seen = extras.getInt(KEY_SEEN);
			chatStateFree = extras.getBoolean(KEY_CHAT_STATUS);
			contactOnlineStatus = chatStateFree;
			smsRate = extras.getString(KEY_SMS_RATE);
			smsPackage = extras.getString(KEY_SMS_PACKAGE);
			currencySymbol = extras.getString(KEY_CURRENCY_SYMBOL);
		}

		chatNameTextView.setText(TextUtils.isEmpty(chatName) ? number
				: chatName);

		notificationManager = SystemServicesUtil.getInstance()
				.getNotificationManager();
		smsCostValue = (TextView) findViewById(AppVenderResource.id.smsCostValue);
		smsNumChars = (TextView) findViewById(AppVenderResource.id.smsNumChars);

		new UserImageFetcherTask(this, this, number).execute();

		userInfo = PhoenixPreference.getUserInfo(this);

		Resource.setComponentBackground(this, chatHeaderLayout, 2);

		// Tapping the bar records the thread id in the chat id map, requeries the whole thread in
		// ascending date order and hides the bar. Once showOlderMessage is true, the bar stays
		// hidden.
		if (!showOlderMessage) {
			olderMessageLayout.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					PhoenixUtil.getChatIdMap().put(message_id, message_id);
					startAsyncQuery(
							"message_id=?",
							new String[] { String.valueOf(message_id) },
							"date_created asc");
					showOlderMessage = true;
					olderMessageLayout.setVisibility(View.GONE);
				}
			});
		} else
			olderMessageLayout.setVisibility(View.GONE);
		chatAdapter = new ChatAdapter(this, null);
		setListAdapter(chatAdapter);
		registerForContextMenu(getListView());
		getListView().setDividerHeight(0);
		// Always-scroll transcript mode keeps the newest row in view as the cursor grows.
		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		final Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// The rate is fetched from the server only when the chat is not free and the extras give
		// neither a package nor both a rate and a currency. Otherwise the extras are used
		// directly: rate "2" with symbol "$" gives oneSmsCost 2.0 for setCostAndNumChar.
		if (!chatStateFree && smsPackage == null
				&& (smsRate == null || currencySymbol == null || smsRate.equals("") || currencySymbol.equals(""))) {

			CallRateUtil.getInstance().fetchCallRate(this, onRateResponse,
					number);
		}
		else {
			if (!TextUtils.isEmpty(smsRate))
				oneSmsCost = Float.parseFloat(smsRate);
			smsCurrencySymbol = currencySymbol;
			packageInfo = smsPackage;
			setCostAndNumChar();
		}
		// dateToday, with its hour, minute and second fields cleared, is the lower bound in the
		// date_created>=? filter of the default query.
		cal.clear(Calendar.HOUR_OF_DAY);
		cal.clear(Calendar.HOUR);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		dateToday = cal.getTime();

		// Each edit recomputes the message/character counter and the cost.
		chatText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				setCostAndNumChar();
			}
		});
		sendButton = (ImageView) findViewById(AppVenderResource.id.send_text_button);

		if (!contactOnlineStatus)
			userOnlineStatusIcon.setVisibility(View.INVISIBLE);

		// Sending goes by IM only when the contact is online and the IM session is logged in; the
		// message is then stored as outgoing and the box cleared. A free state without a login
		// shows the failure dialog. Every other case starts SendSMSTask, and the box is cleared
		// later only if the task reports success.
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (chatText.getText().length() > 0) {
					if (contactOnlineStatus
							&& PresenceIMHandler.getInstance().isImLoggedIn()) {
						PresenceIMHandler.getInstance().sendImMessage(number,
								chatText.getText().toString());
						insertChat(number, chatText.getText().toString(), false);
						chatText.setText("");
					} else if (chatStateFree) {
						showDialog(DIALOG_FIALED_FREE_CHAT);
					} else {
						String urlString = getString(AppVenderResource.string.send_sms_url,
								getString(AppVenderResource.string.domain));
						new SendSMSTask(
								ChatWindow.this,
								sendSmsTaskListener,
								urlString,
								chatText.getText().toString(),
								number,
								ChatWindow.this.getResources()
										.getString(
												AppVenderResource.string.multilang),
								ChatWindow.this.getResources()
										.getString(AppVenderResource.string.language))
								.execute((Void) null);

					}
					// Cleared after any send attempt, so later sends take the SMS path until
					// updateOnlineState sets it again.
					chatStateFree = false;
				} else
					ToastNotificationUtil.showMessageTost(ChatWindow.this,
							getString(AppVenderResource.string.enter_message_text));
			}
		});
		updateListView();
		// updateReadCount writes only when seen is 0; it then zeroes the thread's unread count and
		// marks it seen.
		updateReadCount(seen);

		if (addNewContactAlertDialog != null
				&& addNewContactAlertDialog.isShowing())
			addNewContactAlertDialog.dismiss();
		updateImState(chatStateFree);
		// Both of these run after the header state is set; connectIm may start a login whose
		// result arrives later through imOnlineStatusNotification.
		addContactIfRequired();
		connectIm();

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The cursor is shared with the adapter, so its position is saved and restored around
		// reading the pressed row. This relies on a query having already delivered a cursor.
		int pos = cursor.getPosition();
		cursor.moveToPosition(info.position);
		String msgHeading = cursor.getString(cursor
				.getColumnIndex("message_heading"));
		String msgText = cursor.getString(cursor
				.getColumnIndex("message_text"));
		menu.add(0, this.MENU_ITEM_DELETE, 0, this
				.getString(AppVenderResource.string.delete_call_entry_title));
		menu.setHeaderTitle(msgHeading + "(" + msgText + ")");
		menu.setHeaderIcon(AppVenderResource.drawable.info_icon);
		cursor.moveToPosition(pos);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_ITEM_DELETE: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// The row is deleted by its _id, and then the list is requeried with the current
			// filter.
			int pos = cursor.getPosition();
			cursor.moveToPosition(info.position);
			String fieldId = cursor
					.getString(cursor.getColumnIndex("_id"));
			ServiceFactory.getInstance().getMessageContentService()
					.deleteMessage(this, fieldId);
			cursor.moveToPosition(pos);
			updateListView();
			return true;
		}
		}

		return super.onContextItemSelected(item);
	}

	private void updateOnlineState() {

		// Free chat needs both the contact and our IM session online; either one being false
		// switches the header to the SMS cost view.
		chatStateFree = false;
		if (contactOnlineStatus && imOnlineStatus) {
			chatStateFree = true;
			updateImState(true);
		} else
			updateImState(false);
	}

	private void updateImState(boolean state) {

		if (state) {
			smsCostContainer.setVisibility(View.INVISIBLE);
			freeLayout.setVisibility(View.VISIBLE);
			userOnlineStatusIcon.setVisibility(View.VISIBLE);
			userOnlineStatusIcon.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), AppVenderResource.drawable.online_top_icon));
		} else {
			userOnlineStatusIcon.setVisibility(View.INVISIBLE);
			smsCostContainer.setVisibility(View.VISIBLE);
			freeLayout.setVisibility(View.INVISIBLE);
		}

	}

	private void connectIm() {

		// IM login starts only when the service is switched on in preferences and a data plan is
		// available.
		if (PhoenixPreference.isZaldatiaServiceOn(this) && NetworkUtils.isDataPlanAvailable())
			PresenceIMHandler.getInstance().startLogin();
	}

	private void insertChat(String number, String message, boolean direction) {

		Date date = new Date();
		// Thread id resolution: 0 triggers a lookup by number, and a negative result inserts a new
		// thread row whose id is taken from the returned URI's last path segment. The history row
		// is written only when the id ends up positive. Callers pass true for received and false
		// for sent messages.
		if (message_id == 0)
			message_id = ServiceFactory.getInstance()
					.getMessageContentService()
					.getMessageIdByNumber(this, number);
		if (message_id < 0) {
			Uri uri = ServiceFactory
					.getInstance()
					.getMessageContentService()
					.insertMessageInfo(this, chatNameTextView.getText().toString(), number, 0,
							true, date.getTime(), 0);
			message_id = Integer.parseInt(uri.getLastPathSegment());
		}
		if (message_id > 0)
			ServiceFactory.getInstance().getMessageContentService()
					.insertMessageHistory(this, message_id, "", message, 0, direction,
							"", date.getTime());
		// This requeries with the same filter as updateListView, so the new row appears in the
		// current view.
		startAsyncQuery((showOlderMessage ? "message_id=?"
				: "message_id=? AND date_created>=?"),
				(showOlderMessage ? new String[] { String.valueOf(message_id) } : new String[] {
						String.valueOf(message_id),
						String.valueOf(dateToday.getTime()) }),
				"date_created asc");
		chatAdapter.notifyDataSetChanged();
	}

	/**
	 * Broadcast receiver for when we get a new chat.
	 */
	private BroadcastReceiver chatReceivedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Logger.d("New chat Message notification");
			// abortBroadcast stops lower-priority receivers of this ordered broadcast, so a
			// message for the open chat is shown here instead of being notified.
			if (!paused) {
				Logger.d("New chat Message notification---" + paused);
				String from = intent
						.getExtras()
						.getString("messageSender");
				if (number.equals(from)) {
					// if SMS/MMS message arrives on same number for which we
					// are having chat window
					// Then abort the notification and show message directly on
					// chat window
					abortBroadcast();
					String message = intent
							.getExtras()
							.getString("messageText");
					Logger.i("abortMessageNotificationReceiver -----------"
							+ message);
					insertChat(from, message, true);
				}
			}
		}
	};

	@Override
	protected void onResume() {

		super.onResume();
		paused = false;
		// This removes the notification posted under this id.
		notificationManager
				.cancel(104);
		// if chat windows have reopened then check, whether chat service is
		// logged in or not, if not then log in as per that.
		if (!PresenceIMHandler.getInstance().isImLoggedIn())
			connectIm();
		// Read right after connectIm, so it reflects the login state at this moment; later changes
		// arrive through imOnlineStatusNotification.
		imOnlineStatus = PresenceIMHandler.getInstance().isImLoggedIn();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
		// On leaving the screen the thread is marked read, whatever the seen extra was.
		updateReadCount(0);
		unregisterReceiver(phoneStateChangedNotification);
		unregisterReceiver(chatReceivedReceiver);
		unregisterReceiver(imOnlineStatusNotification);
	}

	@Override
	protected void onPause() {

		super.onPause();
		paused = true;
		// The query progress dialog is dismissed only when the activity is really finishing, not
		// on an ordinary pause.
		if (isFinishing() && queryHandler != null) {
			queryHandler.dismissProgressDialog();
		}
	}

	/**
	 * Called on completion of a query
	 */
	public void cursorOnQueryComplete(Cursor cursor) {

		// The cursor is kept for the context menu handlers, which move it by list position.
		this.cursor = cursor;
		chatAdapter.changeCursor(cursor);
	}

	/**
	 * Starts an async query on the message history; the resulting cursor is
	 * delivered to cursorOnQueryComplete.
	 * 
	 * @param selection
	 */
	private void startAsyncQuery(String selection, String[] selectionArgs,
			String sort) {

		// A null projection returns all columns; the result is delivered to cursorOnQueryComplete.
		this.queryHandler.startQuery(
				3, null,
				MessageHistory.PhoenixMessageHistory.CONTENT_URI, null, selection,
				selectionArgs, sort);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		return chatWindow;
	}

	public void onPreExecute() {

	}

	/**
	 * Any exception is ignored; the adapter gets whatever bitmap the fetcher returned and redraws.
	 */
	public void onTaskResult(Bitmap result, Exception exp) {

		if (chatAdapter != null) {
			chatAdapter.setUserBitmap(result);
			chatAdapter.notifyDataSetChanged();
		}

	}

	public void updateListView() {

		// If the thread id is still unknown it is looked up again, so a thread created since
		// onCreate is found.
		if (message_id <= 0)
			message_id = ServiceFactory.getInstance()
					.getMessageContentService()
					.getMessageIdByNumber(this, number);
		String selection = (showOlderMessage ? "message_id=?"
				: "message_id=? AND date_created>=?");
		String[] selectionArgs = (showOlderMessage ? new String[] { String
				.valueOf(message_id) } : new String[] {
				String.valueOf(message_id),
				String.valueOf(dateToday.getTime()) });
		startAsyncQuery(selection, selectionArgs, "date_created asc");
	}

	public void updateReadCount(int unreadCount) {

		// Only the value 0 triggers the asynchronous update of the thread row whose _id equals
		// message_id; any other value does nothing.
		if (unreadCount == 0) {
			ContentValues values = new ContentValues();
			values.put("unread_count", 0);
			values.put("seen", true);
			queryHandler.startUpdate(5,
					null, MessageInfo.PhoenixMessageInfo.CONTENT_URI, values,
					"_id=" + message_id,
					null);
		}
	}

	private void addContactIfRequired() {

		int unreadCount = ServiceFactory.getInstance()
				.getMessageContentService().getUnreadMessageCount(this);
		// The prompt appears only when there are unread messages overall and the number has no
		// saved contact name (an empty string). "Later" just dismisses it; "Add now" opens the
		// contacts insert screen with the phone number prefilled.
		if (unreadCount > 0 && number != null && !"".equals(number)) {
			String name = ServiceFactory.getInstance()
					.getContactsContentService().getContactName(this, number);
			if ("".equals(name)) {
				addNewContactAlertDialog = new AlertDialog.Builder(this)
						.create();
				addNewContactAlertDialog.setTitle(getString(AppVenderResource.string.new_contact));
				addNewContactAlertDialog
						.setMessage(getString(AppVenderResource.string.prompt_add_contact));
				addNewContactAlertDialog.setButton(
						getString(AppVenderResource.string.later),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								addNewContactAlertDialog.dismiss();
							}
						});
				addNewContactAlertDialog.setButton2(
						getString(AppVenderResource.string.add_now),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								Intent instContact = new Intent(
										Intent.ACTION_INSERT,
										ContactsContract.Contacts.CONTENT_URI);
								instContact.putExtra("phone",
										number);
								startActivity(instContact);
								addNewContactAlertDialog.dismiss();
							}
						});
				addNewContactAlertDialog
						.setIcon(AppVenderResource.drawable.icon);
				addNewContactAlertDialog.show();
			}
		}
	}

	public int getNumOfRows() {
		return chatAdapter.getNumOfRows();
	}

	public void showFailureMessageToast(Context context, Exception exp) {

		// Each exception type maps to its own message, any other type gets the service-down text
		// with the app name, and null shows nothing.
		if (exp != null) {
			if (exp instanceof java.lang.IllegalArgumentException) {
				ToastNotificationUtil.showMessageTost(context,
						context.getString(AppVenderResource.string.error_invalid_params));
			} else if (exp instanceof UnknownHostException) {
				ToastNotificationUtil.showMessageTost(context, context
						.getString(AppVenderResource.string.error_while_prcessing));
			} else if (exp instanceof ConnectException) {
				ToastNotificationUtil.showMessageTost(context, context
						.getString(AppVenderResource.string.error_network_connection));
			} else
				ToastNotificationUtil.showMessageTost(
						context,
						context.getString(
								AppVenderResource.string.error_service_down,
								context.getString(AppVenderResource.string.app_name)));
		}
	}

	/**
	 * Shows the number of SMS messages and characters of the typed text and,
	 * when not chatting for free, the cost of sending it.
	 */
	private void setCostAndNumChar() {

		int chatTextCount = chatText.getText().toString().length();
		if (chatTextCount >= 0) {
			// Messages are 160 characters each, rounded up: 161 characters gives 161/160 = 1 with
			// remainder 1, so 2 messages, shown as "2/161".
			int numOfMsg = chatTextCount / 160;
			if (chatTextCount % 160 > 0)
				numOfMsg++;
			smsNumChars.setText(numOfMsg + "/" + chatTextCount);

			// Cost is shown only when free chat is not possible.
			if (!contactOnlineStatus || !imOnlineStatus) {

				smsCostContainer.setVisibility(View.VISIBLE);
				userOnlineStatusIcon.setVisibility(View.INVISIBLE);

				if (oneSmsCost >= 0) {
					// Empty text still costs one message, though the counter shows 0. With a rate
					// of 1.5 and 2 messages the cost is 3.0, and the int cast shows " 3" plus the
					// symbol.
					if (numOfMsg == 0)
						numOfMsg = 1;
					float cost = numOfMsg * oneSmsCost;
					smsCostValue.setText(" " + ((int) cost) + smsCurrencySymbol);
				} else if (!TextUtils.isEmpty(packageInfo)) {
					smsCostValue.setText(packageInfo);
				}
			}
		} else {
			smsNumChars.setText("0" + "/" + "0");
		}
	}

	/**
	 * Inner class for handling results of SMS task.
	 * 
	 */
	private class SendSmsTaskListener implements ITaskListener<String> {
		/**
		 * {@inheritDoc}
		 */
		public void onPreExecute() {
			// This progress dialog stays up until onTaskResult dismisses it.
			showDialog(DIALOG_SEND_SMS);
		}

		/**
		 * {@inheritDoc}
		 */
		public void onTaskResult(String result, Exception exp) {
			try {
				// Guarded, because dismissDialog throws if the dialog was never shown, for example
				// after the activity was recreated.
				dismissDialog(DIALOG_SEND_SMS);
			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
			}

			if (exp != null) {
				showFailureMessageToast(ChatWindow.this, exp);
			} else {
				// The box is cleared only when the server reply starts with one of the two "sent"
				// texts. Any reply is toasted, and the rate is fetched again to refresh the cost
				// or package count.
				if (result.startsWith(getString(AppVenderResource.string.message_sent_1))
						|| result.startsWith(getString(AppVenderResource.string.message_sent_2))) {
					chatText.setText("");
				}

				ToastNotificationUtil.showMessageTost(ChatWindow.this, result);
				CallRateUtil.getInstance().fetchCallRate(ChatWindow.this,
						onRateResponse, number);
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {
		// Created once by showDialog and then reused by id; the free-chat failure dialog closes
		// itself through its OK button.
		case DIALOG_SEND_SMS:
			dialog = ProgressDialog.show(this, getString(AppVenderResource.string.sending_sms),
					getString(AppVenderResource.string.please_wait));
			break;
		case DIALOG_FIALED_FREE_CHAT:
			dialog = new AlertDialog.Builder(this).setPositiveButton(
					getString(AppVenderResource.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismissDialog(DIALOG_FIALED_FREE_CHAT);
						}

					}).setTitle(getString(AppVenderResource.string.lbl_free_chat_failed_title))
					.setMessage(getString(AppVenderResource.string.lbl_free_chat_failed_desc))
							.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private BroadcastReceiver phoneStateChangedNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.i("here in new phoneStateChangedNotification ()--");
			// Screen off marks our IM side offline, switches the header to SMS and logs out.
			// Screen on or a network change tries to log in again through connectIm.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				imOnlineStatus = false;
				updateOnlineState();
				if (PresenceIMHandler.getInstance().isImLoggedIn())
					PresenceIMHandler.getInstance().logOutIm();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)
					|| intent.getAction().equals(
							"com.zaldatia.ui.network.STATE_CHANGED")) {
				connectIm();
			}
		}
	};

	private BroadcastReceiver imOnlineStatusNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The login state reported by the IM layer drives the free/SMS header through
			// updateOnlineState.
			imOnlineStatus = intent.getBooleanExtra(
					"key_im_online", false);
			updateOnlineState();
		}
	};

	private CallRateUtil.OnRateResponse onRateResponse = new CallRateUtil.OnRateResponse() {
		public void onCallRateResponse(CallRateResponse[] callRateResponses) {

			if (callRateResponses != null) {
				// Only the first response is used. Online or push marks the contact online.
				CallRateResponse callRateResponse = callRateResponses[0];
				if (callRateResponse != null) {
					if (callRateResponse.isOnline()
							|| callRateResponse.isOnPush())
						contactOnlineStatus = true;
					else
						contactOnlineStatus = false;
					oneSmsCost = -1;
					// A package name shows as name/count, for example "Basic/5", and oneSmsCost
					// stays -1. Otherwise the numeric rate and base currency are used.
					if (!TextUtils.isEmpty(callRateResponse.getSmsPackageName())) {
						packageInfo = callRateResponse.getSmsPackageName()
								+ "/" + callRateResponse.getAvailableSmsCount();
					} else {
						oneSmsCost = Float.parseFloat(callRateResponse
								.getSmsRate());
						smsCurrencySymbol = callRateResponse.getBaseCurrency();
					}
					setCostAndNumChar();
				} else {
					contactOnlineStatus = false;
				}

				updateOnlineState();
			} else {
				// A null response leaves the online flags unchanged and only shows the
				// rate-unavailable text.
				smsCostValue.setText(getString(AppVenderResource.string.rate_unavailable));
			}
		}
	};

	public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2,
			long arg3) {
		// Returning true marks the long click as consumed.
		return true;
	}
}

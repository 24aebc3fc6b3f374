/*
 * Receives cloud-to-device messaging intents on an IntentService worker and routes them by action:
 * registration results, incoming pushes and retry alarms. Registration results are sent to the
 * app's own server on a separate executor thread, which takes a partial wake lock whenever a task
 * is queued. Failed registrations feed an exponential retry that is scheduled through
 * AlarmManager. Pushes are dispatched by their messageType extra. Depending on that type, the
 * service prompts for or starts an incoming VoIP call, pulls missed calls into the call log,
 * stores marketing text as message history, or refreshes the country list. The backoff and the
 * stored registration id are kept through C2DMessaging.
 */
package com.zaldatia.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zaldatia.data.beans.DTKRegistrationResponse;
import com.zaldatia.data.beans.MissedCallServiceRequest;
import com.zaldatia.data.beans.MissedCallServiceResponse;
import com.zaldatia.data.beans.MissedCallServiceResponse.MissedCallRecord;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.http.PhoenixHttpApi;
import com.zaldatia.log.Logger;
import com.zaldatia.notifications.ZaldatiaNotificationsService;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.service.SipNotifications;
import com.zaldatia.service.SipService;
import com.zaldatia.service.interfaces.ILogContentService;
import com.zaldatia.ui.IncommingCallRoamingDialog;
import com.zaldatia.ui.MessageHistoryScreen;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.StringUtils;
import com.zaldatia.utils.ToastNotificationUtil;
import com.zaldatia.utils.country.CurrentLocation;

import okhttp3.Request;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import resource.whitelabel.vender.AppVenderResource;

public class C2dmService extends IntentService {

  /**
   * Action of the retry broadcast armed by scheduleBackOff; onHandleIntent answers it by
   * registering again.
   */
  private static final String C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";
  private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
  /**
   * Action for registration results; handleRegistration reads the registration_id, error and
   * unregistered extras from it.
   */
  public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
  public static final String EXTRA_UNREGISTERED = "unregistered";
  public static final String EXTRA_ERROR = "error";
  public static final String EXTRA_REGISTRATION_ID = "registration_id";
  public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
  public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
  public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
  public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
  public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
  public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
  /**
   * Only this error schedules a backoff retry; ACCOUNT_MISSING opens the account adder and any
   * other error only clears the stored id.
   */
  public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

  /**
   * Created lazily by getExecutor; each instance posts to the same static handler thread.
   */
  private C2dmServiceExcutor mExecutor;

  private NotificationManager notificationManager;

  private PowerManager powerManager;

  /**
   * Partial wake lock taken when a task is queued and released when a task finishes, so the CPU
   * stays awake through network work that runs after onHandleIntent has returned.
   */
  private WakeLock c2dmWakeLock;
  private static final String KEY_MESSAGE_TYPE = "messageType";
  /**
   * messageType values: call, missed-call and IM pushes are acted on only when logged in, while
   * marketing and country-list pushes are handled regardless.
   */
  private static final String MESSAGE_TYPE_CALL = "100";
  private static final String MESSAGE_TYPE_MISSED_CALL = "101";
  private static final String MESSAGE_TYPE_IM = "200";
  private static final String MESSAGE_TYPE_MARKETING = "303";
  private static final String MESSAGE_TYPE_COUNTRYLIST_UPDATE = "401";
  private static final String KEY_MESSAGE_MARKETING_LINK = "link";
  private static final String KEY_MESSAGE_MARKETING_SHOW_LINK = "showLink";
  private static final String KEY_MESSAGE_MARKETING_TEXT = "marketingText";
  private static final String KEY_MESSAGE_MARKETING_TEXT_HEADING = "heading";
  /**
   * Extra holding the caller number that is passed on to the incoming-call prompt.
   */
  private static final String KEY_CALLER_ID = "callerid";
  /**
   * Country-list version and file-format extras, both parsed as numbers in
   * handleLiveUpdateMessage.
   */
  private static final String KEY_UPDATE_COUNTRY = "filever";
  private static final String KEY_UPDATE_COUNTRY_FORMAT = "fileformat";

  private Context mContext;

  /**
   * Handler bound to the static executor looper; it runs posted Runnables one at a time, in
   * posting order, on that single thread.
   */
  private class C2dmServiceExcutor extends Handler {
    C2dmServiceExcutor() {
      super(C2dmService.createLooper());
    }

    public synchronized void execute(final Runnable task) {
      // The lock is acquired only when not already held, so queuing several tasks does not stack
      // acquisitions.
      if (!c2dmWakeLock.isHeld()) {
        c2dmWakeLock.acquire();
      }
      // The Runnable rides in obj and is unpacked by handleMessage; what is always 0.
      Message.obtain(this, 0, task).sendToTarget();
    }

    @Override
    public void handleMessage(final Message msg) {
      if (msg.obj instanceof Runnable) {
        executeInternal((Runnable) msg.obj);
      } else {
        Logger.w("can't handle msg: " + msg);
      }
    }

    private void executeInternal(final Runnable task) {
      try {
        task.run();
      } catch (final Throwable t) {
        Logger.e("run task: " + task, t);
      } finally {

        // Released in finally so that a failing task does not leave the CPU awake.
        if (c2dmWakeLock.isHeld()) {
          c2dmWakeLock.release();
        }
      }
    }
  }

  public C2dmService() {
    super("c2dm service");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mContext = this;
    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may stay off.
    c2dmWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "C2dmService.WakeLock");
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    mHandler = new Handler();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    // Actions other than these three fall through and are ignored.
    if (intent.getAction().equals(REGISTRATION_CALLBACK_INTENT)) {
      handleRegistration(intent);
    } else if (intent.getAction().equals(C2DM_INTENT)) {
      onMessage(intent);
    } else if (intent.getAction().equals(C2DM_RETRY)) {
      // Retry alarm from scheduleBackOff: asks C2DMessaging to register again.
      C2DMessaging.register(getApplicationContext());
    }
  }

  /**
   * Called when a cloud message has been received.
   */
  private void onMessage(final Intent intent) {

    // Builds one log entry with each extra as a key:value line; Bundle.getString yields null for
    // values that are not strings.
    Bundle extras = intent.getExtras();
    StringBuffer buffer  = new StringBuffer();
    buffer.append("c2dm received -->").append("\n");
    if (extras != null) {
      Set<String> keys = extras.keySet();
      Iterator<String> iterator = keys.iterator();
      while(iterator.hasNext()) {
        String key = (String) iterator.next();
        buffer.append(key).append(":").append(extras.getString(key));
        buffer.append("\n");
      }
    }
    Logger.d(buffer.toString());
    // Login state gates only the call, missed-call and IM branches.
    boolean isLoggedIn = PhoenixPreference.isLoggedIn(this);

    // An unknown or missing type matches no branch, so the push is only logged.
    String messageType = intent.getExtras().getString(KEY_MESSAGE_TYPE);
      if(MESSAGE_TYPE_CALL.equalsIgnoreCase(messageType) && isLoggedIn ){
         handleCallMessage(intent);
      }else if(MESSAGE_TYPE_MISSED_CALL.equalsIgnoreCase(messageType) && isLoggedIn){
        handleMissedCallMessage(intent);
      }else if(MESSAGE_TYPE_IM.equalsIgnoreCase(messageType) && isLoggedIn){
        // Instant messages are not handled here.
      }else if(MESSAGE_TYPE_MARKETING.equals(messageType)){
        handleMarketingMessage(intent);
      }else if(MESSAGE_TYPE_COUNTRYLIST_UPDATE.equals(messageType)){
        handleLiveUpdateMessage(intent);
      }

  }

  /**
   * Called on registration error. This is called in the context of a Service - no dialog or UI.
   */
  private void onError(final String errorId) {}

  /**
   * Called when a registration token has been received.
   */
  private void handleRegistration(final Intent intent) {
    final String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
    final String error = intent.getStringExtra(EXTRA_ERROR);
    final String removed = intent.getStringExtra(EXTRA_UNREGISTERED);

    // The stored id is cleared before any branch runs, so it is stored again only after
    // updateRegistrationIdToServer gets a 200 from the server.
    C2DMessaging.clearRegistrationId(this);
    // An unregistered extra takes precedence over an error, and an error takes precedence over a
    // new id.
    if (removed != null) {
      C2DMessaging.clearRegistrationId(this);
      // Server calls go to the executor thread under the wake lock instead of running on the
      // IntentService worker.
      getExecutor().execute(new Runnable() {
        public void run() {
          updateRegistrationIdToServer(registrationId, false); /* inform the app server - unregister */
        }
      });
    } else if (error != null) {
      C2DMessaging.clearRegistrationId(getApplicationContext());
      onError(error);
      // SERVICE_NOT_AVAILABLE triggers a retry after the current backoff.
      if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
        scheduleBackOff();
      } else if (ERR_ACCOUNT_MISSING.equalsIgnoreCase(error)) {
        // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity; the launcher adds a
        // Google account and then registers again.
        Intent addAccountIntent = new Intent(this, GoogleAccountAdderLauncher.class);
        addAccountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(addAccountIntent);
      }
    } else if (!TextUtils.isEmpty(registrationId)) {

      getExecutor().execute(new Runnable() {
        public void run() {
          updateRegistrationIdToServer(registrationId, true); /* inform the app server - register */
        }
      });
      // A received token resets the backoff to 4000 ms, so the next failure starts doubling from
      // there.
      C2DMessaging.setBackoff(this, 4000L);
    }
  }

  /**
   * Arms a one-shot wakeup alarm that broadcasts the retry action after the stored backoff, then
   * doubles the stored value; for example, a backoff of 4000 fires the retry 4 s from now and
   * saves 8000, and the next failure saves 16000.
   */
  private void scheduleBackOff() {
    long backoff = C2DMessaging.getBackoff(this);
    Logger.d("Scheduling registration retry, backoff = " + backoff);
    Intent retryIntent = new Intent(C2DM_RETRY);
    // Request code 0 and no flags mean each call yields a matching PendingIntent, so the new alarm
    // replaces any earlier one.
    PendingIntent retryPIntent = PendingIntent.getBroadcast(this, 0, retryIntent, 0);

    AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device when the
    // alarm is due.
    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+backoff, retryPIntent);

    // Next retry should wait longer.
    backoff *= 2;

    C2DMessaging.setBackoff(this, backoff);
  }

  /**
   * Checks the current network and calling settings against the incoming call; each blocking case
   * opens the prompt with its own action, and the SIP service is started only when no case
   * applies.
   */
  private void handleCallMessage(Intent intent) {
    Bundle extras = intent.getExtras();

    boolean edgeEnabled = false;
    try {
      // A vendor string resource says whether calling over EDGE-class networks is allowed; any
      // failure to read or parse it leaves the flag false.
      edgeEnabled = (Boolean.parseBoolean(getString(AppVenderResource.string.should_enable_calling_on_edge)));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Minimum radio subtype for calling: GPRS when EDGE calling is allowed, otherwise UMTS, so
    // with the flag off any subtype below UMTS counts as too slow.
    int minEnablingNetworkType = edgeEnabled ? TelephonyManager.NETWORK_TYPE_GPRS : TelephonyManager.NETWORK_TYPE_UMTS;

    NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo();

    // Wi-Fi is up, but Wi-Fi calling is switched off.
    if (NetworkUtils.isWifiConnected() && !PhoenixPreference.getWifiCalling(this)) {
      fireIncomingCallPrompt("com.zaldatia.action.INCOMMING_CALL_WIFI_PROMPT",
          extras.getString(KEY_CALLER_ID));
    } else if (!edgeEnabled && !NetworkUtils.isWifiConnected() && networkInfo != null
        && NetworkUtils.getSpeedSubtype(networkInfo) < minEnablingNetworkType) {
      // Reached when EDGE calling is off, Wi-Fi is down and the mobile subtype is below the
      // minimum.
      fireIncomingCallPrompt("com.zaldatia.action.INCOMMING_CALL_SETTINGS_DISABLED_PROMPT",
          extras.getString(KEY_CALLER_ID));
    } else if (NetworkUtils.isNetworkRoaming() && networkInfo != null
        && NetworkUtils.getSpeedSubtype(networkInfo) >= minEnablingNetworkType
        && (!PhoenixPreference.isDataRoamingAllowed(this) || !PhoenixPreference.getMobileDataCalling(this))) {
      // Roaming on a fast enough network, but data roaming or mobile-data calling is disabled.
      fireIncomingCallPrompt("com.zaldatia.action.INCOMMING_CALL_ROAMING_PROMPT",
          extras.getString(KEY_CALLER_ID));
    } else if (networkInfo != null
        && NetworkUtils.getSpeedSubtype(networkInfo) >= minEnablingNetworkType && !PhoenixPreference.getMobileDataCalling(this) && !PhoenixPreference.getWifiCalling(this)) {
      // Fast enough network, but both mobile-data and Wi-Fi calling are switched off.
      fireIncomingCallPrompt("com.zaldatia.action.INCOMMING_CALL_MOBILE_DATA_PROMPT",
          extras.getString(KEY_CALLER_ID));
    } else {
      // TODO I'm not sure that its safe to use startService in here and I'm
      // also not sure if we should really start the service from this point
      // either
      Intent voipAPI = new Intent(this, SipService.class);
      // No blocking case matched, so the SIP service is started with the incoming-call action.
      voipAPI.setAction("com.zaldatia.service.SipService.START_FOR_INCOMMING_CALL");
      startService(voipAPI);
    }
  }

  /**
   * Opens IncommingCallRoamingDialog in a new task, carrying the given action and the caller
   * number as EXTRA_PHONE_NUMBER.
   */
  private void fireIncomingCallPrompt(String action, String callerId) {
    Intent roamingOptions = new Intent(this, IncommingCallRoamingDialog.class);
    roamingOptions.setAction(action);
    roamingOptions.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    roamingOptions.putExtra(Intent.EXTRA_PHONE_NUMBER, callerId);

    startActivity(roamingOptions);
  }

  private void handleMissedCallMessage(Intent intent){
    // Runs on the executor because the fetch is a network call; the broadcast goes out before the
    // fetch starts.
    getExecutor().execute(new Runnable() {
      public void run() {
       sendBroadcast(new Intent("com.zaldatia.action.ACTION_DESTROY_SCREEN_RECEIVER"));
        fetchMissedCallsFromServer();
      }
    });

  }

  /**
   * Posts an auto-cancelling notification with lights, sound and vibration; tapping it opens
   * MessageHistoryScreen with key_should_connect_im set.
   */
  private void handleImMessage(final Intent message) {
    int icon = AppVenderResource.drawable.notf_incoming_message;
    StringBuffer tickerText = new StringBuffer();
    tickerText.append(getResources().getString(AppVenderResource.string.notif_new_message));
    Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
    notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
    notification.defaults |= Notification.DEFAULT_LIGHTS;
    notification.defaults |= Notification.DEFAULT_SOUND;
    notification.defaults |= Notification.DEFAULT_VIBRATE;
    // The pattern lists alternating off and on durations in milliseconds, starting with no delay.
    notification.vibrate = new long[] { 0, 100, 200, 300 };

    // Set the info for the views that show in the notification panel.
    Intent intent = new Intent(this, MessageHistoryScreen.class);
    intent.putExtra("key_should_connect_im", true);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
    notification.setLatestEventInfo(this, tickerText, tickerText, pendingIntent);
    notificationManager.notify(104, notification);

  }

  /**
   * Stores a marketing push as a message from the app itself, but only when service-update
   * messages are enabled in preferences.
   */
  private void handleMarketingMessage(final Intent message){
    if (PhoenixPreference.isServiceUpdateMessagesEnabled(this)){
    String marketingText = message.getExtras().getString(KEY_MESSAGE_MARKETING_TEXT_HEADING);
    String marketingBody = message.getExtras().getString(KEY_MESSAGE_MARKETING_TEXT);
    String marketingLink = message.getExtras().getString(KEY_MESSAGE_MARKETING_LINK);
    String processedMarketingText = "";
    if (marketingLink != null) {
    if(!(marketingLink.startsWith("http://") || marketingLink.startsWith("https://"))){
      marketingLink = "http://" + marketingLink;
    }
    String link = message.getExtras().getString(KEY_MESSAGE_MARKETING_SHOW_LINK);
    // Both the href and the anchor text are HTML-escaped; the anchor text comes from the showLink
    // extra, not from the URL.
    processedMarketingText = "<a href=\"" + TextUtils.htmlEncode(marketingLink) + "\">"
        + TextUtils.htmlEncode(String.valueOf(link)) + "</a>";
    }
    Date now = new Date();
    // The conversation row is looked up by the app name.
    Cursor cur =  ServiceFactory.getInstance().getMessageContentService().getMessageInfo(this,getString(AppVenderResource.string.app_name));
    int msgInfoId;
    // An existing row gets unread_count raised by one, is marked unseen and gets a new
    // last_update; for example, 3 unread becomes 4.
    if(null != cur && cur.moveToFirst()){
      ContentValues values = new ContentValues();
      int unreadCount = cur.getInt(cur.getColumnIndex("unread_count"));
      values.put("last_update", now.getTime());
      values.put("unread_count", unreadCount + 1);
      values.put("seen", false);
      msgInfoId = cur.getInt(cur.getColumnIndex("_id"));
      ServiceFactory.getInstance().getMessageContentService().updateMessageInfo(this, values, msgInfoId);
    }else{
      // With no row yet, one is inserted with an unread count of 1, and its id is taken from the
      // last path segment of the returned URI.
      Uri messageUri = ServiceFactory.getInstance().getMessageContentService().insertMessageInfo(this, "", getString(AppVenderResource.string.app_name), 1, false, now.getTime(), 2);
      msgInfoId = Integer.parseInt(messageUri.getLastPathSegment());
    }

    // History is written once the row id is known, using the same timestamp as the row's
    // last_update.
    ServiceFactory.getInstance().getMessageContentService().insertMessageHistory(this, msgInfoId, marketingText, marketingBody, 2, false, processedMarketingText, now.getTime());

    // Closed only after both branches, because the first branch reads columns from the cursor.
    if(null != cur){
      cur.close();
    }
    }


  }

  /**
   * Refreshes the country list only when the file format is 4 and the pushed version is
   * numerically above the stored one; for example, filever 2.5 against 2.0 updates, while 2.0
   * against 2.0 does not. A missing or non-numeric value throws, is printed, and leaves the list
   * unchanged.
   */
  private void handleLiveUpdateMessage(final Intent message){
    String version = message.getExtras().getString(KEY_UPDATE_COUNTRY);
    String format = message.getExtras().getString(KEY_UPDATE_COUNTRY_FORMAT);
    try{
    CurrentLocation location = CurrentLocation.getInstance(this);
    int fileFormat = Integer.parseInt(format);
    double newVersion = Double.parseDouble(version);
    double currentVersion = Double.parseDouble(location.getVersion());
      if(fileFormat == 4 && newVersion > currentVersion){
        location.updateCountryList();
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  private void updateRegistrationIdToServer(final String dtk, final boolean insert) {
    final UserInfo user = PhoenixPreference.getUserInfo(this);
    final String domain = getString(AppVenderResource.string.sip_server);
    // The server authentication key is the MD5 of the username, the SIP domain and the password,
    // joined by colons.
    String avKey = StringUtils.getMd5hash(user.getUsername() + ":" + domain + ":" + user.getPassword());

    ContentValues parameters = new ContentValues();

    parameters.put("username", user.getUsername());
    parameters.put("md5hash", avKey);
    // An insert value of true adds the token on the server; false asks the server to remove it.
    parameters.put("operation", insert ? "insert" : "remove");
    parameters.put("dtk", dtk);
    parameters.put("platform", "android");

    PhoenixHttpApi httpAPI = new PhoenixHttpApi();

    try {
      Logger.i("Sending c2dm reg id to zaldatia");
      Request httpPost = httpAPI.createHttpPost(getString(AppVenderResource.string.c2dm_registration_update_service, getString(AppVenderResource.string.domain)),
          parameters);
      String jsonResponse = httpAPI.doHttpRequest(httpPost);
      DTKRegistrationResponse response = new DTKRegistrationResponse(jsonResponse);
      Logger.i("Response from c2dm token service: " + jsonResponse);
      // Only a 200 status in the parsed response stores the token; the return skips the retry
      // below, though the finally block still starts the notifications service.
      if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
        C2DMessaging.setRegistrationId(C2dmService.this, dtk);
        return;
      } else {
        /* Server registration did not succeeded */
        C2DMessaging.clearRegistrationId(C2dmService.this);
      }
    } catch (ConnectException e) {
      Logger.e(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      Logger.e(e.getMessage(), e);
    } catch (IOException e) {
      Logger.e(e.getMessage(), e);
    } finally {
      // Runs on success, failure and caught exceptions alike.
      startService(new Intent(this, ZaldatiaNotificationsService.class));
    }
    // A failed insert, whether from a non-200 status or a caught exception, unregisters and
    // schedules a backoff retry; a failed removal is not retried.
    if (insert) {
      C2DMessaging.unregister(C2dmService.this);
      scheduleBackOff();
    }
  }

  /**
   * Pulls missed calls from the server and writes each one to the call log as a missed call, using
   * the same MD5 key as the registration update.
   */
  private void fetchMissedCallsFromServer() {
    UserInfo user = PhoenixPreference.getUserInfo(this);
    String domain = getString(AppVenderResource.string.sip_server);
    String avKey = StringUtils.getMd5hash(user.getUsername() + ":" + domain + ":" + user.getPassword());

    try {
      MissedCallServiceRequest request = new MissedCallServiceRequest();
      request.setUrl(getString(AppVenderResource.string.mcr_url, getString(AppVenderResource.string.domain)));
      request.setUserName(user.getUsername());
      request.setMd5Hash(avKey);
      MissedCallServiceResponse missedCallResponse = ServiceFactory.getInstance().getMissedCallService().fetchMissedCalls(
          request);

      ILogContentService logService = ServiceFactory.getInstance().getLogContentService();
      List<MissedCallRecord> missedCallRecords = missedCallResponse.getMissedCallRecords();
      for (MissedCallRecord mcr : missedCallResponse.getMissedCallRecords()) {
        // Timestamps are multiplied by 1000 to turn seconds into the call log's milliseconds; for
        // example, 1700 becomes 1700000.
        logService.insertCallLog(this, mcr.getCallerId(), getString(AppVenderResource.string.free), Calls.MISSED_TYPE, mcr.getTimeStamp()
            * 1000, 0, false);
      }
      if (missedCallRecords != null && missedCallRecords.size() > 0) {
        // A single notification names only the first record's caller, however many records were
        // logged.
        showNotificationForMissedCall(missedCallRecords.get(0).getCallerId());
      }

    } catch (IllegalArgumentException e) {
      Logger.e(e.getMessage(), e);
    } catch (ConnectException e) {
      Logger.e(e.getMessage(), e);
    } catch (IOException e) {
      Logger.e(e.getMessage(), e);
    }
  }

  /**
   * Shared by every service instance in the process, so the executor thread outlives onDestroy.
   */
  private static HandlerThread sExecutorThread;

  /**
   * Starts the thread on first use; HandlerThread.getLooper blocks until the started thread has
   * prepared its looper.
   */
  private static Looper createLooper() {
    if (sExecutorThread == null) {
      Logger.w("Creating new handler thread");
      sExecutorThread = new HandlerThread("C2dmService.Executor");
      sExecutorThread.start();
    }
    return sExecutorThread.getLooper();
  }

  public C2dmServiceExcutor getExecutor() {
    if (mExecutor == null) {
      mExecutor = new C2dmServiceExcutor();
    }
    return mExecutor;
  }

  /*
   * (non-Javadoc)
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases repeatedly until no hold remains, so the lock is not left held once the service is
    // gone.
    while (c2dmWakeLock.isHeld()) {
      c2dmWakeLock.release();
    }
  }

  private Handler mHandler;

  public void showNotificationForMissedCall(String caller) {
    new SipNotifications(this).showNotificationForMissedCall(caller);
  }
  
  /**
   * Runnable that shows mText as a toast through the service context when it is run.
   */
  private class DisplayToast implements Runnable {

    String mText;

    public DisplayToast(String text) {
      mText = text;
    }

    public void run() {
      ToastNotificationUtil.showMessageTost(mContext, mText);
    }
  }
}

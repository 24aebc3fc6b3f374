/*
 * Tracks whether contacts are online, using callbacks from an IM connection, and passes changes on
 * to Android broadcasts and the contacts store. startLogin gives the stored credentials to
 * IMCommunicationHandler and registers this object as its listener. Later, onAuthentication,
 * onContactEvent, onStatusEvent and onLogOut arrive from that handler. Events whose address
 * contains "@vsip" go to prMap and all others go to imMap. The two maps and the imLoggedIn and
 * startedLogin flags are shared across these callbacks. On logout a timer clears both maps after
 * five seconds, unless a new authentication cancels it first.
 */
package com.zaldatia.im;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.log.Logger;
import com.zaldatia.syncadapter.ContactsManager;
import com.zaldatia.syncadapter.UserStatus;
import com.zaldatia.template.IStartModule;
import com.zaldatia.template.StartModuleImpl;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.StringUtils;
import com.zaldatia.utils.SystemServicesUtil;
import com.zaldatia.utils.country.CountryCodesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Holds presence for IM contacts (imMap) and SIP contacts (prMap), both keyed by the phone number
 * in Zaldatia format. init must run before any other method, since it sets the context, host and
 * maps.
 */
public class PresenceIMHandler implements IPresenceImListener{

	/**
	 * Read from a vendor string resource in init. It serves as the login host and as the domain in
	 * addresses of the form number@imHost.
	 */
	private String imHost;

	private String imPort = "9222";

	private IMCommunicationHandler imCommunicationHandler;
	private Map<String,PresenceImInfo> imMap;
	private Map<String,PresenceImInfo> prMap;

	/**
	 * Created on the first getInstance call and shared from then on.
	 */
	private static PresenceIMHandler presenceIMHandler;

	public static final String KEY_IM_ONLINE = "key_im_online";

	/**
	 * Volatile because the query methods may run on threads other than the callbacks. While it is
	 * false, updateMap discards every write.
	 */
	private volatile boolean imLoggedIn = false;
	private Account zaldatiaAccount = null;
	private Context context;

	/**
	 * Held around every single map access and around the whole LogoutAll loop, so lookups never
	 * interleave with the iterate-then-clear step.
	 */
	private Object presenceIMLock = new Object();

	private IStartModule startModule = new StartModuleImpl();
	private Timer timer;
	/**
	 * True from startLogin until onAuthentication or onLogOut. It stops a second login from
	 * starting while one is still pending.
	 */
	private boolean startedLogin;

	private PresenceIMHandler(){
	}

	public static PresenceIMHandler getInstance(){
		if(presenceIMHandler == null){
			synchronized(PresenceIMHandler.class){
				if(presenceIMHandler == null){
					presenceIMHandler = new PresenceIMHandler();
				}
			}
		}

		return presenceIMHandler ;
	}


	/**
	 * Replaces both maps with new empty synchronized maps, so calling init again drops all known
	 * presence.
	 */
	public void init(Context context){

		this.context = context;
		imHost = context.getString(AppVenderResource.string.im_server);
		setImMap(Collections.synchronizedMap(new HashMap<String, PresenceImInfo>()));
		setPrMap(Collections.synchronizedMap(new HashMap<String, PresenceImInfo>()));
	}

	/**
	 * Returns at once if a login is already done or pending. The result arrives later through
	 * onAuthentication or onLogOut, not through a return value.
	 */
	public void startLogin(){
		if(isImLoggedIn() || isStartedLogin()) return;

		UserInfo userInfo = PhoenixPreference.getUserInfo(context);

		setImLoggedIn(false);
		setStartedLogin(true);
		Log.i("Zaldatia","StartLogin-----------------");
		imCommunicationHandler = IMCommunicationHandler.getInstance();
		imCommunicationHandler.setListner(this);
		imCommunicationHandler.login(userInfo.getUsername(), userInfo.getPassword(), imHost, imPort);
	}

	/**
	 * Adds an entry only when the number is absent and presence is above zero. The entry starts at
	 * status 0, and then the handler is asked to add the contact.
	 */
	private void addToImIfNotExists(String number,int presence){
		Log.i("Zaldatia---------------",presence+"------------------"+number);
		boolean isExists;
		synchronized (presenceIMLock) {
			isExists = imMap.containsKey(number);
		}
		if(!isExists && presence > 0){
			String jid = number + "@" + imHost;
			updateMap(imMap, new PresenceImInfo(jid, number, 0, false));
			imCommunicationHandler.addContact(jid, number);
		}
	}
	
	/**
	 * Keyed by getNumber, so a later entry for the same number replaces the earlier one. Events
	 * that arrive before authentication leave nothing behind.
	 */
	private void updateMap(Map<String,PresenceImInfo> map,PresenceImInfo presenceImInfo){
		if(isImLoggedIn()){
			synchronized (presenceIMLock) {
				map.put(presenceImInfo.getNumber(), presenceImInfo);
			}
		}
	}

	/**
	 * Normalizes the number with the current country code and looks it up in prMap. A missing
	 * entry counts as offline, and only a status above zero counts as online.
	 */
	@Override
	public boolean isContactOnline(String pnumber){
		pnumber = StringUtils.getPhoneNumberInZaldatiaFormat(pnumber, getCountryCode());
		PresenceImInfo sipPresence;
		synchronized (presenceIMLock) {
			sipPresence = prMap.get(pnumber);
		}
		return sipPresence != null && sipPresence.getStatus() > 0;
	}

	/**
	 * Same rule as isContactOnline, applied to imMap.
	 */
	public boolean isImOnline(String pnumber){
		pnumber = StringUtils.getPhoneNumberInZaldatiaFormat(pnumber, getCountryCode());
		PresenceImInfo imPresence;
		synchronized (presenceIMLock) {
			imPresence = imMap.get(pnumber);
		}
		return imPresence != null && imPresence.getStatus() > 0;
	}
	
	/**
	 * Null or empty becomes "", so the formatter always receives a non-null code.
	 */
	private String getCountryCode(){
		String countryCode = CountryCodesUtil.getInstance(context).getCurrentCC();
		if(countryCode == null || countryCode.length() <= 0){
			countryCode = "";
		}
		return countryCode;
	}

	/**
	 * Depends on startLogin having created imCommunicationHandler.
	 */
	public void sendImMessage(String to,String message){
		imCommunicationHandler.sendMessage(StringUtils.getPhoneNumberInZaldatiaFormat(to,getCountryCode()) + "@"+ imHost, message);
	}

	public void setImLoggedIn(boolean imLoggedIn) {
		this.imLoggedIn = imLoggedIn;
	}

	public boolean isImLoggedIn() {
		return imLoggedIn;
	}

	public void logOutIm() {
		if(imCommunicationHandler != null) imCommunicationHandler.logOut();
	}

	/**
	 * Cancelling the pending LogoutAll timer keeps a quick reconnect from wiping the maps that
	 * this session is about to fill. If subscription is allowed, the service is registered unless
	 * it is already subscribed. Otherwise it is unregistered.
	 */
	@Override
	public void onAuthentication() {

		if(timer != null){
			timer.cancel();
		}

		setImLoggedIn(true);
		setStartedLogin(false);
		//unregister if subscription not allowed , so that the presence should not be there
		if(startModule.isSipSubscriptionAllowed(context)){
			if(imCommunicationHandler.isAlreadySubscribed() == false){
				imCommunicationHandler.registerService();
			}
		}else{
			imCommunicationHandler.unRegisterService();
		}

		Intent intent = new Intent("com.zaldatia.ui.im.STATE_CHANGED");
		intent.putExtra(PresenceIMHandler.KEY_IM_ONLINE, true);
		context.sendBroadcast(intent);
	}


	/**
	 * The formatted jid becomes the number and map key, and phone is stored as the jid field.
	 * Status 0 means the contact starts out offline and replaces any existing entry for that
	 * number.
	 */
	@Override
	public void onContactEvent(String phone, String jid) {
		jid = StringUtils.getPhoneNumberInZaldatiaFormat(jid, getCountryCode());
		
		if(phone.contains("@vsip")){
			updateMap(prMap,new PresenceImInfo(phone, jid, 0, false));
		}else{
			updateMap(imMap, new PresenceImInfo(phone, jid, 0, false));
		}
	}

	/**
	 * Both the lookup key and the value passed on are the jid formatted with the current country
	 * code.
	 */
	@Override
	public void onStatusEvent(String phone, String jid,int online) {

		Log.i("Zaldatia---------------","------------------"+phone);
		String numberInZaldatiaFormat = StringUtils.getPhoneNumberInZaldatiaFormat(jid, getCountryCode());
		PresenceImInfo presenceImInfo;
		if(phone.contains("@vsip")){
			synchronized (presenceIMLock) {
				presenceImInfo = prMap.get(numberInZaldatiaFormat);
			}
			handleSipPresence(presenceImInfo, phone, numberInZaldatiaFormat, jid, online);
		}else{
			synchronized (presenceIMLock) {
				presenceImInfo = imMap.get(numberInZaldatiaFormat);
			}
			handleImPresence(presenceImInfo, phone, numberInZaldatiaFormat, online);
		}
	}

	/**
	 * The third argument carries the formatted number and serves as the status id. Only a change
	 * of isContactOnline against lastState writes to the store and broadcasts. Example: status
	 * goes from 0 to 1 with lastState false, so contactOnline is true and ONLINE is inserted, and
	 * a second status of 1 then returns early.
	 */
	private void handleSipPresence(PresenceImInfo presenceImInfo,String phone, String jid,String number,int online){
		if(presenceImInfo == null){
			updateMap(prMap, presenceImInfo = new PresenceImInfo(phone, jid, online, false));
		}else{
			presenceImInfo.setStatus(online);
		}

		boolean contactOnline = isContactOnline(jid);
		Log.i("Zaldatia -----------------------" + presenceImInfo, contactOnline + ">>>" + presenceImInfo.isLastState());
		if(contactOnline == presenceImInfo.isLastState()) return;

		presenceImInfo.setLastState(contactOnline);
		UserStatus.OnlineStatus onlineStatus = (contactOnline ? UserStatus.OnlineStatus.ONLINE
				: UserStatus.OnlineStatus.OFFLINE);
		Log.i("Zaldatia -----------------------",jid + ">>>" + contactOnline);
		Account account = getZaldatiaAccount();
		// Without an account the store write is skipped, but the broadcast still goes out.
		if (account != null) {
			ContactsManager.insertStatus(context, getZaldatiaAccount(),new UserStatus(jid, "", onlineStatus));
		}

		Intent regStateChangedIntent = new Intent("com.zaldatia.service.REGISTRATION_CHANGED");
		context.sendBroadcast(regStateChangedIntent );
	}

	/**
	 * No change check here: every status event updates the entry and broadcasts.
	 */
	private void handleImPresence(PresenceImInfo presenceImInfo,String phone, String jid,int online){
		if(presenceImInfo == null){
			updateMap(imMap,new PresenceImInfo(phone, jid, online, false));
		}else{
			presenceImInfo.setStatus(online);
		}
		context.sendBroadcast(new Intent("com.zaldatia.ui.user.online.status.EVENT"));
	}

	/**
	 * Entries stay in the maps until LogoutAll runs. A new timer replaces any earlier one, so only
	 * the latest logout's task remains scheduled.
	 */
	@Override
	public void onLogOut() {
		setImLoggedIn(false);
		setStartedLogin(false);
		Intent intent = new Intent("com.zaldatia.ui.im.STATE_CHANGED");
		intent.putExtra(PresenceIMHandler.KEY_IM_ONLINE, false);
		context.sendBroadcast(intent);
		// mark all SIP contacts offline after a short delay
		if(startModule.isSipSubscriptionAllowed(context)){
			if(timer != null){
				timer.cancel();
			}

			timer = new Timer();
			timer.schedule(new LogoutAll(), 5000);
		}
	}

	@Override
	public void onMessageReceived(String message, String from, Message.Type type) {
		Logger.i("Message received but not displayed and save");
	}

	/**
	 * Takes the first account of the vendor type and caches it. When no account exists the result
	 * stays null and the lookup repeats on the next call.
	 */
	private Account getZaldatiaAccount() {
		if (zaldatiaAccount == null) {
			String zaldatiaAccountType = context.getResources().getString(AppVenderResource.string.zaldatia_account_type);
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccountsByType(zaldatiaAccountType);
			if (accounts.length > 0) {
				zaldatiaAccount = accounts[0];
			}
		}
		return zaldatiaAccount;
	}

	public void setImMap(Map<String,PresenceImInfo> imMap){
		this.imMap = imMap;
	}

	public Map<String,PresenceImInfo> getImMap(){
		return imMap;
	}

	public void setPrMap(Map<String, PresenceImInfo> prMap) {
		this.prMap = prMap;
	}

	public Map<String, PresenceImInfo> getPrMap() {
		return prMap;
	}

	public void setStartedLogin(boolean startedLogin) {
		this.startedLogin = startedLogin;
	}

	public boolean isStartedLogin() {
		return startedLogin;
	}
	
	/**
	 * Under the lock it collects an OFFLINE status for each prMap entry's number and empties both
	 * maps. Outside the lock it writes those statuses in one batch, skipping the write when the
	 * list is empty.
	 */
	class LogoutAll extends TimerTask{

		@Override
		public void run() {
			List<UserStatus> list = new ArrayList<UserStatus>();
			UserStatus.OnlineStatus onlineStatus = UserStatus.OnlineStatus.OFFLINE;
			synchronized (presenceIMLock) {
					for (Map.Entry<String, PresenceImInfo> entry : prMap.entrySet()) {
						if(entry == null || entry.getValue() == null) continue;
						list.add(new UserStatus(entry.getValue().getNumber(), "",onlineStatus));
					}
	
					if(getImMap() != null) getImMap().clear();
					if(getPrMap() != null) getPrMap().clear();
				}
	
			Account account = getZaldatiaAccount();
			if(account != null && list.size() > 0) ContactsManager.insertStatuses(context, account, list);
	
			SystemServicesUtil.getInstance().getConnectivityManager();
			context.sendBroadcast(new Intent("com.zaldatia.ui.user.online.status.EVENT"));
			}
		}
}

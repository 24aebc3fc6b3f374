/*
 * Serves as the process-wide Android Application object. On creation it sets up system services,
 * the module initializer, location and presence/IM, records whether the native dialer may be used,
 * and, while CONFIGURABLE is false, starts the SIP manager with every codec. After that it holds
 * shared state for the rest of the app, such as call flags, SIP registration, the active network,
 * a bitmap and an SMS number, all read and written through plain getters and setters.
 * updateRewardValues depends on onCreate having set the module initializer first.
 */
package com.zaldatia;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.zaldatia.sip.VSipManager;
import com.zaldatia.sip.ZaldatiaCodecs;
import com.zaldatia.template.IModuleInitializer;
import com.zaldatia.template.ModuleInitializerImpl;
import com.zaldatia.ui.ContactBook;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.SystemServicesUtil;
import com.zaldatia.utils.country.CurrentLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Zaldatia extends Application {
	//Configuration for SIP-less mode or with SIP mode 	: true for no SIP integration  
	private static final boolean CONFIGURABLE = false;							
	
	private boolean 				textLoaded;   
	private boolean 				writeLog;
	/**
	 * Starts as true; volatile so a write on one thread is seen by readers on other threads
	 * without locking.
	 */
	private volatile boolean 		captureCall = true;
	private boolean 				inCall;
	private volatile boolean 		sipRegisterd;
	private boolean 				callFromApp;
	private String  				smsNumber;
	private String 					callInfo;        
    private Bitmap 					myBitmap;
    private IModuleInitializer      moduleInitializer;
    /**
     * Public and static, so it is shared by all code in the process; onCreate replaces it with a
     * new empty map, dropping any earlier entries.
     */
    public  static HashMap<String, ContactBook> contactBookHashMap;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * Application, and handleMessage ignores every message it receives.
     */
    private Handler   				logHanlder  = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
		}
	};
    
	private volatile NetworkInfo 	activeNetworkForSip;
    
	
		
	@Override
	public void onCreate() {
		super.onCreate();
		contactBookHashMap = new HashMap<String, ContactBook>();
		
		// Failures are only printed, so start-up carries on with the later steps even if
		// SystemServicesUtil could not initialize.
		try {
			SystemServicesUtil.init(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Must run before initializePresenceIM below and before any updateRewardValues call, since
		// both reach the initializer through getModuleInitializer.
		setModuleInitializer(new ModuleInitializerImpl());
		
		CurrentLocation.getInstance(Zaldatia.this);
		
		getModuleInitializer().initializePresenceIM(this);
		
		checkAndSetDialerAvailability();
		// With CONFIGURABLE false this branch always runs, passing a mutable list of all
		// ZaldatiaCodec values, in enum declaration order, to the SIP manager.
		if(!CONFIGURABLE) {
			final ArrayList<ZaldatiaCodecs.ZaldatiaCodec> codecs = new ArrayList<ZaldatiaCodecs.ZaldatiaCodec>(Arrays.asList(ZaldatiaCodecs.ZaldatiaCodec.values()));
			VSipManager.getInstance().initialize(this, PhoenixUtil.getUserAgent(this), codecs);
		}
	}
	
	public void checkAndSetDialerAvailability() {
		String deviceModel = Build.MODEL;
		boolean isNativedialer = CallUtil.isDialerAvailable();
		// The device model SGH-T849 is forced to report no native dialer, whatever
		// CallUtil.isDialerAvailable returned.
		if (deviceModel.equals("SGH-T849")) {
			isNativedialer = false;
		}
		PhoenixPreference.setNativeDialerAvailable(this, isNativedialer);
	}

	/**
	 * Needs onCreate to have set the module initializer, then passes this Application and the
	 * given username to initializeRewards.
	 */
	public void updateRewardValues(String username) {
		getModuleInitializer().initializeRewards(this, username);
	}
	
    public boolean shouldCaptureCall() {
		return captureCall;
	}

	public void setCaptureCall(boolean captureCall) {
		this.captureCall = captureCall;
	}
	
    public void setMyBitmap(Bitmap myBitmap) {
        this.myBitmap = myBitmap;
    }

    public Bitmap getMyBitmap() {
        return myBitmap;
    }
   
	public void setInCall(boolean inCall) {
		this.inCall = inCall;
	}

	public boolean isInCall() {
		return inCall;
	}

	public void setWriteLog(boolean writeLog) {
		this.writeLog = writeLog;
	}

	public boolean isWriteLog() {
		return writeLog;
	}
	
	public void setCallInfo(String callInfo) {
		this.callInfo = callInfo;
	}

	public String getCallInfo() {
		return callInfo;
	}

	public void setSipRegisterd(boolean sipRegisterd) {
		this.sipRegisterd = sipRegisterd;
	}

	public boolean isSipRegisterd() {
		return sipRegisterd;
	}
	
	public void setCallFromApp(boolean callFromApp) {
		this.callFromApp = callFromApp;
	}

	public boolean isCallFromApp() {
		return callFromApp;
	}
	
	public void setSmsNumber(String smsNumber) {
		this.smsNumber = smsNumber;
	}

	public String getSmsNumber() {
		return smsNumber;
	}
	
	public NetworkInfo getActiveNetworkForSip() {
		return activeNetworkForSip;
	}

	public void setActiveNetworkForSip(NetworkInfo activeNetworkForSip) {
		this.activeNetworkForSip = activeNetworkForSip;
	}
	
	public void setTextLoaded(boolean textLoaded) {
		this.textLoaded = textLoaded;
	}

	public boolean isTextLoaded() {
		return textLoaded;
	}

	/**
	 * Returns the compile-time constant, so callers branch the same way onCreate did when deciding
	 * whether to start SIP.
	 */
	public static boolean isConfigurable() {
		return CONFIGURABLE;
	}
	
	public void setModuleInitializer(IModuleInitializer moduleInitializer) {
		this.moduleInitializer = moduleInitializer;
	}

	public IModuleInitializer getModuleInitializer() {
		return moduleInitializer;
	}	
}

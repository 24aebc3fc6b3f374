/*
 * Shows the in-call screen for one SIP call: the number or matching contact name and photo, plus a
 * call-quality indicator. The number comes from the constructor, setNumber or saved state, and is
 * written back when state is saved. A background task looks up contact data through the activity's
 * content resolver and replaces the name and photo when it finds them. showStats parses the call
 * dump into RTCPStats and posts updateStatsOnUI to the handler created in onCreate, which picks an
 * indicator drawable from the quality score, the stat age and the network state.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import com.zaldatia.R;
import com.zaldatia.data.beans.ContactData;
import com.zaldatia.listeners.SipCallControlStateListener;
import com.zaldatia.sip.RTCPStats;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.utils.ContactDataFetcher;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.Resource;

import resource.whitelabel.vender.AppVenderResource;

public class SipCallFragment extends Fragment {
	public final static String TAG = "SipCallFragment";
	private SipCallControlStateListener sipCallControlStateListener;
	private LinearLayout sipcallHeaderLayout;
	private ImageButton indicator;
	private TextView contactName;
	private ImageView contactImage;
	private RelativeLayout sipcallMeterLayout;
	private RTCPStats rtcpStats;
	private int callId;
	private Handler uiHandler;
	private Activity context;
	private String number;

	public SipCallFragment() {
	}

	/**
	 * Android recreates fragments through the empty constructor, so a number set here is only kept
	 * across recreation through onSaveInstanceState.
	 */
	public SipCallFragment(String num) {
		super();
		this.rtcpStats = null;
		this.number = num;
	}

	/**
	 * contactName must already exist, so this only works after onCreateView; the number is shown
	 * only if the label is empty, and the new lookup may then overwrite it with a contact name.
	 */
	public void setNumber(String num) {
		this.number = num;
		if (contactName.getText().length() == 0) {
			contactName.setText(num);
		}

		new ContactDataFetchTask().execute();
	}

	/**
	 * With five levels calculateSignalLevel returns 0 to 4, so the result ranges from 1 to 5.
	 */
	private int getSignalsStrengthLevel(int rssi) {
		int level = WifiManager.calculateSignalLevel(rssi, 5);
		level += 1;
		String content = rssi + " " + "	Signal strength: " + level;
		System.out.println("Content*** =" + content);
		return level;
	}


	/**
	 * If parsing throws, rtcpStats keeps its previous value, so older stats are redrawn; the
	 * update runs through uiHandler so views change on the handler's thread.
	 */
	public void showStats(int callId) {
		String s = VSipCall.getCallDump(callId);
		try {
			rtcpStats = RTCPStats.parseFromDumpStr(s);
		} catch (Exception ex) {
			Log.w("RTCP STATS", "Cannot get stats at this time");
		}


		if (rtcpStats != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					updateStatsOnUI();
				}
			});
		}

	}
	
	private class ContactDataFetchTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Written in doInBackground on a worker thread and read in onPostExecute on the UI thread.
		 */
		volatile ContactData contactData;
		@Override
		protected Void doInBackground(Void... params) {
			// A detached fragment has no activity; contactData then stays null and onPostExecute
			// changes nothing.
			Activity activity = SipCallFragment.this.getActivity();
			if (activity != null) {
				ContactDataFetcher contactDataFetcher = new ContactDataFetcher(activity.getContentResolver());
				contactData = contactDataFetcher.getContactData(number);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (contactData != null) {
				if (contactImage != null && contactData.getPhoto() != null) {
					contactImage.setImageBitmap(contactData.getPhoto());
				}

				// An empty contact name leaves the number or echo label in place.
				if (!TextUtils.isEmpty(contactData.getContactName())) {
					contactName.setText(contactData.getContactName());
				}
			}
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Handler() binds to the looper of the calling thread, which is the thread onCreate runs
		// on.
		uiHandler = new Handler();
		if (savedInstanceState != null) {
			number = savedInstanceState.getString("number");
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("number", number);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.sip_call_screen, container,
				false);
		sipcallHeaderLayout = (LinearLayout) rootView
				.findViewById(R.id.sipcallHeaderLayout);
		sipcallMeterLayout = (RelativeLayout) rootView.findViewById(R.id.sipcallMeterLayout);
		contactImage = (ImageView) rootView.findViewById(R.id.userImageOnSipCall);
		contactName = (TextView) rootView.findViewById(R.id.status_text);
        
		// The echo-test number matches case-insensitively and gets a fixed label and icon instead
		// of a contact lookup.
		if (number != null && number.equalsIgnoreCase(getString(R.string.echo_call_num))) {
			contactName.setText(getString(R.string.lbl_echo_call, getString(R.string.app_name)));
			contactImage.setImageResource(R.drawable.call_icon);
			
		} else {
			contactName.setText(number);
        	new ContactDataFetchTask().execute();
        }

		indicator = (ImageButton) rootView.findViewById(R.id.signalIndicator);
		Resource.setComponentBackground(getActivity(), sipcallMeterLayout, 2);
		// Hidden until the first stats update decides its colour.
		indicator.setVisibility(View.INVISIBLE);

		return rootView;
	}

	public void showQCM() {
		sipcallMeterLayout.setVisibility(View.VISIBLE);

	}

	public void hideQCM() {
		sipcallMeterLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			context = activity;
			// The host activity must implement the listener; otherwise the cast failure is
			// rethrown with a clearer message.
			sipCallControlStateListener = (SipCallControlStateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SipCallStateListener");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void updateStatsOnUI() {
		// Score is 5 minus five times the call quality, rounded to two decimals through the
		// string; for example, a quality of 0.3 gives 3.50, which falls in the fair band, and 0.1
		// gives 4.50, which is good.
		String quality = String.format(Locale.US, "%.2f",
				(double) (5.0 - (rtcpStats.getCallQuality()) * 5.0));
		float ConQuality = Float.parseFloat(quality);

		int statAge = 0;
		if (rtcpStats != null) {
			statAge = rtcpStats.getStatAge();
		}

		NetworkInfo activeNetwork = NetworkUtils.getActiveNetworkInfo();

		if ((activeNetwork != null) && activeNetwork.isConnected()) {

			// Stats older than 8 show poor whatever the score.
			if (statAge > 8) {
				if (indicator.getVisibility() == View.INVISIBLE) {
					indicator.setVisibility(View.VISIBLE);
				}
				indicator.setBackgroundResource(R.drawable.cqm_poor);

			}

			else {

				try {
					// Bands: 2 or below is poor, above 2 up to 3.5 is fair, above 3.5 is good.
					if (ConQuality <= 2) {
						if (indicator.getVisibility() == View.INVISIBLE) {
							indicator.setVisibility(View.VISIBLE);
						}
						indicator.setBackgroundResource(R.drawable.cqm_poor);

					} else if ((ConQuality > 2) && (ConQuality <= 3.5)) {
						if (indicator.getVisibility() == View.INVISIBLE) {
							indicator.setVisibility(View.VISIBLE);
						}
						indicator.setBackgroundResource(R.drawable.cqm_fair);

					} else if ((ConQuality > 3.5) ) {
						if (indicator.getVisibility() == View.INVISIBLE) {
							indicator.setVisibility(View.VISIBLE);
						}
						indicator.setBackgroundResource(R.drawable.cqm_good);
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}

		} else {

			// Without a connected network the indicator always shows poor.
			if (indicator.getVisibility() == View.INVISIBLE) {
				indicator.setVisibility(View.VISIBLE);
			}
			indicator.setBackgroundResource(R.drawable.cqm_poor);

		}

	}

}

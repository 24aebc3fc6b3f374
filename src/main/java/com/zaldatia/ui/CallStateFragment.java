/*
 * Fragment on the in-call screen that shows the call's running time, its rate and whether it runs
 * over mobile data. The host activity must implement SipCallControlStateListener, which onAttach
 * checks. On each resume the fragment asks that listener for the active call and marks the call as
 * mobile data when the app's SIP network is not wifi. It then passes the call to updateCallInfo,
 * which styles the rate views and starts or stops the chronometer from the call state.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatia.Zaldatia;
import com.zaldatia.listeners.SipCallControlStateListener;
import com.zaldatia.log.Logger;
import com.zaldatia.sip.VSipCall;

import java.util.Calendar;

import resource.whitelabel.vender.AppVenderResource;

public class CallStateFragment extends Fragment {

	public static final String TAG = "CallStateFragment";
	Chronometer elapsedTime;
	TextView callRateView;
	private TextView callNetworkType;
	ImageView callSignalIcon;
	private SipCallControlStateListener sipCallControlStateListener;
	/**
	 * Kept from onCreateView, so onResume updates the call info only once the views exist.
	 */
	private View view;
	private TextView rateSaperater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(AppVenderResource.layout.call_state,
				container, false);

		elapsedTime = (Chronometer) view
				.findViewById(AppVenderResource.id.call_screen_elapsed_time);
		callRateView = (TextView) view
				.findViewById(AppVenderResource.id.call_rate_title);
		callNetworkType = (TextView) view
				.findViewById(AppVenderResource.id.call_type_title);

		rateSaperater = (TextView) view
				.findViewById(AppVenderResource.id.rate_saperator);
		callSignalIcon = (ImageView) view
				.findViewById(AppVenderResource.id.call_signal_icon);
		this.view = view;
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Fails at attach time with a ClassCastException naming the activity if the activity
			// does not implement the listener.
			sipCallControlStateListener = (SipCallControlStateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SipCallStateListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (sipCallControlStateListener != null) {
			VSipCall call = sipCallControlStateListener.getActiveCall();
			Zaldatia app = (Zaldatia) getActivity().getApplication();
			// Only the non-wifi case changes the views; on wifi, or with no SIP network, the
			// layout's defaults stay.
			if (app.getActiveNetworkForSip() != null
					&& app.getActiveNetworkForSip().getType() != ConnectivityManager.TYPE_WIFI) {
				callSignalIcon
						.setImageResource(AppVenderResource.drawable.mobile_data);
				callNetworkType
						.setText(getString(AppVenderResource.string.mobile_data_call));
			}
			if (call != null && view != null) {
				// Any exception thrown by updateCallInfo is printed and does not stop the resume.
				try {
					updateCallInfo(call);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	public void updateCallInfo(VSipCall callInfo) throws Exception {


		// A null call only stops the timer and leaves the rate views as they were.
		if (callInfo == null) {
			elapsedTime.stop();
		} else {
			String rateInfo = callInfo.getCallRateInfo();
			Log.v("callrate",
					rateInfo + " "
							+ Boolean.toString(callInfo.isSipTerminated()));
			// getString and getResources need an attached activity, so the rate views are skipped
			// while detached; the timer below still updates.
			if (getActivity() != null) {
				// Terminated SIP calls, and calls whose rate text matches the free label ignoring
				// case, get the white free badge with the separator hidden. Other calls show the
				// rate text in green on a transparent background.
				if (callInfo.isSipTerminated()
						|| rateInfo
								.equalsIgnoreCase(getString(AppVenderResource.string.free))) {

					rateSaperater.setVisibility(View.GONE);
					callRateView.setTextColor(getActivity().getResources()
							.getColor(AppVenderResource.color.white));
					callRateView
							.setBackgroundResource(AppVenderResource.drawable.bg_free_call_text);
					callRateView.setText(getString(AppVenderResource.string.free_));

				} else {
					rateSaperater.setVisibility(View.VISIBLE);

					callRateView.setTextColor(getActivity().getResources()
							.getColor(AppVenderResource.color.green));
					callRateView.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
					callRateView.setText(rateInfo);
				}
			}

			// States other than INCALL, TERMINATING and TERMINATED leave the timer as it is.
			switch (callInfo.getState()) {
			case INCALL:
				Logger.d("Starting call timer: " + callInfo.getStartTime()
						+ ": " + SystemClock.elapsedRealtime());
				Calendar startCal = Calendar.getInstance();
				startCal.setTimeInMillis(callInfo.getStartTime());
				if (elapsedTime != null) {
					// Chronometer counts from a base in the SystemClock.elapsedRealtime timebase,
					// so getConnectStart is read in that timebase. Calling this again on each
					// INCALL update keeps the same base, so the shown time does not reset.
					elapsedTime.setBase(callInfo.getConnectStart());
					elapsedTime.start();
				}
				break;
			case TERMINATING:
			case TERMINATED:
				if (elapsedTime != null) {
					elapsedTime.stop();
				}
				break;
			}
		}
	}
}

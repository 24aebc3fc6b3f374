/*
 * Shows live RTCP statistics for one SIP call in a dialog. Once a second a Timer thread fetches
 * the call's dump text by callId, parses it into RTCPStats and posts a refresh through a Handler
 * bound to the main thread. While the checkbox is ticked, each tick's raw dump is also appended to
 * a call_dump file in the app's external files directory. onStop cancels the timer and closes that
 * writer.
 */
package com.zaldatia.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaldatia.log.Logger;
import com.zaldatia.sip.RTCPStats;
import com.zaldatia.sip.VSipCall;

import java.io.File;
import java.io.PrintWriter;
import java.util.Timer;
import java.util.TimerTask;

import resource.whitelabel.vender.AppVenderResource;

public class RtcpStatsFragment extends DialogFragment {
	/**
	 * Written on the timer thread and read on the UI thread, so each posted refresh shows
	 * whichever parse is newest when it runs.
	 */
	RTCPStats rtcpStats = null;
	/**
	 * Created with the fragment; its single background thread runs showStats.
	 */
	Timer timer = new Timer();
	Handler uiHandler;
	TextView rttMin, rttAvg, rttMax;
	TextView rxJitterMin, rxJitterAvg, rxJitterMax;
	TextView rxLossPeriodMin, rxLossPeriodAvg, rxLossPeriodMax;
	TextView rxPktLoss;
	TextView txJitterMin, txJitterAvg, txJitterMax;
	TextView txLossPeriodMin, txLossPeriodAvg, txLossPeriodMax;
	TextView txPktLoss;
	CheckBox cbDumpToStorage;
	PrintWriter pw;
	TextView mosValues;
	TextView zaldatiaQualityValue;

	private int callId;

	public RtcpStatsFragment() {
	}

	/**
	 * Builds the fragment with callId stored in its arguments, which the framework keeps across
	 * recreation and onCreate reads back. With the bare constructor there are no arguments for
	 * onCreate to read.
	 */
	static RtcpStatsFragment newInstance(int callId) {
		RtcpStatsFragment f = new RtcpStatsFragment();
		Bundle args = new Bundle();
		args.putInt("callId", callId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		callId = getArguments().getInt("callId");
		// Created in onCreate on the main thread, so runnables the timer thread posts to it update
		// views on the UI thread.
		uiHandler = new Handler();
		// The first run comes 1000 ms after creation and later runs follow every 1000 ms at a
		// fixed rate.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				showStats();
			}
		}, 1000, 1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(AppVenderResource.layout.rtcp_stats_layout, container, false);

		rttMin = (TextView)rootView.findViewById(AppVenderResource.id.RTTMinVal);
		rttAvg = (TextView)rootView.findViewById(AppVenderResource.id.RTTAvgVal);
		rttMax = (TextView)rootView.findViewById(AppVenderResource.id.RTTMaxVal);

		rxJitterMin = (TextView)rootView.findViewById(AppVenderResource.id.rxJitterMinVal);
		rxJitterAvg = (TextView)rootView.findViewById(AppVenderResource.id.rxJitterAvgVal);
		rxJitterMax = (TextView)rootView.findViewById(AppVenderResource.id.rxJitterMaxVal);

		rxLossPeriodMin = (TextView)rootView.findViewById(AppVenderResource.id.rxlossPeriodMinVal);
		rxLossPeriodAvg = (TextView)rootView.findViewById(AppVenderResource.id.rxlossPeriodAvgVal);
		rxLossPeriodMax = (TextView)rootView.findViewById(AppVenderResource.id.rxlossPeriodMaxVal);

		rxPktLoss = (TextView)rootView.findViewById(AppVenderResource.id.rxPktLossVal);

		txJitterMin = (TextView)rootView.findViewById(AppVenderResource.id.txJitterMinVal);
		txJitterAvg = (TextView)rootView.findViewById(AppVenderResource.id.txJitterAvgVal);
		txJitterMax = (TextView)rootView.findViewById(AppVenderResource.id.txJitterMaxVal);

		txLossPeriodMin = (TextView)rootView.findViewById(AppVenderResource.id.txlossPeriodMinVal);
		txLossPeriodAvg = (TextView)rootView.findViewById(AppVenderResource.id.txlossPeriodAvgVal);
		txLossPeriodMax = (TextView)rootView.findViewById(AppVenderResource.id.txlossPeriodMaxVal);

		txPktLoss = (TextView)rootView.findViewById(AppVenderResource.id.txPktLossVal);

		mosValues = (TextView)rootView.findViewById(AppVenderResource.id.mosVal);
		zaldatiaQualityValue = (TextView)rootView.findViewById(AppVenderResource.id.zaldatiaQualityVal);

		cbDumpToStorage = (CheckBox) rootView.findViewById(AppVenderResource.id.cbDumpToStorage);

		// Ticking and unticking both go through cbDumpToStorageClicked, which reads the box's new
		// state itself.
		cbDumpToStorage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cbDumpToStorageClicked();
			}
		});
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
		// cancel stops future runs and purge drops the cancelled task. The writer is flushed and
		// closed only if ticking the box opened one.
		timer.cancel();
		timer.purge();
		if (pw != null) {
			pw.flush();
			pw.close();
		}
	}

	/**
	 * Runs on the timer thread. When the dump cannot be parsed nothing is posted or written for
	 * that tick.
	 */
	private void showStats() {
		String callDump = VSipCall.getCallDump(callId);
		rtcpStats = RTCPStats.parseFromDumpStr(callDump);
		if (rtcpStats != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					updateStatsOnUI();
				}
			});

			// The whole dump text is appended on each tick while the box is ticked, not just what
			// changed since the last tick.
			if (cbDumpToStorage.isChecked() && pw != null) {
				pw.print(callDump);
			}
		}
	}

	private void updateStatsOnUI() {
		if (rtcpStats != null) {
			rttMin.setText(String.valueOf(rtcpStats.getRttMin()));
			rttAvg.setText(String.valueOf(rtcpStats.getRttAverage()));
			rttMax.setText(String.valueOf(rtcpStats.getRttMax()));

			rxJitterMin.setText(String.valueOf(rtcpStats.getRxStreamStats()
					.getJitterMin()));
			rxJitterAvg.setText(String.valueOf(rtcpStats.getRxStreamStats()
					.getJitterAverage()));
			rxJitterMax.setText(String.valueOf(rtcpStats.getRxStreamStats()
					.getJitterMax()));

			rxLossPeriodMin.setText(String.valueOf(rtcpStats
					.getRxStreamStats().getLossPeriodMin()));
			rxLossPeriodAvg.setText(String.valueOf(rtcpStats
					.getRxStreamStats().getLossPeriodAverage()));
			rxLossPeriodMax.setText(String.valueOf(rtcpStats
					.getRxStreamStats().getLossPeriodMax()));

			rxPktLoss.setText(String.valueOf(rtcpStats.getRxStreamStats()
					.getPacketLossPercentage()));

			txJitterMin.setText(String.valueOf(rtcpStats.getTxStreamStats()
					.getJitterMin()));
			txJitterAvg.setText(String.valueOf(rtcpStats.getTxStreamStats()
					.getJitterAverage()));
			txJitterMax.setText(String.valueOf(rtcpStats.getTxStreamStats()
					.getJitterMax()));

			txLossPeriodMin.setText(String.valueOf(rtcpStats
					.getTxStreamStats().getLossPeriodMin()));
			txLossPeriodAvg.setText(String.valueOf(rtcpStats
					.getTxStreamStats().getLossPeriodAverage()));
			txLossPeriodMax.setText(String.valueOf(rtcpStats
					.getTxStreamStats().getLossPeriodMax()));

			txPktLoss.setText(String.valueOf(rtcpStats.getTxStreamStats()
					.getPacketLossPercentage()));
			
			// Receive and transmit MOS are shown as "rx / tx" with two decimals, e.g. 4.1 and 3.95
			// give "4.10 / 3.95", using the default locale's decimal separator.
			String mos = String.format("%.2f", rtcpStats.getRXMos()) + " / " + String.format("%.2f", rtcpStats.getTXMos());
			mosValues.setText(mos);
			// Quality is shown as 5 minus 5 times getCallQuality(), so 0.2 gives "4.00", 0 gives
			// "5.00" and 1 gives "0.00".
			zaldatiaQualityValue.setText(String.format("%.2f",5.0 - ((5.0 * rtcpStats.getCallQuality()))));
		}

	}

	/**
	 * Ticking opens a new PrintWriter on call_dump, which truncates any earlier file, and
	 * unticking flushes and closes it. Any exception is only logged and pw keeps its old value, so
	 * if opening fails the first time showStats writes nothing.
	 */
	public void cbDumpToStorageClicked() {
		try {
			if (cbDumpToStorage.isChecked()) {
				pw = new PrintWriter(new File(
						getActivity().getExternalFilesDir(null), "call_dump"));
			} else {
				pw.flush();
				pw.close();
			}
		} catch (Exception ex) {
			Logger.e(ex.getMessage(), ex);
		}
	}
}

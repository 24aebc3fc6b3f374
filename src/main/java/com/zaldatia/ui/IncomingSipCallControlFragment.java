/*
 * Fragment offering answer and reject buttons for an incoming call, forwarding each tap to the
 * host activity, which must implement SipCallControlStateListener. The views are looked up in
 * onCreateView and their click listeners are wired in onActivityCreated, which the fragment
 * lifecycle runs after both onAttach and onCreateView, so the listener and both buttons are set by
 * then.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaldatia.listeners.SipCallControlStateListener;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Shows the answer and reject call options to the user during an
 * incoming call.
 */
public class IncomingSipCallControlFragment extends Fragment {

	public static final String TAG = "IncomingSipCallControlFragment";
	private ImageView btnAnswerCall;
	private ImageView btnRejectCall;
	private SipCallControlStateListener sipCallControlStateListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(AppVenderResource.layout.incoming_sip_call_control_fragment, container, false);
		btnAnswerCall = (ImageView) view.findViewById(AppVenderResource.id.btn_answer_call);
		btnRejectCall = (ImageView) view.findViewById(AppVenderResource.id.btn_reject_call);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// Rejecting reuses the end-call callback with true, while answering instead asks the host
		// to show the SIP call control menu.
		btnRejectCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sipCallControlStateListener.onCallEndClicked(true);
			}
		});
		
		btnAnswerCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sipCallControlStateListener.onSipCallControlMenu();
			}
		});
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			sipCallControlStateListener = (SipCallControlStateListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's name so that a host which does not implement the
			// listener fails at attach time rather than on the first tap.
			throw new ClassCastException(activity.toString()
					+ " must implement SipCallStateListener");
		}
	}
}

/*
 * Fragment that inflates the incoming-call state layout and, on attach, takes its host activity as
 * the SipCallControlStateListener, failing with a ClassCastException that names the activity if
 * the host does not implement that interface.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldatia.listeners.SipCallControlStateListener;

import resource.whitelabel.vender.AppVenderResource;

/**
 * This class shows whenever user is getting an incoming call.  
 * 	
 */
public class IncomingCallStateFragment extends Fragment {
	
	public static final String TAG = "IncomingCallStateFragment";
	private SipCallControlStateListener sipCallControlStateListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(
				AppVenderResource.layout.incoming_call_state, container,
				false);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			sipCallControlStateListener = (SipCallControlStateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SipCallStateListener");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}

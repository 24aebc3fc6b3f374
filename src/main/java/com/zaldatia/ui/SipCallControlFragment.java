/*
 * Shows four image buttons for a SIP call (dial pad, mic, speaker and end call) and reports each
 * press to the host activity. onAttach casts the host to SipCallControlStateListener and fails at
 * once if the host does not implement it. Views are looked up in onCreateView and the click
 * handlers are attached in onActivityCreated, after that cast. The dial pad, mic and speaker
 * buttons each flip a local flag, swap their image and pass the new state to the host.
 * updateSpeakerUiToogle lets other components change the speaker image.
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
 * Fragment shows the controls like speaker, mic, dial pad , call and hang up during sip call on call screen
 * 
 */
public class SipCallControlFragment extends Fragment
{
	public static final String TAG = "SipCallControlFragment";
	private ImageView btnDialpad;
	private ImageView btnMic;
	private ImageView btnSpeaker;
	private ImageView btnEndCall;
	/**
	 * All three flags start false and live only in this fragment; each click handler flips its
	 * flag before reporting it.
	 */
	private boolean isDailPadOff = false;
	private boolean isMicOn = false;
	private boolean isSpeakerOn = false;
	private SipCallControlStateListener sipCallControlStateListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(AppVenderResource.layout.sip_call_control_fragment, container, false);
		btnDialpad = (ImageView) view.findViewById(AppVenderResource.id.dial_pad_button);
		btnMic = (ImageView) view.findViewById(AppVenderResource.id.mic_mute_button);
		btnSpeaker = (ImageView) view.findViewById(AppVenderResource.id.speaker_button);
		btnEndCall = (ImageView) view.findViewById(AppVenderResource.id.call_end_button);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		btnDialpad.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!isDailPadOff)
				{
					isDailPadOff = true;
					btnDialpad.setImageResource(AppVenderResource.drawable.dial_pad_off);
					// The host receives true when the dial pad button now shows the off image, and
					// false when it shows the on image.
					sipCallControlStateListener.onSipCallDialpadEvent(true);
				}
				else
				{
					isDailPadOff = false;
					btnDialpad.setImageResource(AppVenderResource.drawable.dial_pad_on);
					sipCallControlStateListener.onSipCallDialpadEvent(false);
				}
			}
		});

		btnMic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!isMicOn)
				{
					isMicOn = true;
					btnMic.setImageResource(AppVenderResource.drawable.mic_mute_icon);
				}
				else
				{
					isMicOn = false;
					btnMic.setImageResource(AppVenderResource.drawable.mic_unmute_icon);
				}
				// The host receives the new flag: true while the mute icon is displayed, false
				// while the unmute icon is.
				sipCallControlStateListener.onMicMuteToggle(isMicOn);

			}
		});

		btnSpeaker.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!isSpeakerOn)
				{
					isSpeakerOn = true;
					btnSpeaker.setImageResource(AppVenderResource.drawable.speaker_on);
				}
				else
				{
					isSpeakerOn = false;
					btnSpeaker.setImageResource(AppVenderResource.drawable.speaker_off);
				}

				sipCallControlStateListener.onToggleSpeaker(isSpeakerOn);
			}
		});

		btnEndCall.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The end call button always reports false to the host.
				sipCallControlStateListener.onCallEndClicked(false);
			}
		});
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			sipCallControlStateListener = (SipCallControlStateListener) activity;
		}
		catch (ClassCastException e)
		{
			// The exception is rethrown with the activity's name, so a wrong host fails while
			// attaching, not at its first click.
			throw new ClassCastException(activity.toString() + " must implement SipCallStateListener");
		}
	}

	/**
	 * Toggles speaker button UI for outside components
	 * 
	 * @param state true shows the speaker-off image, false the speaker-on image
	 */
	public void updateSpeakerUiToogle(boolean state)
	{
		// Only the image changes; isSpeakerOn keeps its value, so the next click still toggles
		// from the fragment's own flag.
		if (state)
		{
			btnSpeaker.setImageResource(AppVenderResource.drawable.speaker_off);
		}
		else
		{
			btnSpeaker.setImageResource(AppVenderResource.drawable.speaker_on);
		}
	}
}

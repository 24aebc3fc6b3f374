/*
 * Callbacks from in-call controls to the owner of a SIP call: hang-up, DTMF, mute, speaker,
 * dialpad visibility, menus and finishing. getActiveCall exposes the current VSipCall.
 */
package com.zaldatia.listeners;

import com.zaldatia.sip.VSipCall;

public interface SipCallControlStateListener {
    void onCallEndClicked(boolean isLive);

    VSipCall getActiveCall();

    void onSendDtmf(int dtmf);

    void onMicMuteToggle(boolean isMute);

    void onToggleSpeaker(boolean isSpeakerOn);

    void onSipCallDialpadEvent(boolean isDialPadViewVisible);

    void onFinishActivityEvent();
    void onSipCallControlMenu();

    void onIncomingCallControlMenu();
}

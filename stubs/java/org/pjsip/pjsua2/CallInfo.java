/*
 * Stand-in for the pjsua2 SWIG binding: CallInfo, a copy of a call's state taken by Call.getInfo()
 * (role, INVITE state, last status code, remote party, connect duration, media). Setting a field
 * changes only this copy.
 */
package org.pjsip.pjsua2;

public class CallInfo {
	private final int id;
	private final pjsip_role_e role;
	private pjsip_inv_state state;
	private String stateText;
	private final pjsip_status_code lastStatusCode;
	private final String remoteUri;
	private final String remoteContact;
	private final TimeVal connectDuration;
	private final CallMediaInfoVector media;

	CallInfo(int id, pjsip_role_e role, pjsip_inv_state state, pjsip_status_code lastStatusCode,
			String remoteUri, String remoteContact, TimeVal connectDuration, CallMediaInfoVector media) {
		this.id = id;
		this.role = role;
		this.state = state;
		this.stateText = state.text;
		this.lastStatusCode = lastStatusCode;
		this.remoteUri = remoteUri;
		this.remoteContact = remoteContact;
		this.connectDuration = connectDuration;
		this.media = media;
	}

	public int getId() {
		return id;
	}

	public pjsip_role_e getRole() {
		return role;
	}

	public pjsip_inv_state getState() {
		return state;
	}

	public void setState(pjsip_inv_state state) {
		this.state = state;
	}

	public String getStateText() {
		return stateText;
	}

	public void setStateText(String stateText) {
		this.stateText = stateText;
	}

	/** Null until the first response of the call's INVITE, as pjsua reports no code (0) then. */
	public pjsip_status_code getLastStatusCode() {
		return lastStatusCode;
	}

	public String getRemoteUri() {
		return remoteUri;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public TimeVal getConnectDuration() {
		return connectDuration;
	}

	public CallMediaInfoVector getMedia() {
		return media;
	}
}

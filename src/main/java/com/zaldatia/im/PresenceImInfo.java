/*
 * Mutable presence record for one contact. It holds an address, the number used as the map key,
 * and an integer status where any value above zero means online. lastState holds the last online
 * flag written to the contacts store.
 */
package com.zaldatia.im;

public class PresenceImInfo {
	private String jid;
	private String number;
	private int status;
	private boolean lastState;

	public PresenceImInfo(String jid,String number,int status,boolean lastState){
		this.jid = jid;
		this.number = number;
		this.status = status;
		this.lastState = lastState;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getJid() {
		return jid;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setLastState(boolean lastState) {
		this.lastState = lastState;
	}

	public boolean isLastState() {
		return lastState;
	}
}

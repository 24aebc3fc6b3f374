/*
 * Adapts Smack's ConnectionListener to IConnectionClosed: normal and error closes are both
 * forwarded, while the three reconnection callbacks do nothing.
 */
package com.zaldatia.im.utils;

import android.util.Log;

import org.jivesoftware.smack.ConnectionListener;

public class XmppConnectionListener implements ConnectionListener {

	private IConnectionClosed connectionClosed;
	
	
	
	/**
	 * IMCommunicationHandler passes itself here, so any close reaching this listener runs its
	 * clean.
	 */
	public XmppConnectionListener(IConnectionClosed connectionClosed) {
		this.connectionClosed = connectionClosed;
	}

	@Override
	public void connectionClosed() {
		
		connectionClosed.connectionClosed();
		Log.i("connection connectionClosed", ">>>>>>>>>>>>>>>");
	}

	@Override
	public void connectionClosedOnError(Exception arg0) {
		Log.i("connection connectionClosed", ">>>>>>>>>>>>>>>" + arg0.getMessage());
		connectionClosed.connectionClosed();
	}

	@Override
	public void reconnectingIn(int arg0) {
		
	}

	@Override
	public void reconnectionFailed(Exception arg0) {
		
	}

	@Override
	public void reconnectionSuccessful() {
		
	}

}

/*
 * Bridges Smack connection lifecycle events to an IConnectionClosed callback. A normal close and a
 * close on error both end in connectionClosed(), and the error case logs the exception message
 * first. Reconnection progress, failure and success are ignored.
 */
package com.zaldatia.im.xmpp;

import com.zaldatia.im.IConnectionClosed;
import com.zaldatia.log.Logger;

import org.jivesoftware.smack.ConnectionListener;

public class XmppConnectionListener implements ConnectionListener {
    private IConnectionClosed connectionClosed;

    public XmppConnectionListener(IConnectionClosed connectionClosed) {
        this.connectionClosed = connectionClosed;
    }
    @Override
    public void connectionClosed() {
        connectionClosed.connectionClosed();
        Logger.i("XmppConnectionListener" + " connectionClosed>>>");
    }

    @Override
    public void connectionClosedOnError(Exception error) {
        Logger.i("XmppConnectionListener" + " (connectionClosedOnError)>>" + error.getMessage());
        connectionClosed.connectionClosed();
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionFailed(Exception error) {
    }

    @Override
    public void reconnectionSuccessful() {
    }
}

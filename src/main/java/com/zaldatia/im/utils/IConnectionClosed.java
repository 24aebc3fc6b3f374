/*
 * Callback fired when an XMPP connection closes, normally or on error.
 */
package com.zaldatia.im.utils;

public interface IConnectionClosed {

	public void connectionClosed();
}

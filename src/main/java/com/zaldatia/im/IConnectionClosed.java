/*
 * Single callback for a closed connection; IMCommunicationHandler tears down its session on it.
 */
package com.zaldatia.im;

public interface IConnectionClosed {
    public void connectionClosed();
}

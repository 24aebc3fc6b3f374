/*
 * A single callback signalling that a message arrived; it carries no data.
 */
package com.zaldatia.listeners;

public interface MessageStateListner {

    void onMessageReceived();
}

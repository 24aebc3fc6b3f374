/*
 * Callbacks reporting which of two answers, yes or no, was clicked.
 */
package com.zaldatia.listeners;

public interface EchoFeedbackStateListener {
    void OnYesClicked();

    void OnNoClicked();
}

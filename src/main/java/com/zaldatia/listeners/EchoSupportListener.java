/*
 * Callbacks reporting whether yes, no or the link was clicked.
 */
package com.zaldatia.listeners;

public interface EchoSupportListener {

    void OnSupportYesClicked();

    void OnSupportNoClicked();

    void OnSupportLinkClicked();
}

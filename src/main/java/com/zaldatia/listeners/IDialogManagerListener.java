/*
 * Lets callers show a progress dialog and later close it.
 */
package com.zaldatia.listeners;

public interface IDialogManagerListener {

    void showProgressDialog();
    void closeDialog();
}

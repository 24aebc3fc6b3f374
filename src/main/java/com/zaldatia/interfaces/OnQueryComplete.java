/*
 * Callback that hands a finished query's result Cursor to its caller.
 */
package com.zaldatia.interfaces;

import android.database.Cursor;

public interface OnQueryComplete {

    void cursorOnQueryComplete(Cursor cursor);
}

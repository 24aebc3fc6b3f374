/*
 * List screen base whose subclasses receive a completed cursor query.
 */
package com.zaldatia.ui;

import android.app.ListActivity;
import android.database.Cursor;

public abstract class BaseListView extends ListActivity{
    
    public abstract void cursorOnQueryComplete(Cursor cursor);

}

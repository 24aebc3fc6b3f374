/*
 * Opens phoenix.db at the version in DBUtility, creating all three tables on first open and adding
 * the version 2 columns when an older database is upgraded.
 */
package com.zaldatia.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class PhoenixDatabaseHelper extends SQLiteOpenHelper {

    public PhoenixDatabaseHelper(Context context) {
        super(context, DBUtility.DATABASE_NAME, null, DBUtility.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // message_info comes first because message_history declares a foreign key to it.
        db.execSQL(DBUtility.CREATE_TABLE_MESSAGE_INFO);
        db.execSQL(DBUtility.CREATE_TABLE_MESSAGE_HISTORY);
        db.execSQL(DBUtility.CREATE_TABLE_CALL_HISTORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion<2){
            try{
                // SQLite needs a default to add a NOT NULL column to a table, so existing rows get
                // 0 for type_messageinfo and the default abc for the two message_history columns;
                // if one statement fails, the remaining ones are skipped and the error is only
                // printed.
                db.execSQL("ALTER TABLE message_info ADD COLUMN type_messageinfo INTEGER NOT NULL DEFAULT 0;");
                db.execSQL("ALTER TABLE message_history ADD COLUMN message_heading TEXT NOT NULL DEFAULT abc;");
                db.execSQL("ALTER TABLE message_history ADD COLUMN message_link TEXT NOT NULL DEFAULT abc;");
            }catch (SQLiteException sqle){
                sqle.printStackTrace();
            }
        }
    }
}

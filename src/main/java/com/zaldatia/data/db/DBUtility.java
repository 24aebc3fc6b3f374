/*
 * Constants for the app's SQLite database: file name, schema version, table names and the CREATE
 * statements that PhoenixDatabaseHelper runs on first open.
 */
package com.zaldatia.data.db;

public class DBUtility {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs; the upgrade adds
	 * the version 2 columns when oldVersion is below 2, so schema changes here need a matching
	 * step there.
	 */
	public static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "phoenix.db";

	/*
	 * Tables
	 */
	public static final String TABLE_NAME_MESSAGE_HISTORY = "message_history";
	public static final String TABLE_NAME_MESSAGE_INFO = "message_info";
	public static final String TABLE_NAME_CALL_HISTORY = "call_history";

	/**
	 * IF NOT EXISTS makes the statement harmless against an existing table; type_messageinfo is
	 * also added by onUpgrade, with default 0, for databases from version 1.
	 */
	public static final String CREATE_TABLE_MESSAGE_INFO = 
			"CREATE TABLE IF NOT EXISTS "+ TABLE_NAME_MESSAGE_INFO +" ("+
					"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					"contact_name TEXT,"+
					"contact_number TEXT NOT NULL,"+
					"unread_count INTEGER NOT NULL,"+
					"seen BOOLEAN NOT NULL,"+ 
					"last_update LONG NOT NULL,"+ 
					"type_messageinfo INTEGER NOT NULL"+");";

	/**
	 * message_id refers to a message_info row, which is why onCreate creates message_info first.
	 */
	public static final String CREATE_TABLE_MESSAGE_HISTORY = 
			"CREATE TABLE IF NOT EXISTS "+ TABLE_NAME_MESSAGE_HISTORY +" ("+
					"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					"message_id INTEGER NOT NULL,"+
					"message_heading TEXT NOT NULL,"+
					"message_text TEXT NOT NULL,"+
					"type BOOLEAN NOT NULL,"+ 
					"direction BOOLEAN NOT NULL,"+ 
					"message_link TEXT NOT NULL,"+
					"date_created LONG NOT NULL,"+ 
					"FOREIGN KEY(message_id) REFERENCES "+TABLE_NAME_MESSAGE_INFO+"(_id)"+
					");";

	public static final String CREATE_TABLE_CALL_HISTORY = 
			"CREATE TABLE IF NOT EXISTS "+ TABLE_NAME_CALL_HISTORY +" ("+
					"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
					"name TEXT NOT NULL,"+
					"number TEXT NOT NULL,"+
					"direction INTEGER NOT NULL,"+
					"duration LONG NOT NULL,"+ 
					"call_info TEXT NOT NULL,"+
					"seen BOOLEAN NOT NULL,"+
					"date LONG NOT NULL"+
					");";

}

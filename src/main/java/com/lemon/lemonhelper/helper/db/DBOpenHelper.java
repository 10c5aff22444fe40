package com.lemon.lemonhelper.helper.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's own database, holding the gameInfo table that GameInfoDao reads and writes.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "gameinfo.db";
	private static final int DB_VERSION = 1;

	public DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table gameInfo (id integer primary key autoincrement, thumbnail blob)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

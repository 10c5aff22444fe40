/*
 * Lazily created singleton that opens one writable SQLite database through DBOpenHelper and hands
 * that same handle to each caller.
 */
package com.lemon.lemonhelper.helper.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBHelper {
	private DBOpenHelper mHelper = null;
	private SQLiteDatabase mDB = null;

	private static DBHelper instance = null;
	
	/**
	 * The database is opened eagerly here, so open finds mDB already set unless it has been
	 * cleared.
	 */
	private DBHelper(Context context) {
		mHelper = new DBOpenHelper(context);
		mDB = mHelper.getWritableDatabase();
	}
	
	public SQLiteDatabase getSQLiteDatabase(){
		open();
		
		return mDB;
	}
	
	/**
	 * The context from the first call is kept for the life of the process; contexts passed later
	 * are ignored.
	 */
	public static DBHelper getInstance(Context context){
		if(instance == null)
			instance = new DBHelper(context);
		return instance;
	}
	
	public void open() {
		if(mDB == null)
		{
			mDB = mHelper.getWritableDatabase();
		}
	}			
}

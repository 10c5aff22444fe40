/*
 * Stores a list of games in the gameInfo table, replacing all existing rows on each call. Each row
 * holds the game id and a PNG thumbnail downloaded through Picasso. getGameInfo reads back the id
 * of the first row returned.
 */
package com.lemon.lemonhelper.helper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.lemon.lemonhelper.helper.ApplicationMain;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GameInfoDao {

	private SQLiteDatabase db = null;
	private Context mContext = null;
	public GameInfoDao(Context context) {
		mContext = context;
		// Uses the singleton database handle, so every DAO instance works on the same connection.
		db = DBHelper.getInstance(context).getSQLiteDatabase();
	}

	public void add(List<GameBO> mListGames) {
		// Each add empties the whole table first, so an empty list leaves gameInfo empty.
		delete();

		for (int i = 0; i < mListGames.size(); i ++) {
			ContentValues values = toContentValues(mListGames.get(i));
			db.insert("gameInfo", null, values);
		}
	}

	public void delete() {
		db.execSQL("delete from gameInfo");
	}

	public String getGameInfo() {
		Cursor cursor = db.query("gameInfo",
				new String[] { "id" }, null, null, null,
				null, null);
		String id = null;

		// Only the first row's id is read, in the order the query returns rows; null when the
		// table is empty.
		if (cursor.moveToNext()) {
			id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
		}

		return id;
	}

	public List<GameBO> getAllGameInfo() {
		db.query("gameInfo",
				null, null, null, null,
				null, null);

		List<GameBO> gameList = new ArrayList<GameBO>();

		return gameList;
	}

	private ContentValues toContentValues(GameBO game) {
		ContentValues values = new ContentValues();
		values.put("id", game.getGameId());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Picasso's get() downloads synchronously and blocks the calling thread. The URL is
			// the file base URL followed by the game's thumbnail path. On IOException the row
			// keeps only its id.
			Bitmap icon = Picasso.with(mContext).load(ApplicationMain.getFileUrl() + game.getThumbnailUrl()).get();
			// The quality of 100 has no effect for PNG, which is lossless.
			icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
			values.put("thumbnail", baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return values;
	}
}

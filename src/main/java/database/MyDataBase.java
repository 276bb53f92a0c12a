package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds voice_table: one row per saved recording, its name (the file name without ".pcm") and the
 * sample rate it was saved with.
 */
public class MyDataBase extends SQLiteOpenHelper {

	public MyDataBase (Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate (SQLiteDatabase db) {
		db.execSQL("CREATE TABLE voice_table (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, frequency INTEGER)");
	}

	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema so far.
	}
}

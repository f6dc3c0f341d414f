/*
 * Opens a database file through SQLiteOpenHelper without creating or migrating anything, because
 * both of its callbacks are empty.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 名前または絶対パスで指定したDBファイルを開くだけのヘルパ。スキーマはファイル側が持つ。
 */
public class SimpleHelper extends SQLiteOpenHelper {

	public SimpleHelper(Context context, String name) {
		// Passes version 1 and a null cursor factory, so the helper uses the default cursors.
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}

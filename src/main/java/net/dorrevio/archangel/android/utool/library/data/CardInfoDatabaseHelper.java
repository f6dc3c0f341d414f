/*
 * Opens the card database and fills it by copying packaged asset files over the database file.
 * initializeDataBace writes the assets named by CardInfoTable, in their listed order, into one
 * file and then saves the database version to preferences. The helper opens that file at the same
 * version, and onCreate and onUpgrade are empty, so the schema comes only from the copied file.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.dorrevio.archangel.android.utool.library.control.UtoolLog;

public class CardInfoDatabaseHelper extends SQLiteOpenHelper {

	private static final String CARD_LIST_TABLE = "CREATE TABLE card_list " +
	"(_id INTEGER PRIMARY KEY, regulation TEXT," +
	"url_name TEXT, card_no TEXT, expantion TEXT, sakuhin TEXT, illustrator TEXT, " +
	"card_name TEXT," +
	"card_name_kana TEXT, rarety TEXT, sex TEXT, type TEXT, " +
	"zokusei TEXT, attack NUMERIC, attack_hosei TEXT," +
	"defence NUMERIC, defence_hosei TEXT, skill_text TEXT, text TEXT, " +
	"have_name TEXT, have_tokutyo TEXT, have_unit TEXT, limit_data TEXT)";
	public static final String OUT_DB = "card_info.db";
	private static final boolean DEBUG = true;
	private static final String TAG = "CardInfoDatabaseHelper";

	public CardInfoDatabaseHelper(Context context) {
		// The version comes from CardInfoTable, the same call whose value initializeDataBace
		// stores in preferences.
		super(context, OUT_DB, null, CardInfoTable.getDatabaceVersion());
	}

	

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static boolean initializeDataBace(Context context) throws IOException{

		UtoolLog.LogI(DEBUG, TAG, "start initializeDataBace");
		try{

		UtoolLog.LogD(DEBUG, TAG, "File:" + context.getDatabasePath(OUT_DB).getPath());
		File outFile = context.getDatabasePath(OUT_DB);
		
		//一応DBをつくってから、アセットの内容で上書きする。
		SQLiteDatabase db = context.openOrCreateDatabase(OUT_DB, Context.MODE_PRIVATE, null);
		db.close();
		
		
		// Deleting and recreating the file, then opening the stream with append false, makes the
		// copy start from an empty file.
		if(outFile.exists()){
			outFile.delete();
		}
		outFile.createNewFile();

		OutputStream os = new FileOutputStream(outFile, false);

	
		String[] assetNames = CardInfoTable.getDatabaceAssetNames();
	
		// Assets are appended one after another, so a database split into parts, e.g. three assets
		// of 8 KB, 8 KB and 3 KB, becomes a single 19 KB file.
		for(int i =0 ; i< assetNames.length; i++){
			InputStream is = context.getAssets().open(assetNames[i]);
			byte[] buf = new byte[8192];
			int actual_read = 0;
			while((actual_read = is.read(buf)) != -1){
				os.write(buf, 0, actual_read);
				buf = new byte[8192];
			}
			is.close();
		}

		os.close();
		
		// The version is saved only after every asset is copied. An exception skips this, and the
		// method returns false.
		SharedPreferences pref = context.getSharedPreferences("UtilPreference", Context.MODE_PRIVATE);
		pref.edit().putInt(CardInfoTable.CARD_LIST_DATABACE, CardInfoTable.getDatabaceVersion()).commit();
		}catch(Exception e){
			// On failure the stack trace is printed, the version is not saved and the end log line
			// is skipped.
			e.printStackTrace();
			return false;
		}
		UtoolLog.LogI(DEBUG, TAG, "end initializeDataBace");
		return true;
	}

}

/*
 * Background loader that rebuilds the deck history table from deck files found on disk. It scans
 * the configured deck directory and the external Download directory for files ending in the game's
 * extension, parses each into a Deck and turns it into one row of values. Those rows replace every
 * existing history row inside a provider transaction, which is rolled back if any step before the
 * commit throws. The loader's result is always null; its effect is the table contents.
 */
package net.dorrevio.archangel.android.utool.library.view;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.data.DeckTable;

public class DeckCheckLoader extends AsyncTaskLoader<String> {
	private final static String TAG = "DeckCheckLoader";
	private final static boolean DEBUG = true;

	/**
	 * Only checked for null: without a controller the loader does no scanning and leaves the table
	 * unchanged.
	 */
	private CardGameControllerFragment mController;

	private String mExtention;
	/**
	 * Reads mExtention at call time, so it matches the dot-prefixed extension set in the
	 * constructor.
	 */
	private FilenameFilter mFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return (filename != null && filename.endsWith(mExtention));
		}
	};


	public DeckCheckLoader(Context context, CardGameControllerFragment controller) {
		super(context);
		UtoolLog.LogI(DEBUG, TAG, "start DeckCheckLoader DeckCheckLoader");
		mController = controller;
		mExtention = "." + CardGameInfo.getExtension();
		UtoolLog.LogI(DEBUG, TAG, "end   DeckCheckLoader DeckCheckLoader");
	}

	@Override
	public String loadInBackground() {
		UtoolLog.LogI(DEBUG, TAG, "start DeckCheckLoader loadInBackground");
		if (mController == null) {
			return null;
		}
		ArrayList<ContentValues> info = new ArrayList<ContentValues>();
		// check deck file directories.
		checkDirectory(CardGameInfo.getDeckPath(), info);
		checkDirectory(Environment.getExternalStorageDirectory() + "/Download", info);

		// Set only after the commit insert returns, so an exception from the delete or any insert
		// triggers the rollback below before it propagates.
		boolean transaction_flag = false;
		try {
			// replace all history rows in one transaction.
			ContentResolver cr = getContext().getContentResolver();
			cr.insert(DeckTable.DECK_HISTORY.CONTENT_URI_START_TRANSACTION, null);
			// The where clause "1" matches every row, clearing the table before the fresh rows are
			// added.
			cr.delete(DeckTable.DECK_HISTORY.CONTENT_URI, "1", null);
			for (ContentValues data : info) {
				if (data != null) {
					cr.insert(DeckTable.DECK_HISTORY.CONTENT_URI, data);
				}
			}
			cr.insert(DeckTable.DECK_HISTORY.CONTENT_URI_END_COMMIT, null);
			transaction_flag = true;
		} finally {
			if (!transaction_flag) {
				ContentResolver cr = getContext().getContentResolver();
				cr.insert(DeckTable.DECK_HISTORY.CONTENT_URI_END_ROLLBACK, null);
			}
		}
		UtoolLog.LogI(DEBUG, TAG, "end   DeckCheckLoader loadInBackground");
		return null;
	}

	private void checkDirectory(String path, ArrayList<ContentValues> info) {
		File dir = new File(path);
		// A missing directory is created, and the scan then finds nothing in it.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File[] files = dir.listFiles(mFilter);
		// listFiles returns null when the path is not a readable directory, so both null and an
		// empty list end the scan.
		if (files == null || files.length == 0) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			Deck deck = Deck
					.readDeckFile(getContext(), files[i].getPath(), false, false);
			if (deck != null) {
				// Any exception while reading a deck's information skips only that file, so one
				// bad deck does not abort the scan.
				try {
					ContentValues val = new ContentValues();
					// get deck information
					deck.updateDeckInfo(getContext(), null);

					val.put("name", deck.getTitle());
					val.put("path", deck.getFilePath());
					val.put("is_deck", deck.isDeck() ? 1 : 0);
					val.put("reguration", deck.getRegulation().name);
					// Stores the file's modification time in milliseconds, or 0 if the file cannot
					// be read.
					val.put("last_update", new File(deck.getFilePath()).lastModified());
					deck.setDeckDB(val);
					info.add(val);
				} catch (Exception e) {
					// ignore error
				}
			}
		}
	}
}

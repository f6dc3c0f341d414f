/*
 * Lets the user tick which of 47 region entries are enabled, and saves the selection in two
 * places. One is the default shared preferences under "region_0" to "region_46". The other is the
 * region_flag column of tournament_table in tournament.db, with rows matched by the names in
 * R.array.region_array. onCreateDialog loads the current flags, the multi-choice listener keeps
 * the flags and a running count in step, and the OK button writes everything out and notifies the
 * controller tagged "MANAGER". An empty selection is refused with a toast and nothing is written.
 */
package net.dorrevio.archangel.android.utool.library.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.control.UToolApplication;
import net.dorrevio.archangel.android.utool.library.data.SimpleHelper;

public class InputRegionDialog extends DialogFragment {
    /**
     * Holds one checked flag per entry. The same array is handed to setMultiChoiceItems, so it
     * supplies the initial ticks and is what the OK handler reads back.
     */
    private boolean[] checkRegionList;
    private String[] regionList;
    /**
     * Counts the checked entries, so OK can reject an empty selection without rescanning the
     * flags.
     */
    private int mCount;

    public static InputRegionDialog newInstance() {
        return new InputRegionDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.region_title);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UToolApplication.getInstance());
        regionList = getResources().getStringArray(R.array.region_array);
        checkRegionList = new boolean[47];
        mCount = 0;
        for (int i = 0; i < 47; i++) {
            // An entry never saved before counts as checked, so on first use all 47 start ticked
            // and mCount is 47.
            checkRegionList[i] = pref.getBoolean("region_" + i, true);
            if (checkRegionList[i]) {
                mCount++;
            }
        }

        builder.setMultiChoiceItems(R.array.region_array, checkRegionList, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The flag is written here as well as in the widget, so the array the OK handler
                // saves matches what the user sees.
                checkRegionList[which] = isChecked;
                if (isChecked) {
                    mCount++;
                }
                else {
                    mCount--;
                }
            }
        });
        builder.setPositiveButton(R.string.region_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With nothing checked, only the toast appears. The dialog still closes, because
                // an AlertDialog button dismisses it after its listener runs.
                if (mCount == 0) {
                    Toast.makeText(getActivity(), R.string.region_dialog_noting, Toast.LENGTH_SHORT).show();
                }
                else {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UToolApplication.getInstance());
                    SharedPreferences.Editor editor = pref.edit();

                    SimpleHelper helper = null;
                    SQLiteDatabase db = null;
                    boolean isSuccess = false;
                    try {
                        helper = new SimpleHelper(UToolApplication.getInstance(), "tournament.db");
                        db = helper.getWritableDatabase();
                        // This reference is released in the finally block together with
                        // endTransaction.
                        db.acquireReference();

                        // All 47 row updates run in one transaction, so an exception part way
                        // through rolls every row back. The preference editor, however, is
                        // committed in finally, so entries already put before the exception are
                        // still written to preferences.
                        db.beginTransaction();
                        for (int i = 0; i < 47; i++) {
                            boolean checked = checkRegionList[i];
                            editor.putBoolean("region_" + i, checked);
                            ContentValues value = new ContentValues();
                            value.put("region_flag", checked ? 1 : 0);
                            db.update("tournament_table", value, "todohuken=?", new String[]{regionList[i]});                            
                        }
                        db.setTransactionSuccessful();
                        // This is reached only when the loop finished without throwing. An
                        // exception propagates after the finally block, and then no event is sent.
                        isSuccess = true;
                    }
                    finally {
                        if (db != null) {
                            // endTransaction commits only when setTransactionSuccessful has run;
                            // otherwise it rolls back.
                            db.endTransaction();
                            db.releaseReference();
                        }
                        if (helper != null) {
                            helper.close();
                        }
                        editor.commit();
                    }

                    // TOURNAMENT_REGION_CHANGED is sent only after the transaction was marked successful.
                    if (isSuccess) {
                        CardGameControllerFragment controller = (CardGameControllerFragment) getFragmentManager().findFragmentByTag("MANAGER");
                        if (controller != null) {
                            controller.sendEvent(CardEvent.TOURNAMENT_REGION_CHANGED, null, null);
                        }
                    }
                }
            }
        });

        return builder.create();
    }
}

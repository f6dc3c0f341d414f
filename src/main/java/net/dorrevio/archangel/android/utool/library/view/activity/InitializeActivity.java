/*
 * Starts the app: it prepares card data, then hands off to another screen. When its Intent data
 * names a deck file, it reads that deck and opens it for editing in the card list. Otherwise it
 * opens SelectActionActivity. If an editable deck is already being edited, DeckOverrideDialog
 * first asks whether to replace it. The deck just read is kept in the static mDeck so the dialog
 * can reach it.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;

import net.dorrevio.archangel.android.utool.library.control.UToolApplication;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.CardInfoDatabaseHelper;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.data.Deck;

public class InitializeActivity
extends Activity {
    
    private static final String TAG = "InitializeActivity";
    private static final boolean DEBUG = true;
    
    private DeckOverrideDialog mDialog;
    
    /**
     * Deck read from the most recently opened file, or null; it is static so the nested dialog
     * class can use it, and every onCreate overwrites it.
     */
    private static Deck mDeck;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UtoolLog.LogI(DEBUG, TAG, "start onCreate");
        
        super.onCreate(savedInstanceState);
        
        
        // Card data is prepared here only when download is not supported; a failed database update
        // is printed and start-up continues.
        if (!UToolApplication.isDownloadSupport()) {
            try {
                if (CardInfoTable.isUpdateDatabace(this)) {
                    CardInfoDatabaseHelper.initializeDataBace(this);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            CardInfoTable.RegulationList.getRegulationList(this);
        }
        
        Intent intent = getIntent();
        // Intent data is optional; a missing Intent, Uri or path all lead to no deck and to the
        // action screen.
        Uri uri = intent!=null ? intent.getData() : null;
        String path = uri!=null ? uri.getPath() : null;
        
        Deck deck = null;
        if (path != null) {
            deck = Deck.readDeckFile(this, path);
        }
        mDeck = deck;
        
        if (deck != null) {
            Deck now_deck = Deck.getEditDeck();
            // Only an editable deck in progress triggers the question; a non-editable deck, or
            // none, is replaced without asking.
            if (now_deck != null && now_deck.isEditable()) {
                mDialog = new DeckOverrideDialog();
                mDialog.show(getFragmentManager(), DECKOVERRIDE_DIALOG);
            } else {
                Deck.startLoadDeck(this, deck);
                
                Intent finish_intent = new Intent(this, ShowCardListActivity.class);
                finish_intent.setAction("android.intent.action.DELETE");
                finish_intent.addCategory("android.intent.category.DEFAULT");
                sendBroadcast(finish_intent);
                
                Intent listIntent = new Intent(this, ShowCardListActivity.class);
                
                // The regulation is read after startLoadDeck has made the new deck the edit deck,
                // and the card list opens editable.
                listIntent.putExtra("REGULATION", Deck.getEditDeck().getRegulation().id);
                listIntent.putExtra("IS_EDITABLE", true);
                startActivity(listIntent);
                
                finish();
            }
        } else {

           Intent listIntent = new Intent(this, SelectActionActivity.class);
            
            startActivity(listIntent);
            finish();
        }
        
        
        
        UtoolLog.LogI(DEBUG, TAG, "end   onCreate");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen while the question is open dismisses it and finishes, so the choice
        // is dropped rather than kept.
        if (mDialog != null) {
            mDialog.onDismiss(mDialog.getDialog());
            mDialog = null;
            finish();
        }
    }
    
    public static final String  DECKOVERRIDE_DIALOG = "deckoverride_dialog";
    public static class DeckOverrideDialog extends DialogFragment {

        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = "現在編集中のデッキがあります。\n"
                    + "新しいデッキを開きますか？\n（以前編集していたデータは削除されます。）";
                    
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("デッキ編集中です");
            builder.setMessage(message);
            builder.setPositiveButton("新しくデッキを開く", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // With a null mDeck the button only closes the dialog, and nothing is loaded.
                    if (mDeck != null) {
                        Deck.startLoadDeck(getActivity(), mDeck);
                        
                        Intent listIntent = new Intent(getActivity(), ShowCardListActivity.class);
                        
                        listIntent.putExtra("REGULATION", Deck.getEditDeck().getRegulation().id);
                        listIntent.putExtra("IS_EDITABLE", true);
                        startActivity(listIntent);
                        getActivity().finish();
                    }
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling keeps the deck currently being edited and closes the start-up
                    // screen.
                    getActivity().finish();
                }
            });
            
            Dialog dialog = builder.create();
            return dialog;
        }
        
        @Override
        public void onCancel(DialogInterface dialog) {
            // Dismissing with back or an outside touch counts as a cancel and also closes the
            // screen.
            getActivity().finish();
            super.onCancel(dialog);
        }
    }
}

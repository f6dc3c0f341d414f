/*
 * Shows one deck and lets the user copy, rename or delete it through the options menu. The deck
 * shown does not travel in the Intent. It lives in the static edit deck, which startActivity sets
 * before launching and which the saved-state methods write out and rebuild. Menu items only open
 * dialogs. Their results come back later through onStateChange, which the controller fragment
 * calls because onCreate registers this activity for text-edit and dialog-select events. Copy and
 * rename both end by opening a new detail screen on the new deck, finishing this one and
 * refreshing the deck list.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.view.dialog.TextImpotDialog;
import net.dorrevio.archangel.android.utool.library.view.dialog.YesNoDialogDialog;

public class DeckDetailActivity extends Activity implements CardGameControllerFragment.CardStateChangeListener {

    private static final String TAG = "DeckDetailActivity";
    private static final boolean DEBUG = true;
    
    private static final String RENAME_DIALOG_TAG = "rename_name_input";
    private static final String COPY_DIALOG_TAG = "copy_name_input";
    private static final String DELETE_DIALOG_TAG = "delete_dialog";
    
    protected static final int TYPE_DECK_LIST = 0;
    
    /**
     * Supplies the layout and menu resource ids for this screen.
     */
    private CardGameInfo.DeckDetailActivityInfo mInfo;
    private CardGameControllerFragment mController;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UtoolLog.LogI(DEBUG, TAG, "start onCreate");
        
        super.onCreate(savedInstanceState);
        FragmentManager fm = getFragmentManager();
        mInfo = CardGameInfo.getDeckDetailActivityInfo();
        // The fragment manager is handed to mInfo before setContentView, so it is already in place
        // when the layout is inflated.
        mInfo.setFragmentController(fm);
        
        setContentView(mInfo.getContentView());
        // If no fragment has the tag "MANAGER", no listener is registered and none of the dialog
        // results below reach onStateChange.
        mController = (CardGameControllerFragment) fm.findFragmentByTag("MANAGER");
        
        if (mController != null) {
            // 7: deck name input result, 16: yes/no dialog result
            mController.addEventListener(CardEvent.FINISH_TEXT_EDIT, this);
            mController.addEventListener(CardEvent.DIALOG_SELECT, this);
        }
        
        UtoolLog.LogI(DEBUG, TAG, "end   onCreate");
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the controller from calling back into this activity once it is destroyed; skipped
        // when onCreate found no controller.
        if (mController != null) {
            mController.clearEventListner();
        }
    }

    
    public static void startActivity(Context context, Deck deck) {
        // Makes the deck's regulation the default, then stores the deck as the shared edit deck
        // that the new screen reads through Deck.getEditDeck.
        CardInfoTable.RegulationList.setDefaultRegulation(context, deck.getRegulation().id);
        Deck.setEditDeck(deck);
        
        Intent intent = new Intent(context, DeckDetailActivity.class);
        context.startActivity(intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // TYPE_DECK_LIST selects which menu resource mInfo returns.
        getMenuInflater().inflate(mInfo.getMenuView(TYPE_DECK_LIST), menu);
        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // The same tag is given as the fragment tag and as the "tag" argument; onStateChange
        // compares msg with these constants to tell a copy from a rename, so the two must stay
        // distinct.
        if (item.getItemId() == R.id.copy_menu) {
            TextImpotDialog newFragment = new TextImpotDialog();
            Bundle bundle = new Bundle();
            bundle.putString("title", "複製先のデッキ名を入力して下さい");
            bundle.putString("tag", COPY_DIALOG_TAG);
            newFragment.setArguments(bundle);
            newFragment.show(getFragmentManager(), COPY_DIALOG_TAG);
        } else if (item.getItemId() == R.id.change_name_menu) {
            TextImpotDialog newFragment = new TextImpotDialog();
            Bundle bundle = new Bundle();
            bundle.putString("title", "変更後のデッキ名を入力して下さい");
            bundle.putString("tag", RENAME_DIALOG_TAG);
            newFragment.setArguments(bundle);
            newFragment.show(getFragmentManager(), RENAME_DIALOG_TAG);
        } else if (item.getItemId() == R.id.delete_menu) {
            // createDialog may return null, in which case no dialog is shown and nothing can be
            // deleted.
            YesNoDialogDialog newFragment = YesNoDialogDialog.createDialog(DELETE_DIALOG_TAG,
                    getResources().getString(R.string.deck_delete_dialog_title),
                    getResources().getString(R.string.deck_delete_dialog_message),
                    getResources().getString(R.string.deck_delete_dialog_ok),
                    getResources().getString(R.string.deck_delete_dialog_ng)
                    );
            if (newFragment != null) {
                newFragment.show(getFragmentManager(), DELETE_DIALOG_TAG);
            }
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the current edit deck into the bundle so that onRestoreInstanceState can rebuild
        // it after the process is ended in the background.
        Deck deck = Deck.getEditDeck();
        Deck.onSaveInstanceState(deck, outState);
    }

    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A new deck from CardGameInfo is filled from the bundle and made the edit deck again,
        // restoring what onSaveInstanceState wrote.
        Deck deck = CardGameInfo.createDeck();
        Deck.onRestoreInstanceState(deck, savedInstanceState);
        Deck.setEditDeck(deck);
    }

    @Override
    public void onStateChange(int eventID, String msg, Object obj) {
                
        // For a text-edit result, obj holds the typed name and msg holds the tag of the dialog
        // that produced it.
        if (eventID == CardEvent.FINISH_TEXT_EDIT) {
            String name = (String)obj;
            // Target file is deck path + name + "." + extension. For name "A" and extension "x" it
            // is "<deckpath>A.x". An existing file rejects the name, so no deck is overwritten, and
            // so does a path separator, which would leave the deck folder.
            File file = new File(CardGameInfo.getDeckPath() + name + "." + CardGameInfo.getExtension());
            Deck deck;
            if (file.exists() || name.contains(File.separator)) {
                Toast.makeText(this, R.string.ng_new_deck_name,
                        Toast.LENGTH_LONG).show();
            } else if (msg.equals(COPY_DIALOG_TAG)) {
               
                // A copy leaves the original deck in place; on success the copy is opened in a new
                // detail screen and this one closes.
                deck = Deck.copyDeck(this,Deck.getEditDeck(),file,name);
                if (deck == null) {
                    // The name could not be written as a file.
                    Toast.makeText(this, R.string.ng_new_deck_name, Toast.LENGTH_LONG).show();
                    return;
                }
                startActivity(this, deck);
                finish();
                SelectDeckActivity.changeList();
            } else if (msg.equals(RENAME_DIALOG_TAG)) {
                // A rename is a copy to the new file followed by removing the old deck, so the old
                // deck is removed only once the copy has succeeded.
                deck = Deck.copyDeck(this,Deck.getEditDeck(),file,name);
                if (deck == null) {
                    // The name could not be written as a file, so the deck is kept as it is.
                    Toast.makeText(this, R.string.ng_new_deck_name, Toast.LENGTH_LONG).show();
                    return;
                }
                Deck.removeDeck(this, Deck.getEditDeck());
                startActivity(this, deck);
                finish();
                SelectDeckActivity.changeList();
            }
            
        } else if (eventID == CardEvent.DIALOG_SELECT) {
            // Every dialog-select event is taken as the delete confirmation. Only an OK answer
            // removes the edit deck, refreshes the list and closes the screen, and a null edit
            // deck does nothing.
            if (YesNoDialogDialog.getSelectOK(obj)) {
                Deck deck = Deck.getEditDeck();
                if (deck != null) {
                    Deck.removeDeck(this, deck);
                    SelectDeckActivity.changeList();
                    finish();
                }
            }
        }
    }
}

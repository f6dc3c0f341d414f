/*
 * Lets the user pick a count from 0 to 4 for one card in a list dialog, then reports the choice to
 * the controller fragment registered under the "MANAGER" tag. The caller passes the card name and
 * number in the arguments under CARD_NAME and CARD_NO. The name becomes the title, and the number
 * goes back unchanged with the chosen count as CHANGE_DECK_COUNT_FINISH.
 */
package net.dorrevio.archangel.android.utool.library.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;

public class CardCountImputDialog extends DialogFragment {
    public static final String CARD_NO = "card_no";
    public static final String CARD_NAME = "card_name";

    /**
     * Holds the card number read from the arguments in onCreateDialog, to be sent back with the
     * choice. It stays null when no arguments were given.
     */
    protected String mCardNo;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String name = "";
        Bundle bundle = getArguments();
        if ((bundle != null) && !bundle.isEmpty()) {
            name = bundle.getString(CARD_NAME, "");
            mCardNo = bundle.getString(CARD_NO, "");
        }        

        // Each item's position equals the count it shows, so the listener sends which directly:
        // tapping the third entry sends 2.
        final String[] list = new String[] {
            "0枚",
            "1枚",
            "2枚",
            "3枚",
            "4枚"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(name);
        builder.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The controller is looked up at click time rather than held in a field. If no
                // fragment carries the tag, the choice is dropped and nothing is sent.
                CardGameControllerFragment controller = (CardGameControllerFragment) getFragmentManager().findFragmentByTag("MANAGER");
                if (controller != null) {
                    controller.sendEvent(CardEvent.CHANGE_DECK_COUNT_FINISH, mCardNo, new Integer(which));
                    // Choosing zero also sends INVALID_DATA, and always after CHANGE_DECK_COUNT_FINISH.
                    if (which == 0) {
                        controller.sendEvent(CardEvent.INVALID_DATA, null, null);
                    }
                }                
            }
        });
        
        return builder.create();
    }
}

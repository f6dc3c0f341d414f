/*
 * Builds a list dialog for one card. The first item toggles whether the card is the deck's yome,
 * and the next five items set its deck count from 0 to 4. The card name, number and current yome
 * come from the fragment arguments. A tap looks up the controller fragment tagged "MANAGER" and
 * reports the choice through sendEvent, so a tap does nothing when that fragment is absent.
 */
package net.dorrevio.archangel.android.utool.vanguald.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.vanguald.data.VGDeck;

public class VGCardCountInputDialog extends DialogFragment {
	public static final String CARD_NAME = "card_name";
	public static final String CARD_NO = "card_no";
	public static final String CARD_YOME = "yome";
	
	/**
	 * Starts empty so the equality checks below still work when no arguments were given.
	 */
	protected String mCardNo = "";
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String name = "";
		String yome = "";
		String[] item;
		Bundle args = getArguments(); 
		if(args != null && !args.isEmpty()) {
			name = args.getString(CARD_NAME, "");
			mCardNo = args.getString(CARD_NO, "");
			yome = args.getString(CARD_YOME, "");
		}
		// With no arguments both values are empty and therefore equal, so the first label offered
		// is the one used for an existing yome.
		if(mCardNo.equals(yome)) {
			String[] itemtmp =  {"お気に入りを解除する",
	        		"0枚", "1枚", "2枚", "3枚", "4枚"};
			item = itemtmp;
		}else {
			String[] itemtmp =  {"お気に入りにする",
	        		"0枚", "1枚", "2枚", "3枚", "4枚"};
			item = itemtmp;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(name)
				.setItems(item, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CardGameControllerFragment controller = (CardGameControllerFragment)getFragmentManager().
								findFragmentByTag("MANAGER");
						if(controller != null) {
							// Count items map to which - 1, so tapping the third item (which 2)
							// sends a count of 1.
							if(which != 0) {
								controller.sendEvent(CardEvent.CHANGE_DECK_COUNT_FINISH, mCardNo, new Integer(which - 1));
								// Choosing 0 copies also sends INVALID_DATA, after CHANGE_DECK_COUNT_FINISH.
								if(which == 1) {
									controller.sendEvent(CardEvent.INVALID_DATA, null, null);
								}
							}else {
								// The toggle compares against the edit deck's yome at tap time,
								// not the yome passed in the arguments.
								VGDeck deck = (VGDeck) VGDeck.getEditDeck(); 
								if(mCardNo.equals(deck.getYome())) {
									deck.setYome("");
								}else {
									deck.setYome(mCardNo);
								}
								controller.sendEvent(CardEvent.INVALID_DATA, null, null);
							}
						}
					}	
				});
		
		return builder.create();
	}
}

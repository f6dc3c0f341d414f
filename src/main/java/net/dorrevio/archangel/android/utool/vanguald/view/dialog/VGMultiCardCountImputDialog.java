/*
 * Shows a number picker dialog that sets how many copies of one card the edit deck holds, plus a
 * negative button that toggles the card as the deck's yome. The picker starts at the "card_count"
 * argument and is bounded by 0 and "card_max". Each change is written into mCount. OK then sends
 * that value with CHANGE_DECK_COUNT_FINISH to the controller fragment tagged "MANAGER". Closing
 * the dialog without a button sends nothing.
 */
package net.dorrevio.archangel.android.utool.vanguald.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.vanguald.data.VGDeck;

public class VGMultiCardCountImputDialog extends DialogFragment {
	public static final String CARD_NAME = "card_name";
	public static final String CARD_NO = "card_no";
	
	/**
	 * Holds the picker's current value between onValueChange and the OK handler.
	 */
	protected int mCount;
	protected String mCardNo;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String name = "";
		String yome = "";
		Bundle args = getArguments(); 
		if(args != null && !args.isEmpty()) {
			name = args.getString(CARD_NAME, "");
			mCardNo = args.getString(CARD_NO, "");
			yome = args.getString("yome", "");
			mCount = args.getInt("card_count", 0);
		}
		NumberPicker picker = new NumberPicker(getActivity());
		picker.setMinValue(0);
		// When "card_max" is absent the maximum is 0, so the picker offers only 0.
		picker.setMaxValue(args.getInt("card_max", 0));
		picker.setValue(mCount);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Keeps mCount in step with the picker so OK sends the last value shown. For
				// example, starting at 2 and scrolling to 3 sends 3.
				mCount = newVal;
			}
		});
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(name)
				.setView(picker);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CardGameControllerFragment controller = (CardGameControllerFragment)getFragmentManager().
								findFragmentByTag("MANAGER");
						if(controller != null) {
								controller.sendEvent(CardEvent.CHANGE_DECK_COUNT_FINISH, mCardNo, new Integer(mCount));
						}
					}
				});
				// The label is chosen from the yome argument, but the click handler compares
				// against the edit deck's yome at the moment of the tap.
				builder.setNegativeButton(mCardNo.equals(yome) ? "お気に入りを解除する":"お気に入りにする", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CardGameControllerFragment controller = (CardGameControllerFragment)getFragmentManager().
								findFragmentByTag("MANAGER");
						VGDeck deck = (VGDeck) VGDeck.getEditDeck(); 
						if(mCardNo.equals(deck.getYome())) {
							deck.setYome("");
						}else {
							deck.setYome(mCardNo);
						}
						// INVALID_DATA is sent only after the yome has changed.
						controller.sendEvent(CardEvent.INVALID_DATA, null, null);
					}
				});
		
		return builder.create();
	}
}

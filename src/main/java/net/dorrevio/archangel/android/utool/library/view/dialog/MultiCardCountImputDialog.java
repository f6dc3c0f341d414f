/*
 * Does the same job as the list-based count dialog, but with a NumberPicker running from 0 to
 * CARD_MAX and starting at CARD_COUNT, so counts above four can be chosen. The picker listener
 * keeps mCount current. OK sends that count with the card number to the controller tagged
 * "MANAGER". Back or an outside tap sends nothing, because only the positive button has a
 * listener.
 */
package net.dorrevio.archangel.android.utool.library.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;

public class MultiCardCountImputDialog extends DialogFragment {
    public static final String CARD_NO = "card_no";
    public static final String CARD_NAME = "card_name";
    public static final String CARD_COUNT = "card_count";
    public static final String CARD_MAX = "card_max";

    /**
     * Holds the card number from the arguments, sent back unchanged. It stays null when the
     * arguments are missing or empty.
     */
    protected String mCardNo;
    /**
     * Holds the value the picker shows. It starts from CARD_COUNT and is replaced on every change,
     * so OK always sends what is on screen.
     */
    protected int mCount;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String name = "";
        // An empty Bundle stands in for missing arguments, so the getInt calls below still run and
        // give a picker from 0 to 0.
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        if ((bundle != null) && !bundle.isEmpty()) {
            name = bundle.getString(CARD_NAME, "");
            mCardNo = bundle.getString(CARD_NO, "");
        }

        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        // A missing or zero CARD_MAX leaves a single-value picker fixed at 0, which makes OK send
        // 0 and then INVALID_DATA.
        picker.setMaxValue(bundle.getInt(CARD_MAX, 0));
        // mCount takes CARD_COUNT directly, so pressing OK without touching the picker sends that
        // starting count.
        mCount = bundle.getInt(CARD_COUNT, 0);
        picker.setValue(mCount);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mCount = newVal;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(name);
        builder.setView(picker);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CardGameControllerFragment controller = (CardGameControllerFragment) getFragmentManager().findFragmentByTag("MANAGER");
                if (controller != null) {
                    controller.sendEvent(CardEvent.CHANGE_DECK_COUNT_FINISH, mCardNo, new Integer(mCount));
                    // A count of zero also sends INVALID_DATA, after CHANGE_DECK_COUNT_FINISH.
                    if (mCount == 0) {
                        controller.sendEvent(CardEvent.INVALID_DATA, null, null);
                    }
                }
            }
        });

        return builder.create();
    }
}

/*
 * Shows a fixed confirmation with a positive and a negative button. Each button looks up the
 * controller fragment tagged "MANAGER" at click time and sends it a single event.
 */
package net.dorrevio.archangel.android.utool.library.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;

/**
 * Both answers reach the controller as FINISH_ACTIVITY and are told apart by the "save" or "nosave"
 * argument. Closing with back sends nothing.
 */
public class SaveorNoSaveDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String dialogMessage = "現在編集中のデッキは更新されています。\nデッキ情報を保存しますか？";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("保存確認");
        builder.setMessage(dialogMessage);
        builder.setPositiveButton("反映する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The lookup happens on each tap. If the controller is absent at that moment, the
                // answer is lost even though the dialog still closes.
                CardGameControllerFragment controller = (CardGameControllerFragment) getFragmentManager().findFragmentByTag("MANAGER");
                if (controller != null) {
                    // The controller gets only this string to tell the two answers apart, so
                    // "save" and "nosave" must stay distinct whenever either literal is changed.
                    controller.sendEvent(CardEvent.FINISH_ACTIVITY, "save", null);
                }               
            }
        });
        builder.setNegativeButton("反映しない", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CardGameControllerFragment controller = (CardGameControllerFragment) getFragmentManager().findFragmentByTag("MANAGER");
                if (controller != null) {
                    controller.sendEvent(CardEvent.FINISH_ACTIVITY, "nosave", null);
                }
            }
        });

        return builder.create();
    }
}

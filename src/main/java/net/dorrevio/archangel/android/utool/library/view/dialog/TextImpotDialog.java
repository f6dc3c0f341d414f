/*
 * Asks for a piece of text in an EditText prefilled from the arguments, which also set the title
 * and input type. On OK it sends FINISH_TEXT_EDIT with a caller-chosen tag to the controller
 * tagged "MANAGER", so one controller can tell several text prompts apart. The soft keyboard is
 * requested twice: through the window's input mode in onCreateDialog, and explicitly in onResume.
 */
package net.dorrevio.archangel.android.utool.library.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;

public class TextImpotDialog extends DialogFragment {
    public static final String TEXT_TITLE = "title";
    public static final String TEXT_IMPUTED = "input";
    public static final String TEXT_KEYBOARD_TYPE = "key_type";
    public static final String TEXT_FINISH_TAG = "tag";

    /**
     * The field is created in onCreateDialog and cleared after OK. Both the OK listener and
     * onResume check it for null before use.
     */
    protected EditText mEdit;
    /**
     * Holds the tag from TEXT_FINISH_TAG, sent back unchanged so the receiver knows which prompt
     * finished. It is null when no arguments were given.
     */
    protected String mTag;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = "";
        String input = "";
        int    inputType = InputType.TYPE_CLASS_TEXT;
        Bundle bundle = getArguments();
        if ((bundle != null) && !bundle.isEmpty()) {
            title = bundle.getString(TEXT_TITLE, "");
            input = bundle.getString(TEXT_IMPUTED, "");
            mTag  = bundle.getString(TEXT_FINISH_TAG, "");
            // This value is an InputType flag combination such as InputType.TYPE_CLASS_NUMBER, and
            // plain text is the default.
            inputType = bundle.getInt(TEXT_KEYBOARD_TYPE, InputType.TYPE_CLASS_TEXT);
        }

        mEdit = new EditText(getActivity());
        mEdit.setText(input);
        mEdit.setInputType(inputType);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setView(mEdit);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mEdit != null) {
                    CardGameControllerFragment controller = (CardGameControllerFragment) getFragmentManager().findFragmentByTag("MANAGER");
                    if (controller != null) {
                        // The text is sent exactly as typed, with no trimming, so an empty field
                        // sends an empty string.
                        controller.sendEvent(CardEvent.FINISH_TEXT_EDIT, mTag, mEdit.getText().toString());
                    }
                }
                // Clearing the field after OK means a later onResume on this instance no longer
                // requests the keyboard.
                mEdit = null;
            }
        });

        Dialog dialog = builder.create();
        // Asks for the keyboard as soon as the window shows, without waiting for the user to touch
        // the field.
        dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

    @Override
    public void onResume() {
       super.onResume();

        if (mEdit != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Requests the keyboard again whenever the fragment resumes while the field still
            // exists, for example after returning from another app.
            inputMethodManager.showSoftInput(mEdit, 0);
        }
    }
}

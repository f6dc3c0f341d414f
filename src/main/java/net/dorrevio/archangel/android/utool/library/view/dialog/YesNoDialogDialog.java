/*
 * Builds a two-button alert dialog from the texts that createDialog stores in the fragment
 * arguments. It reports the user's choice to the fragment registered under the tag "MANAGER" as a
 * DIALOG_SELECT event. The event carries the caller's tag and 1 for the positive button or 0 for
 * the negative one. getSelectOK turns that value back into a boolean. onCreateDialog reads
 * everything from getArguments, so the fragment must be built through createDialog or given the
 * same keys.
 */
package net.dorrevio.archangel.android.utool.library.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;

public class YesNoDialogDialog extends DialogFragment{
	protected static final String TEXT_TITLE = "title";
	protected static final String TEXT_MESSAGE = "message";
	protected static final String TEXT_TAG = "tag";
	protected static final String TEXT_OK = "ok";
	protected static final String TEXT_NG = "ng";
	
	protected String mTag;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String title = "";
		String message = "";
		String ok = "";
		String ng = "";
		
		Bundle data = getArguments();
		// With no arguments or an empty bundle, all four texts stay empty and mTag stays null. The
		// "OK" and "NG" defaults apply only when a non-empty bundle lacks those keys or holds null
		// for them.
		if(data != null && !data.isEmpty()){
			title = data.getString(TEXT_TITLE, "");
			message = data.getString(TEXT_MESSAGE, "");
			mTag = data.getString(TEXT_TAG, "");
			ok = data.getString(TEXT_OK, "OK");
			ng = data.getString(TEXT_NG, "NG");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CardGameControllerFragment controller = 
						(CardGameControllerFragment) getFragmentManager().findFragmentByTag("MANAGER");
				// If no fragment is registered as "MANAGER", the click is dropped without any
				// event.
				if(controller != null)
					controller.sendEvent(CardEvent.DIALOG_SELECT, mTag, 1);
			}
		});
		builder.setNegativeButton(ng, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CardGameControllerFragment controller = 
						(CardGameControllerFragment) getFragmentManager().findFragmentByTag("MANAGER");
				if(controller != null)
					controller.sendEvent(CardEvent.DIALOG_SELECT, mTag, 0);
			}
		});
		return builder.create();
	}

	/**
	 * Returns true only for an Integer equal to 1, as sent by the positive button. A 0 from the
	 * negative button, null, or any other type gives false.
	 */
	public static boolean getSelectOK(Object obj){
		boolean ret = false;
		if(obj != null && obj instanceof Integer){
			int i = (Integer) obj;
			if(i == 1){
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Null texts fall back when the dialog is built, because Bundle.getString with a default
	 * returns the default for a null value. A null ok shows "OK", and a null title shows "".
	 */
	public static YesNoDialogDialog createDialog(String tag, String title, String message, String ok, String ng){
		YesNoDialogDialog fragment = new YesNoDialogDialog();
		Bundle arg = new Bundle();
		arg.putString(TEXT_TITLE, title);
		arg.putString(TEXT_MESSAGE, message);
		arg.putString(TEXT_TAG, tag);
		arg.putString(TEXT_OK, ok);
		arg.putString(TEXT_NG, ng);
		fragment.setArguments(arg);
		return fragment;
	}
}

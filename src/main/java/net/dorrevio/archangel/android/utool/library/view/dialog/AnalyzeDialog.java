/*
 * Shows a read-only alert with a fixed title and one OK button. getInstance stores the message
 * text in the fragment arguments under the "analyze" key, and onCreateDialog reads it back as the
 * message.
 */
package net.dorrevio.archangel.android.utool.library.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class AnalyzeDialog extends DialogFragment {
    private static final String ANALYZE = "analyze";
    
    /**
     * The text goes into the arguments Bundle rather than a field, so the framework restores it
     * when it recreates the fragment.
     */
    public static AnalyzeDialog getInstance(String analyze) {
        AnalyzeDialog dialog= new AnalyzeDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ANALYZE, analyze);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("分析結果");
        // A fixed fallback message appears when the key is absent or holds null.
        builder.setMessage(bundle.getString(ANALYZE, "分析に失敗"));
        builder.setPositiveButton("OK", null);
        return builder.create();
    }
}

/*
 * Shows the stored details of one tournament row, read by _id from tournament_table in
 * tournament.db. Its buttons share the details as text, toggle a "goto" mark, open the shop detail
 * screen and open the tournament URL. newInstance writes the id and a shop-button flag into the
 * arguments; onCreateDialog calls initializeView, which loads a TournamentInfo, fills the layout
 * and wires the buttons. mDialog, mDialogInfo and mGotoButton are kept so click handlers can
 * update or close the dialog, and myDismiss clears them. When the id is missing or no row matches,
 * onCreateDialog returns null instead of a dialog.
 */
package net.dorrevio.archangel.android.utool.library.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.data.SimpleHelper;
import net.dorrevio.archangel.android.utool.library.data.TournamentInfo;
import net.dorrevio.archangel.android.utool.library.view.activity.ShopDetailActivity;

public class TournamentDetailDialog extends DialogFragment {
    private static final String TOURNAMENT_ID = "tournament_id";
    private static final String SHOW_SHOP_LINK = "show_shop_link";

    /**
     * Holds the row loaded in initializeView. Every click handler reads it, so it is set before
     * any button is wired.
     */
    private TournamentInfo mInfo;
    /**
     * Holds the dialog created in onCreateDialog. The star handler checks it to ignore taps after
     * closing, and myDismiss sets it back to null.
     */
    private Dialog mDialog;
    /**
     * Records whether the tournament is currently marked. setDialogInfoText refreshes it from
     * storage, and it decides whether the next star tap adds or removes the mark.
     */
    private boolean mIsGoto = false;
    private TextView mDialogInfo;
    private ImageButton mGotoButton;
    /**
     * Read from the arguments. When false, the shop button is hidden and gets no listener.
     */
    private boolean mShowShopLink = true;
    
    /**
     * A caller's Bundle is reused and the two keys are written into it, so any other extras it
     * carries become arguments too. A null bundle is replaced by a new one.
     */
    public static TournamentDetailDialog newInstance(long _id, Bundle bundle, boolean showShopLink) {
        Bundle myBundle = bundle;
        if (myBundle == null) {
            myBundle = new Bundle();
        }
        myBundle.putLong(TOURNAMENT_ID, _id);
        myBundle.putBoolean(SHOW_SHOP_LINK, showShopLink);
        
        TournamentDetailDialog dialog = new TournamentDetailDialog();
        dialog.setArguments(myBundle);
        return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tournment_detail);

        Dialog dialog = null;
        // savedInstanceState is passed in so initializeView checks it first and falls back to the
        // arguments when it lacks the id.
        View v = initializeView(savedInstanceState);
        if (v != null) {
            builder.setView(v);
            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    myDismiss();              
                }
            });
    
            // The dialog is kept in mDialog so later taps can check isShowing and myDismiss can
            // close it.
            mDialog = builder.create();
            dialog = mDialog;
        }

        // The result stays null when initializeView returned null, that is, when there is no id or
        // no matching row.
        return dialog;
    }

    /**
     * Does all database reading before inflating anything, and returns null without a layout when
     * the id or the row is missing.
     */
    private View initializeView(Bundle bundle) {
        Bundle myBundle = bundle;
        // A restored state carries no tournament id, so fall back to the arguments
        if (myBundle == null || !myBundle.containsKey(TOURNAMENT_ID)) {
            myBundle = getArguments();
        }
        
        // -1 marks a missing id, so an id actually stored as -1 also produces no view.
        long tournamentID = myBundle.getLong(TOURNAMENT_ID, -1);
        mShowShopLink = myBundle.getBoolean(SHOW_SHOP_LINK, true);
            
        if (tournamentID == -1) {
            return null;
        }

        SimpleHelper helper = null;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            mInfo = null;
            helper = new SimpleHelper(getActivity(), "tournament.db");
            db = helper.getReadableDatabase();
            db.acquireReference();
            
            c = db.query("tournament_table",
                         TournamentInfo.TOURNAMENT_DETAIL_PROJECTION,
                         "_id=" + tournamentID,
                         null,
                         null,
                         null,
                         null);
            // moveToFirst returns false on an empty cursor; the count check below is what decides
            // whether a row exists. When several rows match, only the first is read.
            c.moveToFirst();
            if (c.getCount() > 0) {
                mInfo = new TournamentInfo(c, TournamentInfo.DETAIL_INFO);
            }  
        }
        finally {
            if (c != null) {
                // The cursor is closed before the database reference is released, because it reads
                // from that database.
                c.close();
            }
            if (db != null) {
                db.releaseReference();
            }
            if (helper != null) {
                helper.close();
            }
        }

        // This also covers a query that found no row, since mInfo was reset to null before the
        // query ran.
        if (mInfo == null) {
            return null;
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_tournament_detail, null);

        TextView tv = (TextView) view.findViewById(R.id.dialog_info);
        mDialogInfo = tv;
        // This call has to follow the assignment of mDialogInfo, and it also sets mIsGoto from
        // storage.
        setDialogInfoText();

        tv = (TextView) view.findViewById(R.id.dialog_time);
        if (tv != null) {
            StringBuilder builder = new StringBuilder("開催日時：\n");
            builder.append("　").append(mInfo.dateListString).append("\n");
            builder.append("　").append(mInfo.time);
            // dateListString may carry font colour tags, which Html.fromHtml renders as colour
            // here; the share handler removes them for plain text.
            tv.setText(Html.fromHtml(builder.toString()));
        }

        tv = (TextView) view.findViewById(R.id.dialog_tournament_name);
        if (tv != null) {
            StringBuilder builder = new StringBuilder("大会名：\n");
            builder.append("　").append(mInfo.title);
            tv.setText(builder.toString());
        }

        tv = (TextView) view.findViewById(R.id.dialog_shopname);
        if (tv != null) {
            StringBuilder builder = new StringBuilder("ショップ名：\n");
            builder.append("　").append(mInfo.shopname);
            tv.setText(builder.toString());
        }

        tv = (TextView) view.findViewById(R.id.dialog_capacity);
        if (tv != null) {
            StringBuilder builder = new StringBuilder("人数：\n");
            builder.append("　").append(mInfo.capacity);
            tv.setText(builder.toString());
        }

        tv = (TextView) view.findViewById(R.id.dialog_regulation);
        if (tv != null) {
            StringBuilder builder = new StringBuilder("開催種別：\n");
            builder.append("　").append(mInfo.regulation);
            tv.setText(builder.toString());
        }

        tv = (TextView) view.findViewById(R.id.dialog_bikou);
        if (tv != null) {
            StringBuilder builder = new StringBuilder("備考：\n");
            builder.append("　").append(mInfo.bikou);
            tv.setText(builder.toString());
        }

        ImageButton button = (ImageButton) view.findViewById(R.id.dialog_share);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the three fixed font tags are removed. Any other markup in
                    // dateListString stays in the shared text.
                    String date = mInfo.dateListString;
                    date = date.replace("<font color=\"Blue\">", "");
                    date = date.replace("<font color=\"Red\">", "");
                    date = date.replace("</font>", "");
                    String time = mInfo.time;
                    String name = mInfo.title;
                    String shopname = mInfo.shopname;
                    String capacity = mInfo.capacity;
                    String regulation = mInfo.regulation;
                    String bikou = mInfo.bikou;

                    StringBuilder builder = new StringBuilder("開催日時： ").append(date);
                    builder.append(" ").append(time);
                    builder.append("\n大会名： ").append(name);
                    builder.append("\nショップ名： ").append(shopname);
                    builder.append("\n人数： ").append(capacity);
                    builder.append("\n開催種別： ").append(regulation);
                    builder.append("\n備考： ").append(bikou);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                    // A chooser appears every time instead of a default app, and the dialog is
                    // closed right after the chooser starts.
                    startActivity(Intent.createChooser(intent, getString(R.string.tournament_info_copy)));

                    myDismiss();
                }
            });
        }

        // The mark is read from storage again just before the star icon is chosen, so icon and
        // text agree when the dialog opens.
        mIsGoto = TournamentInfo.isGoto(mInfo);
        button = (ImageButton) view.findViewById(R.id.dialog_goto);
        if (button != null) {
            mGotoButton = button;
            if (mIsGoto) {
                button.setImageResource(android.R.drawable.btn_star_big_on);
            }
            else {
                button.setImageResource(android.R.drawable.btn_star_big_off);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps after myDismiss, or while the dialog is not showing, are ignored, so
                    // the mark never toggles with no dialog on screen.
                    if ((mDialog == null) || !mDialog.isShowing()) {
                        return;
                    }
                    
                    // At this point mIsGoto still holds the state before the tap.
                    // setDialogInfoText below rereads storage, so the icon and toast afterwards
                    // show the new state. For example, on an unmarked tournament a tap calls
                    // addGoto, mIsGoto becomes true, and the lit star and the add toast appear.
                    if (mIsGoto) {
                        TournamentInfo.removeGoto(mInfo);
                    }
                    else {
                        TournamentInfo.addGoto(mInfo);
                    }

                    setDialogInfoText();
                    
                    CardGameControllerFragment controller = (CardGameControllerFragment) getFragmentManager().findFragmentByTag("MANAGER");
                    if (controller != null) {
                        // TOURNAMENT_GOTO_CHANGED is sent after the stored goto state has changed.
                        controller.sendEvent(CardEvent.TOURNAMENT_GOTO_CHANGED, null, null);
                    }
                    if (mIsGoto) {
                        mGotoButton.setImageResource(android.R.drawable.btn_star_big_on);
                        Toast.makeText(getActivity(), R.string.add_favorite_tournament, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        mGotoButton.setImageResource(android.R.drawable.btn_star_big_off);
                        Toast.makeText(getActivity(), R.string.delete_favorite_tournament, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        button = (ImageButton) view.findViewById(R.id.dialog_shop);
        if (button != null) {
            // Without the flag the button is set to GONE rather than merely disabled, so it takes
            // no space in the layout.
            if (mShowShopLink) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the shop name, not an id, to the shop screen, then closes this
                        // dialog.
                        ShopDetailActivity.startActivity(TournamentDetailDialog.this.getActivity(), mInfo.shopname);
                        myDismiss();
                    }
                });
            }
            else {
                button.setVisibility(View.GONE);
            }
        }

        button = (ImageButton) view.findViewById(R.id.dialog_hp);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the share and shop buttons, this one leaves the dialog open after
                    // starting the view intent.
                    Uri uri = Uri.parse(mInfo.url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
            });
        }

        return view;        
    }
    
    /**
     * A favourite shop takes priority: its text shows even when the tournament is also marked. The
     * goto text shows only otherwise, and with neither condition the view is hidden.
     */
    private void setDialogInfoText() {
        boolean isFovarite = TournamentInfo.isFavoriteShop(mInfo.shopname);
        mIsGoto = TournamentInfo.isGoto(mInfo);

        TextView tv = mDialogInfo;
        if (tv != null) {
            if (isFovarite) {
                tv.setText(R.string.favorite_text);
                tv.setVisibility(View.VISIBLE);
            }
            else if (mIsGoto) {
                tv.setText(R.string.goto_text);
                tv.setVisibility(View.VISIBLE);
            }
            else {
                tv.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * A second call finds mDialog null and only clears the fields again. With mDialog cleared,
     * later star taps return early.
     */
    private void myDismiss() {
        if ((mDialog != null) && mDialog.isShowing()){
            mDialog.dismiss();
        }
        mDialog = null;
        mDialogInfo = null;
        mGotoButton = null;        
    }
}

/*
 * Describes this card game to the shared library. Nested per-screen info classes return layouts,
 * menus, preference screens and dialogs, and the constructor installs them into slots inherited
 * from CardGameInfo. The outer class maps card numbers to local picture paths and download URLs,
 * and names the data directory and file extension. It also builds decks and detail records and
 * chooses the highlight image for cards in the deck being edited. Several screens attach a tagged,
 * view-less controller fragment synchronously, and both the count dialog and the highlight logic
 * read the current edit deck, which must be a VGDeck.
 */
package net.dorrevio.archangel.android.utool.vanguald.control;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;

import java.util.HashSet;

import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.SimpleControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.UToolApplication;
import net.dorrevio.archangel.android.utool.library.data.CardDetailInfo;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.vanguald.data.VGDeck;
import net.dorrevio.archangel.android.utool.vanguald.data.VGDetailInfo;
import net.dorrevio.archangel.android.utool.vanguald.view.dialog.VGCardCountInputDialog;
import net.dorrevio.archangel.android.utool.vanguald.view.dialog.VGMultiCardCountImputDialog;
import net.dorrevio.archangel.android.vanguard.R;

/**
 * ヴァンガードデータクラス
 */
public class VGTCGCardGameInfo extends CardGameInfo {
    /**
     * Reports the same deck file extension that getExtensionString returns.
     */
    public static class InitializeActivityInfoVG implements InitializeActivityInfo {
        /**
         * {@inheritDoc}
         */
        @Override
        public String getExtention() {
            return EXTENSION;
        }
    }

    public static class SelectActionActivityInfoVG implements SelectActionActivityInfo {

        @Override
        public int getContentView() {
            return R.layout.activity_selectaction_vg;
        }

    }

    public static class ShowCardListActivityInfoVG implements ShowCardListActivityInfo {

        @Override
        public int getContentView() {
            return R.layout.activity_showcardlist;
        }

        /**
         * Adds the list controller as a view-less fragment tagged MANAGER.
         * executePendingTransactions runs the commit at once, so the fragment is attached before
         * this method returns instead of on a later pass of the main loop.
         */
        @Override
        public void setFragmentController(FragmentManager fragment_manager) {
            VGListControllerFragment controller = new VGListControllerFragment();
            fragment_manager.beginTransaction().add(controller, "MANAGER").commit();
            fragment_manager.executePendingTransactions();
        }

        /**
         * Chooses the count dialog for the card named by card_no in the bundle. The bundle is
         * changed in place and becomes the dialog's arguments. The edit deck is cast to VGDeck, so
         * any other deck type throws ClassCastException.
         */
        @Override
        public DialogFragment getDialog(Bundle bundle) {
            DialogFragment dialog_fragment;
            String selected_card_no = bundle.getString("card_no");

            VGDeck deck = (VGDeck) Deck.getEditDeck();
            String yome = deck.getYome();

            // Both dialog types receive the deck's yome value.
            bundle.putString("yome", yome);

            // A card whose limit equals the deck's default limit gets the plain count dialog. A
            // card with a limit of its own gets the multi-count dialog, with that limit and the
            // card's current count added to the bundle.
            if (deck.getMaxCount(selected_card_no) == deck.getDefaultMaxCount()) {
                dialog_fragment = new VGCardCountInputDialog();
            } else {
                int maxCount = deck.getMaxCount(selected_card_no);

                bundle.putInt("card_max", maxCount);
                bundle.putInt("card_count", deck.getCardCount(selected_card_no));

                dialog_fragment = new VGMultiCardCountImputDialog();
            }

            dialog_fragment.setArguments(bundle);
            return dialog_fragment;
        }

        @Override
        public int getMenuView(boolean isEditable) {
            // Returns 0 rather than a menu resource when the list is not editable.
            int menu = 0;

            if (isEditable) {
                menu = R.menu.deck_edit_menu_vanguard;
            }
            return menu;
        }

        @Override
        public boolean onOptionsItemSelected(Activity activity, MenuItem item) {

            // Returns false for every item, so no menu selection is handled here.
            return false;
        }
    }

    public static class SelectRegulationActivityInfoVG implements SelectRegulationActivityInfo {

        @Override
        public int getContentView() {
            return R.layout.activity_selectregulation;
        }

        /**
         * Attaches a plain SimpleControllerFragment under the MANAGER tag and flushes the
         * transaction, so the fragment is in place on return.
         */
        @Override
        public void setFragmentController(FragmentManager fragment_manager, Intent intent) {
            SimpleControllerFragment controller = new SimpleControllerFragment();
            fragment_manager.beginTransaction().add(controller, "MANAGER").commit();
            fragment_manager.executePendingTransactions();
        }
    }

    public static class SelectLoadDeckActivityVG implements SelectLoadDeckActivityInfo {

        @Override
        public int getContentView() {
            return R.layout.load_deck_activity;
        }

        @Override
        public void setFragmentController(FragmentManager fragment_manager) {
            SimpleControllerFragment controller = new SimpleControllerFragment();
            fragment_manager.beginTransaction().add(controller, "MANAGER").commit();
            fragment_manager.executePendingTransactions();
        }
    }

    public static class DetailDeckActivityVG implements SelectLoadDeckActivityInfo {

        @Override
        public int getContentView() {
            return 0;
        }

        @Override
        public void setFragmentController(FragmentManager fragment_manager) {
            SimpleControllerFragment controller = new SimpleControllerFragment();
            fragment_manager.beginTransaction().add(controller, "MANAGER").commit();
            fragment_manager.executePendingTransactions();
        }
    }

    public static class SelectDeckActivityInfoVG implements SelectDeckActivityInfo {

        @Override
        public int getContentView() {
            return R.layout.activity_select_deck;
        }

        @Override
        public void setFragmentController(FragmentManager fragment_manager) {
            SimpleControllerFragment controller = new SimpleControllerFragment();
            fragment_manager.beginTransaction().add(controller, "MANAGER").commit();
            fragment_manager.executePendingTransactions();
        }

    }

    public static class DeckDetailActivityInfoVG implements DeckDetailActivityInfo {

        @Override
        public int getContentView() {
            return R.layout.activity_deck_detail;
        }

        @Override
        public void setFragmentController(FragmentManager fragment_manager) {
            SimpleControllerFragment controller = new SimpleControllerFragment();
            fragment_manager.beginTransaction().add(controller, "MANAGER").commit();
            fragment_manager.executePendingTransactions();
        }

        @Override
        public int getMenuView(int Type) {
            return R.menu.deck_detail_menu;
        }
    }

    public static class DeckPrintoutActivityInfoVG implements DeckPrintoutActivityInfo {

        @Override
        public int getContentView() {
            return 0;
        }

        /**
         * Drawable used as the background sheet for the printed deck list.
         */
        @Override
        public int getPrintBaseDrawable() {
            return R.drawable.deck_seet;
        }

        @Override
        public int getPrintBaseWidth() {
            return 2479;
        }

        @Override
        public int getPrintBaseHeight() {
            return 3508;
        }

        @Override
        public int getPreference() {
            return R.xml.deckprintout_preference;
        }

        @Override
        public int getMenuView() {
            return R.menu.deck_printout_menu;
        }

        /**
         * Area for the deck picture, 1464 by 1388 pixels, placed on the 2479 by 3508 pixel base
         * sheet.
         */
        @Override
        public int getDeckPictureWidth() {
            return 1464;
        }

        @Override
        public int getDeckPictureHeight() {
            return 1388;
        }
    }

    public static class InputSearchInfoFragmentInfoVG implements InputSearchInfoFragmentInfo {

        @Override
        public int getPreferenceView() {
            return R.xml.searchinfo_input_preference;
        }

        /**
         * Restores the search form to its widest search. The keyword is emptied, all three text
         * targets are turned on, every power and shield bound is set to "-", and every grade,
         * rarity and type from the resource arrays is selected. This method only fills the editor;
         * committing or applying it is left to the caller.
         */
        @Override
        public void clearPreference(SharedPreferences.Editor editor) {
            editor.putString("search_keyword", "");
            editor.putBoolean("target_name", true);
            editor.putBoolean("target_text", true);
            editor.putBoolean("target_illustrator", true);
            editor.putString("key_power_min", "-");
            editor.putString("key_power_max", "-");
            editor.putString("key_shield_min", "-");
            editor.putString("key_shield_max", "-");

            // Copying into a HashSet drops any duplicate entry in the resource array, because a
            // string set holds each value once.
            HashSet<String> grade_set = new HashSet<String>();
            // Resources come from the application singleton rather than from a context passed in.
            Resources resource = UToolApplication.getInstance().getResources();
            for (String grade : resource.getStringArray(R.array.list_grade)) {
                grade_set.add(grade);
            }
            editor.putStringSet("key_grade", grade_set);

            HashSet<String> rarity_set = new HashSet<String>();
            for (String rarity : resource.getStringArray(R.array.list_rarity)) {
                rarity_set.add(rarity);
            }
            editor.putStringSet("key_rarity", rarity_set);

            HashSet<String> set = new HashSet<String>();
            for (String type : resource.getStringArray(R.array.list_type)) {
                set.add(type);
            }
            editor.putStringSet("key_type", set);
        }
    }

    public static final String EXTENSION = "vgd";
    /**
     * Resolved once when the class loads, from the external storage root. It ends with a slash so
     * file names can be appended directly.
     */
    final static String DATA_FILEPATH = Environment.getExternalStorageDirectory().getPath() + "/Bushiload/VG/";

    /**
     * Base card size of 125 by 182 pixels. getBaseCardSize returns this same Point each time, so a
     * caller that changes it also changes it for later calls.
     */
    private Point mCardSize = new Point(125, 182);

    /**
     * Fills the inherited per-screen slots with this game's implementations, creating new objects
     * for each instance.
     */
    public VGTCGCardGameInfo() {
        super();
        mInitializeActivityInfo = new InitializeActivityInfoVG();
        mSelectActionInfo = new SelectActionActivityInfoVG();
        mShowCardListInfo = new ShowCardListActivityInfoVG();
        mSelectRegulationActivityInfo = new SelectRegulationActivityInfoVG();
        mSelectLoadDeckActivityInfo = new SelectLoadDeckActivityVG();
        mDeckPrintoutActivityInfo = new DeckPrintoutActivityInfoVG();
        mInputSearchInfoFragmentInfo = new InputSearchInfoFragmentInfoVG();
        mSelectDeckActivityInfo = new SelectDeckActivityInfoVG();
        mDeckDetailActivityInfo = new DeckDetailActivityInfoVG();
    }

    @Override
    public String getDataDirectory() {
        return DATA_FILEPATH;
    }

    /**
     * Builds the local picture path from a card number such as "BT01/001". The part before the
     * first slash becomes a folder, and every slash in the whole value becomes a hyphen, giving
     * "BT01/BT01-001.jpg". With no slash, indexOf returns -1 and substring throws. The retry in
     * the handler throws the same way, and the inner catch turns it into an empty string. A null
     * name throws NullPointerException, which neither catch handles.
     */
    @Override
    protected String getPictureFileName(String file_name) {
        String picture_file = "";
        try {
            picture_file = file_name.substring(0, file_name.indexOf("/")) + "/"
                    + file_name.replace("/", "-") + ".jpg";
        } catch (IndexOutOfBoundsException e) {
            try {
                picture_file = file_name.substring(0, file_name.indexOf("/")) + "/"
                        + file_name.replace("/", "-") + ".jpg";
            } catch (Exception e1) {
                picture_file = "";
            }
        }
        return picture_file;
    }

    @Override
    protected Point getBaseCardSize() {
        return mCardSize;
    }

    @Override
    protected int getNoImagePictureResource(String file_name) {
        return R.drawable.no_image;
    }

    protected String URL_PATH = "http://cf-vanguard.com/jsp-material/cardimages/";

    /**
     * Swaps each full-width slash for an ASCII slash before appending to the base image URL, so
     * "BT01／001" becomes the base followed by "BT01/001".
     */
    @Override
    protected String getPictureUrl(String file_name) {
        return URL_PATH + file_name.replace("／", "/");
    }

    protected String DECK_PROVIDDER_URL = "net.dorrevio.archangel.android.utool.vanguard.deck";

    @Override
    protected String getDeckProviderString() {
        return DECK_PROVIDDER_URL;
    }

    @Override
    protected Deck makeDeck() {
        return new VGDeck();
    }

    /**
     * Picks the count badge background for a card in the list. The card matching the edit deck's
     * yome gets the green image whatever its note. Otherwise a note of 0 gives the unselected
     * image, and any other value, such as 2, gives the selected one. The edit deck must be a
     * VGDeck, and card_no must not be null because equals is called on it.
     */
    @Override
    protected int getCountImageDrawable(String card_no, int note, String drawable_preferrence) {
        int resource_id;
        VGDeck deck = (VGDeck) VGDeck.getEditDeck();
        if (card_no.equals(deck.getYome())) {
            resource_id = R.drawable.card_select_green;
        } else {
            if (note == 0) {
                resource_id = R.drawable.card_no_select;
            } else {
                resource_id = R.drawable.card_select;
            }
        }
        return resource_id;
    }

    @Override
    protected String getExtensionString() {
        return EXTENSION;
    }

    /**
     * Creates a new detail record on each call; nothing is cached here.
     */
    @Override
    public CardDetailInfo getCardDetailInfo(Context context, String card_no) {
        return new VGDetailInfo(context, card_no);
    }


    @Override
    protected int getApplicationIconId() {
        return R.drawable.ic_launcher;
    }

    /**
     * 大会情報のURLを取得
     * 
     * @return 大会情報のURL
     */
    @Override
    protected String getTournamentUrlString() {
        return "http://utool-data.example/UTool/VGTournament.zip";
    }
}

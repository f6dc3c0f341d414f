/*
 * Robolectric tests of making a new deck and editing card counts in its editable card list. The
 * helpers chain from the main screen through My decks, the first regulation and the name dialog to
 * the editable list. They then pick counts through the dialog fragment tagged count_dialog.
 * Results are read from the static edit deck (Deck.getEditDeck()), the deck_info text and what
 * each row's count image draws. The very tall screen qualifier lets the list lay out more rows at
 * once, since row() and shownCards() see only children that are laid out.
 */
package net.dorrevio.archangel.android.utool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectActionActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectDeckActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectRegulationActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.ShowCardListActivity;
import net.dorrevio.archangel.android.utool.vanguald.data.VGDeck;
import net.dorrevio.archangel.android.vanguard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-2 of the deck issue: a new deck, and card counts in its editable list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class DeckEditTest {

    @Before
    public void freshDeckState() throws Exception {
        // Resets the deck state before each test, because the edit deck read through
        // Deck.getEditDeck() is static and would otherwise carry over between tests.
        AppDriver.freshDeckState();
    }

    @Test
    public void newDeckAsksItsNameAndOpensTheEditableList() {
        SelectActionActivity main = AppDriver.downloadCardData();
        main.findViewById(R.id.makeDeck_button).performClick();
        SelectDeckActivity decks = AppDriver.next(main, SelectDeckActivity.class);
        // askName chooses the first regulation, スタンダード, and types the name. The regulation screen
        // is expected to have been started with mode 3.
        SelectRegulationActivity regulations = askName(decks, "新デッキ");
        assertEquals(3, regulations.getIntent().getIntExtra("mode", 0));
        ShowCardListActivity list = AppDriver.next(regulations, ShowCardListActivity.class);
        // Once the name is accepted, the regulation screen finishes and the list opens in editable
        // mode with the new deck as the edit deck.
        assertTrue(regulations.isFinishing());
        assertTrue(list.getIntent().getBooleanExtra("IS_EDITABLE", false));
        assertEquals("新デッキ", Deck.getEditDeck().getTitle());
        assertEquals("スタンダード", Deck.getEditDeck().getRegulation().name);
        // A fresh deck shows the count control on each row, and the deck info reads 0 cards and 0
        // G cards.
        assertEquals(View.VISIBLE, row(list, "BT01/001").findViewById(R.id.selectDeck).getVisibility());
        assertEquals("デッキ枚数  0/ G 0", deckInfo(list).getText().toString());

        // Saving writes the deck as 新デッキ. Asking for the same name again is refused with a toast,
        // nothing is started and the regulation screen stays open.
        shadowOf(list).clickMenuItem(R.id.save_menu);
        regulations = askName(decks, "新デッキ");
        assertEquals("既に登録されているデッキ名か、無効な文字が使われています", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(regulations).getNextStartedActivity());
        assertFalse(regulations.isFinishing());

        // a name dialog that a rotation brings back drops its name: the regulation is chosen again
        decks.findViewById(R.id.new_deck).performClick();
        regulations = AppDriver.next(decks, SelectRegulationActivity.class);
        shadowOf((ListView) regulations.findViewById(android.R.id.list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // The screen is recreated after the regulation was picked, while the name dialog is up.
        // Its restored copy is found again by the same tag.
        regulations = AppDriver.recreate(regulations);
        AlertDialog restored = dialog(regulations, "deckname_input");
        find(restored.getWindow().getDecorView(), EditText.class).setText("回転");
        restored.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(regulations).getNextStartedActivity());
        assertFalse(regulations.isFinishing());
    }

    @Test
    public void countDialogsPutCardsInTheDeckAndMarkTheFavourite() {
        ShowCardListActivity list = newDeck("カウント");
        // BT01/006 gets the list-style count dialog. Picking 4 puts 4 copies in the deck, and the
        // total reads 4.
        assertEquals("VGCardCountInputDialog", pickCount(list, "BT01/006", 4).getClass().getSimpleName());
        assertEquals(4, Deck.getEditDeck().getCardCount("BT01/006"));
        assertEquals("デッキ枚数  4/ G 0", deckInfo(list).getText().toString());
        // drawn() names the drawable the count image paints: unselected for a card not in the
        // deck, card_select for one that is.
        assertTrue(drawn(row(list, "BT01/001")).endsWith("drawable/card_no_select"));
        assertTrue(drawn(row(list, "BT01/006")).endsWith("drawable/card_select"));

        // BT02/005 may be held once: the picker dialog, up to 1
        row(list, "BT02/005").findViewById(R.id.selectDeck).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = dialog(list, "count_dialog");
        EditText value = find(picker.getWindow().getDecorView(), EditText.class);
        // The typed value is committed with the IME done action before the positive button is
        // pressed. The result is 1 copy of BT02/005, bringing the total to 4 + 1 = 5.
        value.requestFocus();
        value.setText("1");
        value.onEditorAction(EditorInfo.IME_ACTION_DONE);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Deck.getEditDeck().getCardCount("BT02/005"));
        assertEquals("デッキ枚数  5/ G 0", deckInfo(list).getText().toString());

        // the detail page's count button opens the same dialog; its first item marks the favourite
        View cardRow = row(list, "BT01/006");
        ExpandableListView cards = list.findViewById(R.id.card_expandable_list);
        // Clicking the row opens the card's page in the detail pager, where the count button shows
        // the current count.
        cards.performItemClick(cardRow, cards.getPositionForView(cardRow), 0);
        ShadowLooper.idleMainLooper();
        detailCountButton(list, "BT01/006").performClick();
        ShadowLooper.idleMainLooper();
        // Item 0 of the list dialog marks the favourite. The count stays at 4 and the row's image
        // turns green.
        shadowOf(dialog(list, "count_dialog").getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals("BT01/006", ((VGDeck) Deck.getEditDeck()).getYome());
        assertEquals("デッキ投入枚数 :4枚", detailCountButton(list, "BT01/006").getText().toString());
        assertTrue(drawn(row(list, "BT01/006")).endsWith("drawable/card_select_green"));
        detailCountButton(list, "BT01/006").performClick();
        ShadowLooper.idleMainLooper();
        // Item 0 is the favourite and item 1 is zero copies, so item 3 means 2 copies, the same
        // offset that pickCount applies with count + 1.
        shadowOf(dialog(list, "count_dialog").getListView()).performItemClick(3);
        ShadowLooper.idleMainLooper();
        assertEquals(2, Deck.getEditDeck().getCardCount("BT01/006"));
        assertEquals("デッキ投入枚数 :2枚", detailCountButton(list, "BT01/006").getText().toString());

        // the picker dialog's other button moves the mark, then takes it off
        for (String label : new String[] {"お気に入りにする", "お気に入りを解除する"}) {
            // The first pass, labelled お気に入りにする, moves the mark to BT02/005; the second,
            // お気に入りを解除する, removes it. Afterwards no card is marked and BT01/006 goes back to the
            // plain selected image.
            row(list, "BT02/005").findViewById(R.id.selectDeck).performClick();
            ShadowLooper.idleMainLooper();
            picker = dialog(list, "count_dialog");
            assertEquals(label, picker.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals("", ((VGDeck) Deck.getEditDeck()).getYome());
        assertTrue(drawn(row(list, "BT01/006")).endsWith("drawable/card_select"));

        // Leaving the detail page and pressing change_deck switches the list to the deck's own
        // cards, in this order.
        list.onBackPressed();
        ShadowLooper.idleMainLooper();
        list.findViewById(R.id.change_deck).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[BT01/006, BT02/005]", shownCards(list).toString());
        // its detail page selects the card's own row: BT02/005 follows a header, BT01/006 and a header
        View last = row(list, "BT02/005");
        cards = list.findViewById(R.id.card_expandable_list);
        cards.performItemClick(last, cards.getPositionForView(last), 0);
        ShadowLooper.idleMainLooper();
        // The selected position counts the group headers as flat list positions.
        assertEquals(3, cards.getSelectedItemPosition());
    }

    @Test
    public void aNamesTotalIsHeldToItsMaxCount() {
        SelectActionActivity main = AppDriver.downloadCardData();
        // a reprint: another number under the name of BT01/006
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("card_info.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Copies the BT01/006 row under the new number BT01/010. Removing _id lets the insert
        // assign its own key, and the unchanged name makes both numbers share one copy limit.
        try (Cursor c = db.query("card_list", null, "card_no=?", new String[] {"BT01/006"}, null, null, null)) {
            c.moveToFirst();
            ContentValues reprint = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, reprint);
            reprint.remove("_id");
            reprint.put("card_no", "BT01/010");
            db.insert("card_list", null, reprint);
        } finally {
            db.close();
        }
        ShowCardListActivity list = newDeck(main, "同名");
        // With 3 copies of BT01/006 already in, asking for 4 of BT01/010 raises a deck_name_over
        // toast and gives only 1 (3 + 1 = 4). The total stays 4, so the limit for the name here is
        // 4.
        pickCount(list, "BT01/006", 3);
        ShadowToast.reset();
        pickCount(list, "BT01/010", 4);
        assertEquals(list.getString(R.string.deck_name_over), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Deck.getEditDeck().getCardCount("BT01/010"));
        assertEquals("デッキ枚数  4/ G 0", deckInfo(list).getText().toString());
        // At 3 + 1 already, asking for 2 leaves BT01/010 unchanged at 1.
        pickCount(list, "BT01/010", 2);
        assertEquals(1, Deck.getEditDeck().getCardCount("BT01/010"));
        // Setting BT01/006 to zero frees the whole allowance, so the full 4 of BT01/010 is
        // accepted.
        pickCount(list, "BT01/006", 0);
        pickCount(list, "BT01/010", 4);
        assertEquals(4, Deck.getEditDeck().getCardCount("BT01/010"));
        assertEquals("デッキ枚数  4/ G 0", deckInfo(list).getText().toString());

        // the second number already holds copies: raised past the limit, it comes out at the limit
        pickCount(list, "BT01/010", 1);
        // BT01/010 at 1 plus BT01/006 at 2 makes 3. Asking for 4 then gives 4 - 2 = 2 rather than
        // staying at 1.
        pickCount(list, "BT01/006", 2);
        ShadowToast.reset();
        pickCount(list, "BT01/010", 4);
        assertEquals(list.getString(R.string.deck_name_over), ShadowToast.getTextOfLatestToast());
        assertEquals(2, Deck.getEditDeck().getCardCount("BT01/010"));
        // With BT01/006 cut to 1, asking for 3 makes exactly 1 + 3 = 4 and is accepted without
        // cutting.
        pickCount(list, "BT01/006", 1);
        pickCount(list, "BT01/010", 3);
        assertEquals(3, Deck.getEditDeck().getCardCount("BT01/010"));
        assertEquals("デッキ枚数  4/ G 0", deckInfo(list).getText().toString());
    }

    // ---- helpers ----

    /** new_deck, the first regulation (スタンダード), then the name typed into the dialog. */
    static SelectRegulationActivity askName(SelectDeckActivity decks, String name) {
        decks.findViewById(R.id.new_deck).performClick();
        SelectRegulationActivity regulations = AppDriver.next(decks, SelectRegulationActivity.class);
        ListView list = regulations.findViewById(android.R.id.list);
        // Item 0 is the first regulation. Idling lets the name dialog fragment be shown before it
        // is looked up by tag.
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = dialog(regulations, "deckname_input");
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return regulations;
    }

    /** From a fresh app with card data to the editable list of a new deck. */
    static ShowCardListActivity newDeck(String name) {
        return newDeck(AppDriver.downloadCardData(), name);
    }

    /** From the main screen to the editable list of a new deck. */
    static ShowCardListActivity newDeck(SelectActionActivity main, String name) {
        main.findViewById(R.id.makeDeck_button).performClick();
        return newDeck(AppDriver.next(main, SelectDeckActivity.class), name);
    }

    /** From My decks to the editable list of a new deck. */
    static ShowCardListActivity newDeck(SelectDeckActivity decks, String name) {
        // Each overload goes one screen deeper; this one ends on the editable list started after
        // the name was accepted.
        ShowCardListActivity list = AppDriver.next(askName(decks, name), ShowCardListActivity.class);
        ExpandableListView cards = list.findViewById(R.id.card_expandable_list);
        // Waits for the list's adapter, because row() and pickCount need laid-out card rows.
        AppDriver.waitFor(() -> cards.getExpandableListAdapter() != null);
        return list;
    }

    /** Taps the row's count and picks {@code count} copies; returns the dialog fragment shown. */
    static DialogFragment pickCount(ShowCardListActivity list, String cardNo, int count) {
        row(list, cardNo).findViewById(R.id.selectDeck).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) list.getFragmentManager().findFragmentByTag("count_dialog");
        // Item 0 of the count list is the favourite, so count copies sit at item count + 1 (for
        // example 0 at item 1, 4 at item 5). This only works on the list-style dialog. The
        // fragment is returned so a caller can check which dialog class was used.
        shadowOf(((AlertDialog) fragment.getDialog()).getListView()).performItemClick(count + 1);
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    static AlertDialog dialog(Activity activity, String tag) {
        // Fails the test with the tag as its message when no fragment has that tag.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    static View row(ShowCardListActivity list, String cardNo) {
        ExpandableListView cards = list.findViewById(R.id.card_expandable_list);
        // Scans only the children currently laid out. Header rows have no card number view and are
        // skipped by the null check.
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView no = cards.getChildAt(i).findViewById(R.id.listView_card_no);
            if (no != null && no.getText().toString().equals(cardNo)) {
                return cards.getChildAt(i);
            }
        }
        // Reached when the card is not on screen, either filtered out or not laid out.
        throw new AssertionError("no row " + cardNo);
    }

    static List<String> shownCards(ShowCardListActivity list) {
        ExpandableListView cards = list.findViewById(R.id.card_expandable_list);
        List<String> shown = new ArrayList<>();
        // Same scan as row(), collecting every visible card number in display order and skipping
        // headers.
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView no = cards.getChildAt(i).findViewById(R.id.listView_card_no);
            if (no != null) {
                shown.add(no.getText().toString());
            }
        }
        return shown;
    }

    static TextView deckInfo(Activity list) {
        // Searches from the window's decor view, so the view is found even outside the activity's
        // content layout.
        return list.getWindow().getDecorView().findViewById(R.id.deck_info);
    }

    static TextView detailCountButton(ShowCardListActivity list, String cardNo) {
        ViewGroup pager = list.findViewById(R.id.detail_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView no = pager.getChildAt(i).findViewById(R.id.txv_cardid);
            // Matches with contains, so the page's id text may carry more around the card number.
            // Every page child must have a txv_cardid view.
            if (no.getText().toString().contains(cardNo)) {
                return pager.getChildAt(i).findViewById(R.id.change_card_count);
            }
        }
        throw new AssertionError("no page " + cardNo);
    }

    /** What the row's count image draws. */
    static String drawn(View row) {
        // Robolectric's shadow canvas records a description naming what was drawn. Callers check
        // only the drawable name at its end.
        Canvas canvas = new Canvas();
        row.findViewById(R.id.selectDeck).draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first: returns the view itself when it matches, otherwise the first match among
        // its descendants in child order, or null if there is none.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

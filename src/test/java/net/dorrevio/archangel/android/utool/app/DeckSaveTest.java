/*
 * Drives the deck editor through Robolectric to check the deck analysis, saving a deck to a file
 * and to the deck history, sharing the saved file, the prompt Back shows for unsaved changes, and
 * the author setting. Each test starts from the state set up before it and builds its deck with
 * helpers shared from DeckEditTest (newDeck, pickCount, deckInfo, row, dialog). After each click
 * that posts work, the test idles the main looper so dialogs and UI updates exist before the
 * assertions. Saved files are read back as UTF-8 text and history rows are queried through the
 * content resolver, so the assertions check what was actually written rather than screen state
 * alone.
 */
package net.dorrevio.archangel.android.utool.app;

import static net.dorrevio.archangel.android.utool.app.DeckEditTest.deckInfo;
import static net.dorrevio.archangel.android.utool.app.DeckEditTest.dialog;
import static net.dorrevio.archangel.android.utool.app.DeckEditTest.newDeck;
import static net.dorrevio.archangel.android.utool.app.DeckEditTest.pickCount;
import static net.dorrevio.archangel.android.utool.app.DeckEditTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.preference.EditTextPreference;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.data.DeckTable.DECK_HISTORY;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectActionActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.SettingsActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.ShowCardListActivity;
import net.dorrevio.archangel.android.vanguard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 3, 4 and 9 of the deck issue: the deck check, saving and sending, the author setting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class DeckSaveTest {

    /**
     * Runs before each test so every test begins from the state AppDriver.freshDeckState sets up
     * instead of whatever deck, file or history row an earlier test left behind.
     */
    @Before
    public void freshDeckState() throws Exception {
        AppDriver.freshDeckState();
    }

    /**
     * Builds a deck that keeps every rule, then breaks one rule at a time to check that the header
     * turns red and the analysis names the rule.
     */
    @Test
    public void analysisShowsTheCountsAndTheFirstBrokenRule() {
        ShowCardListActivity list = newDeck("分析");
        // Twelve card numbers at four copies make 48 cards, plus G01/001 at four copies; with two
        // copies of BT02/004 below, 54 copies are picked in all.
        for (String cardNo : new String[] {"BT01/001", "BT01/002", "BT01/003", "BT01/004", "BT01/005", "BT02/001",
                "BT02/002", "BT02/003", "BT01/006", "BT01/007", "BT01/008", "BT01/009", "G01/001"}) {
            pickCount(list, cardNo, 4);
        }
        pickCount(list, "BT02/004", 2);
        // The header counts main deck and G cards apart: of the 54 copies, 50 are counted in the
        // deck and 4 as G cards, and white text marks a deck that breaks no rule.
        assertEquals("デッキ枚数  50/ G 4", deckInfo(list).getText().toString());
        assertEquals(Color.WHITE, deckInfo(list).getCurrentTextColor());
        shadowOf(list).clickMenuItem(R.id.analyze_menu);
        ShadowLooper.idleMainLooper();
        // The totals agree with the header: 34 normal + 16 trigger = 50, the grade 0 to 3 counts
        // also add to 50 (22 + 12 + 8 + 8), and the 4 grade-4 cards match the G count.
        assertEquals("Gカード：  4枚\nノーマルカード： 34枚\nトリガーカード： 16枚\n\n"
                + "ヒールトリガー:  4枚\nドロートリガー  4枚\nクリティカルトリガー:  4枚\nスタンドトリガー  4枚\n\n"
                + "グレード0: 22枚   グレード:1: 12枚\nグレード2:  8枚   グレード:3:  8枚\nグレード4:  4枚",
                analysis(list));
        // This full deck is stored with SELECTION_IS_DECK 1, whereas the four-card deck in the
        // save test below is stored with 0.
        shadowOf(list).clickMenuItem(R.id.save_menu);
        try (Cursor c = list.getContentResolver().query(DECK_HISTORY.CONTENT_URI, DECK_HISTORY.FULL_SELECTION,
                "name=?", new String[] {"分析"}, null)) {
            // The result of moveToFirst is not checked; if no row matched, the getInt call would
            // throw and fail the test.
            c.moveToFirst();
            assertEquals(1, c.getInt(DECK_HISTORY.SELECTION_IS_DECK));
        }

        // Taking all four BT01/009 out leaves 46 deck cards, and the analysis below names only the
        // trigger rule, so the message ends at the first rule that fails.
        pickCount(list, "BT01/009", 0);
        assertEquals(Color.RED, deckInfo(list).getCurrentTextColor());
        // Tapping the header opens the same analysis dialog as the menu item.
        deckInfo(list).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(analysis(list).endsWith("グレード4:  4枚\n\nトリガーユニットが16枚ではありません。"));

        // Six more copies push the deck past its limit, and the rule reported changes to the card
        // count.
        pickCount(list, "BT02/004", 4);
        pickCount(list, "TD01/001", 4);
        shadowOf(list).clickMenuItem(R.id.analyze_menu);
        ShadowLooper.idleMainLooper();
        assertTrue(analysis(list).endsWith("\n\nデッキ枚数が50枚以上あります。"));
    }

    /**
     * Covers saving the deck file and its history row, sending the file, and saving through the
     * Back prompt.
     */
    @Test
    public void saveWritesTheDeckFileAndHistorySendSharesItBackAsks() throws IOException {
        // Card data must be downloaded before the main screen enables deck making, so this test
        // opens the editor from a main screen that has it.
        SelectActionActivity main = AppDriver.downloadCardData();
        ShowCardListActivity list = newDeck(main, "保存");
        pickCount(list, "BT01/006", 4);
        // The selectDeck control on the row opens count_dialog, and choosing item 0 makes BT01/006
        // the card written as Yome and stored in SELECTION_INFO_2.
        row(list, "BT01/006").findViewById(R.id.selectDeck).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(dialog(list, "count_dialog").getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        shadowOf(list).clickMenuItem(R.id.save_menu);

        // The deck file lives under the fixed deck directory and is named after the deck title
        // plus ".vgd".
        assertTrue(CardGameInfo.getDeckPath().endsWith("/Bushiload/VG/Deck/"));
        File file = new File(CardGameInfo.getDeckPath(), "保存.vgd");
        String saved = read(file);
        assertTrue(saved, saved.contains("<Title>保存</Title>"));
        assertTrue(saved, saved.contains("<Regulation>スタンダード</Regulation>"));
        // The author comes from the default value of the deck_author setting, which the settings
        // test below changes.
        assertTrue(saved, saved.contains("<Author>みなとあおい</Author>"));
        assertTrue(saved, saved.contains("<Yome>BT01/006</Yome>"));
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // is the number of matches: four Card entries give five pieces.
        assertEquals(saved, 4, saved.split("<Card>BT01/006</Card>", -1).length - 1);
        // The history row is keyed by the file path: saving once must give exactly one row,
        // stamped with the file's own modification time.
        try (Cursor c = list.getContentResolver().query(DECK_HISTORY.CONTENT_URI, DECK_HISTORY.FULL_SELECTION,
                "path=?", new String[] {file.getPath()}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("保存", c.getString(DECK_HISTORY.SELECTION_NAME));
            assertEquals("スタンダード", c.getString(DECK_HISTORY.SELECTION_REGURATION));
            assertEquals(file.lastModified(), c.getLong(DECK_HISTORY.SELECTION_LASTUPDATE));
            assertEquals(0, c.getInt(DECK_HISTORY.SELECTION_IS_DECK));
            assertEquals("BT01/006", c.getString(DECK_HISTORY.SELECTION_INFO_2));
        }

        // Sending saves first and then shares the file, which is why the card added just before
        // shows up in the file.
        pickCount(list, "BT01/007", 4);
        shadowOf(list).clickMenuItem(R.id.send_menu);
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(read(file).contains("<Card>BT01/007</Card>"));

        // Back with unsaved changes shows finish_dialog instead of finishing; the positive button
        // saves, finishes the screen and clears the deck being edited.
        pickCount(list, "BT01/008", 4);
        list.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(list.isFinishing());
        dialog(list, "finish_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
        assertNull(Deck.getEditDeck());
        assertTrue(read(file).contains("<Card>BT01/008</Card>"));
    }

    /**
     * The negative button of finish_dialog discards the edit: the screen finishes and no deck file
     * is written.
     */
    @Test
    public void backCanLeaveAnEditedDeckUnsaved() {
        SelectActionActivity main = AppDriver.downloadCardData();
        ShowCardListActivity list = newDeck(main, "破棄");
        pickCount(list, "BT01/001", 4);
        list.onBackPressed();
        ShadowLooper.idleMainLooper();
        dialog(list, "finish_dialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
        assertFalse(new File(CardGameInfo.getDeckPath(), "破棄.vgd").exists());
    }

    /**
     * Changing deck_author in the settings screen updates its summary and is written into the next
     * deck saved.
     */
    @Test
    public void authorSetInSettingsIsWrittenIntoSavedDecks() throws IOException {
        SelectActionActivity main = AppDriver.downloadCardData();
        main.findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = AppDriver.next(main, SettingsActivity.class);
        EditTextPreference author = (EditTextPreference) settings.findPreference("deck_author");
        assertEquals("デッキ作成者名：みなとあおい", author.getSummary().toString());
        // The author preference is the first row of the settings list, so clicking item 0 opens
        // its edit dialog.
        shadowOf(settings.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        author.getEditText().setText("山田 太郎");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("デッキ作成者名：山田 太郎", author.getSummary().toString());

        ShowCardListActivity list = newDeck(main, "作者");
        pickCount(list, "BT01/001", 1);
        shadowOf(list).clickMenuItem(R.id.save_menu);
        assertTrue(read(new File(CardGameInfo.getDeckPath(), "作者.vgd")).contains("<Author>山田 太郎</Author>"));
    }

    /**
     * Reads the message of the analysis dialog and then closes the dialog with its positive
     * button, so the steps that follow run with no analysis dialog left open.
     */
    private static String analysis(ShowCardListActivity list) {
        AlertDialog dialog = dialog(list, "analyze");
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    /**
     * Reads the whole file as UTF-8, the encoding the Japanese text in the deck file is compared
     * in.
     */
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

/*
 * Tests of deck files: the printed deck picture and registration sheet, the upload question across
 * a rotation, listing and sorting in My decks, copy, rename and delete in deck detail, opening a
 * .vgd file for editing, and the refusals along the way. writeDeck puts XML deck files into
 * CardGameInfo.getDeckPath() and sets each file's modification time, which the My decks list
 * orders by. cards() builds legal or trigger-short card lists, and view() opens a file the way a
 * viewing intent does. Native graphics mode gives real bitmaps whose pixels the printout checks
 * can read.
 */
package net.dorrevio.archangel.android.utool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.data.DeckTable.DECK_HISTORY;
import net.dorrevio.archangel.android.utool.library.view.activity.DeckDetailActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.DeckPrintoutActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.InitializeActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectActionActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectDeckActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.ShowCardListActivity;
import net.dorrevio.archangel.android.vanguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Deck files: picture and sheet, my decks, deck detail, opening a deck file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeckFileTest {

    /** Card data in, with a fresh process's deck state. */
    static SelectActionActivity start() throws Exception {
        // The deck state is reset first, so an edit deck from an earlier test cannot trigger the
        // replace-deck question.
        AppDriver.freshDeckState();
        return AppDriver.downloadCardData();
    }

    /** Writes a deck file into the deck folder, the way a user's file arrives there. */
    static File writeDeck(String name, String regulation, List<String> cards, long time) throws Exception {
        // Builds the VGDeck XML: title, regulation and a fixed author, then one Card element per
        // entry in the given order.
        StringBuilder b = new StringBuilder("<VGDeck><Information><Title>" + name + "</Title><Regulation>"
                + regulation + "</Regulation><Author>青井</Author></Information><CardList>");
        for (String c : cards) {
            b.append("<Card>").append(c).append("</Card>");
        }
        // The file is named after the deck title with .vgd. mkdirs is needed for the first deck,
        // before the folder exists.
        File f = new File(CardGameInfo.getDeckPath() + name + ".vgd");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b.append("</CardList></VGDeck>").toString().getBytes(StandardCharsets.UTF_8));
        // The modification time decides newest-first order in My decks. Tests that never list pass
        // 0.
        f.setLastModified(time);
        return f;
    }

    /** 4 each of the 4 triggers, then 34 normal units; fewer triggers make it illegal. */
    static List<String> cards(int triggers) {
        List<String> cards = new ArrayList<>();
        // 12 numbers of 4 copies each plus 2 of TD01/001 make 50 cards, the first 16 being the
        // four triggers.
        for (String no : new String[] {"BT01/006", "BT01/007", "BT01/008", "BT01/009", "BT01/001", "BT01/002",
                "BT01/003", "BT01/004", "BT01/005", "BT02/001", "BT02/002", "BT02/003"}) {
            cards.addAll(List.of(no, no, no, no));
        }
        cards.addAll(List.of("TD01/001", "TD01/001"));
        // Removes 16 - triggers trigger copies from the end of the trigger block. For example,
        // cards(15) drops index 15, the fourth BT01/009, leaving 49 cards with 15 triggers;
        // cards(16) removes nothing.
        cards.subList(triggers, 16).clear();
        return cards;
    }

    static InitializeActivity view(File deck) {
        // setup() takes the activity through create, start and resume, as a launched view intent
        // would.
        return Robolectric.buildActivity(InitializeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(deck))).setup().get();
    }

    /** Card data in, then a legal deck file (ロイヤル) opened for editing. */
    static ShowCardListActivity openLegalDeck() throws Exception {
        start();
        return AppDriver.next(view(writeDeck("ロイヤル", "スタンダード", cards(16), 0)), ShowCardListActivity.class);
    }

    @Test
    public void printoutDrawsDeckPictureAndRegistrationSheetAndSharesTheJpeg() throws Exception {
        ShowCardListActivity list = openLegalDeck();
        shadowOf(list).clickMenuItem(R.id.printout_menu);
        DeckPrintoutActivity print = AppDriver.next(list, DeckPrintoutActivity.class);

        // 50 cards (no pictures downloaded: the grey placeholder) in 5 rows of 10, white below
        Bitmap picture = shown(print);
        // The picture is 10 cards wide, so cell is one card's width. Points inside the card area
        // are grey placeholders, not white, while 5 pixels above the bottom edge is white.
        int cell = picture.getWidth() / 10;
        assertNotEquals(Color.WHITE, picture.getPixel(cell / 2, cell / 2));
        assertNotEquals(Color.WHITE, picture.getPixel(cell * 9 + cell / 2, cell * 7));
        assertEquals(Color.WHITE, picture.getPixel(cell / 2, picture.getHeight() - 5));
        File pictures = new File(CardGameInfo.getDeckPicturePath());
        // Empties the picture folder, so the saved jpeg is its only file and listFiles()[0] below
        // finds it.
        for (File old : pictures.exists() ? pictures.listFiles() : new File[0]) {
            old.delete();
        }

        print.findViewById(R.id.btnsave_picture).performClick();
        // Saving shares the picture through ACTION_SEND. The stream's file lies in the picture
        // folder, starts with デッキ画像 and is not empty.
        Intent send = shadowOf(print).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File jpg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(CardGameInfo.getDeckPicturePath()), jpg.getParentFile());
        assertTrue(jpg.getName(), jpg.getName().startsWith("デッキ画像") && jpg.length() > 0);

        // the sheet (a blank drawable here): title, author, regulation, then 13 card lines, each in its place
        print.findViewById(R.id.rbDeckRegistration).performClick();
        Bitmap sheet = shown(print);
        int h = sheet.getHeight();
        assertTrue(inked(sheet, h * 200 / 3508, h * 300 / 3508));
        assertTrue(inked(sheet, h * 480 / 3508, h * 560 / 3508));
        assertFalse(inked(sheet, h * 570 / 3508, h * 690 / 3508));
        assertTrue(inked(sheet, h * 700 / 3508, h * 780 / 3508));
        assertTrue(inked(sheet, h * 1900 / 3508, h * 1980 / 3508));
        // Nothing is drawn from 2000/3508 of the height to the bottom, below the last card line.
        assertFalse(inked(sheet, h * 2000 / 3508, h));

        // a picture that can't be written (a file where its folder goes) is told, and nothing is shared
        pictures.listFiles()[0].delete();
        pictures.delete();
        Files.write(pictures.toPath(), new byte[0]);
        try {
            // Clicks again until the failure toast appears, since saving may finish after the
            // click returns.
            AppDriver.waitFor(() -> {
                print.findViewById(R.id.btnsave_picture).performClick();
                return "ファイルの保存に失敗しました".equals(ShadowToast.getTextOfLatestToast());
            });
            assertNull(shadowOf(print).getNextStartedActivity());
        } finally {
            // Deletes the blocking file even when the test fails, so it cannot stand where later
            // pictures go.
            pictures.delete();
        }
    }

    @Test
    public void uploadAsksFirstAlsoAfterARotation() throws Exception {
        ShowCardListActivity list = openLegalDeck();
        // The upload menu shows its question. After the recreation the same fragment, found by
        // UPDATE_DIALOG, still asks.
        shadowOf(list).clickMenuItem(R.id.upload_menu);
        ShadowLooper.idleMainLooper();
        list = AppDriver.recreate(list);
        DialogFragment ask = (DialogFragment) list.getFragmentManager().findFragmentByTag("UPDATE_DIALOG");
        String message = shadowOf((AlertDialog) ask.getDialog()).getMessage().toString();
        assertTrue(message, message.contains("ログイン済のブラウザで起動して下さい"));
    }

    @Test
    public void myDecksListsDeckFilesNewestFirstOrByRegulation() throws Exception {
        SelectActionActivity main = start();
        // with no decks yet: a deck made and saved from My decks shows when the screen comes back
        main.findViewById(R.id.makeDeck_button).performClick();
        SelectDeckActivity decks = AppDriver.next(main, SelectDeckActivity.class);
        RecyclerView rows = decks.findViewById(R.id.deck_list);
        // With no deck files yet, the list reports searching_deckdata_nodata as a toast.
        AppDriver.waitFor(() -> main.getString(R.string.searching_deckdata_nodata).equals(
                ShadowToast.getTextOfLatestToast()));
        ShowCardListActivity made = DeckEditTest.newDeck(decks, "新デッキ");
        DeckEditTest.pickCount(made, "BT01/001", 4);
        shadowOf(made).clickMenuItem(R.id.save_menu);
        made.onBackPressed();
        // Coming back to My decks reloads it, so the deck just saved shows as the only row. Its
        // file is deleted afterwards so it stays out of the later lists.
        AppDriver.leaveAndComeBack(decks);
        AppDriver.waitFor(() -> rows.getChildCount() == 1);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals("[新デッキ]", titles(rows));
        new File(CardGameInfo.getDeckPath() + "新デッキ.vgd").delete();

        // Times fall from ロイヤル to もらった, so the default order is newest first. もらった lies in the
        // Download folder and is listed too.
        writeDeck("ロイヤル", "スタンダード", cards(16), 1600000000000L);
        writeDeck("かげろう", "G-レギュレーション", cards(15), 1500000000000L);
        File download = new File(Environment.getExternalStorageDirectory(), "Download/もらった.vgd");
        download.getParentFile().mkdirs();
        writeDeck("もらった", "スタンダード", cards(16), 1400000000000L).renameTo(download);
        decks.findViewById(R.id.refresh).performClick();
        AppDriver.waitFor(() -> rows.getChildCount() == 3);
        assertEquals("[ロイヤル, かげろう, もらった]", titles(rows));
        // かげろう, with only 15 triggers, shows the deck_ng text in its row.
        assertEquals(main.getString(R.string.deck_ng), text(rows.getChildAt(1), R.id.maker_text));
        // The other format orders by regulation, so both スタンダード decks come before the G-レギュレーション
        // one.
        decks.findViewById(R.id.change_list_format).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[ロイヤル, もらった, かげろう]", titles(rows));

        // むらくも is older than もらった, so it lands after it within スタンダード: regulation first, then
        // newest first inside each group.
        writeDeck("むらくも", "スタンダード", cards(16), 1300000000000L);
        decks.findViewById(R.id.refresh).performClick();
        AppDriver.waitFor(() -> rows.getChildCount() == 4);
        assertEquals("[ロイヤル, もらった, むらくも, かげろう]", titles(rows));

        rows.getChildAt(1).findViewById(R.id.deck_edit).performClick();
        ShowCardListActivity edit = AppDriver.next(decks, ShowCardListActivity.class);
        // Editing row 1 (もらった) opens the editable list on the file in the Download folder.
        assertEquals(download.getPath(), Deck.getEditDeck().getFilePath());
        assertTrue(edit.getIntent().getBooleanExtra(ShowCardListActivity.IS_EDITABLE, false));
    }

    @Test
    public void deckDetailCopiesRenamesAndDeletesTheDeckFile() throws Exception {
        SelectActionActivity main = start();
        writeDeck("ロイヤル", "スタンダード", cards(16), 1500000000000L);
        writeDeck("かげろう", "G-レギュレーション", cards(15), 1400000000000L);
        RecyclerView rows = myDecks(main, 2);
        rows.getChildAt(0).performClick();
        DeckDetailActivity detail = AppDriver.next((SelectDeckActivity) rows.getContext(), DeckDetailActivity.class);
        assertEquals("ロイヤル", text(detail.getWindow().getDecorView(), R.id.title_text));
        assertEquals("スタンダード", text(detail.getWindow().getDecorView(), R.id.reguration_text));
        // The detail grid holds one cell per card, 50 for a legal deck.
        assertEquals(50, ((GridView) detail.findViewById(R.id.deck_list)).getAdapter().getCount());

        // Copying under an existing deck's name is refused with a toast, and the detail screen
        // stays.
        enterName(detail, R.id.copy_menu, "かげろう");
        assertEquals(main.getString(R.string.ng_new_deck_name), ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        enterName(detail, R.id.copy_menu, "ロイヤル2");
        DeckDetailActivity copy = AppDriver.next(detail, DeckDetailActivity.class);
        assertEquals("ロイヤル2", text(copy.getWindow().getDecorView(), R.id.title_text));
        // The copy gets its own history row, keyed by the new file's path.
        try (Cursor c = copy.getContentResolver().query(DECK_HISTORY.CONTENT_URI, DECK_HISTORY.FULL_SELECTION,
                "path=?", new String[] {CardGameInfo.getDeckPath() + "ロイヤル2.vgd"}, null)) {
            assertEquals("the copy's history row", 1, c.getCount());
        }
        // The copy was written just now, so it is the newest and heads the list.
        assertEquals("[ロイヤル2, ロイヤル, かげろう]", titles(myDecks(main, 3)));

        // a name too long for a file: refused, and the deck stays
        enterName(copy, R.id.change_name_menu, "ロ".repeat(90));
        assertEquals(main.getString(R.string.ng_new_deck_name), ShadowToast.getTextOfLatestToast());
        assertFalse(copy.isFinishing());
        assertTrue(new File(CardGameInfo.getDeckPath() + "ロイヤル2.vgd").exists());
        // Renaming opens a new detail screen, removes the old file and puts ロイヤル3 where the copy
        // was.
        enterName(copy, R.id.change_name_menu, "ロイヤル3");
        DeckDetailActivity renamed = AppDriver.next(copy, DeckDetailActivity.class);
        assertFalse(new File(CardGameInfo.getDeckPath() + "ロイヤル2.vgd").exists());
        assertEquals("[ロイヤル3, ロイヤル, かげろう]", titles(myDecks(main, 3)));

        shadowOf(renamed).clickMenuItem(R.id.delete_menu);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(renamed.isFinishing());
        assertEquals("[ロイヤル, かげろう]", titles(myDecks(main, 2)));
    }

    @Test
    public void viewingADeckFileOpensItForEditingAskingFirstOverAnEditedDeck() throws Exception {
        ShowCardListActivity list = openLegalDeck();
        assertTrue(list.getIntent().getBooleanExtra(ShowCardListActivity.IS_EDITABLE, false));
        assertEquals("ロイヤル", Deck.getEditDeck().getTitle());
        assertEquals(50, Deck.getEditDeck().getCardList().length);

        // Changing a count makes the edit deck count as edited, so viewing another file first
        // asks. The positive answer replaces the edit deck with かげろう.
        Deck.getEditDeck().putCardCount(list, "BT01/001", 3);
        InitializeActivity init = view(writeDeck("かげろう", "G-レギュレーション", cards(15), 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AppDriver.next(init, ShowCardListActivity.class);
        assertEquals("かげろう", Deck.getEditDeck().getTitle());
    }

    @Test
    public void deckFileRefusals() throws Exception {
        SelectActionActivity main = start();
        // no deck anywhere: the list says so
        main.findViewById(R.id.makeDeck_button).performClick();
        SelectDeckActivity empty = AppDriver.next(main, SelectDeckActivity.class);
        AppDriver.waitFor(() -> main.getString(R.string.searching_deckdata_nodata).equals(
                ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyTextView).getVisibility());

        // an illegal deck is not printed: canPrintOut's message instead
        ShowCardListActivity list = AppDriver.next(view(writeDeck("かげろう", "スタンダード", cards(15), 0)),
                ShowCardListActivity.class);
        shadowOf(list).clickMenuItem(R.id.printout_menu);
        assertEquals("トリガーユニットが16枚ではありません。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // cancelling the question keeps the edited deck; an unknown regulation leads to the main screen
        Deck.getEditDeck().putCardCount(list, "BT01/009", 4);
        InitializeActivity init = view(writeDeck("ロイヤル", "スタンダード", cards(16), 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(init.isFinishing());
        assertEquals("かげろう", Deck.getEditDeck().getTitle());
        AppDriver.next(view(writeDeck("なぞ", "旧レギュレーション", cards(16), 0)), SelectActionActivity.class);
        // so does a file cut off after its regulation
        File cut = writeDeck("途中", "スタンダード", cards(16), 0);
        // Keeps only the first 200 bytes of the file.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(cut.toPath()), 200));
        AppDriver.next(view(cut), SelectActionActivity.class);
        cut.delete();

        // a listed deck whose file is gone: refused, and its row dropped
        RecyclerView rows = myDecks(main, 2);
        new File(CardGameInfo.getDeckPath() + "かげろう.vgd").delete();
        new File(CardGameInfo.getDeckPath() + "ロイヤル.vgd").delete();
        rows.getChildAt(0).performClick();
        assertEquals(main.getString(R.string.searching_deckdata_nodata), ShadowToast.getTextOfLatestToast());
        // The edit button on the missing deck starts nothing and takes its row out of the list.
        rows.getChildAt(0).findViewById(R.id.deck_edit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows.getChildCount());
        assertNull(shadowOf((SelectDeckActivity) rows.getContext()).getNextStartedActivity());
    }

    static RecyclerView myDecks(SelectActionActivity main, int count) {
        // Opens a new My decks screen each call and waits for exactly count rows; callers pass the
        // number of deck files they expect.
        main.findViewById(R.id.makeDeck_button).performClick();
        SelectDeckActivity decks = AppDriver.next(main, SelectDeckActivity.class);
        RecyclerView rows = decks.findViewById(R.id.deck_list);
        AppDriver.waitFor(() -> rows.getChildCount() == count);
        return rows;
    }

    static void enterName(DeckDetailActivity detail, int menu, String name) {
        shadowOf(detail).clickMenuItem(menu);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String titles(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(text(rows.getChildAt(i), R.id.title_text));
        }
        // Returned as the list's string form, for comparison with literal bracketed titles.
        return titles.toString();
    }

    static Bitmap shown(DeckPrintoutActivity print) {
        ImageView image = print.findViewById(R.id.ivPicture);
        // Waits until the image holds a bitmap, because the picture is drawn after the screen
        // appears. The drawable is assumed to be a BitmapDrawable.
        AppDriver.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Whether any pixel in the rows from top to bottom is not white. */
    static boolean inked(Bitmap b, int top, int bottom) {
        // The top row is included and the bottom row excluded, and each row is scanned across its
        // full width. An empty range gives false.
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (b.getPixel(x, y) != Color.WHITE) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Exercises the tournament screens against DataServer: the once-a-day download into tournament.db,
 * the event list grouped by date with its region and favourite filters, the event detail dialog,
 * the shop tab and shop screen, a failed download, and a refresh on a later day. Each test first
 * downloads card data, since the main screen enables the tournament button only after that, and
 * then opens the list through AppDriver.openTournaments. The helpers turn adapter rows into plain
 * text (shown for events, shops for shops, text for a single TextView), and date builds the header
 * for a day counted from today, so the expected text follows the current date.
 */
package net.dorrevio.archangel.android.utool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import datastub.DataServer;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectActionActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.ShopDetailActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.TournamentListActivity;
import net.dorrevio.archangel.android.vanguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TournamentTest {

    /**
     * The first open shows a progress dialog and fills tournament.db; a second press on the same
     * day starts the list without a new dialog.
     */
    @Test
    public void tournamentButtonDownloadsOncePerDayAndOpensTheList() {
        SelectActionActivity main = AppDriver.downloadCardData();
        AppDriver.openTournaments(main);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertEquals(main.getString(R.string.tournament_info_downloading_title), shadowOf(progress).getTitle());
        assertFalse(progress.isShowing());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("tournament.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals(7, DatabaseUtils.queryNumEntries(db, "tournament_table"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "tournament_table", "_id=1"));
        db.close();

        main.findViewById(R.id.tournament_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(TournamentListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The latest dialog is still the first progress dialog, which shows that no second
        // download was started on the same day.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void listGroupsEventsByDateAndFiltersByRegionAndFavourites() {
        TournamentListActivity list = AppDriver.openTournaments(AppDriver.downloadCardData());
        ExpandableListView events = list.findViewById(R.id.tournament_list);
        String shown = shown(events);
        // The seven events fall into seven date groups, so each day shown here has a single event.
        assertEquals(7, events.getExpandableListAdapter().getGroupCount());
        assertTrue(shown, shown.startsWith("# " + date(1) + "\n【東京都】カードショップ青葉 ショップ大会 スタンダード 13:00\n"
                + "# " + date(2) + "\n【大阪府】ホビーショップ浪速 平日ファイト 19:00\n"));
        // A ★ marks the days whose events are favourites: they are exactly the days left when the
        // favourite filter is on below.
        assertTrue(shown, shown.contains("# " + date(5) + " ★\nブースターパック第2弾 発売日\n"));
        assertTrue(shown, shown.contains("ゲームセンター札幌"));

        list.findViewById(R.id.map_select).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog regions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every region starts checked, so tapping a row unchecks it; after confirming, the
        // Hokkaido shop is gone while the other regions remain.
        AppDriver.tapRow(regions.getListView(), 0); // 北海道
        regions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shown = shown(events);
        assertFalse(shown, shown.contains("ゲームセンター札幌"));
        assertTrue(shown, shown.contains("ホビーショップ浪速"));

        list.findViewById(R.id.map_select).performClick();
        ShadowLooper.idleMainLooper();
        regions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Unchecking the remaining 46 regions leaves none selected; confirming that is refused
        // with a toast and the list stays as it was.
        for (int i = 1; i < 47; i++) {
            AppDriver.tapRow(regions.getListView(), i);
        }
        regions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(list.getString(R.string.region_dialog_noting), ShadowToast.getTextOfLatestToast());
        assertEquals(shown, shown(events));

        // The favourite button toggles: on, only favourite days remain; pressed again, the full
        // list returns.
        list.findViewById(R.id.favorite_select).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("# " + date(5) + " ★\nブースターパック第2弾 発売日\n# " + date(12) + " ★\n全国大会 東京予選\n",
                shown(events));
        list.findViewById(R.id.favorite_select).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(shown, shown(events));
    }

    /**
     * Covers the detail dialog of a shop event: the attending toggle, the shop page, sharing, the
     * shop screen, and a release row.
     */
    @Test
    public void shopEventDetailMarksAttendingSharesAndOpensShopAndPage() {
        TournamentListActivity list = AppDriver.openTournaments(AppDriver.downloadCardData());
        ExpandableListView events = list.findViewById(R.id.tournament_list);
        // Flat position 0 is the first date header, so position 1 is the first event under it.
        View row = AppDriver.tapRow(events, 1);
        AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("ショップ名：\n　カードショップ青葉", text(detail, R.id.dialog_shopname));
        assertEquals("大会名：\n　ショップ大会 スタンダード", text(detail, R.id.dialog_tournament_name));
        assertEquals("人数：\n　16人", text(detail, R.id.dialog_capacity));
        assertEquals("開催種別：\n　スタンダード", text(detail, R.id.dialog_regulation));
        assertEquals("備考：\n　デッキ登録用紙をご用意ください。", text(detail, R.id.dialog_bikou));
        assertTrue(text(detail, R.id.dialog_time).contains(date(1)));

        // dialog_goto toggles attending: the first press adds the event to favourites and paints
        // its row yellow, the second removes it and paints the row white again.
        detail.findViewById(R.id.dialog_goto).performClick();
        assertEquals(list.getString(R.string.add_favorite_tournament), ShadowToast.getTextOfLatestToast());
        assertEquals(list.getString(R.string.goto_text), text(detail, R.id.dialog_info));
        assertEquals(Color.YELLOW, ((ColorDrawable) row.getBackground()).getColor());
        detail.findViewById(R.id.dialog_goto).performClick();
        assertEquals(list.getString(R.string.delete_favorite_tournament), ShadowToast.getTextOfLatestToast());
        assertEquals(Color.WHITE, ((ColorDrawable) row.getBackground()).getColor());

        detail.findViewById(R.id.dialog_hp).performClick();
        assertEquals("http://utool-data.example/shop/aoba.html", shadowOf(list).getNextStartedActivity().getDataString());
        // Sharing starts a chooser, so the send intent is read from its EXTRA_INTENT extra.
        detail.findViewById(R.id.dialog_share).performClick();
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("ショップ名： カードショップ青葉\n人数： 16人"));

        AppDriver.tapRow(events, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_shop).performClick();
        ShopDetailActivity shop = AppDriver.next(list, ShopDetailActivity.class);
        assertEquals("カードショップ青葉", text(shop, R.id.shop_name));

        AppDriver.tapRow(events, 4); // header of the on-sale day
        AppDriver.tapRow(events, 5);
        // A release row opens its news page directly instead of a detail dialog.
        assertEquals("http://utool-data.example/news/bt02.html", shadowOf(list).getNextStartedActivity().getDataString());
    }

    /**
     * The second tab lists shops; a shop screen shows its details and events and offers the map,
     * the dialer and a favourite toggle.
     */
    @Test
    public void shopTabOpensShopWithMapDialerAndFavourite() {
        TournamentListActivity list = AppDriver.openTournaments(AppDriver.downloadCardData());
        list.getActionBar().selectTab(list.getActionBar().getTabAt(1));
        ShadowLooper.idleMainLooper();
        ListView shops = list.findViewById(R.id.shop_list);
        assertEquals("北海道 ゲームセンター札幌, 大阪府 ホビーショップ浪速, 東京都 カードショップ青葉, 福岡県 カードショップ博多",
                shops(shops));

        AppDriver.tapRow(shops, 1);
        ShopDetailActivity shop = AppDriver.next(list, ShopDetailActivity.class);
        assertEquals("ホビーショップ浪速", text(shop, R.id.shop_name));
        assertEquals("06-2345-6789", text(shop, R.id.phone_name));
        assertEquals("大阪府大阪市北区梅田2-2", text(shop, R.id.address));
        ListView shopEvents = shop.findViewById(R.id.shop_tournament);
        assertEquals(1, shopEvents.getCount());
        assertEquals(date(2) + " 19:00", text(shopEvents.getChildAt(0), R.id.region_view));
        assertEquals("平日ファイト", text(shopEvents.getChildAt(0), R.id.shop_name));
        shop.findViewById(R.id.map_button).performClick();
        // The map is opened with a geo query on the shop address, and the phone button uses
        // ACTION_DIAL so nothing is called until the user confirms.
        assertEquals("geo:0,0?q=大阪府大阪市北区梅田2-2", shadowOf(shop).getNextStartedActivity().getDataString());
        shop.findViewById(R.id.phone_button).performClick();
        Intent dial = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:06-2345-6789", dial.getDataString());

        // Making the shop a favourite and turning on the list's favourite filter leaves only that
        // shop.
        shop.findViewById(R.id.favorite_button).performClick();
        assertEquals(shop.getString(R.string.add_favorite_shop), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.favorite_select).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("大阪府 ホビーショップ浪速", shops(shops));
        shop.findViewById(R.id.favorite_button).performClick();
        assertEquals(shop.getString(R.string.delete_favorite_shop), ShadowToast.getTextOfLatestToast());
        // After the favourite is removed, the filter is pressed off and on again so the list is
        // filtered anew, and it comes out empty.
        list.findViewById(R.id.favorite_select).performClick();
        list.findViewById(R.id.favorite_select).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", shops(shops));
    }

    /**
     * With the tournament data missing from the server, the press shows a failure toast, starts no
     * screen and closes the progress dialog.
     */
    @Test
    public void failedDownloadShowsToastAndIsTriedAgain() {
        SelectActionActivity main = AppDriver.downloadCardData();
        DataServer.start().remove(DataServer.TOURNAMENT_URL);
        main.findViewById(R.id.tournament_button).performClick();
        // The result is not ready right after the click, so waitFor keeps checking until the
        // failure toast shows.
        AppDriver.waitFor(() -> main.getString(R.string.faild_download).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // a dialog closed with Back before the download ended has no screen to report to
        new SelectActionActivity.TournamentDataDownloadDialog().onFinishDownload(false);

        // Once the server is started again, opening tournaments succeeds and creates
        // tournament.db, so the failure did not block a retry.
        DataServer.start();
        AppDriver.openTournaments(main);
        assertTrue(main.getDatabasePath("tournament.db").exists());
    }

    /**
     * Checks that a download on a later day keeps the region filter, while release days and big
     * events stay listed whatever the region.
     */
    @Test
    public void nextDayDownloadKeepsRegionChoiceButAlwaysListsReleasesAndBigEvents() {
        SelectActionActivity main = AppDriver.downloadCardData();
        TournamentListActivity list = AppDriver.openTournaments(main);
        list.findViewById(R.id.map_select).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog regions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 12 is Tokyo; unchecking it hides the Tokyo shop event.
        AppDriver.tapRow(regions.getListView(), 12); // 東京都
        regions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Storing an old day as tournament_lastday makes the next open download again, which is
        // seen as a new dialog.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("tournament_lastday", "20000101").commit();
        Dialog before = ShadowDialog.getLatestDialog();
        list = AppDriver.openTournaments(main);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        String shown = shown(list.findViewById(R.id.tournament_list));
        assertFalse(shown, shown.contains("カードショップ青葉"));
        assertTrue(shown, shown.contains("全国大会 東京予選"));
        assertTrue(shown, shown.contains("ブースターパック第2弾 発売日"));
        assertTrue(shown, shown.contains("ホビーショップ浪速"));
    }

    /**
     * Builds each row through the adapter with no view to reuse, so rows that are not laid out on
     * screen are read too; rows are joined as "region shop" with ", ", and an empty list gives "".
     */
    private static String shops(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            text.append(i > 0 ? ", " : "").append(text(row, R.id.region_view)).append(' ').append(text(row, R.id.shop_name));
        }
        return text.toString();
    }

    /**
     * Finds the view in a View, a Dialog or an Activity; any other object is cast to Activity and
     * fails with ClassCastException.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Every group header and row of the list, as the adapter shows them. */
    private static String shown(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each group header is expected to be a single TextView holding the date text.
            text.append("# ").append(((TextView) adapter.getGroupView(g, true, null, list)).getText()).append('\n');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                for (int id : new int[] {R.id.shop_name, R.id.tournament_type, R.id.time_view}) {
                    TextView view = row.findViewById(id);
                    // Only visible fields are printed; the time ends the row, so an event showing
                    // all three fields prints "shop type time" and then a newline.
                    if (view.getVisibility() == View.VISIBLE) {
                        text.append(view.getText()).append(id == R.id.time_view ? "\n" : " ");
                    }
                }
            }
        }
        return text.toString();
    }

    /** The group header of the day {@code offset} days from today. */
    private static String date(int offset) {
        // Calendar.add rolls over month and year ends, so an offset of a few days works near the
        // end of a month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        // MONTH counts from 0, so 1 is added; DAY_OF_WEEK is 1 for Sunday, so subtracting 1
        // indexes the weekday string, which starts at Sunday: a Wednesday is 4, index 3, giving 水.
        return (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日 ( "
                + "日月火水木金土".charAt(day.get(Calendar.DAY_OF_WEEK) - 1) + " )";
    }
}

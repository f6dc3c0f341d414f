/*
 * Robolectric tests drive the app through AppDriver against DataServer, whose entries a test
 * removes or replaces before the app is started, and then check the outcome on screen, in
 * preferences, in the card tables and in the picture files. They cover the card data download and
 * its failures, the info file's effect on the download state, CardDownloadService's picture
 * downloads including taboo holds, and a truncated archive. The info helper writes the six-line
 * info file, picture maps a card number to its file, and clearPictures empties the picture folder.
 * That folder is fixed once for the whole run, so each picture test clears it first.
 */
package net.dorrevio.archangel.android.utool.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import datastub.DataServer;
import net.dorrevio.archangel.android.utool.library.control.CardDownloadService;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.UToolApplication;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.util.DownloadUtil;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectActionActivity;
import net.dorrevio.archangel.android.vanguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardDataTest {

    /**
     * These are the buttons that must be enabled once card data is usable and disabled after a
     * failed download.
     */
    private static final int[] FEATURE_BUTTONS = {R.id.view_card_button, R.id.makeDeck_button,
            R.id.tournament_button, R.id.settings_button};

    @Test
    public void downloadButtonFetchesCardDataAndEnablesTheApp() {
        SelectActionActivity main = AppDriver.downloadCardData();
        // downloadCardData waits only for the card view button, so this loop checks that the other
        // three were enabled as well.
        for (int id : FEATURE_BUTTONS) {
            assertTrue(((Button) main.findViewById(id)).isEnabled());
        }
        assertEquals(main.getString(R.string.success_download_db), ShadowToast.getTextOfLatestToast());
        String info = ((TextView) main.findViewById(R.id.action_info_view)).getText().toString();
        assertTrue(info, info.contains("カードデータ 第2弾まで収録"));
        ArrayList<CardInfoTable.RegulationList.Regulation> regulations =
                CardInfoTable.RegulationList.getRegulationList(main);
        // The regulation list is read from the downloaded card data; the standard regulation comes
        // first, out of two.
        assertEquals("スタンダード", regulations.get(0).name);
        assertEquals(2, regulations.size());
    }

    @Test
    public void failedCheckToastsAndKeepsTheButtonsDisabled() {
        // Without the info entry the version check fails, so the app never enables its buttons.
        DataServer.start().remove(DataServer.INFO_URL);
        SelectActionActivity main = AppDriver.start();
        AppDriver.pressDownload(main);
        // There is no button to wait on after a failure, so the wait ends on the first toast.
        AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.failed_download_db), ShadowToast.getTextOfLatestToast());
        for (int id : FEATURE_BUTTONS) {
            assertFalse(((Button) main.findViewById(id)).isEnabled());
        }
    }

    /** A failed card data download is told once; it does not start itself again. */
    @Test
    public void failedCardDataDownloadIsNotRepeated() throws InterruptedException {
        // The info check succeeds here, but the card database archive is missing.
        DataServer.start().remove(DataServer.CARD_DB_URL);
        SelectActionActivity main = AppDriver.start();
        AppDriver.pressDownload(main);
        AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The loader registered under id 2 is kept so that assertSame can later show it was not
        // replaced by a restart.
        Object loader = main.getLoaderManager().getLoader(2);
        // Fifty rounds of 20 ms give about a second in which a repeated download would show a
        // second toast.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(main.getString(R.string.failed_download_db), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertSame(loader, main.getLoaderManager().getLoader(2));
        // The download button stays clickable, so the user can try again by hand.
        assertTrue(main.findViewById(R.id.download_button).isClickable());
        assertFalse(main.findViewById(R.id.view_card_button).isEnabled());
    }

    @Test
    public void tooOldAppTurnsTheDownloadButtonIntoTheUpdateLink() {
        // The info file names app version 3, which this test treats as newer than the app,
        // together with database version 1.
        DataServer.start().put(DataServer.INFO_URL, info("3", "1", "0"));
        SelectActionActivity main = AppDriver.start();
        AppDriver.pressDownload(main);
        Button button = main.findViewById(R.id.download_button);
        // The wait ends when the download button's label becomes the update text.
        AppDriver.waitFor(() -> main.getString(R.string.update_app).contentEquals(button.getText()));
        button.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(UPDATE_URL, view.getDataString());
    }

    @Test
    public void pictureDownloadSavesEveryCardPicture() throws IOException {
        // Leftover pictures from other tests would satisfy the byte checks below without any
        // download, so the folder is cleared first.
        clearPictures();
        SelectActionActivity main = AppDriver.downloadCardData();
        AppDriver.runStartedServices(CardDownloadService.class);
        // The service ends in the finished state only after every queued picture has been handled.
        assertEquals(CardDownloadService.DOWNLOAD_FINISHD,
                PreferenceManager.getDefaultSharedPreferences(main).getInt("download_state", 0));
        try (Cursor c = main.getContentResolver().query(CardInfoTable.CardList.CONTENT_URI,
                new String[] {"card_no"}, null, null, null)) {
            // The card table has 19 rows: the 18 standard cards plus PR/001, which no regulation
            // list shows.
            assertEquals(19, c.getCount());
            while (c.moveToNext()) {
                // The card number is the assertion message, so a failure names the picture that
                // differs.
                assertArrayEquals(c.getString(0), PNG, Files.readAllBytes(picture(c.getString(0)).toPath()));
            }
        }
    }

    /** checkDBUpdate: which line moves the download state where; a bad file changes nothing. */
    @Test
    public void infoCheckSetsTheDownloadStateFromItsLines() {
        // After this download the app holds card database version 1, and each info file below is
        // compared against it.
        AppDriver.downloadCardData();
        DataServer server = DataServer.start();
        server.put(DataServer.INFO_URL, info("1", "1", "0"));
        assertTrue(UToolApplication.checkDBUpdate());
        assertTrue("same card data: stays usable", UToolApplication.canUseApplication());
        // This file has only five lines, so the picture version is missing; the check fails and
        // the stored state is left as it was.
        server.put(DataServer.INFO_URL, "1\n2\nurl\nurl\ntext\n".getBytes(StandardCharsets.UTF_8));
        assertFalse("line 6 missing", UToolApplication.checkDBUpdate());
        assertTrue("nothing stored", UToolApplication.canUseApplication());
        // Database version 2 is newer than the stored version 1, so the app waits for a download.
        server.put(DataServer.INFO_URL, info("2", "2", "0"));
        assertTrue(UToolApplication.checkDBUpdate());
        assertTrue("newer card data", UToolApplication.isWaitDBDownload());
        // When the app version and the database version are both newer, the app update takes
        // precedence.
        server.put(DataServer.INFO_URL, info("3", "2", "0"));
        assertTrue(UToolApplication.checkDBUpdate());
        assertTrue("app too old, before newer card data", UToolApplication.needApplicationUpdate());
    }

    /** A good picture is kept unless info.txt's picture version renews it; a broken one is fetched. */
    @Test
    public void pictureDownloadKeepsGoodPicturesAndRenewsNewerVersions() throws IOException {
        clearPictures();
        // ISO-8859-1 maps each byte to one character and back unchanged, so marked is the PNG
        // bytes plus one extra byte, unlike anything the server sends.
        byte[] marked = (new String(PNG, StandardCharsets.ISO_8859_1) + "#").getBytes(StandardCharsets.ISO_8859_1);
        File kept = write(picture("BT01/001"), marked);      // picture_id 1
        File renewed = write(picture("BT01/002"), marked);   // picture_id 2 > 1
        File broken = write(picture("BT01/003"), "no picture".getBytes(StandardCharsets.UTF_8));
        // With picture version 2, the assertions expect BT01/001's marked copy to be kept and
        // BT01/002's copy to be replaced.
        DataServer.start().put(DataServer.INFO_URL, info("1", "1", "2"));
        AppDriver.pressDownload(AppDriver.start());
        // The main screen is not held here, so the wait is on the application's state instead of a
        // button.
        AppDriver.waitFor(UToolApplication::canUseApplication);
        AppDriver.runStartedServices(CardDownloadService.class);
        assertArrayEquals(marked, Files.readAllBytes(kept.toPath()));
        assertArrayEquals(PNG, Files.readAllBytes(renewed.toPath()));
        // The file that was not a picture is fetched again.
        assertArrayEquals(PNG, Files.readAllBytes(broken.toPath()));
    }

    /** A picture that the server lacks, or answers with no picture, is tried once; the pictures queued behind it still come. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // decodes the pictures' headers for real
    public void pictureDownloadGoesPastAMissingPicture() throws IOException {
        clearPictures();
        SelectActionActivity main = AppDriver.downloadCardData();
        DataServer server = DataServer.start();
        // Removing this entry makes the server lack the picture.
        server.remove(DataServer.PICTURE_URL + "pr_001.png");   // PR/001, first in the queue
        // This entry answers with text instead of an image, so only decoding the file can show
        // that it is not a picture.
        server.put(DataServer.PICTURE_URL + "g01_002.png", "no picture".getBytes(StandardCharsets.UTF_8));
        AppDriver.runStartedServices(CardDownloadService.class);
        // Neither bad answer leaves a file behind.
        assertFalse(picture("PR/001").exists());
        assertFalse(picture("G01/002").exists());
        // A card queued after the failures still gets its picture.
        assertArrayEquals(PNG, Files.readAllBytes(picture("BT01/001").toPath()));
        assertEquals(CardDownloadService.DOWNLOAD_FINISHD,
                PreferenceManager.getDefaultSharedPreferences(main).getInt("download_state", 0));
    }

    /** Taboo (101) holds picture downloads, also over a new expansion (401), until its end (102). */
    @Test
    public void tabooHoldsPictureDownloadsUntilItsEnd() throws IOException {
        clearPictures();
        SelectActionActivity main = AppDriver.downloadCardData();
        // getNextStartedService removes each queued intent, so this empty loop drops the intents
        // that the download queued.
        while (shadowOf(main.getApplication()).getNextStartedService() != null) {
            // the new card data's 401 is sent again below, after the taboo
        }
        // The taboo state is sent before the new expansion, so the expansion arrives while
        // pictures are held.
        main.startService(downloadState(main, CardDownloadService.DOWNLOAD_TABOO));
        main.startService(downloadState(main, CardDownloadService.DOWNLOAD_NEW_EXPANTION));
        AppDriver.runStartedServices(CardDownloadService.class);
        assertFalse(picture("BT01/001").exists());
        // The stored state stays at taboo rather than moving on to the expansion.
        assertEquals(CardDownloadService.DOWNLOAD_TABOO,
                PreferenceManager.getDefaultSharedPreferences(main).getInt("download_state", 0));
        main.startService(downloadState(main, CardDownloadService.DOWNLOAD_TABOO_END));
        AppDriver.runStartedServices(CardDownloadService.class);
        assertArrayEquals(PNG, Files.readAllBytes(picture("BT01/001").toPath()));
        // The default passed is true, so this assertion fails if the flag was never written as
        // well as if it stays set.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("download_taboo", true));
    }

    /** An archive cut off inside its entry is a failed download and leaves no partial file. */
    @Test
    public void cutOffArchiveIsAFailedDownload() throws IOException {
        // Random bytes barely compress, so cutting the archive in half lands inside the entry's
        // data; seed 1 makes each run the same.
        byte[] data = new byte[65536];
        new Random(1).nextBytes(data);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("card_info.db"));
            zip.write(data);
        }
        DataServer.start().put(DataServer.CARD_DB_URL, Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
        Context context = RuntimeEnvironment.getApplication();
        File target = new File(context.getFilesDir(), "card_info.db");
        assertFalse(DownloadUtil.downloadZipFile(context, DataServer.CARD_DB_URL, target.getPath()));
        // The failed download must not leave a partly written database.
        assertFalse(target.exists());
    }

    /**
     * Each intent carries one download state for CardDownloadService, as the app's own start
     * requests do.
     */
    private static Intent downloadState(Context context, int state) {
        return new Intent(context, CardDownloadService.class).putExtra(CardDownloadService.DOWNLOAD_STATE, state);
    }

    private static final String UPDATE_URL = "http://utool-data.example/utool/update-3.html";
    /**
     * The picture is read from the folder named by the stubs.data property, or from stubs/data by
     * default; read wraps IOException so it can run in this static initializer.
     */
    private static final byte[] PNG = read(new File(System.getProperty("stubs.data", "stubs/data"), "card.png"));

    /** info.txt with the given app version, DB version and picture version (lines 1, 2, 6). */
    private static byte[] info(String app, String db, String picture) {
        return String.join("\n", app, db, DataServer.CARD_DB_URL, UPDATE_URL,
                "<b>カードデータ 第2弾まで収録</b>", picture, "").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * DATA.md: card_no "X/rest" → <external storage>/Bushiload/VG/Picture/X/X-rest(/ → -).jpg. The app
     * takes its external storage once (a static of its card game info), which under Robolectric is
     * the first test's: the root is the app's, checked to end in Bushiload/VG/Picture.
     */
    private static File picture(String cardNo) {
        String root = CardGameInfo.getPicturePath();
        assertTrue(root, root.endsWith("/Bushiload/VG/Picture/"));
        // For example, "BT01/001" gives the set folder BT01 and the file BT01-001.jpg; a number
        // without a slash makes substring throw.
        String set = cardNo.substring(0, cardNo.indexOf('/'));
        return new File(root, set + "/" + cardNo.replace('/', '-') + ".jpg");
    }

    /** The pictures folder is the app's for the whole run (see picture): start each test without it. */
    private static void clearPictures() throws IOException {
        File root = new File(CardGameInfo.getPicturePath());
        if (root.exists()) {
            try (Stream<Path> files = Files.walk(root.toPath())) {
                // Reverse order deletes each file before its folder, because File.delete does not
                // remove a non-empty folder.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    private static File write(File file, byte[] bytes) throws IOException {
        // The set folder may not exist yet after clearPictures.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), bytes).toFile();
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

package net.dorrevio.archangel.android.utool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import datastub.DataServer;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.data.DeckProvider;
import net.dorrevio.archangel.android.vanguard.R;

import net.dorrevio.archangel.android.utool.library.view.activity.InitializeActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectActionActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.TournamentListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app's screens the way the system would: starts what an activity asks for. */
public final class AppDriver {

    /** The controllers of the activities that {@link #next} started, for their later lifecycle. */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    private AppDriver() {
    }

    /** Launches the app through InitializeActivity and returns the main screen it forwards to. */
    public static SelectActionActivity start() {
        InitializeActivity init = Robolectric.buildActivity(InitializeActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        assertTrue(init.isFinishing());
        return next(init, SelectActionActivity.class);
    }

    /** Starts the activity that {@code from} last asked for, checking its class. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Takes a screen that {@link #next} started out of the front and brings it back, as when another screen was shown. */
    public static void leaveAndComeBack(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /** Recreates a screen that {@link #next} started, as a rotation does, and returns the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        ActivityController<T> controller = (ActivityController<T>) CONTROLLERS.remove(activity);
        T recreated = controller.recreate().get();
        CONTROLLERS.put(recreated, controller);
        ShadowLooper.idleMainLooper();
        return recreated;
    }

    /**
     * Brings up the data server stand-in, starts the app and presses the download button with the
     * storage permissions granted, then waits until the card data is in and the screen has taken
     * it (its buttons enabled). Returns the main screen.
     */
    public static SelectActionActivity downloadCardData() {
        DataServer.start();
        SelectActionActivity main = start();
        pressDownload(main);
        waitFor(() -> main.findViewById(R.id.view_card_button).isEnabled());
        return main;
    }

    /** Runs the main looper (and lets background work go on) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Presses the main screen's download button with the storage permissions granted (no waiting). */
    public static void pressDownload(SelectActionActivity main) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.download_button).performClick();
    }

    /**
     * Waits for the app to start a service, then hands each started service intent in turn (also
     * those the service starts itself) to one instance of it with a new start id, as the system
     * would, each run to its stopSelf, until none are left. Returns that instance.
     */
    public static <T extends Service> T runStartedServices(Class<T> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> app.peekNextStartedService() != null);
        ServiceController<T> controller = null;
        int startId = 0;
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            assertEquals(type.getName(), intent.getComponent().getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
            }
            int id = ++startId;
            T service = controller.withIntent(intent).startCommand(0, id).get();
            waitFor(() -> shadowOf(service).getStopSelfId() == id);
        }
        return controller.get();
    }

    /** Presses the main screen's tournament button and returns the tournament list it opens. */
    public static TournamentListActivity openTournaments(SelectActionActivity main) {
        main.findViewById(R.id.tournament_button).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return next(main, TournamentListActivity.class);
    }

    /** Scrolls a list to a position as a user would, taps that row and returns its view. */
    public static View tapRow(ListView list, int position) {
        list.setSelection(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        return row;
    }

    /**
     * A fresh process's deck state. On a device one process builds one DeckProvider (its static
     * matcher guards its database helper) and fixes one deck folder; here the tests share both.
     */
    public static void freshDeckState() throws Exception {
        Field matcher = DeckProvider.class.getDeclaredField("mUriMatcher");
        matcher.setAccessible(true);
        matcher.set(null, null);
        File[] files = new File(CardGameInfo.getDeckPath()).listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
    }

    /** Hands the result that {@code child} finished with back to {@code from}, which started it for a result. */
    public static void returnResult(Activity from, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}

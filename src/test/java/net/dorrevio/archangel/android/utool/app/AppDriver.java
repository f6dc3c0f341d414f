package net.dorrevio.archangel.android.utool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;

import datastub.DataServer;
import net.dorrevio.archangel.android.utool.library.control.UToolApplication;
import net.dorrevio.archangel.android.vanguard.R;

import net.dorrevio.archangel.android.utool.library.view.activity.InitializeActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectActionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app's screens the way the system would: starts what an activity asks for. */
public final class AppDriver {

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
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Brings up the data server stand-in, starts the app and presses the download button with the
     * storage permissions granted, then waits until the card data is in. Returns the main screen.
     */
    public static SelectActionActivity downloadCardData() {
        DataServer.start();
        SelectActionActivity main = start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.download_button).performClick();
        waitFor(UToolApplication::canUseApplication);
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

    /** Hands the result that {@code child} finished with back to {@code from}, which started it for a result. */
    public static void returnResult(Activity from, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}

package net.dorrevio.archangel.android.utool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.dorrevio.archangel.android.utool.library.view.activity.InitializeActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectActionActivity;

import org.robolectric.Robolectric;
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
}

package net.dorrevio.archangel.android.utool.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import datastub.DataServer;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectActionActivity;
import net.dorrevio.archangel.android.vanguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test run): launches the app under Robolectric with
 * the data server stand-in and prints the screen it reaches; with -Dpress=download_button it then
 * presses that button and prints the main screen again as a fresh start shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        DataServer.start();
        SelectActionActivity main = AppDriver.start();
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        print(main.findViewById(android.R.id.content));
        // -Dpress=download_button: the card data download, then the main screen a fresh start shows
        if ("download_button".equals(System.getProperty("press"))) {
            AppDriver.downloadCardData();
            main = AppDriver.start();
            System.out.println("== " + main.getClass().getSimpleName() + " after download_button ==");
            print(main.findViewById(android.R.id.content));
        }
    }

    private static void print(View view) {
        if (view instanceof Button) {
            Button button = (Button) view;
            System.out.println("[" + button.getText() + "]" + (button.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}

/*
 * Checks a first launch before any card data exists: the main screen enables only the download
 * button, keeps the four other action buttons disabled, and says that card data must be
 * downloaded. It then clears the static mLocalRegulation cache of RegulationList by reflection, as
 * a new process would have it, and checks that looking up a regulation then gives null.
 */
package net.dorrevio.archangel.android.utool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;

import net.dorrevio.archangel.android.utool.library.view.activity.SelectActionActivity;
import net.dorrevio.archangel.android.vanguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshStartShowsMainScreenAskingForCardData() throws Exception {
        SelectActionActivity main = AppDriver.start();

        Button download = main.findViewById(R.id.download_button);
        assertEquals(main.getString(R.string.download_db), download.getText().toString());
        assertTrue(download.isEnabled());
        for (int id : new int[] {R.id.view_card_button, R.id.makeDeck_button, R.id.tournament_button,
                R.id.settings_button}) {
            assertFalse(((Button) main.findViewById(id)).isEnabled());
        }
        String info = ((TextView) main.findViewById(R.id.action_info_view)).getText().toString();
        assertTrue(info, info.contains("カードデータをダウンロードする必要があります"));

        // as in a fresh process, with no regulation cached: before the card data there is none
        Field cache = CardInfoTable.RegulationList.class.getDeclaredField("mLocalRegulation");
        cache.setAccessible(true);
        // Passing null as the target works only because the field is static; setAccessible above
        // lets the test write it whatever its access.
        cache.set(null, null);
        assertNull(CardInfoTable.RegulationList.getRegulation(main, 1));
    }
}

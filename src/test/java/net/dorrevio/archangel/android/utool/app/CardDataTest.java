package net.dorrevio.archangel.android.utool.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectActionActivity;
import net.dorrevio.archangel.android.vanguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardDataTest {

    @Test
    public void downloadButtonFetchesCardDataAndEnablesTheApp() {
        SelectActionActivity main = AppDriver.downloadCardData();
        AppDriver.waitFor(() -> ((Button) main.findViewById(R.id.view_card_button)).isEnabled());
        for (int id : new int[] {R.id.view_card_button, R.id.makeDeck_button, R.id.tournament_button,
                R.id.settings_button}) {
            assertTrue(((Button) main.findViewById(id)).isEnabled());
        }
        assertEquals(main.getString(R.string.success_download_db), ShadowToast.getTextOfLatestToast());
        String info = ((TextView) main.findViewById(R.id.action_info_view)).getText().toString();
        assertTrue(info, info.contains("カードデータ 第2弾まで収録"));
        ArrayList<CardInfoTable.RegulationList.Regulation> regulations =
                CardInfoTable.RegulationList.getRegulationList(main);
        assertEquals("スタンダード", regulations.get(0).name);
        assertEquals(2, regulations.size());
    }
}

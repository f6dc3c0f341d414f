/*
 * Robolectric tests of the card list's search features: the detailed search form, the quick search
 * in the drawer (name suggestions and an index list), and what the back button does while a search
 * is active. The helpers fill the form's preferences and press its search menu. They then hand the
 * result back to the list and wait until the shown card numbers change. Each test opens the list
 * with openCardList(0) and compares shown(cards) with literal card numbers or with ALL_STANDARD,
 * the unfiltered list.
 */
package net.dorrevio.archangel.android.utool.app;

import static net.dorrevio.archangel.android.utool.app.CardListTest.ALL_STANDARD;
import static net.dorrevio.archangel.android.utool.app.CardListTest.openCardList;
import static net.dorrevio.archangel.android.utool.app.CardListTest.shown;
import static net.dorrevio.archangel.android.utool.app.CardListTest.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.dorrevio.archangel.android.utool.library.view.activity.InputSearchInfoActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.ShowCardListActivity;
import net.dorrevio.archangel.android.utool.library.view.fragment.InputSearchInfoFragment;
import net.dorrevio.archangel.android.vanguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CardSearchTest {

    /**
     * Finds the preference fragment inside the search screen by its view id. Every other form
     * helper reaches the preferences through it.
     */
    private static InputSearchInfoFragment form(InputSearchInfoActivity search) {
        return (InputSearchInfoFragment) search.getFragmentManager().findFragmentById(R.id.input_preference);
    }

    /**
     * Replaces the multi-select value set with exactly the values given. Called with no values,
     * the set is empty: illustratorOnlyTargetAndEmptySelection uses that to select no grade at
     * all.
     */
    private static void choose(InputSearchInfoActivity search, String key, String... values) {
        ((MultiSelectListPreference) form(search).findPreference(key)).setValues(new HashSet<>(Arrays.asList(values)));
    }

    /**
     * Sets the keyword and all three target checkboxes in one call, so a test always states every
     * target rather than depending on the form's earlier state.
     */
    private static void keyword(InputSearchInfoActivity search, String word, boolean name, boolean text,
            boolean illustrator) {
        ((EditTextPreference) form(search).findPreference("search_keyword")).setText(word);
        ((CheckBoxPreference) form(search).findPreference("target_name")).setChecked(name);
        ((CheckBoxPreference) form(search).findPreference("target_text")).setChecked(text);
        ((CheckBoxPreference) form(search).findPreference("target_illustrator")).setChecked(illustrator);
    }

    /** Presses the search menu and hands the conditions back to the list; waits for the new list. */
    private static void search(ShowCardListActivity cards, InputSearchInfoActivity search) {
        // Snapshot of the list before searching. The wait below ends only once the shown numbers
        // differ from it, so a search used here must change what the list shows.
        List<String> before = shown(cards);
        shadowOf(search).clickMenuItem(R.id.menu_input_search);
        // The result has to reach the list activity before the wait, because the list only
        // refilters after receiving it.
        AppDriver.returnResult(cards, search);
        AppDriver.waitFor(() -> !shown(cards).equals(before));
    }

    @Test
    public void detailSearchFiltersByAllConditionsRestoresHistoryAndClears() {
        // Conditions: の in card names only, power at most 10000, shield at least 5000, grades 0, 2
        // and 3, seven rarities and the normal-unit type. Together they leave exactly the five
        // numbers in found.
        ShowCardListActivity cards = openCardList(0);
        cards.findViewById(R.id.change_search).performClick();
        InputSearchInfoActivity search = AppDriver.next(cards, InputSearchInfoActivity.class);
        keyword(search, "の", true, false, false);
        ((ListPreference) form(search).findPreference("key_power_max")).setValue("10000");
        ((ListPreference) form(search).findPreference("key_shield_min")).setValue("5000");
        choose(search, "key_grade", "0", "2", "3");
        choose(search, "key_rarity", "C", "R", "RR", "RRR", "TD", "PR", "GR");
        choose(search, "key_type", "'ノーマルユニット'");
        search(cards, search);
        List<String> found = Arrays.asList("BT01/002", "BT01/004", "BT02/002", "BT02/004", "TD01/002");
        assertEquals(found, shown(cards));

        // Pressing change_search while a search is active clears it, which the wait confirms by
        // the list returning to ALL_STANDARD.
        cards.findViewById(R.id.change_search).performClick();
        AppDriver.waitFor(() -> shown(cards).equals(ALL_STANDARD));

        // The second visit goes through the drawer's detail button. The form opens with an empty
        // keyword, and the history menu puts の back.
        DrawerLayout drawer = cards.findViewById(R.id.card_query_fragment);
        drawer.openDrawer(Gravity.LEFT);
        cards.findViewById(R.id.detail_search_button).performClick();
        InputSearchInfoActivity again = AppDriver.next(cards, InputSearchInfoActivity.class);
        EditTextPreference word = (EditTextPreference) form(again).findPreference("search_keyword");
        assertEquals("", word.getText());
        shadowOf(again).clickMenuItem(R.id.menu_input_history);
        assertEquals("の", word.getText());
        // Repeating the search from the restored form yields the same five cards as the first
        // search.
        search(cards, again);
        assertEquals(found, shown(cards));
    }

    @Test
    public void quickSearchFiltersByChosenNameOrIndexEntry() {
        ShowCardListActivity cards = openCardList(0);
        DrawerLayout drawer = cards.findViewById(R.id.card_query_fragment);
        drawer.openDrawer(Gravity.LEFT);
        // Lets the work posted by opening the drawer run before the search field is looked up.
        ShadowLooper.idleMainLooper();
        MultiAutoCompleteTextView text = cards.findViewById(R.id.easy_search_text);
        text.requestFocus();
        text.append("きし");
        // Suggestions fill the adapter asynchronously, so the test waits for a first entry before
        // reading five of them in order.
        AppDriver.waitFor(() -> text.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("蒼炎の聖騎士", "若き見習い騎士", "導きの騎士王", "見張りの騎士", "天空の聖騎士皇"),
                Arrays.asList(text.getAdapter().getItem(0), text.getAdapter().getItem(1), text.getAdapter().getItem(2),
                        text.getAdapter().getItem(3), text.getAdapter().getItem(4)));
        // The drop-down must be showing and laid out before setListSelection can pick entry 3
        // (見張りの騎士). Completing it narrows the list to that card alone, TD01/002.
        text.showDropDown();
        ShadowLooper.idleMainLooper();
        text.setListSelection(3);
        text.performCompletion();
        AppDriver.waitFor(() -> shown(cards).size() == 1);
        assertEquals(Arrays.asList("TD01/002"), shown(cards));

        drawer.openDrawer(Gravity.LEFT);
        ShadowLooper.idleMainLooper();
        RecyclerView index = cards.findViewById(R.id.easy_search_list);
        // The third child of the index list, labelled トリガー, filters to the four trigger numbers
        // BT01/006 to BT01/009.
        View entry = index.getChildAt(2);
        assertEquals("トリガー", ((TextView) entry.findViewById(android.R.id.text1)).getText().toString());
        entry.performClick();
        // Waits on the size leaving 1, because the quick search just before left exactly one card.
        AppDriver.waitFor(() -> shown(cards).size() != 1);
        assertEquals(Arrays.asList("BT01/006", "BT01/007", "BT01/008", "BT01/009"), shown(cards));
    }

    @Test
    public void illustratorOnlyTargetAndEmptySelection() {
        ShowCardListActivity cards = openCardList(0);
        cards.findViewById(R.id.change_search).performClick();
        InputSearchInfoActivity search = AppDriver.next(cards, InputSearchInfoActivity.class);
        // With only the illustrator target checked, the keyword 山田 matches BT01/001 alone.
        keyword(search, "山田", false, false, true);
        search(cards, search);
        assertEquals(Arrays.asList("BT01/001"), shown(cards));

        // The first click clears the previous search; the second, on the unfiltered list, opens
        // the form again.
        cards.findViewById(R.id.change_search).performClick();
        AppDriver.waitFor(() -> shown(cards).equals(ALL_STANDARD));
        cards.findViewById(R.id.change_search).performClick();
        search = AppDriver.next(cards, InputSearchInfoActivity.class);
        // An empty grade set matches no card, so the list is empty and empty_view is shown
        // instead.
        choose(search, "key_grade");
        search(cards, search);
        assertTrue(shown(cards).isEmpty());
        assertEquals(View.VISIBLE, cards.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void backClosesDrawerThenClearsSearchThenLeaves() {
        ShowCardListActivity cards = openCardList(0);
        DrawerLayout drawer = cards.findViewById(R.id.card_query_fragment);
        drawer.openDrawer(Gravity.LEFT);
        ShadowLooper.idleMainLooper();
        ((RecyclerView) cards.findViewById(R.id.easy_search_list)).getChildAt(3).performClick();
        AppDriver.waitFor(() -> shown(cards).size() == 2);
        // Opens the drawer without animation, so it is fully open when back is pressed.
        drawer.openDrawer(Gravity.LEFT, false);
        ShadowLooper.idleMainLooper();

        // The first back acts on the drawer only: the search result stays and the activity does
        // not finish.
        cards.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("G01/001", "G01/002"), shown(cards));
        assertFalse(cards.isFinishing());
        // Back has started closing the drawer; Robolectric runs no drawer animation, so end it here.
        drawer.closeDrawer(Gravity.LEFT, false);
        // With the drawer shut, back clears the search and brings ALL_STANDARD back. Only the
        // third back finishes the screen.
        cards.onBackPressed();
        AppDriver.waitFor(() -> shown(cards).equals(ALL_STANDARD));
        assertFalse(cards.isFinishing());
        cards.onBackPressed();
        assertTrue(cards.isFinishing());
    }
}

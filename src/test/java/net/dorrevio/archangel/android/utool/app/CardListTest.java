/*
 * Robolectric tests for the regulation choice and the card list that opens from it. They check the
 * regulation rows, the expansion groups and their card rows, and the sort button's cycle through
 * three groupings. openCardList, tree, shown and text are package helpers that CardDetailTest also
 * uses. They read the expandable list through its adapter, so rows outside the screen are counted
 * too.
 */
package net.dorrevio.archangel.android.utool.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.dorrevio.archangel.android.utool.library.data.CardListInfo;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectActionActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectRegulationActivity;
import net.dorrevio.archangel.android.utool.library.view.activity.ShowCardListActivity;
import net.dorrevio.archangel.android.vanguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CardListTest {

    /**
     * These are all 18 standard cards in the order the list shows them by expansion.
     */
    static final List<String> ALL_STANDARD = Arrays.asList("BT01/001", "BT01/002", "BT01/003", "BT01/004",
            "BT01/005", "BT01/006", "BT01/007", "BT01/008", "BT01/009", "BT02/001", "BT02/002", "BT02/003",
            "BT02/004", "BT02/005", "TD01/001", "TD01/002", "G01/001", "G01/002");

    /** Main screen → regulation choice → the card list of the regulation in the given row. */
    static ShowCardListActivity openCardList(int row) {
        SelectActionActivity main = AppDriver.downloadCardData();
        main.findViewById(R.id.view_card_button).performClick();
        SelectRegulationActivity select = AppDriver.next(main, SelectRegulationActivity.class);
        ListView regulations = select.findViewById(android.R.id.list);
        // The row index is also passed as the item id.
        regulations.performItemClick(regulations.getChildAt(row), row, row);
        ShowCardListActivity cards = AppDriver.next(select, ShowCardListActivity.class);
        // The list's adapter is set after a background load, so the helper waits for it.
        AppDriver.waitFor(() -> tree(cards).getExpandableListAdapter() != null);
        return cards;
    }

    static ExpandableListView tree(ShowCardListActivity cards) {
        return cards.findViewById(R.id.card_expandable_list);
    }

    /** The card numbers the list shows, group by group. */
    static List<String> shown(ShowCardListActivity cards) {
        ExpandableListAdapter adapter = tree(cards).getExpandableListAdapter();
        List<String> result = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                result.add(((CardListInfo) adapter.getChild(g, c)).card_no);
            }
        }
        return result;
    }

    /** Each group's label with its number of cards. */
    static List<String> groups(ShowCardListActivity cards) {
        ExpandableListAdapter adapter = tree(cards).getExpandableListAdapter();
        List<String> result = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each label looks like "BT01=9": the group text and its child count.
            result.add(adapter.getGroup(g) + "=" + adapter.getChildrenCount(g));
        }
        return result;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void regulationChoiceListsShownRegulationsAndOpensTheChosenOnesCards() {
        SelectActionActivity main = AppDriver.downloadCardData();
        main.findViewById(R.id.view_card_button).performClick();
        SelectRegulationActivity select = AppDriver.next(main, SelectRegulationActivity.class);
        ListView list = select.findViewById(android.R.id.list);
        // Two regulations are shown, each with its own icon.
        assertEquals(2, list.getAdapter().getCount());
        int[] icons = {R.drawable.std, R.drawable.ic_regulation_g};
        String[] names = {"スタンダード", "G-レギュレーション"};
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            assertEquals(names[i], text(row, R.id.title_text));
            assertEquals(names[i], text(row, R.id.reguration_text));
            ImageView icon = row.findViewById(R.id.iconView);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        list.performItemClick(list.getChildAt(1), 1, 1);
        // The second row passes regulation 2 in the intent, not its row index 1.
        assertEquals(2, shadowOf(select).peekNextStartedActivity().getIntExtra(ShowCardListActivity.REGULATION, 0));
        ShowCardListActivity cards = AppDriver.next(select, ShowCardListActivity.class);
        AppDriver.waitFor(() -> tree(cards).getExpandableListAdapter() != null);
        // The G regulation shows only the G01 group with its two cards.
        assertEquals(Arrays.asList("G01=2"), groups(cards));
        assertEquals(Arrays.asList("G01/001", "G01/002"), shown(cards));
    }

    @Test
    public void cardListShowsTheRegulationsCardsByExpansionWithTheirValuesAndTags() {
        ShowCardListActivity cards = openCardList(0);
        // The counts add up to 18, the whole standard list.
        assertEquals(Arrays.asList("BT01=9", "BT02=5", "TD01=2", "G01=2"), groups(cards));
        assertEquals(ALL_STANDARD, shown(cards));

        ExpandableListView tree = tree(cards);
        // Child view 0 is the expansion header, a plain TextView.
        assertEquals("BT01", ((TextView) tree.getChildAt(0)).getText().toString());
        View row = tree.getChildAt(1);
        assertEquals("BT01/001", text(row, R.id.listView_card_no));
        assertEquals("蒼炎の聖騎士", text(row, R.id.listView_name));
        assertEquals("RRR", text(row, R.id.listView_rarety));
        assertEquals("グレード:3 クリ:1", text(row, R.id.listView_atk));
        // The expected text starts with a space as it stands.
        assertEquals(" パワー：11000 シールド:0", text(row, R.id.listline2));
        assertEquals("種族:ヒューマン", text(row, R.id.listView_def));
        assertEquals("聖騎士団", text(row, R.id.item1));
        // A card with one tag hides the second tag view.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.item2).getVisibility());

        // Position 5 is BT01/005, counting the header at 0.
        tree.setSelection(5);
        ShadowLooper.idleMainLooper();
        row = tree.getChildAt(0);
        assertEquals("BT01/005", text(row, R.id.listView_card_no));
        // The comparison uses sets, so the order of the two tags is not checked.
        assertEquals(new HashSet<>(Arrays.asList("聖騎士団", "守護者")),
                new HashSet<>(Arrays.asList(text(row, R.id.item1), text(row, R.id.item2))));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item2).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.item3).getVisibility());
    }

    @Test
    public void sortButtonCyclesExpansionGradeAndRace() {
        ShowCardListActivity cards = openCardList(0);
        View sort = cards.findViewById(R.id.change_sort);
        sort.performClick();
        ShadowLooper.idleMainLooper();
        // The grade groups add up to 18: 6, 3, 4, 3 and 2.
        assertEquals(Arrays.asList("Grade:0=6", "Grade:1=3", "Grade:2=4", "Grade:3=3", "Grade:4=2"), groups(cards));
        sort.performClick();
        ShadowLooper.idleMainLooper();
        // The race groups also add up to 18.
        assertEquals(Arrays.asList("ヒューマン=11", "フレイムドラゴン=3", "エンジェル=2", "ドラゴンマン=2"), groups(cards));
        sort.performClick();
        ShadowLooper.idleMainLooper();
        // The third press returns to the expansion grouping.
        assertEquals(Arrays.asList("BT01=9", "BT02=5", "TD01=2", "G01=2"), groups(cards));
    }
}

/*
 * Robolectric tests open the standard card list, tap a card and check the detail pager that opens.
 * The checks cover the page fields, the related-card grid, the shop link and how Back steps from a
 * related card's single page to the full pager and then to the list. The helpers find the shown
 * page among the pager's child views by matching its card number with the page title, and they
 * read grid contents from the adapter's sort info.
 */
package net.dorrevio.archangel.android.utool.app;

import static net.dorrevio.archangel.android.utool.app.CardListTest.openCardList;
import static net.dorrevio.archangel.android.utool.app.CardListTest.text;
import static net.dorrevio.archangel.android.utool.app.CardListTest.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;

import java.util.Arrays;
import java.util.List;

import net.dorrevio.archangel.android.utool.library.data.CardGridAdapter;
import net.dorrevio.archangel.android.utool.library.data.CardListSortInfo;
import net.dorrevio.archangel.android.utool.library.view.activity.ShowCardListActivity;
import net.dorrevio.archangel.android.vanguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardDetailTest {

    /** The card number of the page the pager shows. */
    private static String current(ViewPager pager) {
        // Each page's title is its card number.
        return pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString();
    }

    /** The detail view of the page the pager shows. */
    private static View page(ViewPager pager) {
        // The pager keeps neighbouring pages as children too, so the shown one is the child whose
        // card number field matches.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i);
            if (text(view, R.id.txv_cardid).equals(current(pager))) {
                return view;
            }
        }
        throw new AssertionError("no page for " + current(pager));
    }

    /** The related-card grid of the shown page, once loaded. */
    private static GridView relations(ViewPager pager) {
        // The grid's adapter is set after a load, and the page is looked up again after the wait.
        AppDriver.waitFor(() -> ((GridView) page(pager).findViewById(R.id.card_grid)).getAdapter() != null);
        return page(pager).findViewById(R.id.card_grid);
    }

    private static List<String> cards(GridView grid) {
        // Reading the sort info counts every related card, including any off screen.
        CardListSortInfo info = ((CardGridAdapter) grid.getAdapter()).getSortInfo();
        String[] result = new String[info.getCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = info.getCardInfo(i).card_no;
        }
        return Arrays.asList(result);
    }

    private static void swipeTo(ViewPager pager, int item) {
        pager.setCurrentItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void detailShowsCardPagesRelatedCardsShopAndStepsBack() {
        ShowCardListActivity cards = openCardList(0);
        ExpandableListView tree = tree(cards);
        // Position 1 is the first card row, right under the BT01 header at position 0.
        tree.performItemClick(tree.getChildAt(1), 1, tree.getItemIdAtPosition(1));
        ShadowLooper.idleMainLooper();
        ViewPager pager = cards.findViewById(R.id.detail_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // There are 18 pages, one for each standard card.
        assertEquals(18, pager.getAdapter().getCount());
        View page = page(pager);
        assertEquals("蒼炎の聖騎士\nソウエンノセイキシ", text(page, R.id.txv_cardname));
        String[] expected = {"BT01/001", "ノーマルユニット", "ブースト", "RRR", "聖騎士団", "3", "1", "11000", "0",
            "聖域連合", "ヒューマン", "BT01", "山田 一郎", "【自】このユニットが登場した時、カードを1枚引く。", "「蒼炎の聖騎士」の物語。"};
        int[] ids = {R.id.txv_cardid, R.id.txv_type, R.id.txv_skill_icon, R.id.txv_rarety, R.id.txv_clan,
            R.id.txv_grade, R.id.txv_clitical, R.id.txv_power, R.id.txv_shield, R.id.txv_nation, R.id.txv_syuzoku,
            R.id.txv_expantion, R.id.txv_illustlator, R.id.txv_skill, R.id.txv_text};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(page, ids[i]));
        }
        assertEquals(Arrays.asList("BT01/002", "BT01/003"), cards(relations(pager)));

        page.findViewById(R.id.gotomarket).performClick();
        Intent shop = shadowOf(cards).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The shop link carries the card's id parameter.
        assertTrue(shop.getDataString(), shop.getDataString().contains("id=1&"));
        // back from the shop page: the open page shows its related cards again
        AppDriver.leaveAndComeBack(cards);
        assertEquals(Arrays.asList("BT01/002", "BT01/003"), cards(relations(pager)));

        swipeTo(pager, 1);
        // Swiping to BT01/002 scrolls the list so that its row, at position 2, is first.
        assertEquals(2, tree.getFirstVisiblePosition());
        GridView grid = relations(pager);
        assertEquals(Arrays.asList("BT01/001"), cards(grid));
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        ShadowLooper.idleMainLooper();
        assertEquals("BT01/001", current(pager));
        // Tapping a related card replaces the pager with a single page for that card.
        assertEquals(1, pager.getAdapter().getCount());
        cards.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back restores the full pager at the card that was shown before.
        assertEquals("BT01/002", current(pager));
        assertEquals(18, pager.getAdapter().getCount());

        swipeTo(pager, 5);
        assertEquals("ヒールトリガー", text(page(pager), R.id.txv_trriger));
        swipeTo(pager, 13);
        assertEquals("BT02/005", current(pager));
        // Position 15 is BT02/005: the BT01 header and its nine cards fill 0 to 9, the BT02 header
        // takes 10, and its cards take 11 to 15.
        assertEquals(15, tree.getFirstVisiblePosition());
        page(pager).findViewById(R.id.gotomarket).performClick();
        assertEquals("このカードはシングル販売されていません。", ShadowToast.getTextOfLatestToast());
        // A card without a shop link shows a toast and starts nothing.
        assertNull(shadowOf(cards).getNextStartedActivity());
        cards.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back first closes the pager instead of finishing the activity.
        assertEquals(View.GONE, pager.getVisibility());
        assertFalse(cards.isFinishing());
    }
}

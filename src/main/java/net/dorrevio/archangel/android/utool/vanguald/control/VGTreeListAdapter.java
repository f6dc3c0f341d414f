/*
 * Renders the card list as an expandable list. Each group row is a large, indented text header
 * naming a category. Each child row shows one card's picture, number, name, rarity, grade and
 * critical, power and shield, and 種族 value, plus up to five colored quick-search labels. When the
 * list is editable, the row also has a count widget tied to the controller. Child rows reuse
 * recycled views through a holder kept in the view's tag, so every field is rewritten on each
 * bind.
 */
package net.dorrevio.archangel.android.utool.vanguald.control;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.dorrevio.archangel.android.utool.library.control.CardGameListControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardListExpandableListAdapter;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.CardDetailInfoMap;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.view.CountImageView;
import net.dorrevio.archangel.android.utool.vanguald.data.VGCardListInfo;
import net.dorrevio.archangel.android.vanguard.R;

public class VGTreeListAdapter extends CardListExpandableListAdapter {

    private static final String TAG = "VGTreeListAdapter";
    private static final boolean DEBUG = false;

    private static final int YELLO = Color.rgb(255, 255, 187);
    private static final int GREEN = Color.rgb(174, 255, 189);
    private static final int RED = Color.rgb(255, 171, 206);
    private static final int BLUE = Color.rgb(164, 198, 255);

    /**
     * Passes the data bundle and the list controller straight to the base adapter.
     */
    public VGTreeListAdapter(Bundle data, CardGameListControllerFragment controller) {
        super(data, controller);
    }

    /**
     * Caches the views looked up in one child row, so binding a recycled row skips the
     * findViewById calls.
     */
    private static class ListItemViewHolder {

        RelativeLayout parent;
        ImageView picture;
        TextView cardno;
        TextView name;
        TextView rarety;
        TextView atk;
        TextView def;
        CountImageView count;
        TextView line2;

        TextView rarety_text;

        TextView skill1;
        TextView skill2;
        TextView skill3;
        TextView skill4;
        TextView skill5;

        VGCardListInfo info;
    }

    /**
     * Binds one card to a child row, inflating a new row only when the recycled view carries no
     * holder in its tag.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View childView, ViewGroup parent) {

        final VGCardListInfo info = (VGCardListInfo) getChild(groupPosition, childPosition);

        View returnView = null;
        ListItemViewHolder holder;
        Object tag = null;
        if (childView != null) {
            tag = childView.getTag();
        }

        // A null view, or one whose tag is missing or of another type, cannot be reused, so a
        // fresh row is inflated.
        if ((tag == null) || !(tag instanceof ListItemViewHolder)) {
            // Inflated with attachToRoot set to false, so the list rather than this call adds the
            // row to the parent, while layout parameters still come from the parent.
            returnView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.expandable_list_item, parent, false);
            holder = new ListItemViewHolder();
            holder.parent = (RelativeLayout) returnView.findViewById(R.id.list_color_parent);
            holder.picture = (ImageView) returnView.findViewById(R.id.picture);
            holder.cardno = (TextView) returnView.findViewById(R.id.listView_card_no);
            holder.name = (TextView) returnView.findViewById(R.id.listView_name);
            holder.rarety = (TextView) returnView.findViewById(R.id.listView_rarety);
            holder.atk = (TextView) returnView.findViewById(R.id.listView_atk);
            holder.line2 = (TextView) returnView.findViewById(R.id.listline2);
            holder.def = (TextView) returnView.findViewById(R.id.listView_def);

            holder.count = (CountImageView) returnView.findViewById(R.id.selectDeck);

            holder.rarety_text = (TextView) returnView.findViewById(R.id.list_rarety);

            holder.skill1 = (TextView) returnView.findViewById(R.id.item1);
            holder.skill2 = (TextView) returnView.findViewById(R.id.item2);
            holder.skill3 = (TextView) returnView.findViewById(R.id.item3);
            holder.skill4 = (TextView) returnView.findViewById(R.id.item4);
            holder.skill5 = (TextView) returnView.findViewById(R.id.item5);

            // Storing the holder in the tag lets later calls with this view take the reuse branch.
            returnView.setTag(holder);
        } else {
            holder = (ListItemViewHolder) tag;
            returnView = (ViewGroup) childView;
        }

        // Requests the card's detail record early, before the row's fields are filled.
        CardDetailInfoMap.prefetchCardDetailInfo(parent.getContext(), info.card_no);

        holder.picture.setImageBitmap(VGTCGCardGameInfo.getCardImageBitmap(parent.getContext(),
                info.card_no));
        holder.cardno.setText(info.card_no);

        holder.name.setText(info.card_name);
        holder.rarety.setText(info.rarety);
        // The labels are written inline in Japanese. Grade and critical share one view, power and
        // shield a second, and the 種族 value a third.
        holder.atk.setText("グレード:" + info.grade + " クリ:" + info.clitical);
        holder.line2.setText(" パワー：" + info.power + " シールド:" + info.shield);
        holder.def.setText("種族:" + info.syuzoku);

        // Looks up the quick-search entries that match this card's flag. The row has room for the
        // first five only; any later entries are not shown.
        ArrayList<CardInfoTable.EasySearchList.EasySearch> EasyList = CardInfoTable.EasySearchList.getSerchInfo(info.flag);

        int listSize = EasyList.size();

        // All five labels are hidden first because a recycled row still shows the previous card's
        // labels. INVISIBLE keeps their space, so the row layout does not shift with the number of
        // labels.
        holder.skill1.setVisibility(View.INVISIBLE);
        holder.skill2.setVisibility(View.INVISIBLE);
        holder.skill3.setVisibility(View.INVISIBLE);
        holder.skill4.setVisibility(View.INVISIBLE);
        holder.skill5.setVisibility(View.INVISIBLE);


        // Each block shows one more label when the list is long enough. For example, with three
        // entries, labels 1 to 3 show their own text and colors, and labels 4 and 5 stay hidden.
        if (listSize > 0) {
            CardInfoTable.EasySearchList.EasySearch search = EasyList.get(0);
            holder.skill1.setVisibility(View.VISIBLE);
            holder.skill1.setText(search.name);
            holder.skill1.setBackgroundColor(search.backColor);
            holder.skill1.setTextColor(search.fontColor);
        }

        if (listSize > 1) {
            CardInfoTable.EasySearchList.EasySearch search = EasyList.get(1);
            holder.skill2.setVisibility(View.VISIBLE);
            holder.skill2.setText(search.name);
            holder.skill2.setBackgroundColor(search.backColor);
            holder.skill2.setTextColor(search.fontColor);
        }

        if (listSize > 2) {
            CardInfoTable.EasySearchList.EasySearch search = EasyList.get(2);
            holder.skill3.setVisibility(View.VISIBLE);
            holder.skill3.setText(search.name);
            holder.skill3.setBackgroundColor(search.backColor);
            holder.skill3.setTextColor(search.fontColor);
        }

        if (listSize > 3) {
            CardInfoTable.EasySearchList.EasySearch search = EasyList.get(3);
            holder.skill4.setVisibility(View.VISIBLE);
            holder.skill4.setText(search.name);
            holder.skill4.setBackgroundColor(search.backColor);
            holder.skill4.setTextColor(search.fontColor);
        }

        if (listSize > 4) {
            CardInfoTable.EasySearchList.EasySearch search = EasyList.get(4);
            holder.skill5.setVisibility(View.VISIBLE);
            holder.skill5.setText(search.name);
            holder.skill5.setBackgroundColor(search.backColor);
            holder.skill5.setTextColor(search.fontColor);
        }
        // The count widget is bound to this card and the controller only in edit mode. Otherwise
        // GONE removes both the widget and its space from the row.
        if (mIsEditable) {

            holder.count.setVisibility(View.VISIBLE);
            holder.count.setController(mController);
            holder.count.setCardNo(info.card_no);
            holder.count.setCardName(info.card_name);
        } else {
            holder.count.setVisibility(View.GONE);
        }
        UtoolLog.LogI(DEBUG, TAG, "end getChildView ID=" + info.card_no + " V=" + returnView);

        return returnView;
    }

    /**
     * Builds a new TextView on every call and ignores convertView, so group headers are never
     * recycled.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        UtoolLog.LogI(DEBUG, TAG, "start getGroupView");
        TextView list_gruop = new TextView(parent.getContext());
        // 90 pixels of left padding indent the header. setTextSize with a plain number uses scaled
        // pixels, so the size of 30 follows the user's font setting.
        list_gruop.setPadding(90, 0, 0, 0);
        list_gruop.setTextSize(30);
        // The group object is cast to String, so every group must be a category name.
        String category = (String) getGroup(groupPosition);
        list_gruop.setText(category);
        return list_gruop;
    }
}

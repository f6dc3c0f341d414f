/*
 * Shows tournament rows from the local "tournament.db" table in an expandable list, with one group
 * per date. The adapter's update() picks rows by the "favorite_state" preference, counts them per
 * date string, sorts them and slices the sorted list into one array per date, which backs the
 * groups and children. Events from updateEvent reach updateList, which either requeries through
 * update() and notifies the list, or only rebinds the adapter and expands the first group. A click
 * on a tournament row opens a detail dialog and remembers the row, so a later
 * TOURNAMENT_GOTO_CHANGED event can recolour it. mObject serialises helper creation in onCreate
 * with every query in update().
 */
package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.data.SimpleHelper;
import net.dorrevio.archangel.android.utool.library.data.TournamentInfo;
import net.dorrevio.archangel.android.utool.library.view.dialog.TournamentDetailDialog;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;

public class TournamentListFragment extends TournamentTabFragment {
    private static final String TAG = "TournamentListFragment";
    private static final boolean DEBUG = true;

    private static final String DETAIL_TAG = "tournament_detail_tag";

    /**
     * Lock shared by onCreate and the adapter's update(), so the helper is not being created while
     * a query runs.
     */
    protected Object mObject = new Object();
    protected ExpandableListView mListView;
    /**
     * Created in onCreateView; its constructor already runs the first query.
     */
    protected TournmentListAdapter mAdapter;
    /**
     * Set only when a TOURNAMENT_TYPE row is clicked; updateList reads it on
     * TOURNAMENT_GOTO_CHANGED to decide the row's colour.
     */
    protected TournamentInfo mLastSelectedInfo;
    protected View mLastSelectedView;

    /**
     * Null if construction threw; update() then skips the query, so the list stays empty and shows
     * the no_items view.
     */
    protected SimpleHelper mHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (mObject) {
            try {
                mHelper = new SimpleHelper(getActivity(), "tournament.db");
            } catch (Exception e) {
                mHelper = null;
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is null when its construction failed in onCreate, so there is nothing to
        // close.
        if (mHelper != null) {
            mHelper.close();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_tournament_list, container, false);
        // The constructor calls update(), so the data is loaded here, before the list view is
        // found or bound.
        mAdapter = new TournmentListAdapter();
        mListView = (ExpandableListView) root.findViewById(R.id.tournament_list);
        if (mListView != null) {
            // Event id 0 with no message or object; for an id that updateList does not handle,
            // this binds the adapter and expands group 0.
            updateEvent(0, null, null);
            TextView emptyView = (TextView)root.findViewById(R.id.no_items);
            // Shown while the adapter reports zero groups, for example when the query found no
            // rows or the helper is null.
            mListView.setEmptyView(emptyView);
            mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    if (mAdapter != null) {
                        // getChild returns null for any position outside mInfoList, so the null
                        // check covers stale or bad positions.
                        TournamentInfo info = (TournamentInfo) mAdapter.getChild(groupPosition, childPosition);
                        if (info != null) {
                            // Types 0 and 1 open their URL with ACTION_VIEW; type 2 opens the
                            // detail dialog and remembers the row so TOURNAMENT_GOTO_CHANGED can recolour it.
                            switch (info.type) {
                            case TournamentInfo.ON_SALE_TYPE:
                            case TournamentInfo.BIG_TOURNAMENT_TYPE:
                                Uri uri = Uri.parse(info.url);
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(i);
                                break;
                            case TournamentInfo.TOURNAMENT_TYPE:
                                mLastSelectedView = v;
                                mLastSelectedInfo = info;
                                TournamentDetailDialog dialog =
                                        TournamentDetailDialog.newInstance(info.id, null, true);
                                dialog.show(getFragmentManager(), DETAIL_TAG);
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    // Returning false leaves the click unconsumed, so the list's own handling
                    // still runs.
                    return false;
                }
            });
        }
        return root;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the adapter and expands the first group again. It does not requery; data is
        // reloaded only by TOURNAMENT_REGION_CHANGED, TOURNAMENT_FAVORITE_CHANGED and TOURNAMENT_GOTO_CHANGED.
        updateList(0, null, null);
    }
    @Override
    protected void updateList(int eventID, String msg, Object object) {
        // Does nothing until onCreateView has found the list view, which means events that arrive
        // earlier are dropped.
        if (mListView != null) {
            // Recolours the remembered row at once and then requeries; if no tournament row has
            // been clicked yet, nothing changes at all.
            if (eventID == CardEvent.TOURNAMENT_GOTO_CHANGED) {
                if (mLastSelectedView != null) {
                    // Same highlight rule as getChildView: yellow when the shop is a favourite or
                    // the entry is marked goto.
                    if (TournamentInfo.isFavoriteShop(mLastSelectedInfo.shopname) || TournamentInfo.isGoto(mLastSelectedInfo)) {
                        mLastSelectedView.setBackgroundColor(Color.YELLOW);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        pref.getBoolean("favorite_state", false);
                    } else {
                        mLastSelectedView.setBackgroundColor(Color.WHITE);
                    }
                    mAdapter.update();
                    mAdapter.notifyDataSetChanged();
                }
            } else if (eventID == CardEvent.TOURNAMENT_FAVORITE_CHANGED || eventID == CardEvent.TOURNAMENT_REGION_CHANGED) {
                mAdapter.update();
                mAdapter.notifyDataSetChanged();
            } else {
                // setAdapter resets the expansion state, so expandGroup(0) opens the first date
                // group again.
                mListView.setAdapter(mAdapter);
                mListView.expandGroup(0);
            }
            mListView.invalidate();
        }
    }
    /**
     * Cached in the tag of each inflated child row so its TextViews are looked up only once; the
     * info field is never assigned here.
     */
    private class ListItemViewHolder {
        TournamentInfo info;
        TextView shopName;
        TextView tournamentType;
        TextView timeView;
    }
    private class TournmentListAdapter extends BaseExpandableListAdapter {

        private SQLiteDatabase mDB = null;
        /**
         * Flat list of every row from the last query that found rows, in sorted order; mInfoList
         * slices it by date.
         */
        private ArrayList<TournamentInfo> mList;
        /**
         * One array per date, indexed by group and then child position; null until a query first
         * returns rows.
         */
        private TournamentInfo[][] mInfoList;
        /**
         * In favourites mode, rows of type 0 and 1 are listed whatever their flags are.
         */
        private String FAVORITE_STATE_WHERE = "favorite_flag=1 OR goto_flag=1 OR type=0 OR type=1";

        public TournmentListAdapter() {
            super();
            mList = new ArrayList<TournamentInfo>();
            mInfoList = null;
            update();
        }
        /**
         * Runs under mObject and is skipped when the helper is null; each call queries with either
         * FAVORITE_STATE_WHERE or region_flag=1, chosen from the "favorite_state" preference.
         */
        public void update() {
            if (mHelper != null) {
                synchronized (mObject) {
                    Cursor c = null;
                    try {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        boolean favoriteState = pref.getBoolean("favorite_state", false);
                        mDB = mHelper.getReadableDatabase();
                        mDB.acquireReference();
                        c = mDB.query("tournament_table", TournamentInfo.TOURNAMENT_LIST_PROJECTION,
                                favoriteState ? FAVORITE_STATE_WHERE : "region_flag=1", null, null, null, null);
                        // When the query returns no rows, mList and mInfoList keep their previous
                        // contents, so the list keeps showing the old data.
                        if (c.getCount() > 0) {
                            mList.clear();
                            c.move(-1);
                            // Count the entries per date so they can be split into groups
                            ArrayList<String> keyList = new ArrayList<String>();
                            HashMap<String, Integer> dateList = new HashMap<String, Integer>();
                            TournamentInfo info = null;
                            while (c.moveToNext()) {
                                info = new TournamentInfo(c, TournamentInfo.LIST_INFO);
                                // keyList keeps each date once in first-seen order and dateList
                                // counts them; dates A, B, A give keys [A, B] with counts A=2 and
                                // B=1.
                                if (keyList.indexOf(info.dateString) != -1) {
                                    int cnt = dateList.get(info.dateString).intValue();
                                    cnt++;
                                    dateList.put(info.dateString, cnt);
                                } else {
                                    dateList.put(info.dateString, 1);
                                    keyList.add(info.dateString);
                                }
                                mList.add(info);
                            }
                            // The slicing below takes consecutive runs of mList by count, so it
                            // needs TournamentInfo's ordering to keep each date's entries together
                            // and in the same order as the sorted date strings.
                            Collections.sort(mList);
                            Collections.sort(keyList);
                            mInfoList = new TournamentInfo[keyList.size()][];
                            int pos = 0;
                            // With sorted keys [A, B] and counts 2 and 1, group 0 gets mList[0..1]
                            // and group 1 gets mList[2].
                            for (int idx = 0; idx < keyList.size(); idx++) {
                                String dateKey = keyList.get(idx);
                                int cnt = dateList.get(dateKey).intValue();
                                mInfoList[idx] = new TournamentInfo[cnt];
                                for (int k = 0; k < cnt; k++) {
                                    mInfoList[idx][k] = mList.get(pos);
                                    pos++;
                                }
                            }
                        }
                        c.close();
                        // Balances the acquireReference taken before the query.
                        mDB.releaseReference();
                    } catch (Exception e) {
                        if (c != null) {
                            c.close();
                        }
                        e.printStackTrace();
                    }
                }
            }
        }
        @Override
        public int getGroupCount() {
            return mInfoList != null ? mInfoList.length : 0;
        }
        @Override
        public int getChildrenCount(int groupPosition) {
            int count = 0;
            if (mInfoList != null) {
                if (groupPosition >=0 && groupPosition < mInfoList.length) {
                    count = mInfoList[groupPosition].length;
                }
            }
            return count;
        }
        @Override
        public Object getGroup(int groupPosition) {
            Object o = null;
            if (mInfoList != null) {
                if (groupPosition >=0 && groupPosition < mInfoList.length) {
                    o = mInfoList[groupPosition];
                }
            }
            return o;
        }
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            TournamentInfo info = null;
            if (mInfoList != null) {
                if (groupPosition >=0 && groupPosition < mInfoList.length && mInfoList[groupPosition] != null) {
                    if (childPosition >= 0 && childPosition < mInfoList[groupPosition].length) {
                        info = mInfoList[groupPosition][childPosition];
                    }
                }
            }
            return info;
        }
        @Override
        public long getGroupId(int groupPosition) {
            return (long)groupPosition;
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Group 2, child 3 gives 203; the ids stay distinct only while a group holds fewer
            // than 100 children.
            return (groupPosition*100)+(long)childPosition;
        }
        @Override
        public boolean hasStableIds() {
            // Ids are not stable because each update() rebuilds the groups from scratch.
            return false;
        }
        /**
         * True when the group holds any type 0 or type 1 entry; getGroupView then appends a star
         * to the header. Callers reach it only after getChild has confirmed the group exists.
         */
        private boolean haveFavoriteGroup(int groupPosition) {
            boolean result = false;
            for (int i = mInfoList[groupPosition].length-1; i > -1; i--) {
                if (mInfoList[groupPosition][i].type == TournamentInfo.ON_SALE_TYPE ||
                        mInfoList[groupPosition][i].type == TournamentInfo.BIG_TOURNAMENT_TYPE) {
                    result = true;
                    break;
                }
            }
            return result;
        }
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            TextView newView = null;
            // A recycled TextView keeps the text size and padding it got when it was first
            // created, so only new views set them.
            if (convertView instanceof TextView) {
                newView = (TextView) convertView;
            } else {
                newView = new TextView(getActivity());
                newView.setTextSize(30.0f);
                newView.setPadding(80, 5, 5, 5);
            }
            // Every group has at least one entry, since its count comes from the rows that were
            // seen, so the header date comes from child 0.
            TournamentInfo info = (TournamentInfo) getChild(groupPosition, 0);
            if (info != null) {
                // Html.fromHtml renders any markup in dateListString; the star is appended after
                // it.
                newView.setText(Html.fromHtml(""+info.dateListString+ (haveFavoriteGroup(groupPosition) ? " \u2605": "")));
            }
            return newView;
        }
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            ListItemViewHolder holder = null;
            if (convertView != null) {
                holder = (ListItemViewHolder)convertView.getTag();
            }
            if (holder == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.tournament_list_item, null);
                holder = new ListItemViewHolder();
                holder.shopName = (TextView) convertView.findViewById(R.id.shop_name);
                holder.tournamentType = (TextView) convertView.findViewById(R.id.tournament_type);
                holder.timeView = (TextView) convertView.findViewById(R.id.time_view);

                convertView.setTag(holder);
            }
            // Reset on every bind, because a recycled row may still be yellow from an earlier
            // item.
            convertView.setBackgroundColor(Color.WHITE);
            TournamentInfo info = (TournamentInfo)getChild(groupPosition, childPosition);
            if (info.type == TournamentInfo.TOURNAMENT_TYPE) {
                holder.timeView.setTextColor(Color.BLACK);
                holder.shopName.setText("【"+info.todohuken+"】" + info.shopname);
                holder.timeView.setText(info.time);
                holder.tournamentType.setText(info.title);
                holder.shopName.setVisibility(View.VISIBLE);
                holder.tournamentType.setVisibility(View.VISIBLE);
                if (TournamentInfo.isFavoriteShop(info.shopname) || TournamentInfo.isGoto(info)) {
                    convertView.setBackgroundColor(Color.YELLOW);
                }
            } else {
                // Other rows put their title in timeView, red for type 0 and blue for type 1, and
                // hide the shop and type fields.
                if (info.type == TournamentInfo.ON_SALE_TYPE) {
                    holder.timeView.setTextColor(Color.RED);
                } else if (info.type == TournamentInfo.BIG_TOURNAMENT_TYPE) {
                    holder.timeView.setTextColor(Color.BLUE);
                }
                holder.timeView.setText(info.title);
                holder.shopName.setVisibility(View.GONE);
                holder.tournamentType.setVisibility(View.GONE);
            }
            return convertView;
        }
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}

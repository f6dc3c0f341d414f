package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.data.SimpleHelper;
import net.dorrevio.archangel.android.utool.library.data.TournamentInfo;
import net.dorrevio.archangel.android.utool.library.view.activity.ShopDetailActivity;

public class TournamentShopTabFragment extends TournamentTabFragment {
    private static final String TAG = "TournamentShopTabFragment";
    private static final boolean DEBUG = true;

    protected static final String SHOP = "shop";
    protected static final String REGION = "region";

    protected SimpleAdapter mAdapter;
    protected ListView mListView;
    /**
     * Backing list owned by mAdapter; it is cleared and refilled in place, so notifyDataSetChanged
     * is enough to show new rows.
     */
    protected ArrayList<HashMap<String, String>> mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mData = new ArrayList<HashMap<String, String>>();
        mAdapter = new SimpleAdapter(getActivity(), mData, R.layout.shop_list_item,
                new String[]{REGION, SHOP}, new int[]{R.id.region_view, R.id.shop_name});
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_shop_list, container, false);
        mListView = (ListView) root.findViewById(R.id.shop_list);
        if (mListView != null) {
            mListView.setAdapter(mAdapter);
            TextView emptyView = (TextView)root.findViewById(R.id.no_items);
            mListView.setEmptyView(emptyView);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions index mData directly, since the list has no header rows.
                    HashMap<String, String> item = mData.get(position);
                    ShopDetailActivity.startActivity(getActivity(), item.get(SHOP));
                }
            });
        }
        return root;
    }
    @Override
    protected void updateList(int eventID, String msg, Object object) {
        SQLiteDatabase db = null;
        SimpleHelper helper = null;
        try {
            helper = new SimpleHelper(getActivity(), "tournament.db");
            db = helper.getReadableDatabase();
            db.acquireReference();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean favoriteState = pref.getBoolean("favorite_state", false);
            // distinct=true yields each projected combination once; getString(0) and getString(1)
            // are stored as region and shop, so SHOP_PROJECTION's first two columns have to be in
            // that order.
            Cursor c = db.query(true, "tournament_table", TournamentInfo.SHOP_PROJECTION,
                    "type=2 AND " + (favoriteState ?
                            "(favorite_flag=1 OR goto_flag=1)" : "region_flag=1"),
                            null, null, null, "todohuken, shop_name", null);
            // Cleared before the row count is checked, so an empty result empties the list.
            mData.clear();
            if (c.getCount() > 0) {
                c.move(-1);
                while (c.moveToNext()) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(REGION, c.getString(0));
                    map.put(SHOP, c.getString(1));
                    mData.add(map);
                }
            }
            c.close();
            // Before onCreateView there is no list view yet; mData is still refilled and is shown
            // once the adapter is bound.
            if (mListView != null) {
                mListView.invalidate();
                mAdapter.notifyDataSetChanged();
            }
        } finally {
            if (db != null) db.close();
            if (helper != null) helper.close();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        updateList(0, null, null);
    }
}

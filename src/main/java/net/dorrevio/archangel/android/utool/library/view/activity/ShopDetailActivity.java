/*
 * Shows one shop's details and the tournaments held there, read from tournament_table in
 * tournament.db. startActivity passes the shop name as an extra, and onCreate finishes at once
 * when that name is missing or empty. Otherwise it queries the rows whose shop_name matches. Each
 * row becomes a TournamentInfo in mInfo and, in the same order, a row of the list, so a list
 * position indexes mInfo directly. The header text and the map, phone and favorite buttons are set
 * up only when at least one row is found.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.data.SimpleHelper;
import net.dorrevio.archangel.android.utool.library.data.TournamentInfo;
import net.dorrevio.archangel.android.utool.library.view.dialog.TournamentDetailDialog;

/**
 * 店舗の詳細と、その店舗で開催される大会の一覧を表示する。
 */
public class ShopDetailActivity extends Activity {
	
	private static final String SHOPNAME = "shopname";
	private static final String TOURNAMENT_TIME = "tournament_time";
	private static final String TOURNAMENT_NAME = "tournament_name";
	
	private ArrayList<TournamentInfo> mInfo = new ArrayList<TournamentInfo>();
	private String mShopName;
	private SimpleAdapter mAdapter;	
	private ListView mList;
	
	/**
	 * Does nothing when context is null; the name goes out under the same SHOPNAME key that
	 * onCreate reads.
	 */
	public static void startActivity(Context context,String shopname) {
		if(context != null){
	        Intent intent = new Intent(context, ShopDetailActivity.class);
	        intent.putExtra(SHOPNAME, shopname);
	        context.startActivity(intent);
		}
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Intent intent = getIntent();
    	if(intent != null){
    		mShopName = intent.getStringExtra(SHOPNAME);
    	}
    	// Without a name there is nothing to query, so the activity closes before any layout is
    	// set.
    	if(mShopName == null || mShopName.equals("")){
        	this.finish();
        	return;
    	}
    	
        setContentView(R.layout.activity_shop_detail);
        
        mList = (ListView)findViewById(R.id.shop_tournament);
        
        SimpleHelper helper = new SimpleHelper(this,"tournament.db");
        SQLiteDatabase db = helper.getReadableDatabase();
        // Takes an extra reference on the database, which releaseReference gives back in the
        // finally block after the cursor is closed.
        db.acquireReference();
        
        Cursor c = null;
        try{
	        c= db.query(
                    "tournament_table",
                    TournamentInfo.TOURNAMENT_DETAIL_PROJECTION,
                    "shop_name=?",
                    new String[] { mShopName },
                    null, null, null);
	        
	        // With no matching rows nothing below runs: the layout keeps an empty list and the
	        // buttons get no listeners.
	        if(c.getCount() > 0){
	        	c.move(-1);
	        	mInfo.clear();
		        ArrayList<HashMap<String, CharSequence>> data = new ArrayList<HashMap<String, CharSequence>>();
		        HashMap<String,CharSequence> map = null;
		        TournamentInfo info = null;
		        while(c.moveToNext()){
		        	map = new HashMap<String,CharSequence>();
		        	info = new TournamentInfo(c, TournamentInfo.DETAIL_INFO);
		        	mInfo.add(info);
					// Html.fromHtml turns the date list and time into styled text, which is why
					// the row maps hold CharSequence rather than String.
					map.put(TOURNAMENT_TIME,Html.fromHtml(info.dateListString + " " + info.time));
					map.put(TOURNAMENT_NAME, info.title);
		        	data.add(map);
		        }
		        mAdapter = new SimpleAdapter(this
		        					,data
		        					,R.layout.shop_detail_item
		        					,new String[]{ TOURNAMENT_TIME,TOURNAMENT_NAME }
		        					,new int[]{ R.id.region_view,R.id.shop_name });
		        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position matches the index in mInfo because each loop step adds to mInfo
						// and data together; TOURNAMENT_NAME also serves as the dialog's fragment
						// tag.
						TournamentInfo info  = mInfo.get(position);
						TournamentDetailDialog.newInstance(info.id, null, false).show(getFragmentManager(),TOURNAMENT_NAME);
					}

		        });
		        mList.setAdapter(mAdapter);
		        mList.invalidate();
				
				// info still holds the last row read by the loop, so the header shows that row's
				// shop name, phone and address.
				TextView text = (TextView)findViewById(R.id.shop_name);
				if(text != null){
					text.setText(info.shopname);
				}
				text = (TextView)findViewById(R.id.phone_name);
				if(text != null){
					text.setText(info.tel);
				}
				text = (TextView)findViewById(R.id.address);
				if(text != null){
					text.setText(info.address);
				}
				
				ImageButton btn = (ImageButton)findViewById(R.id.map_button);
				if(btn != null){
					btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The map and phone buttons read the first row instead, so they differ
							// from the header only if rows for the same shop disagree on these
							// fields.
							TournamentInfo info = mInfo.get(0);
							if(info != null){
								Intent intent = new Intent();
						        intent.setAction(Intent.ACTION_VIEW);
						        // A geo URI with 0,0 and a q parameter asks a map app to search
						        // for the address text rather than open fixed coordinates.
						        intent.setData(Uri.parse("geo:0,0?q=" + info.address));
						        startActivity(intent);
							}
						}
					});
				}
				btn = (ImageButton)findViewById(R.id.phone_button);
				if(btn != null){
					btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							TournamentInfo info = mInfo.get(0);
							if(info != null){
								Intent intent = new Intent();
						        intent.setAction(Intent.ACTION_DIAL);
						        intent.setData(Uri.parse("tel:" + info.tel));
						        startActivity(intent);
							}
						}
					});
				}

				btn = (ImageButton)findViewById(R.id.favorite_button);
				if(btn != null){
					if(TournamentInfo.isFavoriteShop(mShopName)){
						btn.setImageResource(android.R.drawable.star_big_on);
					}else{
						btn.setImageResource(android.R.drawable.star_big_off);
					}
					btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ImageButton btn = (ImageButton)findViewById(R.id.favorite_button);
							// Each click rereads the stored favorite state and flips it, updating
							// the icon and toast to match, so repeated clicks toggle back and
							// forth.
							if(TournamentInfo.isFavoriteShop(mShopName)){
								TournamentInfo.removeFavoriteshop(mShopName);
								btn.setImageResource(android.R.drawable.star_big_off);
								Toast.makeText(ShopDetailActivity.this, R.string.delete_favorite_shop, Toast.LENGTH_SHORT).show();
							}else{
								TournamentInfo.addFavoriteShop(mShopName);
								btn.setImageResource(android.R.drawable.star_big_on);
								Toast.makeText(ShopDetailActivity.this, R.string.add_favorite_shop, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
	        }
        }finally{
        	// Runs even if the query throws: the cursor is closed first, then the extra database
        	// reference is released and the helper is closed.
        	if(c != null)c.close();
        	db.releaseReference();
        	if(helper != null)helper.close();
        }
    }
}

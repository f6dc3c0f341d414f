/*
 * Lists the selectable card regulations, each row showing an icon, a name and a type label, and
 * passes the tapped regulation to the controller fragment tagged "MANAGER" as a SELECT_REGULATION
 * event. onActivityCreated reads the screen mode from that controller, builds the adapter with
 * createAdapter and attaches the click listener. createAdapter fills mRegulationList so its keys
 * match list positions, and the click listener relies on that to find the tapped regulation.
 */
package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.app.FragmentManager;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.control.UToolApplication;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable.RegulationList.Regulation;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectRegulationActivity;

public class SelectRegulationFragment extends ListFragment {

	//	---------------------------	DEFINE	--------------------------
	private static final boolean DEBUG = true;
	private static final String TAG = "SelectRegulationFragment";
	
	private static final String ICON  = "icon";  // 画像
	private static final String TITLE = "title"; // タイトル
	private static final String REGURATION = "reguration";  // ステータス
	/**
	 * Indexed by Regulation.type, so a type must lie in 0..5; slot 0 holds 0 rather than a
	 * drawable.
	 */
	private static final int[] REGULATIO_PICTURE =
			new int[] { 0,
			            R.drawable.title, 
			            R.drawable.nstd,
			            R.drawable.std,
			            R.drawable.ic_regulation_clan,
			            R.drawable.ic_regulation_g};

	//	---------------------------	MEMBER	--------------------------
	protected CardGameControllerFragment mControlFragment;
	/**
	 * Stays MODE_NONE unless a controller is found; it is saved in onSaveInstanceState, but
	 * onActivityCreated takes the value from the controller.
	 */
	protected int mMode = SelectRegulationActivity.MODE_NONE;		// モードフラグ 

	/**
	 * Maps a list row position to the regulation shown in that row; every createAdapter call
	 * rebuilds it.
	 */
	private HashMap<Integer, Regulation> mRegulationList;
	
	//	---------------------------	MANAGER	--------------------------
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 変化した値を保存する
		outState.putInt("mode", mMode);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		UtoolLog.LogI(DEBUG, TAG, "start onActivityCreated");
		// アクティビティ作成時の処理
		super.onActivityCreated(savedInstanceState);
		
		mRegulationList = new HashMap<Integer, Regulation>();
		
		FragmentManager manager = getFragmentManager();
		// コントローラーを取得する
		mControlFragment = (CardGameControllerFragment)manager.findFragmentByTag("MANAGER");
		if(mControlFragment != null) {
        	// 選択してた状態を取得する
    		mMode = mControlFragment.getMode();
		}

		// With no mode the activity is asked to finish, while the code below still builds the
		// list.
		if(mMode == SelectRegulationActivity.MODE_NONE) {
			UtoolLog.LogD(DEBUG, TAG, "SelectRegulationFragment is Error mMode is MODE_NONE");
			getActivity().finish();
		}

		SimpleAdapter adapter =  createAdapter();
		if(adapter != null) {
			setListAdapter(adapter);
			
			// リスナーを設定
			ListView listview = getListView();
			// If no list view is available, the user is told to initialise again, the DB download
			// flag is reset, and the activity closes.
			if(listview != null) {
				listview.setOnItemClickListener(mSelectItemListener);
				adapter.notifyDataSetChanged();
			} else {
				// 失敗したらデータベースを初期化する
				Toast.makeText(
						getActivity(),
						"初期化に失敗しています。もう一度初期化してください",
						Toast.LENGTH_SHORT).show();
				// DBチェックフラグを削除
				UToolApplication.resetDBDownloadFinish();
				getActivity().finish();
			}
		}

		UtoolLog.LogI(DEBUG, TAG, "end   onActivityCreated");
		
	}

	//	---------------------------	ACTION	--------------------------
	private SimpleAdapter createAdapter() {
		ArrayList<Regulation> regulationList = CardInfoTable.RegulationList.getRegulationList(getActivity());
		// リストに表示する内容のリストを作成
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		int regulationID = 0;
		
		if(mRegulationList != null) {
			mRegulationList.clear();
		} else {
			mRegulationList = new HashMap<Integer, Regulation>();
		}
		
		// データを作成
		for(Regulation reg : regulationList) {
			
			// Regulations with sort 0 are left out of the list and get no id.
			if(reg.sort == 0) continue;
			
			// Ids count up from 0 only for kept rows, e.g. sorts 2, 0, 5 give keys 0 and 1 to the
			// first and third regulation, matching their row positions. The log line reads
			// regulationID after the increment, so it shows the key plus one.
			mRegulationList.put(regulationID++, reg);
	    	UtoolLog.LogD(DEBUG, TAG, "id=" + regulationID + " name=" + reg.name);
	        HashMap<String, Object> map = new HashMap<String, Object>();
	        // reg.type picks both the icon and the type label text.
	        map.put(ICON, REGULATIO_PICTURE[reg.type]);
	        map.put(TITLE, reg.name);
	        map.put(REGURATION, CardInfoTable.RegulationList.REGULATION_TYPE[reg.type]);
	    	list.add(map);
		}
		
    	// The key and view arrays pair up by index: ICON to iconView, TITLE to title_text,
    	// REGURATION to reguration_text.
    	SimpleAdapter adapter = new SimpleAdapter(
    			getActivity(),
                list,
                R.layout.listitem_reguration,
                new String[] {ICON, TITLE, REGURATION},
                new int[] {R.id.iconView, R.id.title_text, R.id.reguration_text}
            );
    	
    	return adapter;
	}
	
	/**
	 * レギュレーション選択時に反応し、 CardGameControllerFragmentに選択項目を送ります
	 */
	private OnItemClickListener mSelectItemListener = new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
	    	UtoolLog.LogI(DEBUG, TAG, "start Regulation onItemClick");
	    	// position equals the map key set in createAdapter, because rows and keys were added
	    	// in the same order. The event is sent only when a controller was found, with reg as
	    	// the payload and no card number.
	    	Regulation reg = mRegulationList.get(position);
	    	UtoolLog.LogD(DEBUG, TAG, "select regulation=" + reg.name);
			// コントロールフラグメントが存在する場合のみ処理する
	    	if(mControlFragment != null) {
	    		// コントローラーに通知
	        	mControlFragment.sendEvent(CardEvent.SELECT_REGULATION, null, reg);
	    	}
	    	
	    	UtoolLog.LogI(DEBUG, TAG, "end   Regulation onItemClick");
		}
		
	};
}

/*
 * Shows two ActionBar tabs that switch between a tournament list fragment and a shop list fragment
 * in the container R.id.tournament_Tab. Whichever fragment is visible is always registered under
 * TOURNAMENT_TAG, and the name in mTopFragment records which one it is. onCreate creates a
 * SimpleControllerFragment under "MANAGER", subscribes to five tournament events and forwards each
 * one to the visible fragment only. A region button opens a selection dialog, and a star button
 * toggles "favorite_state" in the default shared preferences. mTopFragment is kept across restarts
 * through instance state.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.control.SimpleControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.view.dialog.InputRegionDialog;
import net.dorrevio.archangel.android.utool.library.view.fragment.TournamentListFragment;
import net.dorrevio.archangel.android.utool.library.view.fragment.TournamentShopTabFragment;

/**
 * トーナメント開催情報表示アクティビティ<br>
 * トーナメント開催情報／ショップ登録トーナメント一覧機能の呼び出し元アクティビティ<br>
 * View はActionBarのタブで切り替えを行う<br>
 *
 */
public class TournamentListActivity extends Activity
	implements ActionBar.TabListener , CardGameControllerFragment.CardStateChangeListener {

    private static final String TAG = "TournamentListActivity";
    private static final boolean DEBUG = true;

    /** 現在表示しているタブ位置を示すキー */
    private static final String TOURNAMENT_TAG = "tournament_fragment";

    /** ショップ一覧を表示中であることを示す値 */
    private static final String SHOP_TAG = "shop_fragment";

    /** 地域選択ダイアログのタグ */
    private static final String REGION_TAG = "region_dialog";

    /** 現在表示しているタブ位置のデフォルト */
    private String mTopFragment = TOURNAMENT_TAG;
    /** トーナメント開催情報Fragment */
    private TournamentListFragment mTournamentFragment = null;
    /** ショップ一覧Fragment */
    private TournamentShopTabFragment mShopListFragment = null;
    /**
     * A new controller is created and added on every onCreate, including after a restart.
     */
    private CardGameControllerFragment mController;

    /** Activity起動用API */
    public static void startActivity(Context context) {
    	// A null context is ignored and no activity is started.
    	if (context != null) {
    		Intent intent = new Intent(context,TournamentListActivity.class);
    		context.startActivity(intent);
    	}
    }

	/**
	 * 画面生成時の処理<br>
	 *
	 * @param savedInstanceState SavedInstance
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		UtoolLog.LogI(DEBUG, TAG, "start onCreate");
    	super.onCreate(savedInstanceState);
        if ((savedInstanceState != null) && (!savedInstanceState.isEmpty())) {
        	// Reads mTopFragment before the fragment lookup below, which needs it to decide which
        	// tab to restore.
        	onRestoreInstanceState(savedInstanceState);
        }

        // 共通コントローラを生成して登録
        FragmentManager manager = getFragmentManager();
        mController = new SimpleControllerFragment();
        manager.beginTransaction().add(mController,
        		"MANAGER").commit();
        // Runs the add at once, so the controller is attached before listeners are registered and
        // before any button can send through it.
        manager.executePendingTransactions();

        // リスナ（イベント）をセット
        mController.addEventListener(CardEvent.TOURNAMENT_DB_FINISH, this);
        mController.addEventListener(CardEvent.TOURNAMENT_REGION_CHANGED, this);
        mController.addEventListener(CardEvent.TOURNAMENT_FAVORITE_CHANGED, this);
        mController.addEventListener(CardEvent.TOURNAMENT_GOTO_CHANGED, this);
        mController.addEventListener(CardEvent.TOURNAMENT_TYPE_CHANGED, this);

        //  レイアウトをセット
      	setContentView(R.layout.activity_tournament_list);

      	// 地域選択押下
      	ImageButton btn = (ImageButton)findViewById(R.id.map_select);
        if (btn != null) {
        	// The star icon is swapped before the preference is written, so it shows the new
        	// state. For example, a stored false shows star_big_on and then stores true.
        	btn.setOnClickListener(null);
      		btn.setImageResource(android.R.drawable.ic_menu_mapmode);
        	btn.setOnClickListener(
                new View.OnClickListener() {
                	public void onClick(View view) {
                		// 地域選択ダイアログを表示
                        InputRegionDialog.newInstance().show(getFragmentManager(), REGION_TAG);
                    }
                });
        }

        // 気に入り押下
        ImageButton favoriteBtn = (ImageButton)findViewById(R.id.favorite_select);
        if (favoriteBtn != null) {
        	favoriteBtn.setOnClickListener(
                new View.OnClickListener() {
                	public void onClick(View view) {
                		// ステータス変更
                		ImageButton btn = (ImageButton)findViewById(R.id.favorite_select);
                		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TournamentListActivity.this);
                        boolean favorite = pref.getBoolean("favorite_state", false);
               			if (favorite) {
		    	            btn.setImageResource(android.R.drawable.star_big_off);
                        } else {
                		    btn.setImageResource(android.R.drawable.star_big_on);
                        }
                		// TOURNAMENT_FAVORITE_CHANGED is one of the ids registered above, so the change is sent once
                		// the preference is written.
                		pref.edit().putBoolean("favorite_state", !favorite).commit();

                		// 気に入り状態変更をFragmentに通知
                        mController.sendEvent(CardEvent.TOURNAMENT_FAVORITE_CHANGED, null, null);
                    }
                });

        	// 初回表示
    	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TournamentListActivity.this);
            // The icon on first display follows the stored value, which defaults to off.
            boolean favorite = pref.getBoolean("favorite_state", false);
   			if (favorite) {
	            favoriteBtn.setImageResource(android.R.drawable.star_big_on);
            } else {
        	    favoriteBtn.setImageResource(android.R.drawable.star_big_off);
            }
        }

        // ------------------------------------------------------------------------
    	// ActionBar(Navigation)のTabを使用
        ActionBar actionBar = getActionBar();
        // Adding the first tab selects it, which calls onTabSelected with position 0. On a fresh
        // start neither fragment field is set yet, so that call changes nothing, and the fragments
        // are attached by the code further down.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Tab追加
        actionBar.addTab(actionBar.newTab()
                .setText(R.string.tournament_list)
                .setTabListener(this));
        ActionBar.Tab shopTab = actionBar.newTab();
        actionBar.addTab(shopTab
                .setText(R.string.shop_list)
                .setTabListener(this));

        // fragment復元化
        Fragment fragment = manager.findFragmentByTag(TOURNAMENT_TAG);
        if (fragment != null) {
        	// タブの状態復元
        	// TOURNAMENT_TAGで登録されたFragmentの型から選択中のタブを判定
        	if (fragment instanceof TournamentShopTabFragment) {
        		mShopListFragment = (TournamentShopTabFragment)fragment;
                mTopFragment = SHOP_TAG;
                // Selecting the shop tab runs onTabSelected with position 1, and mShopListFragment
                // is already set, so the restored shop fragment stays in the container.
                actionBar.selectTab(shopTab);
        	} else if (fragment instanceof TournamentListFragment) {
        		mTournamentFragment = (TournamentListFragment)fragment;
                mTopFragment = TOURNAMENT_TAG;
        	}
        }

        // ショップフラグメントの復元化＆追加
        if (mShopListFragment == null) {
        	// Both fragments are always instantiated, so tab switches can swap them in. Only the
        	// one named by mTopFragment is added now. On a fresh start that is the tournament
        	// list, and the shop fragment stays unattached until its tab is chosen.
        	mShopListFragment = (TournamentShopTabFragment)Fragment.instantiate(
                    this, TournamentShopTabFragment.class.getName());
            if (mTopFragment.equals(SHOP_TAG)) {
            	manager.beginTransaction().add(R.id.tournament_Tab,
            			mShopListFragment, TOURNAMENT_TAG).commit();
            }
        }

        // 開催情報フラグメントの復元化＆追加
        if (mTournamentFragment == null) {
            mTournamentFragment = (TournamentListFragment)Fragment.instantiate(
                    this, TournamentListFragment.class.getName());
            if (mTopFragment.equals(TOURNAMENT_TAG)) {
        		manager.beginTransaction().add(R.id.tournament_Tab,
        				mTournamentFragment, TOURNAMENT_TAG).commit();
            }
         }
    }

    /**
     * 実行中断中にデータ退避を実行。
     * @param outState データ退避先
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the name of the visible tab is saved. The fragments themselves are found again by
        // tag in onCreate.
        outState.putString(TOURNAMENT_TAG,mTopFragment);
   	}

    /**
     * 異常終了から復帰時にデータを復旧。
     * @param savedInstanceState データ退避先
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key falls back to the tournament tab.
        mTopFragment = savedInstanceState.getString(TOURNAMENT_TAG,TOURNAMENT_TAG);
    }

    /**
     * タブ選択時処理（リスナ実装）
     * @param tab 選択タブ
     * @param ft fragment変更に割り当てる操作
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    	// 選択されたタブに応じたフラグメントを表示
    	int pos = tab.getPosition();
    	// Positions follow the order of the addTab calls in onCreate: 0 is the tournament list and
    	// 1 is the shop list.
    	switch (pos) {
    	case 0:
    		if (mTournamentFragment != null) {
            	// Both tabs reuse TOURNAMENT_TAG, so the restore in onCreate always finds
            	// whichever fragment was visible and tells them apart by type.
            	ft.replace(R.id.tournament_Tab, mTournamentFragment, TOURNAMENT_TAG);
                mTopFragment = TOURNAMENT_TAG;
    		}
        	break;
    	case 1:
    		if (mShopListFragment != null) {
            	ft.replace(R.id.tournament_Tab, mShopListFragment, TOURNAMENT_TAG);
                mTopFragment = SHOP_TAG;
    		}
    		break;
    	default:
    		break;
    	}
    }

    /**
     * タブ選択解除時処理（リスナ実装）
     * @param tab 選択タブ
     * @param ft fragment変更に割り当てる操作
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

    /**
     * タブ再選択時処理（リスナ実装）
     * @param tab 選択タブ
     * @param ft fragment変更に割り当てる操作
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

    /**
     * Each event goes only to the fragment named by mTopFragment. The hidden tab's fragment
     * receives nothing while it is hidden.
     */
    @Override
	public void onStateChange(int eventID, String msg, Object obj) {
    	if (mTournamentFragment != null) {
    		if (TOURNAMENT_TAG.equals(mTopFragment)) {
   				mTournamentFragment.updateEvent(eventID,msg,obj);
   			}
    	}
    	if (mShopListFragment != null) {
    		if (SHOP_TAG.equals(mTopFragment)) {
   				mShopListFragment.updateEvent(eventID,msg,obj);
   			}
    	}
	}
}

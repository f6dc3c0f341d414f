/*
 * Shows the search-condition input screen for one regulation, whose index arrives as an Intent
 * extra set by startActivityforResult and is resolved in onCreate. The input itself lives in an
 * InputSearchInfoFragment inside the layout, and the activity only reacts to the two action-bar
 * items. The search item has the fragment write its conditions into both a result Intent and the
 * input_history preferences, commits them, returns RESULT_SUCCESS and closes. The history item
 * hands the saved preferences back to the fragment.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.view.fragment.InputSearchInfoFragment;

/**
 * 検索条件入力画面を表示するクラス<br>
 * カード検索で用いる各種条件を保存・復帰させるための<br>
 * SharedPreferencesからのデータ読み込み処理や<br>
 * カード検索で用いる各種条件をSharedPreferencesに保存するための<br>
 * インターフェースを導出する機能を提供することを目的とする。<br>
 */
public class InputSearchInfoActivity extends Activity {

    /** レギュレーション情報を受け渡すためのIntentのキー */
    private static final String REGULATION = "REGULATION";

    /** 検索情報を保存できたことを表す処理結果 */
	public static final int RESULT_SUCCESS = 100;

    /** レギュレーション情報を保持するクラス */
    private CardInfoTable.RegulationList.Regulation mRegulation;
    
    /** 検索条件を保存するためのファイル名を表す定数<br> */
    private static final String PREFERENCE_NAME = "input_history";
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent != null) {
        	// getIntExtra returns -1 when the REGULATION extra is missing, so -1 marks a launch
        	// that did not go through startActivityforResult, and the activity is then asked to
        	// finish.
        	int reguration_index = intent.getIntExtra(REGULATION, -1);
        	if (reguration_index == -1) {
        		this.finish();
        	}
	        mRegulation = CardInfoTable.RegulationList.getRegulation(this,
	        		reguration_index);
        }
        setContentView(R.layout.activity_input_searchinfo);
    }

    /**
     * ActionBarに追加するMenuを追加するためのメソッド<br>
     *  
     * @param menu 項目を追加するMenu
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.input_search_menu, menu);
        return true;
    }
    
    /**
     * ActionBarに配置しているMenuが選択された場合の通知を受けるためのメソッド<br>
     * Menu項目に応じて、検索条件を結果として返すか履歴データをFragmentに渡すかの<br>
     * 処理を行う。<br>
     * 
     *  @param item　選択されたMenu項目
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean bret = true;
        if (item.getItemId() == R.id.menu_input_search) {
            // The fragment is found by the id it has in activity_input_searchinfo, so this lookup
            // depends on the setContentView call in onCreate.
            InputSearchInfoFragment inputFragment = (InputSearchInfoFragment) getFragmentManager().findFragmentById(R.id.input_preference);
            Intent intent = new Intent();
            if (inputFragment != null) {
            	SharedPreferences pref =
           			getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            	SharedPreferences.Editor editor = pref.edit();
            	// setSearchdata fills both the result Intent and the editor. commit then writes
            	// the editor synchronously before the result is set, so the history is already
            	// stored when the caller receives RESULT_SUCCESS.
            	inputFragment.setSearchdata(intent, editor);
            	editor.commit();
            	setResult(RESULT_SUCCESS, intent);
            }
            // Without the fragment no result is set, so the caller sees the default
            // RESULT_CANCELED while the screen still closes.
            finish();
        } else {
        	if (item.getItemId() == R.id.menu_input_history) {
	            InputSearchInfoFragment inputFragment = (InputSearchInfoFragment) getFragmentManager().findFragmentById(R.id.input_preference);
	            if (inputFragment != null) {
	            	SharedPreferences pref =
	            			getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	            	inputFragment.putPreferenceData(pref);
	            }
        	}
        }
        // Every item, including unknown ones, is reported as handled.
        return bret;
    }
    
    /**
     * 当クラスのインスタンスを開始するためのヘルパーメソッド<br>
     * 当クラスのインスタンスで必要な情報を渡すためにはこのメソッドを<br>
     * 使うべきである。<br>
     * 
     * @param fragment startActivityForResultを実行する親Fragment
     * @param requestCode イベント処理を行うためのリクエストコード
     * @param reguration レギュレーションを識別するためのインデックス
     * @return 常にtrue
     */
    public static boolean startActivityforResult(
    		final Fragment fragment,
    		final int requestCode,
    		final int reguration) {
    	Intent intent = new Intent(fragment.getActivity(), InputSearchInfoActivity.class);
    	intent.putExtra(REGULATION, reguration);
    	// The reply reaches fragment.onActivityResult with this requestCode, and a saved search
    	// comes back as RESULT_SUCCESS (100) with the conditions in the Intent.
    	fragment.startActivityForResult(intent, requestCode);
    	return true;
    }
}

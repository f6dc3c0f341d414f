package net.dorrevio.archangel.android.utool.library.view.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.view.dialog.TextImpotDialog;

/**
 * Lets the user pick a regulation. The mode from the intent decides whether the card list opens
 * for viewing, opens for editing, or opens only after a new deck name is entered.
 */
public class SelectRegulationActivity extends Activity {

	private static final boolean DEBUG = true;
	private static final String TAG = "SelectRegulationActivity";
	
	public static final int MODE_NONE = 0;
	public static final int MODE_VIEW = 1;
	public static final int MODE_EDIT = 2;
	public static final int MODE_NEW = 3;
	public static final String MODE = "mode";
	private static final String DIALOG_TAG = "deckname_input";
	
	private CardGameControllerFragment mController; 
	private CardInfoTable.RegulationList.Regulation mSelectedRegulation;
	private Intent mStartActivityIntent; 
	private CardGameInfo.SelectRegulationActivityInfo mInfo;
	private int mMode;
	
	private CardGameControllerFragment.CardStateChangeListener mListener = new CardGameControllerFragment.CardStateChangeListener() {
		
		@Override
		public void onStateChange(int eventID, String msg, Object obj) {
			// Only replies carrying this activity's TAG are handled; the name dialog below is
			// given TAG as its "tag", so name replies meant for other screens are ignored. A name
			// dialog restored after a rotation finds no regulation chosen on this screen, so its
			// name is dropped and a regulation is chosen again.
			if(eventID == CardEvent.FINISH_TEXT_EDIT){//デッキ名入力完了時のイベント処理
				if(TAG.equals(msg) && mStartActivityIntent != null){
					String name =(String)obj;
					String path = CardGameInfo.getDeckPath() + name + '.' + CardGameInfo.getExtension();
					File file = new File(path);
					// An existing file means the name is taken, and a path separator would leave
					// the deck folder. The new deck is started only when the path is free, and
					// finish() keeps Back from returning here.
					if(file.exists() || name.contains(File.separator)){
						Toast.makeText(SelectRegulationActivity.this,"既に登録されているデッキ名か、無効な文字が使われています",Toast.LENGTH_LONG).show();
					}else{
						Deck.startNewEditDeck(SelectRegulationActivity.this,name,mSelectedRegulation);
						startActivity(mStartActivityIntent);
						finish();
					}
				}				
			}else if(eventID == CardEvent.SELECT_REGULATION){//レギュレーションが選択されたイベント処理
				CardInfoTable.RegulationList.Regulation reg = (CardInfoTable.RegulationList.Regulation)obj;
				if(reg != null){
					// Stored before the dialog opens because the deck name arrives later, in a
					// separate FINISH_TEXT_EDIT, which still needs this regulation.
					mSelectedRegulation = reg;
					Intent intent = new Intent(SelectRegulationActivity.this, ShowCardListActivity.class);
					intent.putExtra("REGULATION", reg.id);
					// The list is editable only in MODE_EDIT or MODE_NEW; MODE_VIEW and MODE_NONE
					// get a read-only list.
					if(mMode == SelectRegulationActivity.MODE_EDIT || mMode == SelectRegulationActivity.MODE_NEW){
						intent.putExtra("IS_EDITABLE", true);
					}
					// Kept so FINISH_TEXT_EDIT can launch it once a deck name is accepted.
					mStartActivityIntent = intent;
					if(mMode != SelectRegulationActivity.MODE_NEW){
						startActivity(intent);
					}else{
						TextImpotDialog dialog = new TextImpotDialog();
				        Bundle bundle = new Bundle();
				        bundle.putString("title", "デッキ名を入力して下さい");
				        bundle.putString("tag", TAG);
				        dialog.setArguments(bundle);
				        dialog.show(getFragmentManager(), DIALOG_TAG);
					}
				}	
			}	
		}
	};
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(DEBUG)UtoolLog.LogI(DEBUG, TAG, "start onCreate");
    	super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        FragmentManager manager = getFragmentManager();
        
        mInfo = CardGameInfo.getSelectRegulationActivityInfo();//初期設定
        mInfo.setFragmentController(manager, intent);
        
    	setContentView(mInfo.getContentView());//コンテントビューの設定
        mController = (CardGameControllerFragment) manager.findFragmentByTag("MANAGER");
        // If no fragment tagged "MANAGER" is found, no listeners are registered and mMode stays
        // MODE_NONE.
        if(mController != null &&  intent != null){
            // A missing extra gives MODE_NONE, which opens the list read-only.
            mMode = intent.getIntExtra(MODE,SelectRegulationActivity.MODE_NONE);
    		if(DEBUG)UtoolLog.LogD(DEBUG, TAG, "MODE=" + mMode);
            mController.setMode(mMode);
            mController.addEventListener(CardEvent.SELECT_REGULATION,mListener);
            mController.addEventListener(CardEvent.FINISH_TEXT_EDIT,mListener);
            
        }
        if(DEBUG)UtoolLog.LogI(DEBUG, TAG, "end   onCreate");
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mController != null){
			mController.removeEventListener(mListener);
		}
	}
}

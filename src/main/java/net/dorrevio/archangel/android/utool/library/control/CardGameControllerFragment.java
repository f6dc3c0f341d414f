/*
 * Keeps the shared state of a card-game screen (mode, editable flag, regulation) in a retained
 * fragment and routes events between the activity and other fragments. Listeners register for one
 * event ID each. mEventList and mListner are parallel lists in which index i pairs an ID with its
 * listener, and every add and remove keeps them aligned. sendEvent walks the pairs in order and
 * calls each listener whose ID matches. Subclasses supply InitializeView.
 */
package net.dorrevio.archangel.android.utool.library.control;

import android.app.Fragment;
import android.os.Bundle;

import java.util.ArrayList;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;

/**
 * CardGameフラグメントを制御するFragment AvtivityとFragment間のイベント共有にも使用
 *
 */
public abstract class CardGameControllerFragment extends Fragment {

    protected static final boolean DEBUG = true;

    public static final String FRAGMENT_TAG = "MANAGER";

    public static final String TAG = "CardGameFragmentController";

    /**
     * Bundle keys for mMode and mIsEditable, written in onSaveInstanceState and read back in
     * onCreate.
     */
    protected final String SAVE_MODE = "mode";

    protected final String SAVE_EDITABLE = "editable";

    protected int mMode;

    protected boolean mIsEditable;

    protected CardInfoTable.RegulationList.Regulation mRegulation;

    /**
     * イベントを受け取るリスナー
     *
     */
    public interface CardStateChangeListener {
        public void onStateChange(int eventID, String msg, Object obj);
    }

    /** Activityの操作をイベントIDに変換して渡す */
    public static class CardEvent {
        /**
         * The first group chains by +1 from SHOW_CARD_DETAIL (1) to SHOW_CARD_DETAIL_ARRAY_FIRST
         * (18), so inserting a name shifts every later value; the tournament group starts
         * separately at 100.
         */
        public static final int CARDGAME_EVENT = 1000;

        public static final int SHOW_CARD_DETAIL = 1;
        public static final int SHOW_CARD_DETAIL_ARRAY = SHOW_CARD_DETAIL + 1;
        public static final int SELECT_REGULATION = SHOW_CARD_DETAIL_ARRAY + 1;
        public static final int CHANGE_DECK_COUNT_START = SELECT_REGULATION + 1;
        public static final int CHANGE_DECK_COUNT_FINISH = CHANGE_DECK_COUNT_START + 1;
        public static final int FINISH_ACTIVITY = CHANGE_DECK_COUNT_FINISH + 1;
        public static final int FINISH_TEXT_EDIT = FINISH_ACTIVITY + 1;

        public static final int LOAD_DECK_INFO = FINISH_TEXT_EDIT + 1;
        public static final int SELECT_DECK = LOAD_DECK_INFO + 1;
        public static final int INVALID_DATA = SELECT_DECK + 1;
        public static final int COPY_DECK = INVALID_DATA + 1;
        public static final int CHANGE_NAME_DECK = COPY_DECK + 1;
        public static final int DELETE_DECK = CHANGE_NAME_DECK + 1;
        public static final int SHOW_CARD_DETAIL_CHANGED = DELETE_DECK + 1;
        public static final int CAN_FINISH = SHOW_CARD_DETAIL_CHANGED + 1;
        public static final int DIALOG_SELECT = CAN_FINISH + 1;
        public static final int CANCEL_VIEW_DETAIL = DIALOG_SELECT + 1;

        public static final int SHOW_CARD_DETAIL_ARRAY_FIRST = CANCEL_VIEW_DETAIL + 1;

        /** DB変更時通知 */
        public static final int TOURNAMENT_DB_FINISH = 100;

        public static final int TOURNAMENT_REGION_CHANGED = TOURNAMENT_DB_FINISH + 1;

        public static final int TOURNAMENT_FAVORITE_CHANGED = TOURNAMENT_REGION_CHANGED + 1;

        public static final int TOURNAMENT_GOTO_CHANGED = TOURNAMENT_FAVORITE_CHANGED + 1;

        public static final int TOURNAMENT_TYPE_CHANGED = TOURNAMENT_GOTO_CHANGED + 1;
    }

    /**
     * イベント受け渡し時のデータオブジェクト
     *
     */
    public static class EventItem {
        public int value;
        public String msg;
        public Object obj;
        public boolean flag;
    }


    /**
     * The same listener can appear several times, once per registration, even for the same ID.
     */
    protected ArrayList<Integer> mEventList;
    protected ArrayList<CardStateChangeListener> mListner;

    public CardGameControllerFragment() {
        super();
        mEventList = new ArrayList<Integer>();
        mListner = new ArrayList<CardGameControllerFragment.CardStateChangeListener>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 再構築されないようにする
        setRetainInstance(true);

        // Because the instance is retained, fields and registered listeners survive a
        // configuration change; the Bundle restores only mode and editable flag when the fragment
        // is created anew, and a null or empty Bundle leaves them at 0 and false.
        if (savedInstanceState != null) {

            if (!savedInstanceState.isEmpty()) {
                mMode = savedInstanceState.getInt(SAVE_MODE, 0);
                mIsEditable = savedInstanceState.getBoolean(SAVE_EDITABLE, false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_MODE, mMode);
        outState.putBoolean(SAVE_EDITABLE, mIsEditable);
    }


    public void setMode(int mode) {
        this.mMode = mode;
    }

    public int getMode() {
        return mMode;
    }

    public void setEditable(boolean isEditable) {
        this.mIsEditable = isEditable;
    }

    public boolean getEditable() {
        return mIsEditable;
    }

    /**
     * レギュレーション番号から対応するレギュレーションを読み込む
     */
    public void setRegulation(int regulation) {
         // The lookup uses the attached activity as its context.
         mRegulation = CardInfoTable.RegulationList.getRegulation(getActivity(), regulation);
    }


    public CardInfoTable.RegulationList.Regulation getRegulation() {
        return mRegulation;
    }

    /**
     * 画面を初期化する
     */
    public abstract void InitializeView();

    public void addEventListener(int targetEventID, CardStateChangeListener listener) {
        addEventListener(targetEventID, listener, false);
    }

    /**
     * An intercepting listener is inserted at index 0, so sendEvent calls it before every listener
     * registered earlier, and a later interceptor goes ahead of it in turn; a null listener is
     * logged and ignored.
     */
    public void addEventListener(int targetEventID, CardStateChangeListener listener, boolean isIntercept) {
        if (listener == null) {
            UtoolLog.LogE(TAG, "addEventListenerに渡された引数が無効です");
            return;
        }

        if (isIntercept) {
            mEventList.add(0, targetEventID);
            mListner.add(0, listener);
        } else {
            mEventList.add(targetEventID);
            mListner.add(listener);
        }
    }

    /**
     * 登録されたリスナーを削除する
     */
    public void removeEventListener(int targetEventID, CardStateChangeListener listener) {
        if (listener == null) {
            UtoolLog.LogE(TAG, "removeEventListenerに渡された引数が無効です");
            return;
        }

        // The listener is matched by reference and the ID by value after unboxing; i-- keeps the
        // loop on the element that shifted into the removed slot, so every matching registration
        // is removed, not only the first.
        for (int i=0; i < mListner.size(); i++) {
            if (mListner.get(i) == listener) {
                if (mEventList.get(i) == targetEventID) {
                    mListner.remove(i);
                    mEventList.remove(i);
                    i--;
                }
            }
        }

    }

    public void removeEventListener(CardStateChangeListener listener) {
        if (listener == null) {
            UtoolLog.LogE(TAG, "removeEventListenerに渡された引数が無効です");
            return;
        }

        // Removes the listener from every event ID it was registered for.
        for (int i=0; i < mListner.size(); i++) {
            if (mListner.get(i) == listener) {
                mListner.remove(i);
                mEventList.remove(i);
                i--;
            }

        }

    }

    public void clearEventListner() {
        // Removes pairs from the front so both lists keep the same length throughout.
        while (mListner.size() > 0) {
            mListner.remove(0);
            mEventList.remove(0);
        }
    }

    /**
     * 登録されたイベントリスナーにイベントを通達する
     */
    public void sendEvent(int eventID, String msg, Object obj) {
        UtoolLog.LogI(DEBUG, TAG, "start CardGameControllerFragment sendEvent");
        UtoolLog.LogD(DEBUG, TAG, "event=" + eventID +" msg=" + msg);
        // Listeners are called in list order on the calling thread; a listener registered twice
        // for the same ID is called twice.
        for (int i=0; i < mListner.size(); i++) {
            if (eventID == mEventList.get(i)) {
                CardStateChangeListener listener = mListner.get(i);
                if (listener != null) {
                    listener.onStateChange(eventID, msg, obj);
                }
            }
        }

        UtoolLog.LogI(DEBUG, TAG, "end   CardGameControllerFragment sendEvent");
    }

    /**
     * 現在動いてる端末がタブレットかどうか
     */
    public boolean isTablet() {
        // The value comes from the resource set the system selects for the current device
        // configuration.
        return getResources().getBoolean(R.bool.is_tablet);
    }
}

/*
 * Shows the game-play screen, whose layout and fragment wiring both come from the
 * PlayGameActivityInfo that CardGameInfo supplies. startActivity is the launch helper and passes
 * no extras.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;

/**
 * ゲームプレイ用の画面を表示させるActivity。<br>
 * 画面の構成はCardGameInfoから取得した情報に従う。<br>
 */
public class PlayGameActivity extends Activity {
    /**　画面の構成情報を保持するクラス */
    private CardGameInfo.PlayGameActivityInfo mInfo;

    /**
     * Activitiyを生成した場合に呼び出される<br>
     * 画面を表示するためのViewとそれに紐づくための<br>
     * Controlクラスの導出などアプリを実行させるための初期処理を行う<br>
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInfo = CardGameInfo.getPlayGameActivityInfo();
        // The fragment manager is handed over before the layout is set, so the info object already
        // holds it when the content view is created.
        mInfo.setFragmentController(this.getFragmentManager());
        setContentView(mInfo.getContentView());
    }

    /**
     * Activitiyを生成するためのメソッド<br>
     * 当メソッドは、引数contextがnullの場合は何もイベント処理を行わない<br>
     * @param context コンテキスト
     */
    public static void startActivity(final Context context) {
        // A null context is ignored without any sign to the caller that nothing started.
        if (null != context) {
            Intent intent = new Intent(context, PlayGameActivity.class);
            context.startActivity(intent);
        }
    }
}

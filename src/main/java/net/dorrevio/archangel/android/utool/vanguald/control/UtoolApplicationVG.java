/*
 * Sets up the application for this card game. On start it runs the base setup and switches the log
 * tag. It then registers one instance each of the card game info, the card info table and the deck
 * table as shared singletons. The overrides below supply this game's settings to the base
 * application.
 */
package net.dorrevio.archangel.android.utool.vanguald.control;

import net.dorrevio.archangel.android.utool.library.control.UToolApplication;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.DeckTable;
import net.dorrevio.archangel.android.utool.vanguald.data.VGTCGCardInfoTable;

/**
 * アプリケーションクラス
 */
public class UtoolApplicationVG extends UToolApplication {
    private static final String TAG = "UtoolApplicationVG";
    private static final boolean DEBUG = false;

    @Override
    public void onCreate() {
        UtoolLog.LogI(DEBUG, TAG, "start onCreate");
        // The base setup runs before the log tag changes and before the three singleton
        // registrations.
        super.onCreate();
        UtoolLog.setTag("VG");

        // カードゲーム情報の初期化
        VGTCGCardGameInfo.Initialize(new VGTCGCardGameInfo());

        VGTCGCardInfoTable.Initialize(new VGTCGCardInfoTable());

        DeckTable.Initialize(new DeckTable(), "net.dorrevio.archangel.android.utool.vg");

        UtoolLog.LogI(DEBUG, TAG, "end onCreate");
    }

    /**
     * アップデート時表示文字列取得
     * 
     * @return アップデート時表示文字列
     */
    @Override
    protected String getVersionInfoString() {
        // HTML-style text in which <br /> tags separate the lines of the update notice.
        return "アプリバージョン Ver00.02.00<br />・大会情報機能を追加しました。<br />";
    }

    /**
     * Default picture ratio of 1.4 returned by getDefaultPictureRaito; being static, it is shared
     * by every instance.
     */
    private static float mPictureRatio = 1.4f;

    @Override
    protected float getDefaultPictureRaito() {
        return mPictureRatio;
    }

    private static final int PICTURE_WIDTH = 125;
    private static final int PICTURE_HEIGHT = 182;

    @Override
    public int getImageVersion() {
        return 0;
    }

    @Override
    public String getCheckFileUrl() {
        return "http://utool-data.example/utool_db/VG/info.txt";
    }

    @Override
    protected boolean isDownloadSupportTCG() {
        return true;
    }
}

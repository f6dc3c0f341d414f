/*
 * Names the content-provider tables and columns of the card database, and caches the regulations
 * and index entries read from it. A subclass instance registered through Initialize supplies the
 * authority, the asset database version and names, and the regulation substitution used for index
 * queries. Initialize must run before any other static member is used, because each of them
 * dereferences mInstance or a CONTENT_URI that it sets. RegulationList queries regulations and
 * asks EasySearchList for each one's index list, and both keep their results in static caches.
 * Only resetRegulationList and resetEasySearch clear those caches.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.UToolApplication;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.view.fragment.CardQueryFragment;

/**
 * カード情報に関する設定値と検索結果格納クラス.
 */
public abstract class CardInfoTable {

    /** データベースバージョンのPreferenceキー. */
    public static final String CARD_LIST_DATABACE = "card_list_databace_version";

    /** デバッグ用フラグ. */
    private static final boolean DEBUG = true;

    /** 実行用インスタンス. */
    protected static CardInfoTable mInstance;

    /** このモジュールのAuthority名. */
    private String mAuthority;

    /**
     * 初期化.
     * 
     * @param info
     *            データベース操作用クラス
     */
    public static void Initialize(CardInfoTable info) {
        // Stored first because getAuthority on the next line reads mInstance, and every later
        // static helper dereferences it too.
        mInstance = info;

        String authority = getAuthority();
        // These static URIs stay null until Initialize runs, and calling Initialize again with
        // another instance rebuilds all of them from the new authority.
        CardList.CONTENT_URI = Uri
                .parse("content://" + authority + "/" + CardList.TABLE);
        RegulationList.CONTENT_URI = Uri.parse("content://" + authority + "/"
                + RegulationList.TABLE);
        ExpantionList.CONTENT_URI = Uri.parse("content://" + authority + "/"
                + ExpantionList.TABLE);
        KeywordList.CONTENT_URI = Uri.parse("content://" + authority + "/"
                + KeywordList.TABLE);
        FavoriteList.CONTENT_URI = Uri.parse("content://" + authority + "/"
                + FavoriteList.TABLE);
        HistoryList.CONTENT_URI = Uri.parse("content://" + authority + "/"
                + HistoryList.TABLE);
        TreeList.CONTENT_URI = Uri.parse("content://" + authority + "/"
                + TreeList.TABLE);
        EasySearchList.CONTENT_URI = Uri.parse("content://" + authority + "/"
                + EasySearchList.TABLE);
        CardLink.CONTENT_URI = Uri.parse("content://" + authority + "/"
                + CardLink.TABLE);
    }

    /**
     * データベースの更新が必要かチェック.
     * 
     * @param context コンテキスト
     * @return 現在のデータベースがアセットのデータベースより古ければtrue
     */
    public static boolean isUpdateDatabace(
            final Context context) {
        // Reads the stored version from the private "UtilPreference" preferences. A missing key
        // defaults to -1, so with no stored version any non-negative asset version counts as
        // newer. With a stored 3 and an asset version of 4 this returns true; with a stored 4 it
        // returns false.
        SharedPreferences pref = context.getSharedPreferences(
                "UtilPreference", Context.MODE_PRIVATE);
        int version = pref.getInt(CARD_LIST_DATABACE, -1);
        return version < mInstance.getDatabaceVersionInner();
    }

    /**
     * データベースのバージョンを取得.
     * @return データベースのバージョン
     */
    public static int getDatabaceVersion() {
        // Delegates to the registered subclass, so it throws NullPointerException if Initialize
        // has not been called.
        return mInstance.getDatabaceVersionInner();
    }

    /**
     * アセット上のデータベース名を取得.
     * 
     * @return データベースのアセット名リスト
     */
    public static String[] getDatabaceAssetNames() {
        return mInstance.getDatabaceAssetNamesInner();
    }

    /**
     * Authority取得.
     * 
     * @return Authority
     */
    public static String getAuthority() {
        // Computed lazily: the first call appends ".cardinfo" to the subclass value and stores it
        // on the instance, so getAuthorityInner is consulted once per registered instance.
        if (mInstance.mAuthority == null) {
            mInstance.mAuthority = mInstance.getAuthorityInner() + ".cardinfo";
        }
        return mInstance.mAuthority;
    }

    /**
     * 索引取得に使うレギュレーションを返す.
     * 
     * @param reg レギュレーション
     * @return 索引取得に使うレギュレーション
     */
    public abstract RegulationList.Regulation changeRegulation(RegulationList.Regulation reg);

    /**
     * アセット上のデータベースのバージョンを取得.
     * 
     * @return データベースのバージョン
     */
    protected abstract int getDatabaceVersionInner();

    /**
     * アセット上のデータベース名を取得.
     * 
     * @return アセット上のデータベース名
     */
    protected abstract String[] getDatabaceAssetNamesInner();

    /**
     * Authority取得.
     * 
     * @return Authority
     */
    protected abstract String getAuthorityInner();

    /**
     * カード問い合わせテーブル.
     */
    public static class CardList {

        /** カード情報テーブル名. */
        public static final String TABLE = "card_list";

        /** カードURI用. */
        public static Uri CONTENT_URI;

        /** カード情報のID. */
        public static final String ID = "_id";

        /** カード種別. */
        public static final String REGULATION = "regulation";

        /** カード名. */
        public static final String CARD_NAME = "card_name";

        /** カード名(ふりがな). */
        public static final String CARD_NAME_KANA = "card_name_kana";

        /** カード番号. */
        public static final String CARD_NO = "card_no";

        /** カードレアリティ. */
        public static final String RARETY = "rarety";

        /** 画像Version. */
        public static final String PICTURE_VERSION = "picture_version";

        /** 画像URL. */
        public static final String FILE_NAME = "url_name";

        /** 拡張セットNo. */
        public static final String EXPANTION = "expantion";

        /** リトライ回数. */
        public static final String RETRY_COUNT = "retry_count";

        /** 枚数制限. */
        public static final String MAX_COUNT = "max_count";

        /** 画像表示用ソート順番. */
        public static final String LIST_SORT = "list_sort";
    }

    /**
     * 拡張セットテーブル.
     */
    public static class ExpantionList {

        /** 拡張セットの単語テーブル名. */
        public static final String TABLE = "expantion_list";

        /** カードURI用. */
        public static Uri CONTENT_URI;

        /** 単語のID. */
        public static final String ID = "_id";

        /** 表示用単語. */
        public static final String EXPANTION_NAME = "expantion_name";

        /** 検索用単語. */
        public static final String EXPANTION_WORD = "expantion_word";

        /** 単語のQuery. */
        public static final String EXPANTION_QUERY = "expantion_query";
    }

    /**
     * キーワードテーブル.
     */
    public static class KeywordList {

        /** テーブル名. */
        public static final String TABLE = "keyword_list";

        /** カードURI用. */
        public static Uri CONTENT_URI;

        /** キーワードのID. */
        public static final String ID = "_id";

        /** キーワード. */
        public static final String KEY_WORD = "keyword";

        /** 拡張セット. */
        public static final String EXPANTION_WORD = "expantion";
    }

    /**
     * 索引用項目検索ソート情報テーブル.
     */
    public static class EasySearchList {

        /** 索引用単語テーブル名. */
        public static final String TABLE = "easy_search_index";

        /** カードURI用. */
        public static Uri CONTENT_URI;

        /** テーブル内ID. */
        public static final String ID = "_id";

        /** 環境ID. */
        public static final String REGULATION = "regulation";

        /** インデックス名. */
        public static final String NAME = "name";

        /** インデックス名(ふりがな). */
        public static final String NAME_KANA = "name_kana";

        /** インデックスカラー 色. */
        public static final String FONT_COLOR = "font_color";

        /** インデックスカラー 背景. */
        public static final String BACK_COLOR = "back_color";

        /** ソート順番. */
        public static final String PRIORITY = "priority";

        /** 検索文字列. */
        public static final String CARD_NO = "card_no";

        /** 表示画面のフラグ. */
        public static final String VIEW_FLAG = "view_flag";

        /** 詳細説明文字列. */
        public static final String DETAIL = "detail";

        /** 取得済みの索引を表示用に保持する. */
        protected static LongSparseArray<ArrayList<EasySearch>> mInfo
                = new LongSparseArray<ArrayList<EasySearch>>();

        /** レギュレーション設定済みの索引を保持する. */
        protected static LongSparseArray<ArrayList<EasySearch>> mRegulationInfo
                = new LongSparseArray<ArrayList<EasySearch>>();

        /** 表示用の索引を名前ごとに保持する. */
        protected static ArrayMap<String, EasySearch> mDrawInfo
                = new ArrayMap<String, EasySearch>();

        /**
         * easySearchListの初期化.
         */
        public static void resetEasySearch() {
            // All three caches are cleared together. The per-flag lists in mInfo are built from
            // mDrawInfo, which getEasySearchInfo fills, so clearing only some of them would leave
            // lists built from old entries.
            mInfo.clear();
            mRegulationInfo.clear();
            mDrawInfo.clear();
        }

        /**
         * 取得済みのeasySearch情報を返す.
         * @param viewFlag 取得したいページ
         * @return 対象のデータ
         */
        public static ArrayList<EasySearch> getSerchInfo(long viewFlag) {
            // Cached by the exact viewFlag value. A list built once is returned as the same object
            // later, even if mDrawInfo has gained entries since.
            ArrayList<EasySearch> info = mInfo.get(viewFlag);
            if (info != null) {
                return info;
            }
            // Built only from entries that earlier getEasySearchInfo calls put into mDrawInfo. If
            // none have run, an empty list is built and cached for this flag.
            info = new ArrayList<EasySearch>();
            Set<String> keySet = mDrawInfo.keySet();
            for (String key : keySet) {
                EasySearch item = mDrawInfo.get(key);
                // Bit test: an item is included when its flag shares any bit with the requested
                // one. An item flag of 0b101 with a request of 0b100 gives 0b100 > 0 and is
                // included; a request of 0b010 gives 0 and is excluded.
                if ((item.viewFlag & viewFlag) > 0) {
                    info.add(item);
                }
            }
            mInfo.put(viewFlag, info);
            return info;
        }

        /**
         * 現在のレギュレーションから検索用の索引情報を作成する.
         * 
         * @param context コンテキスト
         * @param reg レギュレーション
         * @return レギュレーションにあったリスト
         */
        public static ArrayList<EasySearch> getEasySearchInfo(
                Context context, RegulationList.Regulation reg) {
            // One list is kept per regulation id, so a repeated call returns the stored list
            // without querying the provider.
            ArrayList<EasySearch> info = mRegulationInfo.get(reg.id);
            if (info != null) {
                return info;
            }
            info = new ArrayList<EasySearchList.EasySearch>();

            // The subclass may substitute another regulation, and its query selects the index
            // rows. The result is still cached under the original reg.id.
            RegulationList.Regulation r = mInstance.changeRegulation(reg);

            Cursor c = null;
            try {
                ContentResolver cResolver = context.getContentResolver();
                String[] projection = new String[] {
                        ID,
                        REGULATION,
                        NAME,
                        NAME_KANA,
                        BACK_COLOR,
                        FONT_COLOR,
                        PRIORITY,
                        CARD_NO,
                        VIEW_FLAG,
                        DETAIL
                };

                // r.query is passed as the raw selection clause with no arguments and no sort
                // order, so rows arrive in the provider's default order.
                c = cResolver.query(CONTENT_URI, projection, r.query,
                        null, null);

                if (c != null && c.getCount() > 0) {
                    c.move(-1);
                    while (c.moveToNext()) {
                        EasySearch easy = new EasySearch();
                        // Column indices follow the projection order above (0 = ID through 9 =
                        // DETAIL), so reordering the projection requires changing these reads.
                        easy.id = c.getLong(0);
                        easy.regulation = c.getString(1);
                        easy.name = c.getString(2);
                        easy.name_kana = c.getString(3);
                        easy.backColor = c.getInt(4);
                        easy.fontColor = c.getInt(5);
                        easy.priority = c.getInt(6);
                        easy.cardNo = c.getString(7);
                        easy.viewFlag = c.getLong(8);
                        easy.detail = c.getString(9);

                        // 表示用Mapが存在するか確認.
                        EasySearch regulationItem = mDrawInfo.get(easy.name);
                        // mDrawInfo is keyed by name across all regulations. The first row seen
                        // with a name fixes its display fields, and later rows with that name from
                        // any regulation do not overwrite it. The copy takes no id, regulation or
                        // cardNo, so the entries that getSerchInfo returns hold a null cardNo.
                        if (regulationItem == null) {
                            regulationItem = new EasySearch();
                            regulationItem.detail = easy.detail;
                            regulationItem.name = easy.name;
                            regulationItem.name_kana = easy.name_kana;
                            regulationItem.viewFlag = easy.viewFlag;
                            regulationItem.priority = easy.priority;
                            regulationItem.backColor = easy.backColor;
                            regulationItem.fontColor = easy.fontColor;
                            mDrawInfo.put(easy.name, regulationItem);
                        }

                        // 索引用Listが既に存在したら検索文字列を追加.
                        boolean isNewName = true;
                        // Rows with the same name in this regulation merge into the first one. Its
                        // cardNo grows with " or " and the later row is not added. For example,
                        // rows "A"/"x" and "A"/"y" leave one entry "A" with cardNo "x or y".
                        // Because duplicates are never added, at most one element matches.
                        for (EasySearch serchInfo : info) {
                            if (serchInfo.name.equals(easy.name)) {
                                isNewName = false;
                                serchInfo.cardNo += " or " + easy.cardNo;
                            }
                        }
                        if (isNewName) {
                            info.add(easy);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is printed and swallowed. Rows read before it stay in the list, and
                // that partial list is cached below.
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // Cached even when empty or partial, so this regulation is not queried again until
            // resetEasySearch clears the cache.
            mRegulationInfo.put(reg.id, info);
            return info;
        }

        /**
         * 索引の項目.
         */
        public static class EasySearch implements CardQueryFragment.SearchInterface {

            /** インデックスのID. */
            public long id;

            /** 環境ID. */
            public String regulation;

            /** インデックス名. */
            public String name;

            /** インデックス名(ふりがな). */
            public String name_kana;

            /** インデックスカラー 色. */
            public int fontColor;

            /** インデックスカラー 背景. */
            public int backColor;

            /** ソート順番. */
            public int priority;

            /** 検索文字列. */
            public String cardNo;

            /** 表示画面のフラグ. */
            public long viewFlag;

            /** 詳細説明文字列. */
            public String detail;

            /**
             * The display text is the index name.
             */
            @Override
            public String getText() {
                return name;
            }

            /**
             * Every entry reports the same category, a string resource read through the
             * application singleton.
             */
            @Override
            public String getCategory() {
                return UToolApplication.getInstance().getResources()
                        .getString(R.string.left_menu_easy_search);
            }

            /**
             * Returns the kana reading of the name stored from the row.
             */
            @Override
            public String getKana() {
                return name_kana;
            }

            /**
             * The word argument is ignored. The query is the stored cardNo, which for merged
             * entries is the " or "-joined string built in getEasySearchInfo.
             */
            @Override
            public String getQuery(String word) {
                return cardNo;
            }
        }
    }

    /**
     * レギュレーションテーブル.
     */
    public static class RegulationList {

        /** レギュレーションタイプ. */
        public static final String[] REGULATION_TYPE = {
                "無指定",
                "作品単",
                "ネオスタンダード",
                "スタンダード",
                "クランファイト",
                "G-レギュレーション"
        };

        /** キャッシュ マッピング用インスタンス. */
        private static HashMap<Integer, Regulation> mLocalRegulation;

        /** デフォルトのレギュレーション. */
        private static Regulation mDefaultRegulation = null;

        /** Table名. */
        public static final String TABLE = "regulation_list";

        /** Contents URI. */
        public static Uri CONTENT_URI;
        
        /** タグ. */
        private static final String TAG = "RegulationList";

        /** _id. */
        public static final String ID = "_id";

        /** regulation type. */
        public static final String Regulation_TYPE = "regulation_type";

        /** regulation name. */
        public static final String Regulation_NAME = "regulation_name";

        /** regulation query. */
        public static final String Regulation_QUERY = "regulation_query";

        /** regulation sort no. */
        public static final String Regulation_SORT = "sort_id";

        /**
         * 初期レギュレーションの設定.
         * 
         * @param context コンテキスト
         * @param id 最初に設定するレギュレーションのID
         */
        public static void setDefaultRegulation(final Context context, final int id) {
            // Resolved through getRegulation, so this may trigger a full list load. The stored
            // value is null when the cards can't be used yet or the id is unknown.
            mDefaultRegulation = getRegulation(context, id);
        }

        /**
         * 設定されたデフォルトレギュレーションを取得する.
         * 
         * @return 設定されたデフォルトレギュレーション
         */
        public static Regulation getDefaultRegulation() {
            // Returns null until setDefaultRegulation has stored a value.
            return mDefaultRegulation;
        }
        
        /**
         * レギュレーション名からレギュレーションを取得する.
         * @param context コンテキスト
         * @param name レギュレーション名
         * @return 取得されたレギュレーション
         */
        public static Regulation getRegulationFromTitle(final Context context, final String name) {
            // Loads the regulation cache on first use. If loading returns early because the card
            // data can't be used, the cache stays null and so does the result.
            Regulation ret = null;
            if (mLocalRegulation == null) {
                getRegulationList(context);
            }
            // Linear search over the cache. When two regulations share a name, HashMap iteration
            // order decides which one is returned. A null name, or no match, returns null.
            if (mLocalRegulation != null && name != null) {
                Set<Integer> key = mLocalRegulation.keySet();
                Iterator<Integer> it = key.iterator();
                while (it.hasNext()) {
                    Integer id = it.next();
                    Regulation regulation = mLocalRegulation.get(id);
                    if (name.equals(regulation.name)) {
                        ret = regulation;
                        break;
                    }
                }
            }
            return ret;
        }

        /**
         * 索引をクリアしてレギュレーションのリストを再取得する.
         * 
         * @param context コンテキスト
         */
        public static void resetRegulationList(final Context context) {
            // 先にイージーサーチテーブルをクリアしておく.
            EasySearchList.resetEasySearch();
            // Reloading overwrites cached regulations by id, but the map is kept when it is
            // non-empty. Regulations the provider no longer returns therefore stay reachable
            // through getRegulation.
            getRegulationList(context);
        }

        /**
         * 環境種別の一覧を取得.
         * 
         * @param context コンテキスト
         * @return Regulation環境一覧
         */
        public static ArrayList<Regulation> getRegulationList(
                final Context context) {

            UtoolLog.LogI(DEBUG, TAG, "start getRegulationList");

            // A null context is rejected before any cache or provider access, including when this
            // is reached from getRegulation.
            if (context == null) {
                throw new IllegalArgumentException();
            }

            // When download support is on and the application can't be used yet, this returns null
            // before the cache map is created. That is what lets getRegulation detect the case
            // from a null cache.
            boolean isDonload = UToolApplication.isDownloadSupport();
            if (isDonload && !UToolApplication.canUseApplication()) {
                return null;
            }

            // A new map is allocated only when none exists or it is empty. Otherwise the existing
            // entries are kept and overwritten by id below.
            if (mLocalRegulation == null || mLocalRegulation.size() == 0) {
                mLocalRegulation = new HashMap<Integer, Regulation>();
            }

            ArrayList<Regulation> retList = null;
            Cursor c = null;
            try {
                ContentResolver cr = context.getContentResolver();
                // Loads only rows with sort > 0, which matches the field comment that 0 means
                // hidden, and orders the highest sort first: sorts 3, 0, 1, 2 come back as 3, 2,
                // 1.
                String where = Regulation_SORT + " > 0";
                String sort = Regulation_SORT + " DESC";
                String[] projection = new String[] {ID, Regulation_TYPE, Regulation_NAME,
                        Regulation_QUERY, Regulation_SORT};
                // There is no catch here, unlike getRegulation. A query exception propagates to
                // the caller after the finally block closes the cursor.
                c = cr.query(CONTENT_URI, projection, where, null, sort);
                // retList stays null when the cursor is null or has no rows, so callers get null
                // rather than an empty list.
                if (c != null && c.getCount() > 0) {
                    retList = new ArrayList<Regulation>();

                    c.move(-1);
                    while (c.moveToNext()) {
                        Regulation r = new Regulation();
                        // The long ID is narrowed to int, the type used as the cache key and by
                        // getRegulation.
                        r.id = (int) c.getLong(0);
                        r.type = c.getInt(1);
                        r.name = c.getString(2);
                        r.query = c.getString(3);
                        r.sort = c.getInt(4);
                        // Loading each regulation's index list also fills the EasySearchList
                        // caches. Without a prior reset, the list already cached for this id is
                        // reused.
                        r.searchList = EasySearchList.getEasySearchInfo(context, r);
                        mLocalRegulation.put(r.id, r);
                        retList.add(r);

                        // Per-field debug logging, gated by the DEBUG flag.
                        UtoolLog.LogD(DEBUG, TAG, "Regulation id    = " + r.id);
                        UtoolLog.LogD(DEBUG, TAG, "Regulation type  = " + r.type);
                        UtoolLog.LogD(DEBUG, TAG, "Regulation name  = " + r.name);
                        UtoolLog.LogD(DEBUG, TAG, "Regulation query = " + r.query);
                        UtoolLog.LogD(DEBUG, TAG, "Regulation sort  = " + r.sort);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            UtoolLog.LogI(DEBUG, TAG, "end   getRegulationList list=" + retList);

            return retList;
        }

        /**
         * レギュレーション情報取得.
         * 
         * @param context コンテキスト
         * @param id ID
         * @return レギュレーション情報
         */
        public static Regulation getRegulation(
                final Context context, final int id) {

            // キャッシュが無いときは新規取得.
            if (mLocalRegulation == null) {
                getRegulationList(context);
                // The list is not read while the card data can't be used yet.
                if (mLocalRegulation == null) {
                    return null;
                }
            }

            // Cache hits return without touching the context or the provider.
            Regulation regulation = mLocalRegulation.get(id);

            // キャッシュに存在してレギュレーションが取得できたらそのまま返す.
            if (regulation != null) {
                return regulation;
            }

            // Context is checked only after a cache miss, so cached ids still resolve with a null
            // context. When the cache was never loaded, a null context has already thrown in
            // getRegulationList.
            if (context == null) {
                return null;
            }

            Cursor c = null;
            try {
                ContentResolver cr = context.getContentResolver();
                // The id is bound as a selection argument rather than concatenated into the
                // clause.
                String where = ID + " = ?";
                String[] selectionArgs = new String[] {String.valueOf(id)};
                String[] projection = new String[] {ID, Regulation_TYPE, Regulation_NAME,
                        Regulation_QUERY, Regulation_SORT};
                c = cr.query(CONTENT_URI, projection, where, selectionArgs, null);
                // Only the first row is read if several match.
                if (c != null && c.getCount() >= 1) {
                    c.moveToFirst();
                    regulation = new Regulation();
                    regulation.id = (int) c.getLong(0);
                    regulation.type = c.getInt(1);
                    regulation.name = c.getString(2);
                    regulation.query = c.getString(3);
                    // A regulation fetched here gets no searchList, unlike those loaded by
                    // getRegulationList.
                    regulation.sort = c.getInt(4);

                    // 取得したレギュレーションはキャッシュに追加して返す.
                    mLocalRegulation.put(id, regulation);

                }
            } catch (Exception e) {
                // If a column read throws after the object is created, the partly filled
                // regulation is returned without being cached.
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // Null when no row matched the id or the query failed before a row was read.
            return regulation;
        }

        /**
         * 環境種別の内容.
         */
        public static class Regulation {

            /** Regulation ID. */
            public int id;

            /** Regulation type. */
            public int type;

            /** Regulation name. */
            public String name;

            /** Regulation query. */
            public String query;

            /** 表示における優先度(0は非表示). */
            public int sort;

            /** インデックスの内容. */
            public ArrayList<EasySearchList.EasySearch> searchList;
        }

    }

    /**
     * お気に入り用検索結果テーブル.
     */
    public static class FavoriteList {
        /** テーブル名. */
        public static final String TABLE = "favorite_list";

        /** カードURI用. */
        public static Uri CONTENT_URI;

        /** お気に入りのID. */
        public static final String ID = "_id";

        /** カード番号. */
        public static final String CARD_NO = "card_no";
    }

    /**
     * 履歴用検索結果テーブル.
     */
    public static class HistoryList {
        /** テーブル名. */
        public static final String TABLE = "history_list";

        /** カードURI用. */
        public static Uri CONTENT_URI;

        /** 履歴のID. */
        public static final String ID = "_id";

        /** カード番号. */
        public static final String CARD_NO = "card_no";

        /** 最終検索記録. */
        public static final String LAST_TIME = "last_time";
    }

    /**
     * Tree用検索ルートテーブル.
     */
    public static class TreeList {
        /** テーブル名. */
        public static final String TABLE = "tree_list";

        /** カードURI用. */
        public static Uri CONTENT_URI;
    }
    
    /**
     * カードリンクテーブル.
     */
    public static class CardLink {
        /** テーブル名. */
        public static final String TABLE = "card_link";

        /** カードURI用. */
        public static Uri CONTENT_URI;

        /** ID. */
        public static final String ID = "_id";
        
        /** レギュレーション. */
        public static final String REGULATION = "regulation";
        
        /** リンクタイプ. */
        public static final String TYPE = "type";
        
        /** カード番号. */
        public static final String CARD_NO = "card_no";
        
        /** リンク先カード番号. */
        public static final String LINK_NO = "link_no";
    }
}

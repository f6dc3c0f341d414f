/*
 * Abstract base for a card search query that travels in a Parcel, carrying a regulation, a where
 * clause and an optional easy-search string. Subclasses supply sorting, the caching of a
 * CardListSortInfo and the CursorLoader. setSearchInfo hands a context and intent on to
 * createCache.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("ParcelCreator")
public abstract class CardQueryParcelable implements Parcelable {

	public static final String TAG = "CardQueryParcelable";

	protected String mRegulation;
	protected String mWhere = "";
	protected String mEasySearch;
	/**
	 * Not written to the parcel, so the base Parcel constructor leaves it at 1.
	 */
	protected int mQueryId = 1;

	public CardQueryParcelable(){}

	public CardQueryParcelable(Parcel in){
		mRegulation = in.readString();
		mWhere		= in.readString();
		// Reads in the same order writeToParcel writes: regulation, where, a 0 or 1 flag, then the
		// easy-search string only when the flag is 1.
		int easySearchFlag = in.readInt();
		if (easySearchFlag == 1){
			mEasySearch = in.readString();
		}
	}

	public int getQueryId(){
		return mQueryId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeString(mRegulation);
		dest.writeString(mWhere);
		// The flag lets a null easy-search string survive the round trip.
		dest.writeInt(mEasySearch == null ? 0 : 1);
		if (mEasySearch != null ){
			dest.writeString(mEasySearch);
		}
	}

	@Override
	public int describeContents(){
		return 0;
	}

	/** ソートを変更する。 */
	abstract public void changeSort();

	/** 表示に使う情報をセットする。*/
	abstract public void setCardList(CardListInfo[] list);

	public void setRegulation(String regulation){
		// A null regulation leaves the current one unchanged.
		if (regulation == null){
			return;
		}
		if (regulation.equals(mRegulation)){
			return;
		}

		mRegulation = regulation;
	}
	public String getRegulation(){
		return mRegulation;
	}

	public void setEasySearch(String search){
		mEasySearch = search;
	}
	public String getEasySearch(){
		return mEasySearch;
	}

	/** キャッシュをクリアする。*/
	abstract public void clearCache(boolean isSave);

	/** キャッシュキーを取得する。*/
	abstract public int getCacheKey();

	/** ソート情報のリソース */
	abstract public int getSortResource();

	/** キャッシュを取得する。*/
	abstract public CardListSortInfo getCache();

	/** カーソルローダーを作り、返す。*/
	abstract public CursorLoader createLoader(Context context);

	/** キャッシュを作る。*/
	abstract public void createCache(Context context,Intent intent);

	/** 検索情報からキャッシュを作る */
	public boolean setSearchInfo(Context context,Intent intent){
		// Returns false without building a cache when either argument is null.
		if (context==null)return false;
		if (intent==null)return false;

		intent.getExtras();
		createCache(context,intent);

		return true;
	}

	/** 検索条件があるか*/
	public boolean haveSearchInfo(){
		// True when a where clause is set or any easy-search string, even an empty one, is
		// present.
		return (! mWhere.equals("") ) || (mEasySearch != null) ;
	}
}

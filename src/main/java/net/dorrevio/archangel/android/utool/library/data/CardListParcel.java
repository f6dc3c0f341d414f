/*
 * Carries a list of strings across a Parcel. The only constructor reads the list from a Parcel.
 * writeToParcel writes it back in the same single-list format, and CREATOR rebuilds instances from
 * it.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * カードリストを受け渡すParcelable.
 */
@SuppressLint("ParcelCreator")
public class CardListParcel implements Parcelable {

    /**
     * カードリスト.
     */
    private ArrayList<String> mCardList = new ArrayList<String>();

    /**
     * コンストラクター.
     * @param in Parcel
     */
    public CardListParcel(Parcel in) {
        // Reads into the list the field initializer already created.
        in.readStringList(mCardList);
    }

    @Override
    public int describeContents() {
        // 0 means the contents include no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mCardList);
    }

    /**
     * createFromParcelで使用するインスタンス.
     */
    public static final Parcelable.Creator<CardListParcel> CREATOR =
            new Parcelable.Creator<CardListParcel>() {

        @Override
        public CardListParcel createFromParcel(Parcel source) {
            return new CardListParcel(source);
        }

        @Override
        public CardListParcel[] newArray(int size) {
            return new CardListParcel[size];
        }
    };

}

/*
 * Central registry for a card game. A subclass passed to Initialize supplies paths, URLs, card
 * size, deck creation and card details through its abstract methods, and the static helpers here
 * forward to that single instance. The nested interfaces describe hooks for each screen, and their
 * getters return the protected static fields, which stay null until something assigns them.
 * Initialize must run before the path, URL, deck or card helpers, or those calls throw
 * NullPointerException. Card pictures are decoded from the Picture subdirectory of the data
 * directory and cached in a shared weak map. A card with no readable picture gets one shared
 * placeholder bitmap instead.
 */
package net.dorrevio.archangel.android.utool.library.control;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.WeakHashMap;

import net.dorrevio.archangel.android.utool.library.data.CardDetailInfo;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.view.fragment.DetailCardFragment;

public abstract class CardGameInfo {

    // 汎用
    public static final String PREFERENCE_NAME = "UtilPreference";

    /**
     * 初期化Activity Fragmentなど
     *
     */
    public interface 	InitializeActivityInfo {
        public String getExtention();
    }

    /**
     * カード選択 Activity Fragmentなど
     *
     */
    public interface	SelectActionActivityInfo {
        public int	getContentView();
    }


    /**
     * 一覧表示 Activity Fragmentなど
     *
     */
    public interface	ShowCardListActivityInfo {
        public int getContentView();
        public int getMenuView(boolean isEditable);
        public void setFragmentController(FragmentManager fm);
        public DialogFragment getDialog(Bundle bundle);
        public boolean	onOptionsItemSelected(Activity base, MenuItem item);
    }

    /**
     * 詳細表示 Activity Fragmentなど
     *
     */
    public interface	ShowCardDetailActivityInfo {
        public int getContentView();
        public void setFragmentController(FragmentManager fm);
        public DetailCardFragment getDetailFragment();
        public DialogFragment getDialog(Bundle args);
    }

    /**
     * レギュレーション指定表示 Activity
     *
     */
    public interface SelectRegulationActivityInfo {
        public int getContentView();
        public void setFragmentController(FragmentManager fm, Intent intent);
    }

    /**
     * デッキロード Activity Fragmentなど
     *
     */
    public interface SelectLoadDeckActivityInfo {
        public int getContentView();
        public void setFragmentController(FragmentManager fm);
    }


    /**
     * デッキ名など保存 Activity Fragmentなど
     *
     */
    public interface SelectDeckActivityInfo {
        public int getContentView();
        public void setFragmentController(FragmentManager fm);
    }

    public interface DeckDetailActivityInfo {
        public int getContentView();
        public void setFragmentController(FragmentManager fm);
        public int getMenuView(int position);
    }

    public interface DeckPrintoutActivityInfo {
        public int getContentView();
        public int getMenuView();
        public int getDeckPictureWidth();
        public int getDeckPictureHeight();
        public int getPrintBaseDrawable();
        public int getPrintBaseWidth();
        public int getPrintBaseHeight();
        public int getPreference();
    }

    public interface PlayGameActivityInfo {
        public int getContentView();
        public void setFragmentController(FragmentManager fragmentManager);
    }


    public interface SettingsActivityInfo {
        public int getContentView();
    }


    public interface InputSearchInfoFragmentInfo {
        public int getPreferenceView();
        public void clearPreference(SharedPreferences.Editor edit);
    }


    /**
     * Hook objects shared across the whole process. Nothing in this class assigns them, so each
     * getter below returns null until a subclass or other code in the package sets the field.
     */
    protected static InitializeActivityInfo mInitializeActivityInfo;
    protected static SelectActionActivityInfo	mSelectActionInfo;
    protected static ShowCardListActivityInfo	mShowCardListInfo;
    protected static ShowCardDetailActivityInfo	mShowCardDetailInfo;
    protected static SelectRegulationActivityInfo mSelectRegulationActivityInfo;
    protected static SelectLoadDeckActivityInfo mSelectLoadDeckActivityInfo;
    protected static SelectDeckActivityInfo mSelectDeckActivityInfo;
    protected static DeckDetailActivityInfo mDeckDetailActivityInfo;
    protected static DeckPrintoutActivityInfo mDeckPrintoutActivityInfo;
    protected static PlayGameActivityInfo mPlayGameInfo;
    protected static SettingsActivityInfo mSettingsActivityInfo;
    protected static InputSearchInfoFragmentInfo mInputSearchInfoFragmentInfo;
    /**
     * The game-specific implementation set by Initialize. Every path, URL, deck and card helper
     * below dereferences it, as does a cache miss in getCardImageBitmap.
     */
    protected static CardGameInfo mInstance    = null;


    /**
     * Replaces any earlier instance and leaves the hook fields as they are.
     */
    public static void Initialize(CardGameInfo instance){
        mInstance = instance;
    }

    public static InitializeActivityInfo getInitializeActivityInfo(){
        return	mInitializeActivityInfo;
    }

    public static SelectActionActivityInfo getSelectActionActivityInfo(){
        return	mSelectActionInfo;
    }

    public static ShowCardListActivityInfo	getShowCardListActivityInfo(){
        return	mShowCardListInfo;
    }

    public static ShowCardDetailActivityInfo getShowCardDetailActivityInfo() {
        return mShowCardDetailInfo;
    }

    public static SelectRegulationActivityInfo getSelectRegulationActivityInfo() {
        return mSelectRegulationActivityInfo;
    }

    public static SelectLoadDeckActivityInfo getSelectLoadDeckActivityInfo() {
        return mSelectLoadDeckActivityInfo;
    }

    public static SelectDeckActivityInfo getSelectDeckActivityInfo() {
        return mSelectDeckActivityInfo;
    }

    public static DeckDetailActivityInfo getDeckDetailActivityInfo(){
        return mDeckDetailActivityInfo;
    }

    public static DeckPrintoutActivityInfo getDeckPrintoutActivityInfo(){
        return mDeckPrintoutActivityInfo;
    }

    public static PlayGameActivityInfo getPlayGameActivityInfo(){
        return mPlayGameInfo;
    }

    public static SettingsActivityInfo getSettingsActivityInfo() {
        return mSettingsActivityInfo;
    }

    public static InputSearchInfoFragmentInfo getInputSearchInfoFragmentInfo(){
        return	mInputSearchInfoFragmentInfo;
    }

    public static String	getPicturePath(){
        return	mInstance.getDataDirectory() + "Picture/";
    }

    public static String getTournamentUrl(){
        return	mInstance.getTournamentUrlString();
    }

    public static int getApplicationIcon(){
        return	mInstance.getApplicationIconId();
    }

    /**
     * An empty file name from the subclass means the card has no picture, and it is returned as
     * is, so callers get "" rather than the bare directory. A name such as "c1.png" becomes the
     * picture path followed by "c1.png". A null name throws at the equals check.
     */
    public static String	getCardFilePath(String cardNo){
        String	result	= CardGameInfo.mInstance.getPictureFileName(cardNo);
        if(!result.equals(""))
            result	= getPicturePath() + result;
        return	result;
    }

    public static String	getDeckPicturePath(){
        return	mInstance.getDataDirectory() + "DeckPicture/";
    }


    /**
     * Shared cache of decoded card pictures, keyed by card number. Keys are held weakly, so an
     * entry may vanish once no other code references that key string, and the next lookup then
     * decodes the file again.
     */
    public static WeakHashMap<String, Bitmap>	mImageMap = new WeakHashMap<String, Bitmap>();
    /**
     * Placeholder for cards without a readable picture. It is decoded on the first miss and reused
     * for every later miss.
     */
    public static Bitmap	NO_IMAGE	= null;

    /**
     * Tries the cache first, then the card's file, then the placeholder. The result is null only
     * if the placeholder resource itself fails to decode.
     */
    public static Bitmap	getCardImageBitmap(Context context, String cardNo){
        Bitmap	data = mImageMap.get(cardNo);
        if(data == null){
            String	filepath = getCardFilePath(cardNo);
            if(!filepath.equals("")){
                BitmapFactory.Options option = new BitmapFactory.Options();
                // Decodes at half the width and half the height, so a quarter of the pixels: a
                // 400x600 file yields a 200x300 bitmap.
                option.inSampleSize = 2;
                data	= BitmapFactory.decodeFile(filepath, option);
                // A failed decode is not cached, so a later call for the same card tries the file
                // again.
                if(data != null){
                    mImageMap.put(cardNo, data);
                }
            }
        }
        if(data == null){
            // The resource id is requested only for the first card that misses. Later misses reuse
            // that bitmap, whatever id the subclass would return for their card number.
            if(NO_IMAGE == null){
                NO_IMAGE = BitmapFactory.decodeResource(context.getResources(), mInstance.getNoImagePictureResource(cardNo));
            }
            data	= NO_IMAGE;
        }

        return	data;
    }

    abstract protected int getNoImagePictureResource(String cardNo);

    public static String	getDeckPath(){
        return	mInstance.getDataDirectory() + "Deck/";
    }

    public static Point getCardSize(){
        return	mInstance.getBaseCardSize();
    }

    /**
     * A value containing "http" anywhere, even mid-string, is treated as a URL already and
     * returned unchanged. Any other value is handed to the subclass to build one.
     */
    public static String	getPictureUri(String filename){
        String	uri	= filename;
        if(uri.indexOf("http") < 0){
            uri	= mInstance.getPictureUrl(filename);
        }
        return	uri;
    }

    public static String getDeckProvider(){
        return	mInstance.getDeckProviderString();
    }

    public static Deck createDeck(){
        return	mInstance.makeDeck();
    }

    public static int getCountImage(String cardno, int serial, String card_no) {
        return	mInstance.getCountImageDrawable(cardno, serial, card_no);
    }

    public static String getExtension(){
        return mInstance.getExtensionString();
    }

    public static CardDetailInfo getCardDetail(Context context, String cardno){
        return	mInstance.getCardDetailInfo(context, cardno);
    }

    /**
     * Implemented by the game subclass. Within this class only the static helpers above call
     * these, except getCardDetailInfo, which is public and can also be called on the instance
     * directly.
     */
    abstract protected int getApplicationIconId();
    /**
     * The static helpers append "Picture/", "DeckPicture/" and "Deck/" to this value with no
     * separator, so a result of "data/" gives "data/Picture/", while "data" would give
     * "dataPicture/".
     */
    abstract protected String getDataDirectory();
    abstract protected String getTournamentUrlString();

    abstract protected String	getPictureFileName(String cardno);
    abstract protected String getPictureUrl(String filename);

    abstract protected String getDeckProviderString();

    abstract public CardDetailInfo getCardDetailInfo(Context context, String cardno);

    abstract protected String getExtensionString();

    abstract protected Point getBaseCardSize();

    abstract protected int getCountImageDrawable(String cardno, int serial, String card_no);
    abstract protected Deck makeDeck();
}

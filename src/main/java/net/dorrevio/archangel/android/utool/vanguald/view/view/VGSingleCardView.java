/*
 * A LinearLayout that shows the details of one card and keeps its name and type for callers.
 * setCardData stores the card number, clears the kept name and type, then calls InitializeView.
 * InitializeView looks up the card's detail record, shows its image file or a placeholder, and
 * fills each child view it finds by id. The child views must already be in this layout when
 * setCardData runs; any that are missing are skipped.
 */
package net.dorrevio.archangel.android.utool.vanguald.view.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.data.CardDetailInfoMap;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.vanguald.data.VGDetailInfo;
import net.dorrevio.archangel.android.vanguard.R;

/***
 * カード1枚分の情報を持ったViewです.
 * 
 *
 */
public class VGSingleCardView extends LinearLayout{
	
	private static final String 			TAG = "ChaosTCGDetailCardView";
	private static final boolean 			DEBUG = true;
	
	
	/** RegulationListにある自データ */
	private CardInfoTable.RegulationList.Regulation 		mRegulation = null;

	/** カード型 */
	private String							mCardType;
	
	/** カード名 */
	private String							mCardName;
	
	/** カードNO */
	private String							mCardNo;

	/***
	 * このViewにカードのデータを設定します.
	 * @param data
	 * @param cardno
	 */
	public void setCardData(CardInfoTable.RegulationList.Regulation data, String cardno){
		mRegulation = data;
		mCardNo = cardno;
		// Reset so that getCardType and getCardName return "" rather than the previous card's
		// values when InitializeView stops early.
		mCardType = "";
		mCardName = "";
		
		// Runs right away, so the shown fields and the getters match this card number once
		// setCardData returns.
		InitializeView();
	}
	
	/***
	 * 自Viewを初期化します.
	 */
	protected void InitializeView() {
		// With a null or empty number nothing is looked up and the child views keep their old
		// contents. The getters return "" because setCardData has just cleared them.
		if(mCardNo == null || mCardNo.equals("")){
			return;
		}

		// 詳細データをMapから取得
		VGDetailInfo datamap = (VGDetailInfo)CardDetailInfoMap.get(getContext(), mCardNo);		
		
		// cardimage
		ImageView imageView = (ImageView)findViewById(R.id.imv_cardimage);
		// The image path comes only from the card number. Checking that the file exists first lets
		// a missing file show the no_image drawable instead of an empty image.
		String path = CardGameInfo.getCardFilePath(mCardNo);
		File file = new File(path);
		
		// When no image file exists the ImageView shows the no-image picture.
		if (file.exists()){
			if(imageView != null ){
				imageView .setImageBitmap(BitmapFactory.decodeFile(path));	
			}
		} else if (imageView != null) {
			imageView.setImageResource(R.drawable.no_image);
		}
				
		// カード名
		TextView textView = (TextView)findViewById(R.id.txv_cardname);
		if(textView != null ){
			// The name and its reading are joined with a <br /> and parsed as HTML, so they show
			// on two lines. For example, name "X" and reading "x" give "X<br />x".
			textView.setText(Html.fromHtml(datamap.card_name + "<br />" + datamap.cardname_kana));	//ふりがなも表示
		}
		
		// Taken from the detail record, not from the TextView, so they are set even when the
		// layout has no txv_cardname view.
		mCardName = datamap.card_name;
		mCardType = datamap.type;
		
		// カードNO
		textView = (TextView)findViewById(R.id.txv_cardid);
		if(textView != null ){
			textView.setText(datamap.card_no);		
		}
		
		// タイプ
		textView = (TextView)findViewById(R.id.txv_type);
		if(textView !=null){
			textView.setText(datamap.type);				
		}
		
		//スキルアイコン
		textView = (TextView)findViewById(R.id.txv_skill_icon);
		if(textView != null){
			textView.setText(datamap.skillIcon);
		}
		
		//レアリティ
		textView = (TextView)findViewById(R.id.txv_rarety);
		if(textView != null ){
			textView.setText(datamap.rarety);		
		}
		
		//クラン
		textView =  (TextView)findViewById(R.id.txv_clan);
		if(textView != null){
			textView.setText(datamap.clan);				
		}
		
		// トリガー
		textView =  (TextView)findViewById(R.id.txv_trriger);
		if(textView != null){
			textView.setText(datamap.trriger);				
		}

		// グレード
		textView =  (TextView)findViewById(R.id.txv_grade);
		if(textView != null){
			textView.setText(datamap.grade);				
		}
		
		// トリガー
		textView =  (TextView)findViewById(R.id.txv_trriger);
		if(textView != null){
			textView.setText(datamap.trriger);				
		}

		
		// クリティカル
		textView =  (TextView)findViewById(R.id.txv_clitical);
		if(textView != null){
			textView.setText(datamap.clitical);				
		}
		// パワー
		textView = (TextView)findViewById(R.id.txv_power);
		if(textView != null ){
			textView.setText(datamap.power);		
		}
		
		// シールド
		textView = (TextView)findViewById(R.id.txv_shield);
		if(textView != null ){
			textView.setText(datamap.shield);		
		}
		// ネイション
		textView = (TextView)findViewById(R.id.txv_nation);
		if(textView != null ){
			textView.setText(datamap.nation);		
		}
		// シュゾク
		textView = (TextView)findViewById(R.id.txv_syuzoku);
		if(textView != null ){
			textView.setText(datamap.syuzoku);		
		}
		// 収録パック
		textView = (TextView)findViewById(R.id.txv_expantion);
		if(textView != null ){
			textView.setText(datamap.expantion);		
		}
		// イラストレータ
		textView = (TextView)findViewById(R.id.txv_illustlator);
		if(textView != null ){
			textView.setText(datamap.illustrator);		
		}
				
		// スキル
		textView = (TextView)findViewById(R.id.txv_skill);
		if(textView != null){				
			// The skill and text fields are parsed as HTML, so markup in the stored data shows as
			// formatting and not as raw tags.
			textView.setText(Html.fromHtml(datamap.skill));
		}

		// テキスト
		textView = (TextView)findViewById(R.id.txv_text);
		if(textView != null){
			textView.setText(Html.fromHtml(datamap.text));
		}
	}

	/**
	 * The constructors only pass their arguments to LinearLayout. No card data is shown until
	 * setCardData is called.
	 */
	public VGSingleCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
			
	}

	public VGSingleCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public VGSingleCardView(Context context) {
		super(context);
		
	}
	
	/**
	 * This is null before the first setCardData call, and "" after a call with an empty card
	 * number.
	 */
	public String getCardType(){
		return mCardType;
	}
	
	public String getCardName(){
		return mCardName;
	}
}

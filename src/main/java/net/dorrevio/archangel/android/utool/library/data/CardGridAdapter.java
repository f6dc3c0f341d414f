/*
 * Adapts a CardListSortInfo to a grid: count, items and ids come from it, and each cell is an
 * image view showing the bitmap for that card's number.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.view.CardGridView;

public class CardGridAdapter extends BaseAdapter {


	protected CardListSortInfo mInfo;
	protected String mCardNo;

	public CardGridAdapter(CardListSortInfo info, String cardno){

		mInfo = info;
		mCardNo = cardno;

	}

	@Override
	public int getCount() {

		return mInfo.getCount();
	}

	@Override
	public Object getItem(int pos) {
		return mInfo.getCardInfo(pos);

	}

	@Override
	public long getItemId(int pos) {
		return mInfo.getCardInfo(pos).id;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		
		// Reuses the recycled cell when one is given; a new CardGridView.CardImageView is made
		// only when convertView is null.
		ImageView layout = (ImageView)convertView;
		
		if(layout == null){
			layout = new CardGridView.CardImageView(parent.getContext());
		}

		layout.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// The bitmap is fetched on every call, reused cells included, so each cell shows the card
		// at its current position.
		layout.setImageBitmap(CardGameInfo.getCardImageBitmap(parent.getContext(), mInfo.getCardInfo(pos).card_no));
		return layout;
	}

	
	public CardListSortInfo getSortInfo(){
		return mInfo;
	}

}

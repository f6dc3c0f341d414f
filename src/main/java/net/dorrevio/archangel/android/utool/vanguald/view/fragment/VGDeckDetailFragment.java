/*
 * Sets a deck's icon in the deck list. A set yome shows that card's image. Otherwise the deck's
 * own drawable is shown, or a per-regulation picture when the deck resource is -1.
 */
package net.dorrevio.archangel.android.utool.vanguald.view.fragment;

import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.UToolApplication;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.view.activity.SelectDeckActivity;
import net.dorrevio.archangel.android.utool.library.view.fragment.DeckDetailFragment;
import net.dorrevio.archangel.android.utool.vanguald.data.VGDeck;
import net.dorrevio.archangel.android.vanguard.R;

public class VGDeckDetailFragment extends DeckDetailFragment {

	@Override
	protected int getContentView() {
		return R.layout.fragment_vg_deck_detail;
	}

	@Override
	protected void setTitle(SelectDeckActivity.DeckDataHolder holder, Deck deck) {
		// The cast requires every deck passed here to be a VGDeck.
		VGDeck d = (VGDeck)deck;
		String yome = d.getYome();
		// A null yome and an empty yome both fall through to the deck or regulation image.
		if(yome != null && !yome.isEmpty()) {
			holder.mIconView.setImageBitmap(
					CardGameInfo.getCardImageBitmap(UToolApplication.getInstance(),
							yome));
		}else {
			int imgeres =d.getDeckResource(); 
			if(imgeres == -1) {
				// A value of -1 means no deck resource. The regulation type then indexes
				// REGULATIO_PICTURE, so it must be within that array's range.
				holder.mIconView.setImageResource(SelectDeckActivity.REGULATIO_PICTURE[deck.getRegulation().type]);
			}else {
				holder.mIconView.setImageDrawable(getResources().getDrawable(imgeres));
			}
		}
	}


}

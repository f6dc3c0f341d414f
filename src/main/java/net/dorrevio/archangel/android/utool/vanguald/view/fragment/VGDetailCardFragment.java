/*
 * Shows one card's details: the card view, a deck-count button, a market link and a grid of cards
 * named in the card's relation_name column. The count button sends CHANGE_DECK_COUNT_START, and
 * onStateChange writes the returned count into the edit deck and shows it on the button. The event
 * listener and the relation grid follow the resume cycle. Both are set up in onResume and torn
 * down in onPause, and InitializeView adds a new grid whenever none exists.
 */
package net.dorrevio.archangel.android.utool.vanguald.view.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.data.CardGridAdapter;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.data.CardListInfo;
import net.dorrevio.archangel.android.utool.library.data.CardListSortInfo;
import net.dorrevio.archangel.android.utool.library.data.CardRelationLoader;
import net.dorrevio.archangel.android.utool.library.data.Deck;
import net.dorrevio.archangel.android.utool.library.view.fragment.CardGridFragment;
import net.dorrevio.archangel.android.utool.library.view.fragment.DetailCardFragment;
import net.dorrevio.archangel.android.utool.vanguald.view.view.VGSingleCardView;
import net.dorrevio.archangel.android.vanguard.R;

/**
 * Detail page for one card, with a count button, a market link and a grid of related cards. It
 * listens for CHANGE_DECK_COUNT_FINISH to refresh the count.
 */
public class VGDetailCardFragment extends DetailCardFragment
implements CardGameControllerFragment.CardStateChangeListener {
	/**
	 * Prefix for the count button text; the count and "枚" are appended after it.
	 */
	protected static final String TEXT = "デッキ投入枚数 :";
	protected CardGridFragment mRelationGridFragment;
	protected String mCardType;
	protected Button mCountButton;
	protected Button mGotoMarket;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so no layout params from the container are applied to the
		// root.
		return inflater.inflate(R.layout.detailcardlayout,null);
	}
		
	@Override
	public void onResume() {
		if(mController != null) {
			mController.addEventListener(CardEvent.CHANGE_DECK_COUNT_FINISH, this);
		}
		super.onResume();
		if(mRelationGridFragment != null) {
			// onPause removes the grid, so InitializeView (run by super.onResume) has added a new
			// one, which gets the interface here.
			mRelationGridFragment.setRelationInterface(mRelationCardInterface, mCardNo, CardInfoTable.RegulationList.getDefaultRegulation());
			mRelationGridFragment.startLoader();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mRelationGridFragment != null) {
			// The interface is cleared before the grid is removed and the field dropped.
			// InitializeView and onResume then set up the next grid.
			mRelationGridFragment.setRelationInterface(null, mCardNo, CardInfoTable.RegulationList.getDefaultRegulation());
			getChildFragmentManager().beginTransaction().remove(mRelationGridFragment).commit();
			mRelationGridFragment = null;
		}
		if(mController != null) {
			// Pairs with the registration in onResume, so count events are handled only while this
			// fragment is resumed.
			mController.removeEventListener(this);
		}
	}



	@Override
	protected void InitializeView() {
		// Returns early when the fragment is not attached; getView is used below without a null
		// check.
		if(getActivity() == null) {
			return;
		}
		VGSingleCardView single = (VGSingleCardView)getView().findViewById(R.id.single_cardview);
    	if(single != null) {
        	// mCardName and mCardType come from the card view after setCardData. Without that view
        	// they keep their earlier values.
        	single.setCardData(mController.getRegulation(), mCardNo);
        	mCardName = single.getCardName();
        	mCardType = single.getCardType();
    	}
    	
    	Button btn =(Button)getView().findViewById(R.id.change_card_count);
    	mCountButton = btn;
    	if(btn != null && mIsEditable) {
    		btn.setVisibility(View.VISIBLE);
    		// Shows the edit deck's current count; for example, 3 copies gives TEXT + "3枚".
    		btn.setText(TEXT + Deck.getEditDeck().getCardCount(mCardNo) + "枚");
	    	btn.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View view) {
	    			if(mController != null) {
	    				// CHANGE_DECK_COUNT_START carries the card number and name. The new count comes back
	    				// through CHANGE_DECK_COUNT_FINISH.
	    				mController.sendEvent(CardEvent.CHANGE_DECK_COUNT_START, mCardNo, mCardName);
	    			}
	    		}
	    	});
    	}
    	mGotoMarket = (Button)getView().findViewById(R.id.gotomarket);
    	
    	if(mGotoMarket != null) {
    		mGotoMarket.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    		Cursor c = null;
		    		try {
		        		// Looks up the card's market id by card number. When no row matches, the
		        		// click does nothing.
		        		c = getActivity().getContentResolver().query(CardInfoTable.CardList.CONTENT_URI, new String[]{"cardbox_number"},
		        				"card_no=?",
		        				new String[]{mCardNo}, null);
		        		if(c == null || c.getCount() <= 0) {
		        			return;
		        		}
		        		c.moveToFirst();
		    			long val = c.getLong(0);
						// A negative id means the card has no single-card listing, so a toast is
						// shown instead of opening the page.
						if(val >= 0) {
							Uri uri = Uri.parse("https://cardboxmp.com/product/detail?id=" + val + "&referer=utool");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}else {
							Toast.makeText(getActivity(), "このカードはシングル販売されていません。", Toast.LENGTH_SHORT).show();
						}
		    		}catch (Exception e) {
		    			// ignored: the market link simply does nothing
		    		}finally {
		    			if(c != null) {
		    				// The cursor is closed on every path, including the early return and
		    				// the swallowed exception.
		    				c.close();
		    			}
		    		}
				}
    			
    		});
    	}
    	
    	LinearLayout extra = (LinearLayout)getView().findViewById(R.id.card_extra_layout);
    	LinearLayout relation = (LinearLayout)getView().findViewById(R.id.card_relation_layout);
    	
    	if(extra == null || relation == null) {
    		return;
    	}
    	
    	FragmentManager mngr = getChildFragmentManager();
    	FragmentTransaction ta = mngr.beginTransaction();
    	
    		// A grid is added only when none exists. The relation layout takes R.id.my_relation_id
    		// just long enough for the add to find its container.
    		if(mRelationGridFragment == null) {
    			mRelationGridFragment = new CardGridFragment();
    			relation.setId(R.id.my_relation_id);
    			ta.add(R.id.my_relation_id, mRelationGridFragment, "relation");
    		}
    	ta.commit();
    	try {
    		// Runs the add immediately so the grid is attached before the layout ids are restored
    		// below.
    		mngr.executePendingTransactions();
    	}catch (Exception e) {
			// ignored
		}
    	// Puts back the original ids once the transaction has run; the temporary id was needed
    	// only while adding.
    	relation.setId(R.id.card_relation_layout);
    	extra.setId(R.id.card_extra_layout);
		
	}


	@Override
	public void onStateChange(int eventID, String msg, Object obj) {
		switch(eventID) {
		case CardEvent.CHANGE_DECK_COUNT_FINISH:
			// Only CHANGE_DECK_COUNT_FINISH is handled. msg must be non-null and obj an Integer.
			if(msg.equals(mCardNo)) {
				// Stores the count and then reads it back, so the button shows what the deck kept
				// rather than the number requested.
				int count = ((Integer)obj).intValue();
				Deck.getEditDeck().putCardCount(getActivity(), mCardNo, count);
				count = Deck.getEditDeck().getCardCount(mCardNo);
				mCountButton.setText(TEXT + count + "枚");
			}
			break;
		default:
				break;
		}
		
	}

	protected CardGridFragment.CardRelationInterface mRelationCardInterface = new CardGridFragment.CardRelationInterface() {
		private static final String SEPARATOR = ":";
		
		@Override
		public void onItemSelected(CardListSortInfo info, int pos, String query) {
			// The message is "0:" followed by the tapped position; for example, position 4 gives
			// "0:4".
			mController.sendEvent(CardEvent.SHOW_CARD_DETAIL_ARRAY, "0" + ":" + pos , info);
		}
		
		@Override
		public CharSequence getTitle() {
			return "関連する効果を持つカード";
		}

		// Strips the enclosing characters and adds each separated card number once
		public void separateList(String txt, List<String> list) {
			// Needs more than two characters so something remains after the first and last are
			// cut. For example, ":A:B:" becomes "A:B", which adds "A" and then "B".
			if(txt != null && txt.length() > 2) {
				String tmp = txt.substring(1, txt.length() - 1);
				int pos = tmp.indexOf(SEPARATOR);
				// The loop stops at pos 0 as well as at -1. A leading separator therefore ends the
				// loop, and the remaining text is then added whole.
				while(pos > 0) {
					String no = tmp.substring(0, pos);
					if(list.indexOf(no) < 0) {
						list.add(no);
					}
					tmp = tmp.substring(pos + 1);
					pos = tmp.indexOf(SEPARATOR);
				}
				if(tmp.length() > 0 && list.indexOf(tmp) < 0) {
					list.add(tmp);
				}
			}
		}
		
		@Override
		public CardGridAdapter getAdapter(Context context, CardRelationLoader.CancelChecker cancel, String option, CardInfoTable.RegulationList.Regulation reg) {
			CardListSortInfo sortInfo = null;
        	CardGridAdapter grid_adapter = null;
        	if(mCardNo != null && !mCardNo.equals("")) {
	        	Cursor c = null;
	        	try {
			    	// reg.query is appended to the selection, so it must be a valid condition over
			    	// the card table. The card number is passed as a bound argument.
			    	c = context.getContentResolver().
			    			query(CardInfoTable.CardList.CONTENT_URI, new String[] {
			    					"relation_name",
			    					}
			    			, "card_no=? AND " + reg.query, new String[]{
			    		mCardNo}, null);

			    	if(c != null && c.getCount() > 0) {
			    		// Moves before the first row so the moveToNext loop visits each row,
			    		// starting with the first.
			    		c.move(-1);
			    		sortInfo = new CardListSortInfo();
			    		List<String> relation_list = new ArrayList<String>();
			    		while(c.moveToNext()) {
			    			String txt = c.getString(0);
				    		if(txt != null && !txt.equals("")) {
			    				separateList(txt, relation_list);
				    		}
			    		}
			    		
			    		// Each collected number becomes a CardListInfo whose id is its index in
			    		// the collected list.
			    		CardListInfo[] sort_tmp = new CardListInfo[relation_list.size()];
			    		for(int i = 0; i < sort_tmp.length; i++) {
			    			sort_tmp[i] = new CardListInfo();
			    			sort_tmp[i].card_no = relation_list.get(i);
			    			sort_tmp[i].id = i;
			    		}	
			    		sortInfo.noSort(sort_tmp, "");
			    	}	    	
		        }catch(Exception e) {
		        	// ignored: use whatever was collected
		        }finally {
		    		if(c != null) {
		    			c.close();
		    		}   		
		    	}
	        	// No rows, or an exception before sortInfo is created, gives null. A later
	        	// exception still builds an adapter from what was collected.
	        	if(sortInfo != null) {
	        		grid_adapter = new CardGridAdapter(sortInfo, option);
	        	}
        	}
        	return grid_adapter;
		}
		
	};
}

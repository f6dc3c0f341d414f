/*
 * Holds card lists split into labeled categories and maps between those categories and the row
 * positions of two list views. Each sort method rebuilds the parallel CategoryList and
 * CategoryData arrays, where index i holds a label and its cards, from a card array and a matching
 * array of grouping keys. The count and lookup methods then read those arrays. The recycled view
 * puts a header row before each non-empty category, while the detail view counts card rows only.
 * With deck-only mode on, counts and lookups skip cards the edit deck from Deck.getEditDeck holds
 * none of.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;

import net.dorrevio.archangel.android.utool.library.control.RecycleCardListAdapter;

public class CardListSortInfo {

	/** カテゴリ名リスト */
	public String []			 		CategoryList;

	/** リスト */
	public CardListInfo[][]				CategoryData;

	/**
	 * When true, the count and lookup methods skip cards whose count in the edit deck is zero, so
	 * positions refer to held cards only.
	 */
	protected boolean					mIsDeckOnly = false;

	public void setisDeckOnly(boolean deckonly){
		mIsDeckOnly  = deckonly;
	}

	/** ソートしないリスト */
	public void noSort(CardListInfo[] list,String word){
		// Wraps the whole list, unsorted, as one category labeled word.
		CategoryList = new String[1];
		CategoryList[0] = word;

		CategoryData = new CardListInfo[1][];
		CategoryData[0] = list;
	}

	/**
	 * 詳細表示内での子要素の数
	 */
	public int getChildCount(int pos) {
		if (mIsDeckOnly){
			return getDeckCount(pos);
		}else{
			return CategoryData[pos].length;
		}
	}

	protected int getDeckCount(int pos){
		int count = 0;
		Deck deck = Deck.getEditDeck();
		// Counts the cards in category pos that the edit deck holds at least one of; the walk
		// order does not change the total.
		for (int i = CategoryData[pos].length - 1; i >= 0; i--) {
			int c = deck.getCardCount(CategoryData[pos][i].card_no);
			if (c > 0){
				count++;
			}
		}
		return count;
	}

	/**
	 * 詳細表示での要素数
	 */
	public int getCount() {
		int count = 0;
		// Sums card rows without header rows; a null CategoryList or a null category row raises
		// NullPointerException inside the loop, which is caught so the result is 0.
		try{
			if (CategoryList == null){
				count = 0;
			}
			for ( int i = 0; i < CategoryList.length; i++){
				if (mIsDeckOnly){
					count += getDeckCount(i);
				}else{
					count += CategoryData[i].length;
				}
			}
		}catch(NullPointerException e){
			count = 0;
		}
		return count;
	}

	/**
	 * 再利用表示での要素数
	 */
	public int getRecycleCount() {
		int count = 0;
		if (CategoryList == null){
			count = 0;
		}

		try{
			// Each non-empty category adds one header row; for example, categories of 2, 0 and 3
			// cards give 2+1, then 0, then 3+1, for 7 rows.
			for ( int i = 0; i < CategoryList.length; i++){
				int childCount;
				if (mIsDeckOnly){
					childCount = getDeckCount(i);
				}else{
					childCount = CategoryData[i].length;
				}
				count += childCount;
				if (childCount > 0)count++; //カテゴリー
			}
		}catch(NullPointerException e){
			count = 0;
		}
		return count;

	}

	/**
	 *  再利用表示向けのカードタイプ
	 */
	public int getRecycleCardType(int pos) {
		// ITEM_TYPE_TITLE marks a category header row and ITEM_TYPE_CARD marks a card row.
		int result = RecycleCardListAdapter.ITEM_TYPE_CARD;
		// pos must lie below getRecycleCount(), since past the end getRecycleCardItem returns
		// null.
		CardListInfo info = getRecycleCardItem(pos);
		if (info.isCategory){
			result = RecycleCardListAdapter.ITEM_TYPE_TITLE;
		}
		return result;
	}



	/**
	 *  再利用表示デッキ向け
	 */
	public String getChildPosString(int pos) {
		String result = null;
		// Walks the same header-plus-cards layout as getRecycleCardItem and returns "group:child",
		// where a header row gives child -1. With categories of 2 and 3 cards, position 3 gives
		// "1:-1" and position 4 gives "1:0". Past the end the result is null.
		for ( int i = 0; i < CategoryList.length; i++){
			int childCount ;
			if (mIsDeckOnly){
				childCount = getDeckCount(i);
			}else{
				childCount = CategoryData[i].length;
			}
			if ( childCount > 0){
				pos--; //カテゴリ
			}
			if (childCount> pos){
				result= i + ":" + pos;
				break;
			}
			pos-= childCount;
		}
		return result;
	}

	/**
	 * 再利用表示
	 */
	public CardListInfo getRecycleCardItem(int pos) {
		CardListInfo result = null;
		if (CategoryList == null){
			result = null;
		}
		
		try{
			for ( int i = 0; i < CategoryList.length; i++){
				int childCount;
				if (mIsDeckOnly){
					childCount = getDeckCount(i);
				} else {
					childCount = CategoryData[i].length;
				}
				// A non-empty category first spends one position on its header, and reaching -1
				// means pos pointed at that header. The header is returned as a new CardListInfo
				// with isCategory set. With categories of 2 and 3 cards, pos 3 becomes 2, then 0
				// after the first category, then -1 at the second header.
				if (childCount > 0){
					pos--;
					if ( pos <= -1){
						result = new CardListInfo();
						result.card_name = CategoryList[i];
						result.isCategory = true;
						break;
					}
				}
				// pos is now an index into this category's visible cards; otherwise skip past
				// them.
				if (childCount> pos){
					result = getCardInfo(i,pos);
					break;
				}
				pos-= childCount;
			}
		}catch(NullPointerException e){
			result = null;
		}
		return result;
	}

	/**
	 * Converts a group and child index into a flat detail-view position with no header rows,
	 * counting only held cards in deck-only mode.
	 */
	public int getPos(int group,int child){
		int pos = 0;
		int i;

		for(i = 0;i<group;i++){
			if (mIsDeckOnly){
				int count = getDeckCount(i);
				pos += count;
			}else{
				pos += CategoryData[i].length;
			}
		}
		if (mIsDeckOnly){

			int count = 0;
			Deck deck = Deck.getEditDeck();
			// Stops at the child-th held card; if child exceeds the held cards, the result is the
			// position just past this group's held cards.
			for (i = 0; i<CategoryData[group].length; i++) {
				int c = deck.getCardCount(CategoryData[group][i].card_no);
				if (c > 0){
					if (count == child) return pos;
					count++;
					pos++;
				}
			}
		}else{
			pos += child;
		}

		return pos;
	}

	/**
	 * In deck-only mode child counts held cards only, and the result is null when the group has
	 * fewer than child+1 of them.
	 */
	public CardListInfo getCardInfo(int group,int child){
		CardListInfo info = null;
		if (mIsDeckOnly){
			int count = 0;
			Deck deck = Deck.getEditDeck();
			for(int i = 0; i< CategoryData[group].length; i++){
				int c = deck.getCardCount(CategoryData[group][i].card_no);
				if (c > 0){
					if (count == child){
						info = CategoryData[group][i];
						break;
					}
					count++;
				}
			}
		}else{
			info = CategoryData[group][child];
		}
		return info;

	}

	/** 詳細表示で使うアイテム*/
	public CardListInfo getCardInfo(int pos){
		// Maps a flat detail-view position, without header rows, to its card, or null when no card
		// matches.
		int count = 0;
		CardListInfo data = null;
		boolean isFinish = false;

		for (int i = 0; i< CategoryList.length && ! isFinish; i++){
			// The bound uses the full group length, so in deck-only mode a group is scanned
			// whenever pos could fall in it. The inner loop keeps adding held cards to count,
			// which carries into the next group when no match is found.
			if (pos< CategoryData[i].length + count){
				if (! mIsDeckOnly){
					data = CategoryData[i][pos-count];
					break;
				}else{
					Deck deck = Deck.getEditDeck();
					for( int j = 0; j< CategoryData[i].length; j++){
						int c = deck.getCardCount(CategoryData[i][j].card_no);
						if (c>0 ){
							if (count == pos){
								data = CategoryData[i][j];
								isFinish = true;
								break;
							}
							count++;
						}
					}
				}
			}else{
				if (mIsDeckOnly){
					count += getDeckCount(i);
				}else {
					count += CategoryData[i].length;
				}
			}
		}
		return data;

	}



	/** 並び順リストに合わせて、ソートする。*/
	public void sortByTarget(CardListInfo[] list,Object[]target,String word,Object[] sortedList ){
		String [] words = new String[sortedList.length];
		for(int i = 0; i<sortedList.length;i++)words[i] = word;
		sortByTarget(list,target,words,sortedList);
	}

	/** 並び順リストに合わせて、ソートする。*/
	public void sortByTarget(CardListInfo[] list,Object[]target,String word[],Object[] sortedList ){

		// Groups cards by their key in target, which runs parallel to list; HashMap matches keys
		// by equals and hashCode.
		HashMap<Object,ArrayList<CardListInfo>> cardList = new HashMap<Object,ArrayList<CardListInfo>> (sortedList.length);

		for( int i= 0;i<list.length;i++){
			ArrayList<CardListInfo> d = cardList.get(target[i]);
			if (d == null){
				d = new ArrayList<CardListInfo>();
				cardList.put(target[i], d);
			}

			d.add(list[i]);
		}

		ArrayList<String> words = new ArrayList<String>(word.length);
		for(String w:word)words.add(w);

		// Counts the sortedList keys that have cards and removes the labels of those that do not,
		// so words stays aligned with the kept categories. For example, sortedList A, B, C with no
		// B cards removes B's label at index 1 and keeps A's and C's. word needs one entry per
		// sortedList key, and cards whose key is not in sortedList are left out.
		int count = 0;
		for (Object o:sortedList){
			ArrayList<CardListInfo> l  =cardList.get(o);
			if (l!= null){
				count++;
			}else{
				words.remove(count);
			}
		}

		CategoryList = new String[count];
		CategoryData = new CardListInfo[count][];
		count = 0;
		for (Object o:sortedList){
			ArrayList<CardListInfo> l  =cardList.get(o);
			if (l!= null){
				// Each label is the key's word followed by the key's toString.
				CategoryList[count] = words.get(count) + o.toString();
				CategoryData[count] = new CardListInfo[l.size()];
				l.toArray(CategoryData[count]);
				count++;
			}
		}

	}

	/** ソート処理　個数順*/
	public void sortByCount(CardListInfo[] list, Object[]target,String word,boolean isDec, boolean notsort){
		// Groups by key in first-seen order, then orders the categories by how many cards each
		// holds.
		ArrayList category = new ArrayList();
		ArrayList<ArrayList> data = new ArrayList<ArrayList>();
		sort(list,target,category,data);

		CategoryList = new String[category.size()];
		CategoryData = new CardListInfo[category.size()][];

		int min,nowpos;
		// notsort keeps first-seen order and uses the keys themselves as labels, so keys must be
		// Strings or the cast throws ClassCastException; word goes unused here.
		if (notsort){
			int i,j;
			for(j = 0; j<CategoryList.length;j++)
				CategoryList[j] = (String)category.get(j);
			for(i = 0;i<category.size();i++){
				ArrayList<CardListInfo> tmp = data.get(i);
				CategoryData[i] = new CardListInfo[tmp.size()];
				for (j = 0;j<tmp.size();j++){
					CategoryData[i][j] = tmp.get(j);
				}
			}

		}else{

			// Fills from the front when ascending and from the back when isDec, so in descending
			// order the smallest categories end up last.
			if (! isDec){
				nowpos = 0;
			}else {
				nowpos = category.size() -1;
			}
			while(category.size()>0){
				int pos = 0;
				min = Integer.MAX_VALUE;

				int i;
				// Picks the category with the fewest cards, and on a tie the later index wins, so
				// among equal sizes the later-seen key is placed first.
				for(i =0;i<category.size();i++){
					ArrayList<CardListInfo> tmp = data.get(i);
					int d = tmp.size();
					if (min > d){
						pos = i;
						min = d;
					} else if ( min == d ){
						if ( pos < i){
							pos = i;
						}
					}
				}

				ArrayList<CardListInfo> tmp = data.get(pos);
				CategoryList[nowpos] = word + category.get(pos);

				CategoryData[nowpos] = new CardListInfo[tmp.size()];

				for (i = 0;i<tmp.size();i++){
					CategoryData[nowpos][i] = tmp.get(i);
				}
				category.remove(pos);
				data.remove(pos);
				if (! isDec){
					nowpos++;
				}else {
					nowpos--;
				}
			}
		}
	}

	/**
	 * カテゴリー無しを後ろにもっていくソート
	 **/
	protected void noCategorytoLast(){
		// Moves the first category with an empty label to the end, shifting the later ones up by
		// one and keeping their order.
		int i =0;
		while(i<CategoryList.length){

			if ( ! CategoryList[i].equals("") ){
				i++;
			} else {
				String tmpString = CategoryList[i];
				CardListInfo[] tmpList = CategoryData[i];
				i++;
				for(;i<CategoryList.length; i++){
					CategoryList[i-1] = CategoryList[i];
					CategoryData[i-1] = CategoryData[i];
				}
				CategoryList[i-1] = tmpString;
				CategoryData[i-1] = tmpList;
				break;
			}
		}
	}

	/** ソート処理　数値順*/
	public void sortByInt(CardListInfo[] list, Object[]target,String word,boolean isAsc){
		// Keys must be Integers; categories are ordered by key value, ascending or descending by
		// isAsc, and each is labeled word followed by the number.
		ArrayList category = new ArrayList();
		ArrayList<ArrayList> data = new ArrayList<ArrayList>();
		sort(list,target,category,data);

		CategoryList = new String[category.size()];
		CategoryData = new CardListInfo[category.size()][];

		int min,nowpos;
		if (isAsc){
			nowpos = 0;
		}else {
			nowpos = category.size() -1;
		}
		while(category.size()>0){
			int pos = 0;
			min = Integer.MAX_VALUE;

			for(int i =0;i<category.size();i++){
				int d = (Integer)category.get(i);
				if (min > d){
					pos = i;
					min = d;
				}
			}

			ArrayList<CardListInfo> tmp = data.get(pos);
			CategoryList[nowpos] = word+min;

			CategoryData[nowpos] = new CardListInfo[tmp.size()];

			for (int i = 0;i<tmp.size();i++){
				CategoryData[nowpos][i] = tmp.get(i);
			}
			category.remove(pos);
			data.remove(pos);
			if (isAsc){
				nowpos++;
			}else {
				nowpos--;
			}
		}
	}

	/** 実際にリストにしまうソート***/
	public void sort(CardListInfo[] list, Object[]target,ArrayList category,ArrayList<ArrayList> data){
		// Appends each card to the group of its key, creating groups in first-seen order with
		// indexOf matching by equals, so category and data stay parallel. Cards with a null key
		// are skipped, and list must be at least as long as target.
		for (int i = 0; i<target.length;i++){

			if (target[i] != null){
				int pos = category.indexOf(target[i]);
				if (pos == -1){
					ArrayList<CardListInfo> l = new ArrayList<CardListInfo>();
					l.add(list[i]);
					data.add(l);
					category.add(target[i]);
				}else{
					ArrayList<CardListInfo> l = data.get(pos);
					l.add(list[i]);
				}
			}
		}
	}

	/** 指定のカードに選択位置を移動 */
	public void setSelectedChild(ExpandableListView listView,String cardNo){
		// Counts rows of the expandable list, one per group header plus each shown card, and
		// scrolls to the first card numbered cardNo. The first card of the second group sits at
		// row 2 plus the first group's shown cards. Nothing happens when no card matches.
		int count = 0;

		for(int group = 0; group< CategoryData.length; group++){
			CardListInfo[] info = CategoryData[group];

			count+=1;
			for(int pos = 0; pos<info.length; pos++){
				if ( info[pos].card_no.equals(cardNo)){
					listView.setSelectionFromTop(count, 0);

					return;
				}else if (!mIsDeckOnly || Deck.getEditDeck().getCardCount(info[pos].card_no) > 0){
					// In deck-only mode only the cards the edit deck holds have rows.
					count+=1;
				}
			}

		}

	}
}

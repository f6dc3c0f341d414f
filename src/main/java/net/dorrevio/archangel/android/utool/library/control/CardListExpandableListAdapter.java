/*
 * Base adapter that presents a CardListSortInfo as an expandable list. Each group is an entry of
 * its CategoryList array, and each child is the card info at that group and child position. The
 * sort info must be set with setSortList before the list asks for counts or items, since those
 * methods read mInfo and throw NullPointerException while it is null. Subclasses build the row
 * views, and the editable flag, deck-only flag and controller are kept here for them.
 */
package net.dorrevio.archangel.android.utool.library.control;

import android.os.Bundle;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import net.dorrevio.archangel.android.utool.library.data.CardListSortInfo;

public abstract class CardListExpandableListAdapter extends BaseExpandableListAdapter {

    private static final	String	TAG = "CardListExpandableListAdapter";
    private static final boolean DEBUG = false;

    protected CardListSortInfo	mInfo;
    protected boolean	mIsEditable = false;
    protected boolean	mIsDeckOnly	= false;
    protected CardGameListControllerFragment	mController;

    public static class BaceCardInfo{
        public	String card_no;
        public	long id;
    }

    public CardListExpandableListAdapter(Bundle savedInstanceState, CardGameListControllerFragment controller) {
        mController	= controller;
    }

    @Override
    public	Object	getChild(int groupPosition, int childPosition){
        UtoolLog.LogD(DEBUG, TAG, "getChild gpos=" + groupPosition + " cpos=" + childPosition);
        return mInfo.getCardInfo(groupPosition, childPosition);
    }

    @Override
    public	long	getChildId(int groupPosition, int childPosition){
        UtoolLog.LogD(DEBUG, TAG, "getChildId gpos=" + groupPosition + " cpos=" + childPosition);
        // Child ids come from the card's own id field, not from its position.
        return	mInfo.getCardInfo(groupPosition, childPosition).id;
    }

    @Override
    public	int	getChildrenCount(int groupPosition){
        UtoolLog.LogD(DEBUG, TAG, "getChildrenCount gpos=" + groupPosition);
        int	ret	= mInfo.getChildCount(groupPosition);
        UtoolLog.LogD(DEBUG, TAG, "getChildrenCount ret=" + ret);
        return	ret;
    }

    @Override
    public	Object	getGroup(int groupPosition){
        return	mInfo.CategoryList[groupPosition];
    }
    @Override
    public	int	getGroupCount(){
        int	ret	= mInfo.CategoryList.length;
        UtoolLog.LogD(DEBUG, TAG, "getGroupCount ret=" + ret);
        return	ret;
    }

    @Override
    public	long	getGroupId(int groupPosition){
        // Group ids are bare positions. Because hasStableIds is false, the list does not rely on
        // them surviving a data change.
        return	groupPosition;
    }

    @Override
    public	boolean	hasStableIds(){
        return	false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }



    /**
     * Refreshes the list only when the flag actually flips, so setting the same value twice causes
     * no redraw.
     */
    public	void	setDeckOnly(boolean isDeckOnly){
        boolean	isChange	= (mIsDeckOnly != isDeckOnly);
        mIsDeckOnly	= isDeckOnly;
        if(isChange){
            this.notifyDataSetChanged();
        }
    }

    /**
     * Unlike setDeckOnly, neither this nor setSortList notifies the list, so rows show the new
     * value only after the next refresh.
     */
    public	void	setIsEditable(boolean isEditable){
        mIsEditable	= isEditable;
    }

    public	void	setSortList(CardListSortInfo sortlist){
        mInfo	= sortlist;
    }
    public int getChildPosition(String card_no) {
        if(card_no == null){
            return	0;
        }
        return	0;
    }

    public	void	setSelectedChild(ExpandableListView listview, String clickItem){
        mInfo.setSelectedChild(listview, clickItem);
    }
}

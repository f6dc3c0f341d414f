/*
 * RecyclerView counterpart of the expandable card adapter. It keeps the CardListSortInfo, the
 * editable and deck-only flags and the controller for subclasses, which create and bind the rows.
 * The row count comes from getRecycleCount, so setSortList must run before the view first asks for
 * it, or getItemCount throws.
 */
package net.dorrevio.archangel.android.utool.library.control;

import android.support.v7.widget.RecyclerView;

import net.dorrevio.archangel.android.utool.library.data.CardListSortInfo;

public abstract class RecycleCardListAdapter extends RecyclerView.Adapter {

    private static final	String	TAG = "RecycleCardListAdapter";
    private static final boolean DEBUG = false;

    protected CardListSortInfo mInfo;
    protected boolean mIsEditable = false;
    protected boolean mIsDeckOnly	= false;
    protected CardGameListControllerFragment mController;

    public	static	final	int	ITEM_TYPE_TITLE	= 10;
    public	static	final	int	ITEM_TYPE_CARD	= 20;

    public RecycleCardListAdapter(CardGameListControllerFragment controller){
        mController	= controller;
    }

    /**
     * Refreshes only when the flag actually changes. setIsEditable and setSortList never notify
     * the view.
     */
    public	void	setDeckOnly(boolean isDeckOnly){
        boolean	isChange	= (mIsDeckOnly != isDeckOnly);
        mIsDeckOnly	= isDeckOnly;
        if(isChange){
            this.notifyDataSetChanged();
        }
    }

    public	void	setIsEditable(boolean isEditable){
        mIsEditable	= isEditable;
    }

    public	void	setSortList(CardListSortInfo sortlist){
        mInfo	= sortlist;
    }

    @Override
    public	int	getItemCount(){
        return	mInfo.getRecycleCount();
    }
    
}

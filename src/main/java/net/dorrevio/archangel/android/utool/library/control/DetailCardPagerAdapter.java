/*
 * Pager adapter that shows one DetailCardFragment per card of a CardListSortInfo. It adds and
 * removes the fragments itself through the FragmentManager passed to setFragmentManager, which
 * must be set before the pager creates pages. A static counter serves as a generation number: each
 * notifyDataSetChanged raises it, each new fragment is stamped with the counter plus its position,
 * and getItemPosition reports fragments from older generations as gone so the pager rebuilds them.
 * setList takes a "group:index" string that picks the starting page. Each change of the front page
 * is sent to the controller fragment as a SHOW_CARD_DETAIL_CHANGED event.
 */
package net.dorrevio.archangel.android.utool.library.control;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import net.dorrevio.archangel.android.utool.library.data.CardListSortInfo;
import net.dorrevio.archangel.android.utool.library.view.fragment.DetailCardFragment;

public abstract class DetailCardPagerAdapter extends PagerAdapter {

	protected CardListSortInfo	mInfo;
	protected boolean 			mIsEditable;
	protected String 			mMsg;
	
	protected int	myId		= -1;
	
	public void	setFragmentManager(FragmentManager fm){
		
		mFragmentManager = fm;
	}
	
	/**
	 * Static, so it is shared by every adapter instance: a change in one adapter marks the
	 * fragments of the others as stale too. UP is the step added per change.
	 */
	protected static long	COUNTER = 0;
	protected static int	UP		= 100000;
	private FragmentTransaction mCurTransaction = null;
	private Fragment mCurrentPrimaryItem 		= null;

	private FragmentManager mFragmentManager;
	private Object mLock = new Object();
	
	/**
	 * The message "3:5" gives group 3 and index 5, and the result is the flat page position from
	 * mInfo.getPos(3, 5). A message with no colon makes substring(0, -1) throw, and non-numeric
	 * parts throw NumberFormatException.
	 */
	public	int	setList(CardListSortInfo sortlist, String msg, boolean isEditable){
		mInfo			= sortlist;
		mIsEditable		= isEditable;
		mMsg			= msg;
		
		// 文字列分解
		int	pos			= msg.indexOf(":");
		int	pos1		= Integer.valueOf(msg.substring(0, pos));
		int	pos2		= Integer.valueOf(msg.substring(pos+1));
		
		// 位置さがし
		return	mInfo.getPos(pos1, pos2);
	}

	public	CardListSortInfo getSortList(){
		return	mInfo;
	}
	
	/**
	 * Reads the group from the message given to the last setList. Before any setList, mMsg is null
	 * and this throws.
	 */
	public	int	getNowGroup(){
		// 文字列分解
		int	pos			= mMsg.indexOf(":");
		return	Integer.valueOf(mMsg.substring(0, pos));
	}
	
	public	int	getGroupPos(int group){
		return	mInfo.getPos(group, 0);
	}

	/**
	 * Fragments tagged before the last change are reported as POSITION_NONE so the pager recreates
	 * them.
	 */
	@Override
	public int getItemPosition(Object object) {
		// For example, after one change COUNTER is 100000, so a fragment stamped 3 reports
		// POSITION_NONE while one stamped 100003 is kept.
		long	value			= ((DetailCardFragment)object).getValue();
		if(value < COUNTER){
			return	PagerAdapter.POSITION_NONE;
		}
		return PagerAdapter.POSITION_UNCHANGED;
	}
	
	public	Fragment	getItem(int pos){
		DetailCardFragment	fragment	= getDetailCardGameFragment();

		fragment.setCardNo(mInfo.getCardInfo(pos).card_no, mIsEditable);
		fragment.setValue(COUNTER + pos);
		
		return	fragment;
	}
	
	/* override時は、親のnotifyDataSetChangedを呼ばなければならない */
	@Override
	public	void notifyDataSetChanged(){
		// Resets before the counter plus a few more steps could pass the range of a long, so after
		// a reset COUNTER becomes UP.
		if(COUNTER > (Long.MAX_VALUE - UP * 4)){
			COUNTER = 0;
		}
		COUNTER	+= UP;
		// COUNTER is raised before super so that, when the pager re-queries item positions, it
		// already sees the new generation.
		super.notifyDataSetChanged();
	}

	abstract protected DetailCardFragment getDetailCardGameFragment();
	
	
	@Override
	public int getCount() {
		return mInfo.getCount();
	}
	@Override
	public CharSequence getPageTitle(int position) {
		if(position >=  mInfo.getCount()){
			return	"";
		}
		return mInfo.getCardInfo(position).card_no;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Each page is added in its own transaction, committed before returning.
		// commitAllowingStateLoss keeps an add that comes after the activity has saved state from
		// throwing.
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
	        
		getItemId(position);

		Fragment fragment		= getItem(position);
		
		// With container id 7 and position 2, the tag is "android:switcher:7:2".
		mCurTransaction.add(container.getId(), fragment, makeFragmentName(container.getId(), position));
		
		// Pages other than the primary one start with their menu and user-visible hint off, and
		// setPrimaryItem turns both on for the page in front.
		if (fragment != mCurrentPrimaryItem) {
			FragmentCompat.setMenuVisibility(fragment, false);
			FragmentCompat.setUserVisibleHint(fragment, false);
		}

		// 追加ごとに即時コミットする
		if(mCurTransaction != null){
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			synchronized (mLock) {
			}
		}
		return fragment;	
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removal uses a plain commit, unlike adds, so it throws if it runs after the activity has
		// saved state.
		mFragmentManager.beginTransaction().remove((Fragment) object).commit();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object){
		
		Fragment	fragment	= (Fragment)object;
		// Only one page at a time has its menu and user-visible hint on. A new primary page gets
		// them even before its add transaction has run.
		if(fragment != mCurrentPrimaryItem){
			if(mCurrentPrimaryItem != null)
			{
				FragmentCompat.setMenuVisibility(mCurrentPrimaryItem, false);
				FragmentCompat.setUserVisibleHint(mCurrentPrimaryItem, false);
			}
			if(fragment != null){
				FragmentCompat.setMenuVisibility(fragment, true);
				FragmentCompat.setUserVisibleHint(fragment, true);
			}
			mCurrentPrimaryItem	= fragment;
			
			// Looks up the controller by tag and tells it which card is now in front. It must
			// already be attached under FRAGMENT_TAG, because a missing one makes the sendEvent
			// call throw.
			if(mFragmentManager != null && fragment != null){
				CardGameControllerFragment ctrlfragment = (CardGameControllerFragment)mFragmentManager.findFragmentByTag(CardGameControllerFragment.FRAGMENT_TAG);
				ctrlfragment.sendEvent(CardGameControllerFragment.CardEvent.SHOW_CARD_DETAIL_CHANGED, mInfo.getCardInfo(position).card_no, null);
			}
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment)object).getView() == view;
	}
		
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}
	
	/**
	 * Matches the stamp that getItem gives the fragment at this position.
	 */
	public	long getItemId(int postion){
		return	COUNTER + postion;
	}
	
	private static String makeFragmentName(int viewId, long id)
	{
		return "android:switcher:" + viewId + ":" + id;
	}
	
}

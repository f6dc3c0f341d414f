/*
 * Caches card details by card number and can load them ahead of time on a background thread.
 * prefetchCardDetailInfo posts a ReadDetailRunnable to that thread's handler, and the runnable
 * just calls get, which fills the cache on a miss. prefetchCancel removes posted runnables that
 * have not run yet. The cache, thread, handler and list of posted runnables are static and shared
 * by all callers.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;

public class CardDetailInfoMap {

	/**
	 * Keys are held weakly, so an entry can disappear once no one holds its number string, and get
	 * then loads it again.
	 */
	private static WeakHashMap<String, CardDetailInfo> mMap = new WeakHashMap<String, CardDetailInfo>();
	private static final String TAG = "CardDetailInfoMap";
	private static HandlerThread mThread = new HandlerThread(TAG);
	private static Handler mHandler;
	/**
	 * Runnables stay in this list after they run; only prefetchCancel empties it.
	 */
	private static LinkedList<ReadDetailRunnable> mList = new LinkedList<ReadDetailRunnable>();

	public static void prefetchCardDetailInfo(Context context, String cardno){
		if(mHandler == null){
			mThread.start();
			mHandler = new Handler(mThread.getLooper());
		}
		ReadDetailRunnable runnable = new ReadDetailRunnable(context, cardno);
		synchronized (mList) {
			mList.add(runnable);			
		}
		mHandler.post(runnable);
	}
	
	/**
	 * prefetchをキャンセルする。
	 */
	public static void prefetchCancel(){
		synchronized (mList) {
			Iterator<ReadDetailRunnable> its = mList.iterator();
			while(its.hasNext()){
				mHandler.removeCallbacks(its.next());
			}
			mList.clear();
		}
	}
	
	
	public static CardDetailInfo get(Context context, String cardno){

		CardDetailInfo result = null;
		if(cardno == null || cardno.equals("") ||context == null){
			return result;
		}
		synchronized (mMap) {
			result = mMap.get(cardno);
		}
		// The lock is not held during the load, so two callers can load the same number and the
		// later put replaces the earlier.
		if (result == null){
			result = CardGameInfo.getCardDetail(context, cardno);
			synchronized(mMap){
				mMap.put(cardno, result);							
			}
		}
		return result;
	}

	
	public static class ReadDetailRunnable implements Runnable{
		private Context context;
		private String card_no;
		public ReadDetailRunnable(Context con, String cardno){
			context = con;
			card_no = cardno;
		}
		@Override
		public void run() {
			CardDetailInfoMap.get(context, card_no);
		}
		
	}
	
}

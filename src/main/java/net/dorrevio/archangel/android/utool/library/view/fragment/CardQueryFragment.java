/*
 * Abstract screen fragment that loads card rows into a list and shows a chosen card in a paged
 * detail view, with a search drawer on the left. onCreateView restores or builds the query and
 * wires the optional widgets. onActivityCreated must run next: it finds the controller fragment,
 * installs the list fragment, starts the loader and subscribes to controller events. Loaded rows
 * go through the subclass's getCardListInfo into the query cache and then to the list fragment.
 * Detail navigation history is kept in two static stacks, shared by every instance and capped at
 * five entries, which back-key events unwind.
 */
package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.CardGameControllerFragment.CardEvent;
import net.dorrevio.archangel.android.utool.library.control.CardGameListControllerFragment;
import net.dorrevio.archangel.android.utool.library.control.DetailCardPagerAdapter;
import net.dorrevio.archangel.android.utool.library.control.UToolApplication;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable;
import net.dorrevio.archangel.android.utool.library.data.CardListInfo;
import net.dorrevio.archangel.android.utool.library.data.CardListSortInfo;
import net.dorrevio.archangel.android.utool.library.data.CardQueryParcelable;
import net.dorrevio.archangel.android.utool.library.data.MultiAutoCompleateAdapter;
import net.dorrevio.archangel.android.utool.library.view.ViewUtil;
import net.dorrevio.archangel.android.utool.library.view.activity.InputSearchInfoActivity;

/**
 * カードの問い合わせと表示(一覧形式、詳細形式)の全体操作するクラス
 */
public abstract class CardQueryFragment extends Fragment implements View.OnClickListener,
LoaderManager.LoaderCallbacks<Cursor>, CardGameControllerFragment.CardStateChangeListener {

	/** デバッグフラグ */
	private static final boolean DEBUG = true;
	
	/** タグ名 */
	private static final String TAG = "CardQueryFragment";
	
	/** デッキモード用保存キー */
	protected final String SAVE_DECK_ONLY = "deck_only";
	/** 現在のカード一覧リスト表示用保存キー */
	protected final String SAVE_CURRENT_LIST = "currentt_list";
	/** 問い合わせ内容一覧表示用保存キー */
	protected final String SAVE_QUERY = "query";
	/** カードリスト表示有無保存キー */
	protected final String SAVE_VISIBILITY = "visibility";
	/** 詳細リスト用保存キー */
	protected final String SAVE_LIST = "detail_list";
	/** 検索結果を受け取る */
	private static final int RESULT_SEARCH_INFO = 100;
	/** バックキー処理用フラグ */
	protected static boolean mFirstBack = false;
	
	/** カード詳細のキャッシュID保存用 */
	protected static Stack<String> mDetailNoStack = new Stack<String>();
	/** カード詳細のキャッシュ保存用 */
	protected static Stack<CardListSortInfo> mDetailStack = new Stack<CardListSortInfo>();
	/** 最大スタック数 */					
	private static final int MAX_BACK_COUNT = 5;

	
	/** 左メニューリスト */
	protected RecyclerView mLeftMenu;
	/** 左メニューカスタムアダプタ */
	protected MenuAdapter mMenuAdapter;
	/** メニューマネージャ */
	protected RecyclerView.LayoutManager mMenuManager;
	
	
	/** 親フラグメント */
	protected CardGameListControllerFragment mControlFragment;
	
	/** 一覧リスト */
	protected CardListFragment[] mListFragment;
	/** 詳細カード表示用ViewPager */
	protected ViewPager mViewPager;
	/** 詳細カード表示用アダプタ */
	protected DetailCardPagerAdapter mAdapter;
	/** カード問い合わせ情報 */
	protected CardQueryParcelable mQuery;
	/** 現在表示しているカード一覧リスト種類 */
	protected int mCurrentList;
	/** デッキのみ表示状態用 */
	protected boolean mIsDeckOnly;	
	/** カードリスト表示用フレームレイアウト */
	protected FrameLayout mFlameLayout;

	/** 現在のカード一覧リスト種類変更用ボタン */
	protected ImageButton mSortButton;
	protected ImageButton mSearchButton;
	protected ImageButton mDeckButton;
	protected Button mDetailSearchButton;
	
	protected MultiAutoCompleteTextView mSearchInfoText;
	protected MultiAutoCompleateAdapter mSearchInfoAdapter;
	
	protected DrawerLayout mDrawer;
	protected ActionBarDrawerToggle mDrawerToggle;
	
	/**
	 * ビューを作成します
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		UtoolLog.LogI(DEBUG, TAG, "start onCreateView");
		// The detail pager starts hidden unless a saved bundle carries a visibility value.
		int visibility = View.GONE;
		/* ステータスが残っていて書き換える */
		if((savedInstanceState != null) && (!savedInstanceState.isEmpty()) ) {
			// An empty bundle is treated like no saved state, so all four fields keep their
			// current values.
			mIsDeckOnly = savedInstanceState.getBoolean(SAVE_DECK_ONLY, false);
			mCurrentList = savedInstanceState.getInt(SAVE_CURRENT_LIST, 0);
			mQuery = savedInstanceState.getParcelable(SAVE_QUERY);
			visibility = savedInstanceState.getInt(SAVE_VISIBILITY, View.GONE);
		}
		
		// The subclass query is used only when none was restored; mQuery must be non-null before
		// onActivityCreated, which calls setRegulation on it.
		if(mQuery == null) mQuery = getQuery();
		/** ボタン用リスナーとして自身を指定します */
		View view = inflater.inflate(this.getContentView(), null);
		// Each lookup below is null-checked, so a subclass layout may leave out any of the
		// buttons, the pager, the drawer or the menu.
		if(view != null) {
			mFlameLayout = (FrameLayout)view.findViewById(R.id.fragment_list_frame);

			mSortButton = (ImageButton)view.findViewById(R.id.change_sort);
			
			if(mSortButton != null) {
				mSortButton.setOnClickListener(this);
				// When this runs before onActivityCreated has set mListFragment and
				// mControlFragment, changeResource gives the sort button the default alphabetical
				// icon and hides the deck button; onActivityCreated sets the deck icon again.
				this.changeResource(mSortButton);
			}
			mSearchButton = (ImageButton)view.findViewById(R.id.change_search);
			if(mSearchButton != null) {
				mSearchButton.setOnClickListener(this);
				this.changeResource(mSearchButton);
			}
			mDeckButton = (ImageButton)view.findViewById(R.id.change_deck);
			if(mDeckButton != null) {
				mDeckButton.setOnClickListener(this);
				this.changeResource(mDeckButton);
			}
			mViewPager = (ViewPager)view.findViewById(R.id.detail_pager);
			if(mViewPager != null) {
				// Restores the pager visibility that was read from the bundle, or GONE.
				mViewPager.setVisibility(visibility);
			}
			mDrawer = (DrawerLayout)view.findViewById(R.id.drawer_layout);

			if(mDrawer != null) {
				// The toggle is installed as the drawer listener, and onOptionsItemSelected below
				// forwards menu items to it; both overrides only delegate to the base class.
				mDrawerToggle = new ActionBarDrawerToggle(getActivity(),mDrawer,R.string.left_action_bar_open,R.string.left_action_bar_open) {
					@Override
					public void onDrawerOpened(View drawerView) {
						super.onDrawerOpened(drawerView);
					}

					@Override
					public boolean onOptionsItemSelected(MenuItem item) {
						return super.onOptionsItemSelected(item);
					}
					
				};
				mDrawer.setDrawerListener(mDrawerToggle);
			}
			
			// Only the layout manager is set here; the adapter is attached in onActivityCreated
			// because it needs the controller's regulation.
			mLeftMenu = (RecyclerView)view.findViewById(R.id.easy_search_list);
			
			if(mLeftMenu != null) {
				mMenuManager = new LinearLayoutManager(this.getActivity());
				mLeftMenu.setLayoutManager(mMenuManager);
				mLeftMenu.setHasFixedSize(true);
			}
			mDetailSearchButton = (Button)view.findViewById(R.id.detail_search_button);
			if(mDetailSearchButton != null) {
				mDetailSearchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The reply arrives in onActivityResult and is acted on only when both
						// request and result codes equal RESULT_SEARCH_INFO; this needs
						// mControlFragment, so it is valid only after onActivityCreated.
						InputSearchInfoActivity.startActivityforResult(CardQueryFragment.this,RESULT_SEARCH_INFO,mControlFragment.getRegulation().id);
						mDrawer.closeDrawers();
					}
					
				});
			}
			
			mSearchInfoText = (MultiAutoCompleteTextView) view.findViewById(R.id.easy_search_text);
			if(mSearchInfoText != null) {
				mSearchInfoText.setTokenizer(new MultiAutoCompleateAdapter.SpaceTokenizer());
				mSearchInfoAdapter = new MultiAutoCompleateAdapter(this.getActivity(), "card_name_kana");
				mSearchInfoText.setAdapter(mSearchInfoAdapter);
				mSearchInfoText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
						// 行頭をクリック
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						intent.putExtras(bundle );
						// The keyword is taken from the adapter's mKeyWord list at the clicked
						// position, not from the text field; doubling quotes turns ab'c into
						// card_name='ab''c'.
						String keyWord = mSearchInfoAdapter.mKeyWord.get(position);
						/* 引用符をエスケープしてクエリに埋め込む */
						mQuery.setEasySearch("card_name='" + String.valueOf(keyWord).replace("'", "''") + "'");
						mDrawer.closeDrawers();
						// Hides the soft keyboard once a suggestion has been chosen.
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSearchInfoText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		
						// On a phone an open detail view is hidden and its history dropped so the
						// new result list is visible; on a tablet the detail stays.
						boolean isDetailView = (mViewPager != null) && (mViewPager.getVisibility() != View.GONE);
								
						/* リストのみの場合は詳細を一応クリアする */
						if( (!mControlFragment.isTablet()) && isDetailView ) {
							mDetailNoStack.clear();
							mDetailStack.clear();
							mViewPager.setVisibility(View.GONE);
						}
						// Runs the normal search-result path directly with an intent whose extras
						// bundle is empty, so cache clearing, reloading and the search icon update
						// happen as after the search screen.
						CardQueryFragment.this.onActivityResult(RESULT_SEARCH_INFO, RESULT_SEARCH_INFO, intent);
						}catch(Exception e) {
							
						}
					}
					});
			}
		}

		// The stacks are static, so they are emptied on every view creation; otherwise history
		// from an earlier view would be replayed into the new pager.
		mDetailNoStack.clear();
		mDetailStack.clear();
		UtoolLog.LogI(DEBUG, TAG, "end   onCreateView");
		return view;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at a menu item and consumes the ones it handles.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		UtoolLog.LogI(DEBUG, TAG, "start onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		
		/* コントロールフラグメントを取得(モード識別等に必要) */
		FragmentManager fm = getFragmentManager();
		// A fragment tagged MANAGER must already be registered; every later call on
		// mControlFragment depends on this lookup.
		mControlFragment = (CardGameListControllerFragment)fm.findFragmentByTag("MANAGER");
		/* 一覧フラグメントを読み出します(実態は保存されている可能性があるため) */
		mListFragment = getListFragment();
		// The regulation filter goes into the query before initLoader, so the first load already
		// uses it.
		mQuery.setRegulation(mControlFragment.getRegulation().query);
		if(mDeckButton != null) {
			if(mControlFragment.getEditable() == true) {
				mDeckButton.setVisibility(View.VISIBLE);
				// mCurrentList, possibly restored from the bundle, must be a valid index into the
				// array from getListFragment.
				mListFragment[mCurrentList].setIsDeckOnly(mIsDeckOnly);
				this.changeResource(mDeckButton);
			} else {
				mDeckButton.setVisibility(View.GONE);
			}
		}

        // Installs the current list fragment into the list frame under the tag it reports itself.
        fm.beginTransaction()
            .replace(R.id.fragment_list_frame,mListFragment[mCurrentList],mListFragment[mCurrentList].getMyTag())
            .commit();
		/* 表示対象カード情報を取得します。 */
		this.getLoaderManager().initLoader(mQuery.getCacheKey(), null, this);
		
		/* 各種イベントを受け取ります */
		mControlFragment.addEventListener(CardEvent.SHOW_CARD_DETAIL_ARRAY_FIRST, this);
		// These registrations send the detail, back-key and data-change events to onStateChange.
		mControlFragment.addEventListener(CardEvent.SHOW_CARD_DETAIL_ARRAY, this);
		mControlFragment.addEventListener(CardEvent.CAN_FINISH, this);
		mControlFragment.addEventListener(CardEvent.INVALID_DATA, this);
		
		/** タブレット時は詳細を常に表示 */
		if((mControlFragment.isTablet() == true) && (mViewPager != null)) {
			// On a tablet the detail pager is always visible, whatever visibility was restored.
			mViewPager.setVisibility(View.VISIBLE);
		}
		
		if(mLeftMenu != null) {
			// The left menu lists the easy searches of the controller's current regulation.
			this.mMenuAdapter = new MenuAdapter(mControlFragment.getRegulation());
			mLeftMenu.setAdapter(mMenuAdapter);
		}
		UtoolLog.LogI(DEBUG, TAG, "end   onActivityCreated");
	}
	
	/**
	 * データを保存しておく
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the three values that onCreateView reads back; the pager visibility key is read
		// there but not written here.
		super.onSaveInstanceState(outState);
		/* デッキモードか */
		outState.putBoolean(SAVE_DECK_ONLY, mIsDeckOnly);
		/* 現在のカードリスト種類 */
		outState.putInt(SAVE_CURRENT_LIST, mCurrentList);
		/* カードの読み込みクエリ */
		outState.putParcelable(SAVE_QUERY, mQuery);
	}

	@Override
	public void onClick(View v) {
		// ボタン操作によって一覧画面を変更する
		if(v.getId() == R.id.change_sort ) {
			// After changing the sort order, a cached list for that order is shown directly; with
			// no cache the loader runs again.
			mQuery.changeSort();
			CardListSortInfo info = mQuery.getCache();
			if(info == null ) {
				this.getLoaderManager().restartLoader(0, null, this);
			} else {
				mListFragment[mCurrentList].setCardList(info);
			}
			this.changeResource(v);
		} else if(v.getId() == R.id.change_search) {
			// The search button toggles: with an active search it clears it and reloads
			// everything, without one it opens the search screen.
			if(mQuery.haveSearchInfo()) {
				mQuery.clearCache(true);
				this.getLoaderManager().restartLoader(mQuery.getCacheKey(), null, this);
				this.changeResource(v);
				if(mSearchInfoText != null) {
					mSearchInfoText.setText("");
				}
			} else {
				InputSearchInfoActivity.startActivityforResult(this, RESULT_SEARCH_INFO,mControlFragment.getRegulation().id);
				
			}
		} else if(v.getId() == R.id.change_deck) {
			/* デッキの表示をするか否か */
			mIsDeckOnly = (mIsDeckOnly == true ? false: true);
			// Toggles deck-only mode and passes it to the current list fragment.
			mListFragment[mCurrentList].setIsDeckOnly(mIsDeckOnly);
			this.changeResource(v);
			/* デッキモードを切り替えたら詳細スタックをクリア */
			mDetailNoStack.clear();
			mDetailStack.clear();
			// Detaching and dropping the adapter makes the next detail event build a fresh one.
			if(mViewPager != null) mViewPager.setAdapter(null);
			mAdapter = null;
		}
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns null until the controller is known; in the normal order initLoader runs after
		// mControlFragment is assigned.
		return (mControlFragment == null ? null : mQuery.createLoader(this.getActivity()));
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor changes nothing, so the list keeps its previous content.
		if(cursor != null) {
			/* クエリのとおりの情報を作成します */
			// A retained loader hands the same cursor back after a rotation, already read to its end.
			cursor.moveToPosition(-1);
			/* キャッシングデータを作成します */
			CardListInfo carddata[] = new CardListInfo[cursor.getCount()];
			// The array is sized to the row count and filled in cursor order; with three rows,
			// carddata[0] to carddata[2] each come from the subclass's getCardListInfo.
			int i = 0;
			while (cursor.moveToNext()) {
				/* カード情報 */
				carddata[i] = getCardListInfo(cursor);
				i++;
			}
			/* 作成したキャッシングデータをセットします */
			mQuery.setCardList(carddata);
			/* 作成したキャッシングデータを元にリストを作成します */
			this.mListFragment[mCurrentList].setCardList(mQuery.getCache());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// do nothing
	}

	@Override
	public void onResume() {
		super.onResume();
		// The detail adapter holds the fragment manager only between onResume and onPause.
		if(mAdapter != null) mAdapter.setFragmentManager(getFragmentManager());
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mAdapter != null) mAdapter.setFragmentManager(null);
	}

    /**
     * 検索詳細画面の結果を受け取る
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Both codes must be RESULT_SEARCH_INFO; the drawer handlers in this class pass that value
    	// for both.
    	if(requestCode == RESULT_SEARCH_INFO) {
    		UtoolLog.LogD(DEBUG, "CardQueryFragment","result=" + resultCode);
    		if(resultCode == RESULT_SEARCH_INFO) {
    			// Clears the cache with false, where the search-clear paths pass true, then
    			// applies the intent's search info and reloads under the new cache key.
    			mQuery.clearCache(false);
    			mQuery.setSearchInfo(this.getActivity(), data);
    			this.getLoaderManager().restartLoader(mQuery.getCacheKey(), null, this);
    			this.changeResource(mSearchButton);
    		}
    	}
    }

	@Override
	public void onStateChange(int eventID, String msg, Object obj) {
		// Detail events carry a card list in obj and a position string in msg; back-key events
		// carry an EventItem whose flag is the reply.
		switch(eventID) {
		// SHOW_CARD_DETAIL_ARRAY_FIRST falls through into SHOW_CARD_DETAIL_ARRAY with mAdapter cleared. This forces a new detail
		// adapter to be built with the changed layout.
		case CardEvent.SHOW_CARD_DETAIL_ARRAY_FIRST:
			/* シークレットカードのレイアウトを変更します */
			mControlFragment.sendEvent(CardEvent.CANCEL_VIEW_DETAIL, null, null);
			// 詳細フラグメントとアダプタをクリアし、再作成させます
			mDetailNoStack.clear();
			mDetailStack.clear();
			// With mAdapter null the next case always takes its build-new-adapter branch.
			mAdapter = null;
			// fall through
		case CardEvent.SHOW_CARD_DETAIL_ARRAY:
			/* カードが選ばれたので詳細カードを表示します */
			if(mControlFragment.isTablet() == false) {
				// On a phone an open drawer would cover the detail, so it is closed.
				if((mDrawer != null) && mDrawer.isDrawerOpen(Gravity.LEFT)) {
					mDrawer.closeDrawers();
				}
			}
			
			// A new adapter starts with empty history; setList returns the page for msg, and the
			// pager jumps there without animation.
			if(mAdapter == null) {
				/* 詳細カードアダプタを作成します */
				mDetailNoStack.clear();
				mDetailStack.clear();
				mAdapter = getDetailPagerAdapter();
				mAdapter.setFragmentManager(getFragmentManager());
				/* 作成したアダプタにカード一覧とカードIDをセットします */
				int pos = mAdapter.setList((CardListSortInfo)obj, msg, mControlFragment.getEditable());
				if(mViewPager != null) {
					mViewPager.setAdapter(mAdapter);
					mViewPager.setCurrentItem(pos,false);
				}
			} else {
				/* 既に表示しているviewPagerの変更になるようにします */
				if(mDetailNoStack.size() > 0) {
					/* 今の表示位置で記録を書き換えます */
					int nowGroup = mAdapter.getNowGroup();
					// The top history entry is rewritten as group:offset of the page now shown; if
					// group 2 starts at pager index 10 and the current item is 13, it becomes 2:3.
					int newPos = mViewPager.getCurrentItem() - mAdapter.getGroupPos(nowGroup);
					String nextNo = "" + nowGroup +":"+newPos;
					mDetailNoStack.pop();
					mDetailNoStack.push(nextNo);
				}
				/* 表示位置を取得 */
				int pos = mAdapter.setList((CardListSortInfo)obj, msg, mControlFragment.getEditable());
				mAdapter.notifyDataSetChanged();
				if(mViewPager != null) mViewPager.setCurrentItem(pos,false);
			}
			// msg and obj are pushed together, so the two stacks always have the same length.
			mFirstBack = false;
			mDetailNoStack.push(msg);
			mDetailStack.push((CardListSortInfo)obj);

			// Six entries trigger removal of the oldest, at index 0, from both stacks, leaving
			// five.
			if(mDetailNoStack.size() > MAX_BACK_COUNT) {
				mDetailNoStack.remove(0);
				mDetailStack.remove(0);
			}
			// Hands the fragment manager to the adapter again after the list change.
			mAdapter.setFragmentManager(getFragmentManager());
			if(mViewPager != null) {
				int group;
				mViewPager.setVisibility(View.VISIBLE);
				group = mAdapter.getNowGroup();
				int now = mViewPager.getCurrentItem() - mAdapter.getGroupPos(group);
			}
			break;
		case CardEvent.INVALID_DATA:
			// Nothing happens unless a detail adapter exists.
			if(mAdapter != null) {
				/* 詳細カードのキャッシュからの変更の際に呼び出されるので */
				{
					/* 表示を更新し、カードが無ければ詳細を閉じる */
					mAdapter.notifyDataSetChanged();
					// A phone hides the detail when the adapter has no cards left; a tablet keeps
					// it visible.
					if((mAdapter.getCount() == 0) && (mControlFragment.isTablet() == false)) {
						mViewPager.setVisibility(View.GONE);
					}
				}
			}
			break;
		case CardEvent.CAN_FINISH:
			// バックキー処理
			
			if(obj != null && obj instanceof CardGameControllerFragment.EventItem) {
				CardGameControllerFragment.EventItem item = (CardGameControllerFragment.EventItem)obj;
				// An open drawer takes the back press first.
				if((mDrawer != null) && (mDrawer.isDrawerOpen(Gravity.LEFT))) {
					mDrawer.closeDrawers();
					item.flag = false;
				} else {
					/* 詳細が非表示ならtrue */
					item.flag = (mViewPager == null ? true : (mViewPager.getVisibility() == View.GONE));
					if(item.flag == false) {
						// With more than one entry, either mFirstBack state pops exactly one entry
						// and shows the new top: with A, B, C stacked, C is dropped and B shown.
						if(mDetailNoStack.size() > 1) {
							if(mFirstBack == false) {
								mDetailNoStack.pop();
								mDetailStack.pop();
							}
							String nextNo = mDetailNoStack.peek();
							CardListSortInfo info = mDetailStack.peek();
							if(mFirstBack == true) {
								mDetailNoStack.pop();
								mDetailStack.pop();
								nextNo = mDetailNoStack.peek();
								info = mDetailStack.peek();
							}
							mFirstBack = false;
							/* 表示位置を取得 */
							int pos = mAdapter.setList(info, nextNo, mControlFragment.getEditable());
							mAdapter.notifyDataSetChanged();
							if(mViewPager != null) mViewPager.setCurrentItem(pos,false);
						} else if(mControlFragment.isTablet()) {
							if(mDetailNoStack.size() == 1) {
								mDetailNoStack.clear();
								mDetailStack.clear();
								if(mViewPager != null) mViewPager.setAdapter(null);
								mAdapter = null;
							} else {
								item.flag = true;
							}
						} else {
							// On a phone with at most one entry the history is cleared and the
							// pager hidden; the press is consumed because flag stays false.
							mDetailNoStack.clear();
							mDetailStack.clear();
							if(mViewPager != null) mViewPager.setVisibility(View.GONE);
						}
					} else {
						// With the detail hidden, an active search is cleared on back instead of
						// letting the press through.
						if((mQuery != null) && (mQuery.haveSearchInfo())) {
							mQuery.clearCache(true);
							if(mSearchInfoText != null) {
								mSearchInfoText.setText("");
							}
							this.getLoaderManager().restartLoader(mQuery.getCacheKey(), null, this);
							this.changeResource(mSearchButton);
							item.flag = false;
						}
					}
				}
			}
			break;
		default:
			break;
		}
		
		
	}
	
	/**
	 * Picks the icon for the button by its id, scaled by 1.5 through ViewUtil.changeSizeButton; a
	 * null view is ignored.
	 */
	protected void changeResource(View v) {
		if(v == null) return;
		int id = v.getId();
		// The sort icon follows the query's sort order once the list fragments exist.
		if(id == R.id.change_sort ) {
			if(mListFragment != null) {
				/* 切り替え用のボタン設定 */
				mSortButton.setImageBitmap(
						ViewUtil.changeSizeButton(this.getActivity(), mQuery.getSortResource(), 1.5));
			} else {
				mSortButton.setImageBitmap(
						ViewUtil.changeSizeButton(this.getActivity(), android.R.drawable.ic_menu_sort_alphabetically, 1.5));
			}
		} else if (id == R.id.change_search) {
			// The search button shows a clear icon while a search is active and a search icon
			// otherwise.
			if(mQuery.haveSearchInfo()) {
				mSearchButton.setImageBitmap(
					ViewUtil.changeSizeButton(this.getActivity(), android.R.drawable.ic_menu_close_clear_cancel, 1.5));
			} else {
				mSearchButton.setImageBitmap(
						ViewUtil.changeSizeButton(this.getActivity(), android.R.drawable.ic_menu_search, 1.5));
			}
		} else if(id == R.id.change_deck) {
			// The deck button is visible only when the controller is known and editable; its icon
			// reflects deck-only mode.
			if((mControlFragment != null) && (mControlFragment.getEditable() == true)) {
				mDeckButton.setVisibility(View.VISIBLE);
				if(mIsDeckOnly == true) {
					mDeckButton.setImageBitmap(
						ViewUtil.changeSizeButton(this.getActivity(), R.drawable.ic_tab_deck, 1.5));
				} else {
					mDeckButton.setImageBitmap(
						ViewUtil.changeSizeButton(this.getActivity(), R.drawable.ic_tab_list, 1.5));
				}
			} else {
				mDeckButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * コンテントビューを所得します
	 * @return コンテントID
	 */
	protected abstract int getContentView();

	/**
	 * カードリストフラグメントを所得します
	 * @return カードリストフラグメント
	 */
	protected abstract CardListFragment[] getListFragment();
	
	/**
	 * クエリ情報を所得します。
	 * @return クエリ
	 */
	protected abstract CardQueryParcelable getQuery();
	
	/**
	 * カーソルからカード一覧情報を所得します。
	 * @param cursor カード問い合わせ済みカーソル
	 * @return カード一覧情報
	 */
	protected abstract CardListInfo getCardListInfo(Cursor cursor);
	
	/**
     * カード詳細用ページアダプタを所得する
     * @return ページアダプタ
     */
    protected abstract DetailCardPagerAdapter getDetailPagerAdapter();
    
    /**
     * 左メニュー表示用アダプタクラス
     *
     */
    public class MenuAdapter extends RecyclerView.Adapter<MenuHolder> {
    	
    	/** 全ての簡易検索情報 */
    	protected ArrayList<SearchInterface> mAllSearchInfo = new ArrayList<SearchInterface>();
    	/** 表示している簡易検索情報 */
    	protected ArrayList<SearchInterface> mViewList = new ArrayList<SearchInterface>();
		/** 現在のレギュレーション */
		protected CardInfoTable.RegulationList.Regulation mRegulation;
    	
    	/**
    	 * Both lists start with the same easy searches for the regulation; mViewList is the one
    	 * bound to rows and looked up by position.
    	 */
    	public MenuAdapter(CardInfoTable.RegulationList.Regulation reg) {
    		super();
    		mRegulation = reg;
    		ArrayList<CardInfoTable.EasySearchList.EasySearch> easySearch =
					CardInfoTable.EasySearchList.getEasySearchInfo(UToolApplication.getInstance(), reg);
    		mAllSearchInfo.addAll(easySearch);
    		mViewList.addAll(easySearch);
    	}
    	public SearchInterface getItem(int pos) {
    		return mViewList.get(pos);
    	}
		@Override
		public int getItemCount() {
			return mViewList.size();
		}

		@Override
		public void onBindViewHolder(MenuHolder holder, final int pos) {
			/* 表示テキストを設定 */
			holder.mainText.setText("");
			holder.subText.setText("");
			SearchInterface data = mViewList.get(pos);
			holder.mainText.setText(data.getText());
			// The category is shown with two leading spaces under the main text.
			holder.subText.setText("  "+data.getCategory());
		}

		@Override
		public  MenuHolder onCreateViewHolder(ViewGroup group, final int viewType) {
			View view = LayoutInflater.from(group.getContext()).
					inflate(android.R.layout.simple_list_item_2, group, false);
			MenuHolder holder = new MenuHolder(view);
			// Rows get white text and all share one click listener, which finds the row position
			// when clicked.
			holder.mainText.setTextColor(0xFFFFFFFF);
			holder.subText.setTextColor(0xFFFFFFFF);
			view.setOnClickListener(mMenuClickListener);
			return holder;
		}
	    		
		/**
		 * Passes its arguments straight to ArrayAdapter and adds nothing.
		 */
		public class AutoCompleateAdapter extends ArrayAdapter<String> {
			public AutoCompleateAdapter(Context context, int textViewResourceId,
					List<String> objects) {
				super(context, textViewResourceId, objects);
			}
		}
    }
    /**
     * 左メニュー表示用クリックイベント
     */
    protected View.OnClickListener mMenuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 行頭をクリック
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle );
			// Maps the clicked row view back to its adapter position, and getQuery(null) gives
			// that entry's easy-search condition.
			int pos = mLeftMenu.getChildPosition(v);
			mQuery.setEasySearch(mMenuAdapter.getItem(pos).getQuery(null));
			mDrawer.closeDrawers();
			boolean isDetailView = (mViewPager != null) && (mViewPager.getVisibility() != View.GONE);
					
			/* リストのみの場合は詳細を一応クリアする */
			if( (!mControlFragment.isTablet()) && isDetailView ) {
				mDetailNoStack.clear();
				mDetailStack.clear();
				mViewPager.setVisibility(View.GONE);
			}
			// Reuses the search-result path, so the cache is cleared and the list reloads with the
			// easy search.
			CardQueryFragment.this.onActivityResult(RESULT_SEARCH_INFO, RESULT_SEARCH_INFO, intent);

		}
    	
    };
  /**
   * 左メニュー表示用ホルダー
   *
   */
    public static class MenuHolder extends RecyclerView.ViewHolder {
		public boolean isVisible;
		public TextView mainText;
		public TextView subText;

    	/**
    	 * Binds the two text views of the platform two-line list item layout.
    	 */
    	public MenuHolder(View v) {
    		super(v);
    		mainText = (TextView)v.findViewById(android.R.id.text1);
    		subText = (TextView)v.findViewById(android.R.id.text2);
    	}

    }

    /**
     * getText supplies a menu row's main line, getCategory its second line, and getQuery(category)
     * the easy-search condition, called with null from the menu.
     */
    public interface SearchInterface {
    	public String getText();
    	public String getQuery(String category);
    	public String getCategory();
    	public String getKana();
    }
}

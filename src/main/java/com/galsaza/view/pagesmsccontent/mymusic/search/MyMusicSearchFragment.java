/*
 * Searches the local music library by song title, artist name and album name as the user types,
 * and shows up to three matches per category with a link to the full list. Each accepted keystroke
 * starts one background thread that runs the song, artist and album searches in turn. Each search
 * queries MusicLibrary, caches pinyin keys and sorts, then posts to the main thread to filter by
 * the typed text and fill its adapter. Every category reports to resultHandler, and once all three
 * have reported, the empty view is updated. The loading flags stop a new search while any category
 * is pending.
 */
package com.galsaza.view.pagesmsccontent.mymusic.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.search.SearchResultAdapter;
import com.galsaza.database.PinyinDatabase;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.InputValidator;
import com.galsaza.utils.pinyin.PinyinComparator;
import com.galsaza.utils.pinyin.PinyinUtils;
import com.galsaza.view.custom_view.ClearEditText;
import com.galsaza.view.dialog.ToastUtil;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.mymusic.MyMusicBaseFragment;
import com.galsaza.view.pagesmsccontent.mymusic.pinyin.PinyinConverter;

import app.core.AppFlags;
import app.core.ThemeColors;

import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class MyMusicSearchFragment extends MyMusicBaseFragment {

	private Button backButton, searchButton;
	private TextView titleView, songHeader, artistHeader, albumHeader, songMoreText, artistMoreText, albumMoreText ;
	private ListView songListView, artistListView, albumListView;
	private RelativeLayout contentLayout;

	private ImageView searchImage;
	private RelativeLayout searchContainer;
	private Button searchBackButton;
	private ClearEditText inputEditText;
	private TextView cancelView, searchHint, searchHintSub;
	private RelativeLayout searchToast;
	private Button moreButton = null;
	protected TextView emptyTextView = null;
	/**
	 * Bound to the looper of the thread that creates the fragment; the search methods post
	 * runnables here that touch views, so this must be the UI thread.
	 */
	protected Handler mainHandler = new Handler();
	private Resources resources = null;
	private RelativeLayout searchBox;
	
	private MusicQuery songQuery, artistQuery, albumQuery;
	/**
	 * Each holds the full filtered match list for its category after a search; the adapters show
	 * at most the first three, and the more links hand on these whole lists.
	 */
	private List<AlbumInfo> songResults = null, artistResults = null, albumResults = null;
	private SearchResultAdapter songAdapter, artistAdapter, albumAdapter;
	private ViewGroup lineContent;
	private View headerView;

	/**
	 * Set through setSearchMode before the view is created: when true, initData opens the search
	 * box at once, and the cancel text leaves the page instead of only closing the search box.
	 */
	private boolean searchMode;
	
	private PinyinConverter pinyinHelper;
	/**
	 * Static, so shared by every instance; maps a raw title, artist or album string to its pinyin.
	 * It is filled by cachePinyin and read by the comparators on the search thread, which is why
	 * the map is wrapped as synchronized.
	 */
	public static final Map<String, String> pinyinCache = Collections.synchronizedMap(new HashMap<String, String>());
	
	/**
	 * Set before exitSearchMode clears the input so that the resulting text change shows no toast
	 * and starts no search.
	 */
	private boolean searchClosed = false;   // 搜索页是否已关闭
	
	private boolean rootSearchPage = false;   // 是否为主模式搜索页
	
	/**
	 * Lets the search thread change contentLayout's visibility: the message's what field carries
	 * the View visibility constant, so sendEmptyMessage(View.GONE) hides the layout on this
	 * handler's thread.
	 */
	private Handler visibilityHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			contentLayout.setVisibility(msg.what);
		}
	};
	
	/**
	 * Each is true from the moment its category's search begins on the worker thread until its
	 * posted UI runnable finishes; onTextChanged starts no new search while any is true.
	 */
	private boolean songLoading, artistLoading, albumLoading;
	
	/**
	 * Count reports per category since the last reset; resultHandler acts only once every counter
	 * is above zero.
	 */
	private int songReady, artistReady, albumReady;
	
	/**
	 * Receives one message per category (what 0 song, 1 artist, 2 album), with arg1 the visibility
	 * for that category's section and arg2 its total match count. The more link needs at least
	 * four matches, since three are listed: for 5 matches three rows show and the link is visible;
	 * for 3 it stays hidden.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				songReady ++;
				rootView.findViewById(R.id.rl_song_more).setVisibility(msg.arg1);
				songMoreText.setVisibility(msg.arg2 >= 4 ? View.VISIBLE : View.GONE);
				break;
			case 1:
				artistReady ++;
				rootView.findViewById(R.id.rl_artist_more).setVisibility(msg.arg1);
				artistMoreText.setVisibility(msg.arg2 >= 4 ? View.VISIBLE : View.GONE);
				break;
			case 2:
				albumReady ++;
				rootView.findViewById(R.id.rl_album_more).setVisibility(msg.arg1);
				albumMoreText.setVisibility(msg.arg2 >= 4 ?  View.VISIBLE : View.GONE);
				break;
			}
			
			// After all three categories have reported, decide on the empty view and reset the
			// counters so the next search must again gather three reports.
			if (songReady > 0 && artistReady > 0 && albumReady > 0) {
				// 设置空白页展示
				updateEmptyState();
				
				songReady = 0;
				artistReady = 0;
				albumReady = 0;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Converter used by buildLetterIndex to derive song sort letters; it is set here so it
		// exists before any search runs.
		pinyinHelper = PinyinConverter.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across calls, so a second onCreateView reuses it, while the
		// init steps below still run every time and rebind views and listeners.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_new_normal_local_music_search, null);
		}
		
		initViews();
		setListeners();
		
		initData();
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Queries are rebuilt here.
		songQuery = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 2);
		artistQuery = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 0);
		albumQuery = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 1);
	}
	
	@Override
	public void initViews() {
		resources = WAApplication.instance.getResources();
		headerView = rootView.findViewById(R.id.vheader);
		backButton = (Button) rootView.findViewById(R.id.vback);
		contentLayout = (RelativeLayout)rootView.findViewById(R.id.relayout1);
		searchButton= (Button) rootView.findViewById(R.id.vearch_btn);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		moreButton = (Button)rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.INVISIBLE);
		initPageView(rootView);
		
		// 搜索提示区域
		searchToast = (RelativeLayout)rootView.findViewById(R.id.vsearch_Toast);
		searchHint = (TextView) rootView.findViewById(R.id.vsearch_msg);
		searchHintSub = (TextView) rootView.findViewById(R.id.vsearch_msg_2);
		searchImage = (ImageView) rootView.findViewById(R.id.vsearch_img);
		
		// 空白区域
		emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);
		
		songHeader = (TextView) rootView.findViewById(R.id.search_song_header);
		artistHeader = (TextView) rootView.findViewById(R.id.search_artist_header);
		albumHeader = (TextView) rootView.findViewById(R.id.search_album_header);
		
		songMoreText = (TextView) rootView.findViewById(R.id.tv_song_more);
		artistMoreText = (TextView) rootView.findViewById(R.id.tv_artist_more);
		albumMoreText = (TextView) rootView.findViewById(R.id.tv_album_more);
		
		String strSearch = resources.getString(R.string.my_music_search_available).toString();
		
		lineContent = (ViewGroup) rootView.findViewById(R.id.line_content);
		
		// 结果列表
		songListView = (ListView) rootView.findViewById(R.id.list_view_song);
		artistListView = (ListView) rootView.findViewById(R.id.list_view_artist);
		albumListView = (ListView) rootView.findViewById(R.id.list_view_album);
		// This two-line hint does not last: applyTheme, called from initData after initViews,
		// replaces it.
		searchHint.setText(Html.fromHtml(String.format("%s <br> %s",
				strSearch, "<font color=#999999>"
						+ resources.getString(R.string.music_search_available_end).toString() + "</font>")));
		searchToast.setVisibility(View.VISIBLE);
		
		searchBox = (RelativeLayout) rootView.findViewById(R.id.vsearch_box);
		titleView.setText(resources.getString(R.string.my_music_phone).toUpperCase());
		
		// The empty view starts hidden; updateEmptyState shows it only after a search finds
		// nothing while the search box is open.
		setEmptyText(rootView, resources.getString(R.string.txt_msg_search_empty_new));
		showEmptyView(false);
		
		initSearchViews();
	}
	
	
	private void initSearchViews() {
		searchContainer = (RelativeLayout) rootView.findViewById(R.id.rl_search_container);
		searchBackButton = (Button) rootView.findViewById(R.id.btn_back);
		cancelView = (TextView) rootView.findViewById(R.id.tv_cancel);
		
		inputEditText = (ClearEditText) rootView.findViewById(R.id.et_input);
		
		backButton.setBackgroundResource(R.drawable.select_icon_menu_back);
		inputEditText.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leaveSearchPage();
			}
		});
		// In direct search mode the whole page is left; otherwise only the search box closes and
		// the prompt returns.
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchMode) {
					leaveSearchPage();
				} else {
					exitSearchMode();
				}
			}
		});	
		searchBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterSearchMode();
			}
		});
		// Each more link opens the full list for its category, with a type (0 song, 1 artist, 2
		// album) matching the adapter types. This fragment is hidden rather than removed, so its
		// results remain when the user comes back.
		songMoreText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				SongListFragment detailFragment = new SongListFragment();
				detailFragment.setType(0);
				detailFragment.setSongs(songResults);
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, detailFragment, true);
				FragmentUtils.hideFragment(getActivity(), MyMusicSearchFragment.this);
			}
		});
		artistMoreText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				SongListFragment detailFragment = new SongListFragment();
				detailFragment.setType(1);
				detailFragment.setSongs(artistResults);
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, detailFragment, true);
				FragmentUtils.hideFragment(getActivity(), MyMusicSearchFragment.this);
			}
		});
		albumMoreText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				SongListFragment detailFragment = new SongListFragment();
				detailFragment.setType(2);
				detailFragment.setSongs(albumResults);
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, detailFragment, true);
				FragmentUtils.hideFragment(getActivity(), MyMusicSearchFragment.this);
			}
		});	
		// Only hides the search container; input, results and searchClosed stay as they are.
		searchBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContainer.setVisibility(View.GONE);
			}
		});
		
		inputEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!searchClosed) {
					String input = s.toString();
					
					// Blank or whitespace-only input, including deleting the last character, shows
					// a hint toast and starts no search; results on screen are left as they were.
					if(input == null || input.trim().length() == 0) {
						ToastUtil.show(WAApplication.instance.getString(R.string.msg_ttpod_search_no_key));
					} else {
						if (!InputValidator.isValidLength(input)) {
							ToastUtil.show(StringResources.getString("mymusic_The_length_of_name_is_too_long"));
						} else {
							// Keystrokes made while any category is still loading start nothing,
							// but the pending UI runnables read the box when they run, so they may
							// still match the newer text.
							if (!songLoading && !artistLoading && !albumLoading) {
								startSearch();
							}
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	
	/**
	 * Must be called before onCreateView for initData to open the search box directly; it also
	 * decides what the cancel text does.
	 */
	public void setSearchMode(boolean mode) {
		searchMode = mode;
	}
	
	/**
	 * Clears searchClosed first so that typing searches again. It swaps the prompt for the search
	 * container and input line, focuses the field, and raises the keyboard after a delay.
	 */
	private void enterSearchMode() {
		searchClosed = false;
		searchContainer.setVisibility(View.VISIBLE);
		lineContent.setVisibility(View.VISIBLE);
		searchToast.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		setLoadComplete(true);
		inputEditText.setFocusableInTouchMode(true);
		inputEditText.requestFocus();
		
		showKeyboardDelayed();
	}
	
	/**
	 * searchClosed is set before the text is cleared so the resulting onTextChanged does nothing.
	 * Results and adapters are then dropped, the keyboard is hidden, and the prompt comes back.
	 */
	private void exitSearchMode() {
		searchClosed = true;
		inputEditText.setText("");
		clearResults();
		hideKeyboard();
		inputEditText.clearFocus();
		searchContainer.setVisibility(View.GONE);
		lineContent.setVisibility(View.GONE);
		searchToast.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
		setLoadComplete(true);
	}

	/**
	 * When this is the root search page, the host activity is asked to close the search, and only
	 * if it is a MusicContentPagersActivity; otherwise the fragment back stack is popped.
	 */
	private void leaveSearchPage() {
		if (rootSearchPage) {
			if (getActivity() instanceof MusicContentPagersActivity) {
				((MusicContentPagersActivity) getActivity()).closeSearch(true);
			}
		} else {
			FragmentUtils.popBackStack(getActivity());
		}
	}
	
	/**
	 * The 300 ms delay gives the focus request in enterSearchMode time to apply before the
	 * keyboard is asked for; the timer cancels itself in its only run so its thread ends.
	 */
	private void showKeyboardDelayed() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				InputMethodManager inputManager = (InputMethodManager) inputEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(inputEditText, 0x0002);
			}
		}, 300);
	}
	
	/**
	 * Uses the window token of the activity's decor view, so it works whichever view holds focus;
	 * it needs the fragment attached, since getActivity is dereferenced.
	 */
	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (null != inputMethodManager) {
			inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
		}
	}
	
	/**
	 * Empties the lists in place, hides each category's more row and detaches the adapters; any
	 * exception is printed and swallowed so that exiting search mode carries on.
	 */
	private void clearResults() {
		try {
			if (songResults != null) {
				songResults.clear();
			}
			if (artistResults != null) {
				artistResults.clear();
			}
			if (albumResults != null) {
				albumResults.clear();
			}
			
			if (songListView != null) {
				rootView.findViewById(R.id.rl_song_more).setVisibility(View.GONE);
				songListView.setAdapter(null);
			}
			
			if (artistListView != null) {
				rootView.findViewById(R.id.rl_artist_more).setVisibility(View.GONE);
				artistListView.setAdapter(null);
			}
			
			if (albumListView != null) {
				rootView.findViewById(R.id.rl_album_more).setVisibility(View.GONE);
				albumListView.setAdapter(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void initData() {
		// The theme is applied first, so the hint text it writes is in place before the search box
		// opens when setSearchMode(true) was called.
		applyTheme();
		
        if (searchMode) {
        	enterSearchMode();
        }
	}
	
	/**
	 * Turns the theme colours into hex strings inside font tags, replacing the hint set in
	 * initViews with two separately coloured lines. The search icon is tinted grey, or with the
	 * accent when the highlight flag is on, and is left unchanged when the skin has no such
	 * drawable or tinting returns null.
	 */
	private void applyTheme() {
		String titleHex = ColorUtils.toHexString(ThemeColors.lightText);
		String subtitleHex = ColorUtils.toHexString(ThemeColors.grayText);
		
		searchHint.setText(Html.fromHtml("<font color=" + titleHex + ">"
				+ resources.getString(R.string.my_music_search_available).toString() + "</font>"));
		searchHintSub.setText(Html.fromHtml("<font color=" + subtitleHex + ">"
				+ resources.getString(R.string.music_search_available_end).toString() + "</font>"));
		
		int tempColor = ThemeColors.grayText;
		if(AppFlags.highlightSearchIcon){
			tempColor = ThemeColors.accentHighlight;
		}
		Drawable d = StringResources.getDrawable(WAApplication.instance, 0, "icon_available_search_an");
		if(d != null){
			Drawable img = StringResources.tintDrawable(WAApplication.instance, d, tempColor);
			if(null != img)
				searchImage.setImageDrawable(img);
		}
		
		// With custom fonts, applyFontStyles runs last and sets the main hint again as plain text.
		if (AppFlags.customFontStyle) {
			applyFontStyles();
		}
	}
	
	/**
	 * Hides the body and content right away, then runs the three searches one after another on a
	 * single new thread. Because they are synchronized on the fragment, only one of them runs at
	 * any moment, even when two search threads overlap.
	 */
	private void startSearch() {
		rootView.findViewById(R.id.vbody).setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				searchSongs();
				searchArtists();
				searchAlbums();
			}
		}).start();
	}
	
	/**
	 * Runs on the search thread: queries songs, caches title pinyin and sorts by it, then posts
	 * the UI part. A null query result leaves songResults as it was, or an empty list when there
	 * was none.
	 */
	private synchronized void searchSongs() {
		songLoading = true;
		songAdapter = new SearchResultAdapter(getActivity());
		visibilityHandler.sendEmptyMessage(View.GONE);
	    Collection<AlbumInfo> collection = MusicLibrary.query(songQuery);	
	    if (collection != null) {
	    	List<AlbumInfo> list = new ArrayList<AlbumInfo>();
	    	list.addAll(collection);
	    	songResults = list;
	    	
	    	cachePinyin(songQuery, collection);
	    }
	    if (songResults == null) {
	    	songResults = new ArrayList<AlbumInfo>();
	    }
	    Comparator<AlbumInfo> comparator = createSongComparator();
	    if (comparator != null) {
	    	Collections.sort(songResults, comparator);
	    }
	    // Keeps only songs whose title contains the typed text, ignoring case: typing "lo" keeps
	    // "Hello" but not "Home". The text is read when this runs, and empty text gives no
	    // matches.
	    mainHandler.post(new Runnable() {
			@Override
			public void run() {
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
				
				List<AlbumInfo> list = new ArrayList<AlbumInfo>();
		    	String text = inputEditText.getText().toString();
		    	if (!TextUtils.isEmpty(text) && songResults.size() > 0) {
		    		Iterator<AlbumInfo> it = songResults.iterator();
		    		while (it.hasNext()) {
		    			AlbumInfo item = it.next();
		    			if (!TextUtils.isEmpty(item.getTitle())) {
		    				if (item.getTitle().toLowerCase().indexOf(text.toLowerCase()) != -1) {
		    					list.add(item);
		    				}
		    			}
		    		}
		    	}
				songAdapter.setType(0);
				// songResults becomes the whole match list with sort letters set, while the
				// adapter gets at most its first three; the message reports the full size so that
				// the more link can appear.
				List<AlbumInfo> tempList = buildLetterIndex(list);
				songResults = tempList;
				
				if (tempList.size() > 3)
	    			tempList = tempList.subList(0, 3);
				
				songAdapter.setItems(tempList);
				songAdapter.setEditMode(false);
				songAdapter.notifyDataSetChanged();
				Message msg = Message.obtain();
				msg.what = 0;
				msg.arg1 = songResults.size() > 0 ? View.VISIBLE : View.GONE;
				msg.arg2 = songResults.size();
				resultHandler.sendMessage(msg);
				
				setAdapterListeners(songAdapter);
				
				songListView.setAdapter(songAdapter);
				// Cleared last, after the adapter is attached, so a new search can start only once
				// this category is on screen.
				songLoading = false;
			}
		});
	}
	
	/**
	 * Follows the same flow as searchSongs, keyed on artist names, except that the query result
	 * always replaces the working list, so a null result yields an empty one.
	 */
	private synchronized void searchArtists() {
		artistLoading = true;
		artistAdapter = new SearchResultAdapter(getActivity());
		visibilityHandler.sendEmptyMessage(View.GONE);
		Collection<AlbumInfo> collection = MusicLibrary.query(artistQuery);
		List<AlbumInfo> list = new ArrayList<AlbumInfo>();
		if (collection != null) {
			list.addAll(collection);
			cachePinyin(artistQuery, collection);
		}
		Comparator<AlbumInfo> comparator = createArtistComparator();
	    if (comparator != null) {
	    	Collections.sort(list, comparator);
	    }
	    artistResults = list;
	    mainHandler.post(new Runnable() {
			@Override
			public void run() {
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
				
				List<AlbumInfo> list = new ArrayList<AlbumInfo>();
				
				// Case-insensitive substring match on the artist name; items with an empty name
				// never match.
				String text = inputEditText.getText().toString();
		    	if (!TextUtils.isEmpty(text) && artistResults.size() > 0) {
		    		Iterator<AlbumInfo> it = artistResults.iterator();
		    		while (it.hasNext()) {
		    			AlbumInfo item = it.next();
		    			if (!TextUtils.isEmpty(item.getArtistName())) {
		    				if (item.getArtistName().toLowerCase().indexOf(text.toLowerCase()) != -1) {
		    					list.add(item);
		    				}
		    			}
		    		}
		    	}
				artistResults = list;
				artistAdapter.setType(1);
				
				// setItems receives a subList view of the first three matches, while artistResults
				// keeps them all for the more link.
				artistAdapter.setItems(list.size() > 3 ? list.subList(0, 3) : list);
				artistAdapter.notifyDataSetChanged();
				artistAdapter.setEditMode(false);
				Message msg = Message.obtain();
				msg.what = 1;
				msg.arg1 = list.size() > 0 ? View.VISIBLE : View.GONE;
				msg.arg2 = list.size();
				resultHandler.sendMessage(msg);
				
				setAdapterListeners(artistAdapter);
				
				artistListView.setAdapter(artistAdapter);
				artistLoading = false;
			}
		});
	}
	
	/**
	 * Follows the same flow as searchArtists, keyed on album names, with adapter type 2.
	 */
	private synchronized void searchAlbums() {
		albumLoading = true;
		albumAdapter = new SearchResultAdapter(getActivity());
		visibilityHandler.sendEmptyMessage(View.GONE);
		
		Collection<AlbumInfo> collection = MusicLibrary.query(albumQuery);
		List<AlbumInfo> list = new ArrayList<AlbumInfo>();
		if (collection != null) {
			list.addAll(collection);
			cachePinyin(albumQuery, collection);
		}
		Comparator<AlbumInfo> comparator = createAlbumComparator();
	    if (comparator != null) {
	    	Collections.sort(list, comparator);
	    }
	    albumResults = list;
	    
	    // Song, artist and album queries always reuse the page they were built with.
		
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
				
				List<AlbumInfo> list = new ArrayList<AlbumInfo>();
				
				// Case-insensitive substring match on the album name; empty input or no stored
				// albums leave the list empty.
				String text = inputEditText.getText().toString();
		    	if (!TextUtils.isEmpty(text) && albumResults.size() > 0) {
		    		Iterator<AlbumInfo> it = albumResults.iterator();
		    		while (it.hasNext()) {
		    			AlbumInfo item = it.next();
		    			if (!TextUtils.isEmpty(item.getAlbumName())) {
		    				if (item.getAlbumName().toLowerCase().indexOf(text.toLowerCase()) != -1) {
		    					list.add(item);
		    				}
		    			}
		    		}
		    	}
				albumResults = list;
				albumAdapter.setType(2);
				
				albumAdapter.setItems(list.size() > 3 ? list.subList(0, 3) : list);
				albumAdapter.notifyDataSetChanged();
				albumAdapter.setEditMode(false);
				Message msg = Message.obtain();
				msg.what = 2;
				msg.arg1 = list.size() > 0 ? View.VISIBLE : View.GONE;
				msg.arg2 = list.size();
				resultHandler.sendMessage(msg);
				
				setAdapterListeners(albumAdapter);
				
				albumListView.setAdapter(albumAdapter);
				albumLoading = false;
				
			}
		});
	}
	
	/**
	 * Starts playback of the given list from position, tagged as local music with an empty search
	 * URL, then asks the host activity to show the player; the cast assumes the host is a
	 * MusicContentPagersActivity.
	 */
	protected void playTracks(int position, List<AlbumInfo> list) {
		hideKeyboard();
		org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
		item.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
		item.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
		item.searchUrl = "";
		item.isRadio = false;
		PlaybackService.playList(item, list, position);
		
		((MusicContentPagersActivity)getActivity()).showPlayView(true);
	}
	
	/**
	 * Opens the options menu for one item, anchored on the song list. Option 8 is always off.
	 * Options 6 and 7, for artist and album, are on only when that field is non-blank and is not
	 * "<UNKNOWN>" in any case, so "<unknown>" also turns them off.
	 */
	public void showItemDetail(final int position, final List<AlbumInfo> list) {
		hideKeyboard();
		showSongList(list, position);
		setOption8Enabled(false);
		loadOptions();
		
		AlbumInfo item = list.get(position);
		if(item.artist != null && !item.artist.toUpperCase().equals("<UNKNOWN>") && item.artist.trim().length() != 0){
			setOption6Enabled(true);
		}else{
			setOption6Enabled(false);
		}
		
		if(item.album != null && !item.album.toUpperCase().equals("<UNKNOWN>") && item.album.trim().length() != 0){
			setOption7Enabled(true);
		}else{
			setOption7Enabled(false);
		}
		
		showOptions(songListView);
	}
	
	/**
	 * Routes actions by the adapter type set in the search methods: 0 plays the list from the
	 * tapped row, 1 opens ArtistDetailFragment for the row's artist, and 2 opens
	 * ArtistDetailsFragment with the row's album; other types do nothing. Plain item taps open the
	 * options menu instead.
	 */
	private void setAdapterListeners(SearchResultAdapter resultAdapter) {
		if (resultAdapter != null) {
			resultAdapter.setOnItemActionListener(new SearchResultAdapter.OnItemActionListener() {
				@Override
				public void onItemAction(int position, int parentType, List<AlbumInfo> list) {
					if (parentType == 0) {
						playTracks(position, list);
					} else if (parentType == 1) {
						ArtistDetailFragment artistFragment = new ArtistDetailFragment();
						artistFragment.setArtistName(list.get(position).artist);
						FragmentUtils.addFragment(getActivity(), R.id.vfrag, artistFragment, true);
						FragmentUtils.hideFragment(getActivity(), MyMusicSearchFragment.this);
					} else if (parentType == 2) {
						ArtistDetailsFragment albumFragment = new ArtistDetailsFragment();
						albumFragment.setArtist(list.get(position).album);
						FragmentUtils.addFragment(getActivity(), R.id.vfrag, albumFragment, true);
						FragmentUtils.hideFragment(getActivity(), MyMusicSearchFragment.this);
					}
				}
			});
			
			resultAdapter.setOnItemClickListener(new SearchResultAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(int position, List<AlbumInfo> list) {
					showItemDetail(position, list);
				}
			});
		}
	}
	
	/**
	 * Orders songs by the cached pinyin of their titles, ignoring case, when both titles are
	 * cached; otherwise it falls back to PinyinComparator on the raw titles. A null item compares
	 * as equal to anything.
	 */
	protected Comparator<AlbumInfo> createSongComparator() {
		
		return new Comparator<AlbumInfo>() {

			@Override
			public int compare(AlbumInfo lhs, AlbumInfo rhs) {
				return compareItems(lhs, rhs);
			}
			
			public int compareItems(AlbumInfo i1, AlbumInfo i2) {
				int cs = 0;
				if (i1 != null && i2 != null) {
					String py1 = pinyinCache.get(i1.title);
					String py2 = pinyinCache.get(i2.title);
					if (py1 != null && py2 != null) {
						cs = py1.compareToIgnoreCase(py2);
					} else {
						cs = PinyinComparator.comparePinyinIgnoreCase(i1.title, i2.title);
					}
				}
				return cs;
			}
		};
	}
	
	/**
	 * Uses the same rule as the song comparator, applied to artist names.
	 */
	protected Comparator<AlbumInfo> createArtistComparator() {
		return new Comparator<AlbumInfo>() {

			@Override
			public int compare(AlbumInfo lhs, AlbumInfo rhs) {
				return compareItems(lhs, rhs);
			}
			
			public int compareItems(AlbumInfo i1, AlbumInfo i2) {
				int cs = 0;
				if (i1 != null && i2 != null) {
					String py1 = pinyinCache.get(i1.artist);
					String py2 = pinyinCache.get(i2.artist);
					if (py1 != null && py2 != null) {
						cs = py1.compareToIgnoreCase(py2);
					} else {
						cs = PinyinComparator.comparePinyinIgnoreCase(i1.artist, i2.artist);
					}
				}
				return cs;
			}
		};
	}
	
	/**
	 * Uses the same rule as the song comparator, applied to album names.
	 */
	protected Comparator<AlbumInfo> createAlbumComparator() {
		return new Comparator<AlbumInfo>() {

			@Override
			public int compare(AlbumInfo lhs, AlbumInfo rhs) {
				return compareItems(lhs, rhs);
			}
			
			public int compareItems(AlbumInfo i1, AlbumInfo i2) {
				int cs = 0;
				if (i1 != null && i2 != null) {
					String py1 = pinyinCache.get(i1.album);
					String py2 = pinyinCache.get(i2.album);
					if (py1 != null && py2 != null) {
						cs = py1.compareToIgnoreCase(py2);
					} else {
						cs = PinyinComparator.comparePinyinIgnoreCase(i1.album, i2.album);
					}
				}
				return cs;
			}
		};
	}
	
	/**
	 * Chooses the field by query.sortType: 2 means title, 0 artist, 1 album, and any other value
	 * caches nothing. Each new string is looked up in the in-memory map, then in PinyinDatabase,
	 * and is computed only when both miss. A computed value is also stored in the database, so
	 * later runs skip the conversion.
	 */
	private void cachePinyin(MusicQuery query, Collection<AlbumInfo> items) {
		for (AlbumInfo item : items) {
			if (query != null && item != null) {
				String field = null;
				int type = query.sortType;
				if (type == 2) {
					field = item.title;
				} else if (type == 0) {
					field = item.artist;
				} else if (type == 1) {
					field = item.album;
				}
				// Strings already in the map are skipped, so repeats across items or searches cost
				// only one lookup.
				if (field != null && !pinyinCache.containsKey(field)) {
					String py = PinyinDatabase.getPinyin(field);
					if (py == null) {
						// 数据库中没有缓存时，计算拼音并存入数据库
						py = PinyinUtils.toPinyinWithSeparator(field, "");
						if (py != null) {
							PinyinDatabase.insertPinyin(field, py);
						}
					}
					if (py != null) {
						pinyinCache.put(field, py);
					}
				}
			}
		}
	}
	
	/**
	 * Sets each song's sort name to its title and its sort letter to the upper-cased first
	 * character of the title's pinyin, or "#" when that character is not A to Z: pinyin starting
	 * with "h" gives "H", and one starting with "3" gives "#". The items themselves are changed;
	 * the returned list holds them in the same order, and null input returns null.
	 */
	private List<AlbumInfo> buildLetterIndex(List<AlbumInfo> items) {
		List<AlbumInfo> list = null;
		if (items == null) {
			list = null;
		} else {			
			list = new ArrayList<AlbumInfo>();
			for (int i = 0; i < items.size(); i++) {
				
				AlbumInfo item = items.get(i);
				item.setSortName(items.get(i).getTitle());
				String strPinYin = pinyinHelper.toPinyin(items.get(i).getTitle());
				String string = strPinYin.substring(0, 1).toUpperCase();
				if (string.matches("[A-Z]")) {
					item.setSortLetter(string.toUpperCase());
				} else {
					item.setSortLetter("#");
				}
				
				list.add(item);
			}
		}
		return list;
	}
	
	/**
	 * Posted to the main thread. The empty view shows only when all three result lists are null or
	 * empty and the search container is visible, so the prompt screen never shows it.
	 */
	private void updateEmptyState(){
		
		if (null != mainHandler) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					boolean isDataEmpty = (songResults == null || songResults.isEmpty())
							&& (artistResults == null || artistResults.isEmpty())
							&& (albumResults == null || albumResults.isEmpty());
					
					if (isDataEmpty && searchContainer != null && searchContainer.getVisibility() == View.VISIBLE) {
						showEmptyView(true);
					}
					else {
						showEmptyView(false);
					}
				}
			});
		}
	}
	
	
	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof FragmentEvent) {
			FragmentEvent event = (FragmentEvent) data;
			if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
				
			}
		}
	}
	
	/**
	 * Recolours section headers and more links, sets the content background, and resizes the
	 * title, hint and search button; the font-tagged hint from applyTheme is replaced here with
	 * plain text in the light colour.
	 */
	private void applyFontStyles() {
		songHeader.setTextColor(ThemeColors.headerText);
		artistHeader.setTextColor(ThemeColors.headerText);
		albumHeader.setTextColor(ThemeColors.headerText);
		
		songMoreText.setTextColor(ThemeColors.headerText);
		artistMoreText.setTextColor(ThemeColors.headerText);
		albumMoreText.setTextColor(ThemeColors.headerText);
		
		contentLayout.setBackgroundColor(ThemeColors.grayText);
		
		// 标题区
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_20));
		//搜索框
		
		searchHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_bigger));
		searchHint.setTextColor(ThemeColors.lightText);
		searchHint.setText(resources.getString(R.string.my_music_search_available));
		searchButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_15));
	}
}

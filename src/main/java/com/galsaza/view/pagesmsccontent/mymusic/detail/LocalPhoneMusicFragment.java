/*
 * Lists the tracks of one local category, restricted to a set of filter values, and loads them
 * once in the background. setArtistFilter must come before onActivityCreated: it stores the
 * category and turns the values into a quoted, comma-separated list. onActivityCreated builds the
 * query from that list and the category's itemCount, then startLoading posts a runnable that
 * starts a worker thread. On the worker, showArtists merges the rows, caches pinyin keys, sorts by
 * title and posts the adapter update. A second thread then fills in each item's cover URL and
 * posts a redraw.
 */
package com.galsaza.view.pagesmsccontent.mymusic.detail;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.galsaza.Creative.R;
import com.galsaza.adapter.local.MusicListAdapter2;
import com.galsaza.app.WAApplication;
import com.galsaza.database.PinyinDatabase;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.folder.CategoryItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.pinyin.PinyinComparator;
import com.galsaza.utils.pinyin.PinyinUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.mymusic.MusicHelper;
import com.galsaza.view.pagesmsccontent.mymusic.MyMusicBaseFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;

public class LocalPhoneMusicFragment extends MyMusicBaseFragment {

    private Resources resources = null;
    private Button backButton = null;
    private TextView titleView = null;
    private View emptyBox = null;
    private TextView emptyTextView = null;
    private RelativeLayout contentLayout = null;
    private MusicListAdapter2 adapter = null;
    /**
     * Built in onActivityCreated; page is advanced after each non-empty result, and filter carries
     * the quoted list from setArtistFilter.
     */
    MusicQuery request = null;
    private Handler handler = new Handler();
    private AlbumInfo category = null;
    /**
     * Stays empty unless setArtistFilter received a non-empty list.
     */
    private String filterValues = "";
    private List<AlbumInfo> items = new ArrayList<AlbumInfo>();
    View headerView;
    private Button moreButton;

    /**
     * Each value is wrapped in single quotes, with inner quotes doubled. Example: ["Tom's", "Ann"]
     * becomes 'Tom''s','Ann'. A null element is appended by StringBuffer as the text null, giving
     * 'null'.
     */
    public void setArtistFilter(AlbumInfo category, List<String> values) {

        this.category = category;

        if (values != null && values.size() > 0) {
            StringBuffer args = new StringBuffer();
            for (int i = 0; i < values.size(); i++) {
                String arg = values.get(i);
                // escape single quotes for the quoted SQL list
                if (arg != null) {
                    arg = arg.replace("'", "''");
                }
                args.append('\'');
                args.append(arg);
                args.append('\'');
                // A comma goes only between values, never after the last one.
                if (i < values.size() - 1) {
                    args.append(',');
                }
            }
            this.filterValues = args.toString();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = WAApplication.instance.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_local_phone_music_mian, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        initViews();
        setListeners();
        updateTheme();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // category must be a CategoryItem, otherwise this cast throws ClassCastException; its
        // itemCount is passed to the query.
        this.request = new MusicQuery(true, ((CategoryItem) category).itemCount, 1, 2);
        this.request.filter = this.filterValues;
        startLoading();
    }

    /**
     * Posting to the handler delays the worker thread until the current handler message finishes;
     * the query itself runs off that thread, in loadRunnable.
     */
    private void startLoading() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new Thread(loadRunnable).start();

                }
            });
        }
    }

    /**
     * Runs on a worker thread; it switches on the filter set in onActivityCreated before querying.
     */
    final Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            request.filterEnabled = true;
            Collection<AlbumInfo> coll = MusicLibrary.query(request);
            showArtists(coll);
        }
    };

    /**
     * Called on the worker thread. It reads and extends the adapter's current list, caches keys,
     * sorts and then publishes the result in items. The adapter calls are posted back through the
     * handler.
     */
    private void showArtists(Collection<AlbumInfo> coll) {
        List<AlbumInfo> items = adapter.getData();
        List<AlbumInfo> tmp = new ArrayList<AlbumInfo>();
        if (items != null && items.size() > 0) {
            tmp = items;
        }
        if (coll != null) {
            tmp.addAll(coll);
            cacheSortKeys(coll);
        }

        Comparator<AlbumInfo> comparator = createComparator();
        if (comparator != null) Collections.sort(tmp, comparator);

        // Published in a field so that both the posted UI runnable and the cover-art thread read
        // the same sorted list.
        this.items = tmp;
        if (coll != null && coll.size() > 0) {
            request.page++;
        }
        adapter.setScrolling(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<AlbumInfo> infos = LocalPhoneMusicFragment.this.items;
                adapter.setSelectedIndex(0);
                adapter.setData(infos);
                adapter.notifyDataSetChanged();
                adapter.setScrolling(false);
                refreshLayout.loadmoreCompleted();
                // Always passes the non-loading state here; updateEmptyView hides the box on its
                // own when the adapter has rows.
                updateEmptyView(false);
            }
        });

        // Covers are resolved after the list is shown, writing albumArtUri on each AlbumInfo in
        // place. A single posted notifyDataSetChanged then redraws the rows with their art.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < LocalPhoneMusicFragment.this.items.size(); i++) {
                    LocalPhoneMusicFragment.this.items.get(i).albumArtUri = MusicHelper.getCachedArtUrl(LocalPhoneMusicFragment.this.items.get(i));
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * create a comparator for sort items.
     *
     * @return Comparator
     */
    protected Comparator<AlbumInfo> createComparator() {
        return new Comparator<AlbumInfo>() {
            @Override
            public int compare(AlbumInfo infoA, AlbumInfo infoB) {
                return compareSortKeys(infoA, infoB);
            }

            // Compares the cached pinyin keys of the titles, ignoring case. If either title has no
            // cached key, it falls back to PinyinComparator on the raw titles. Keys are cached
            // under titles only when request.sortType is 2; with any other sortType every
            // comparison takes the fallback.
            public int compareSortKeys(AlbumInfo infoA, AlbumInfo infoB) {
                String key1 = LocalPhoneMusicFragment.sortKeyCache.get(infoA.title);
                String key2 = LocalPhoneMusicFragment.sortKeyCache.get(infoB.title);
                return key1 != null && key2 != null ? key1.compareToIgnoreCase(key2) : PinyinComparator.comparePinyinIgnoreCase(infoA.title, infoB.title);
            }
        };
    }

    /**
     * Public and static, so every instance shares it; it is a separate map from
     * ArtistDetailsFragment's private cache. It maps a display name to its pinyin key.
     */
    public final static Map<String, String> sortKeyCache =  Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Uses the same field choice by request.sortType and the same database-then-compute lookup as
     * the artist view. Names already cached, or with no key, are skipped.
     */
    private void cacheSortKeys(final Collection<AlbumInfo> infos) {
        for (final AlbumInfo info : infos) {
            if (this.request == null || info == null) continue;

            String name = null;
            if (this.request.sortType == 2) {
                name = info.title;
            } else if (this.request.sortType == 0) {
                name = info.artist;
            } else if (this.request.sortType == 1) {
                name = info.album;
            }

            if (name == null || sortKeyCache.containsKey(name)) continue;

            String key =  PinyinDatabase.getPinyin(name);
            if (key == null) {
                key = PinyinUtils.toPinyinWithSeparator(name, "");
                if (key != null) {
                    PinyinDatabase.insertPinyin(name, key);
                }
            }

            if (key != null) {
                sortKeyCache.put(name, key);
            }
        }
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.vcontent);

        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setEnabled(true);
        moreButton.setVisibility(View.INVISIBLE);

        initPageView(rootView);
        emptyBox = rootView.findViewById(R.id.vprt_list_box_empty);
        emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);

        initContentView(rootView);
        // The title comes from the category's folderName, which requires setArtistFilter to have
        // set a CategoryItem first.
        titleView.setText(((CategoryItem) category).folderName.toUpperCase());
        // The adapter is created here, before setListeners() runs. setListeners() attaches the
        // listeners only when the adapter is non-null.
        adapter = new MusicListAdapter2(getActivity());
        listView.setAdapter(adapter);
        // Starts with the loading text, and the empty box is visible while the adapter has no
        // rows.
        updateEmptyView(true);
    }

    /**
     * The flag only chooses the message. Visibility depends solely on the adapter's row count, so
     * the box stays hidden whenever rows exist, whatever the flag. It requires initViews to have
     * run, because adapter, emptyBox and emptyTextView are all dereferenced.
     */
    @Override
    public void updateEmptyView(boolean loading) {
        if (loading) {
            emptyTextView.setText(StringResources.getString("mymusic_Loading____"));
        } else {
            emptyTextView.setText(R.string.xmly_search_empty);
        }
        if (adapter.getCount() == 0) {
            emptyBox.setVisibility(View.VISIBLE);
        } else {
            emptyBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void setListeners() {
        // click back
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });
        // Both gestures only end their indicator on the next handler turn and issue no query, so
        // the list is loaded once, by startLoading.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pullToRefreshLayout.refreshCompleted();
                        }
                    });
                }
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.loadmoreCompleted();
                        }
                    });
                }
            }
        });

        if (adapter != null) {
            adapter.setItemSelectListener(new MusicListAdapter2.ItemSelectListener() {
                @Override
                public void onItemSelected(int selectedIndex, List<AlbumInfo> albumInfoList) {
                    LocalPhoneMusicFragment.this.onItemSelected(selectedIndex, albumInfoList);
                }
            });
            adapter.setPlayListener(new MusicListAdapter2.PlayListener() {
                @Override
                public void onPlay(int index, List<AlbumInfo> albums) {
                    playSongs(index, albums);
                }
            });
        }
    }

    /**
     * Starts local-music playback at index within items and shows the player. The cast requires
     * the host activity to be MusicContentPagersActivity.
     */
    protected void playSongs(int index, List<AlbumInfo> items) {
        org.teleal.cling.support.c.a.b.e.PlaylistHeader dd = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
        dd.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        dd.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        dd.searchUrl = "";
        dd.isRadio = false;
        PlaybackService.play(dd, items, index, new Object[0]);
        MusicContentPagersActivity mActivity = (MusicContentPagersActivity) getActivity();
        mActivity.showPlayView(true);
    }

    /**
     * Opens the options panel for the chosen row with option 9 disabled. Options 6 and 7 depend on
     * the artist and album being non-blank and not "<UNKNOWN>" in any case.
     */
    public void onItemSelected(int index, List<AlbumInfo> albumInfoList) {
        showSongList(albumInfoList, index);
        setOption9Enabled(false);
        loadOptions();
        AlbumInfo albumInfo = albumInfoList.get(index);
        if (albumInfo.artist != null && !albumInfo.artist.toUpperCase().equals("<UNKNOWN>") && albumInfo.artist.trim().length() != 0) {
            setOption6Enabled(true);
        } else {
            setOption6Enabled(false);
        }
        if (albumInfo.album != null && !albumInfo.album.toUpperCase().equals("<UNKNOWN>") && albumInfo.album.trim().length() != 0) {
            setOption7Enabled(true);
        } else {
            setOption7Enabled(false);
        }
        showOptions(listView);
    }

    @Override
    public void updateTheme() {
        applyTheme();
    }

    /**
     * The null checks let this run before initViews has found the views; the colors are read from
     * ThemeColors at call time.
     */
    private void applyTheme() {
        if (contentLayout != null)
            contentLayout.setBackgroundColor(ThemeColors.contentBackground);
        if (emptyTextView != null)
            emptyTextView.setTextColor(ThemeColors.pressedText);
        if (emptyBox != null)
            emptyBox.setBackgroundColor(ThemeColors.contentBackground);
    }


}

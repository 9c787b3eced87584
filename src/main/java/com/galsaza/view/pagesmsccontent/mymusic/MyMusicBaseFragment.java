package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.event.FragmentEvent;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.skin.StringResources;
import com.galsaza.view.pagesmsccontent.BaseSongOptionsFragment;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.preset.PresetSaver;

import java.util.List;
import java.util.Observable;

/**
 * Base of the My Music pages: the page's view (getLayoutId, initViews, setListeners), its
 * pull-to-refresh list (initContentView), its empty message (initPageView, showEmptyView), the
 * song option sheet of BaseSongOptionsFragment (its Delete entry calls onDelete, its Play entry
 * onPlay) and saving a list as a speaker preset (sharePreset).
 */
public abstract class MyMusicBaseFragment extends BaseSongOptionsFragment {

    /** The song the option sheet was opened for, and the list it is in. */
    public static class Selection {
        public List<AlbumInfo> list;
        public AlbumInfo track;
        public int position = -1;
    }

    protected View rootView;
    protected Context context;
    protected Handler uiHandler = new Handler(Looper.getMainLooper());
    public PullToRefreshLayout refreshLayout;
    protected View pageLayout;
    protected ListView listView;
    protected GridView gridView;
    protected View contentView;
    protected List<AlbumInfo> cachedData;
    protected View detailView;
    protected View sideHeader;
    protected View overlayView;
    protected final Selection selection = new Selection();
    private View emptyRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getActivity();
        super.onCreate(savedInstanceState);
        initSearchData(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAdapterAndParams(savedInstanceState);
    }

    /** reads what the page shows from its arguments or saved state */
    public void initSearchData(Bundle savedInstanceState) {
    }

    /** builds the page's adapter and query and starts loading */
    public void initAdapterAndParams(Bundle savedInstanceState) {
    }

    @Override
    public boolean isActive() {
        return getActivity() != null;
    }

    /** the page's layout, inflated by createView; 0 for pages that inflate their own */
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null && getLayoutId() != 0) {
            rootView = inflater.inflate(getLayoutId(), null);
            initViews();
            setListeners();
        } else if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    public void initViews() {
    }

    public void setListeners() {
    }

    public void initData() {
    }

    public void setupViews() {
    }

    /** the speaker's play state or the page's data changed */
    public void onContentChanged() {
    }

    /** reload what the page shows */
    public void onDataRefresh() {
    }

    public void updateTheme() {
    }

    /** the option sheet's Delete entry was chosen for selection.track */
    public void onDelete() {
    }

    /** play songs from position on the current speaker */
    public void onPlay(int position, List<AlbumInfo> songs) {
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent || data instanceof SettingEvents.PlayerEvent) {
            onContentChanged();
        }
    }

    // ---- the pull-to-refresh list

    protected void initContentView(View root) {
        refreshLayout = (PullToRefreshLayout) root.findViewById(R.id.refresh_view);
        pageLayout = refreshLayout;
        contentView = root.findViewById(R.id.content_view);
        if (contentView instanceof ListView) {
            listView = (ListView) contentView;
        } else if (contentView instanceof GridView) {
            gridView = (GridView) contentView;
        }
    }

    protected void setupListView(ListView list) {
        this.listView = list;
    }

    protected void scrollToTop(ListView list) {
        if (list != null) {
            list.setSelection(0);
        }
    }

    // ---- the empty message

    protected void initPageView(View root) {
        this.emptyRoot = root;
    }

    public void showEmptyView(boolean shown) {
        showEmptyView(emptyRoot, shown);
    }

    public void showEmptyView(View root, boolean shown) {
        if (root == null) {
            return;
        }
        View empty = root.findViewById(R.id.emtpy_layout);
        if (empty == null) {
            empty = root.findViewById(R.id.emtpy_textview);
        }
        if (empty != null) {
            empty.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /** loading: hides the message; done: shows it when the list is empty */
    public void updateEmptyView(boolean loading) {
        showEmptyView(!loading && (listView == null || listView.getAdapter() == null || listView.getAdapter().getCount() == 0));
    }

    public void setEmptyText(View root, String text) {
        TextView view = root == null ? null : (TextView) root.findViewById(R.id.emtpy_textview);
        if (view != null) {
            view.setText(text);
        }
    }

    public void setEmptyText(View root, int textRes) {
        setEmptyText(root, getString(textRes));
    }

    public void setEmptyTextColor(View root, int color) {
        TextView view = root == null ? null : (TextView) root.findViewById(R.id.emtpy_textview);
        if (view != null) {
            view.setTextColor(color);
        }
        ImageView image = root == null ? null : (ImageView) root.findViewById(R.id.img_empty);
        if (image != null) {
            image.setColorFilter(color);
        }
    }

    // ---- loading and playing

    /** hides the loading dialog when complete, shows it otherwise */
    public void setLoadComplete(boolean complete) {
        WAApplication.instance.showProgressDialog(getActivity(), !complete,
                complete ? null : StringResources.getString("mymusic_Loading____"));
    }

    /** brings up the now-playing view after a play request */
    public void showPlayView() {
        if (getActivity() instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) getActivity()).showPlayView(true);
        }
    }

    // ---- the option sheet

    @Override
    protected void showSongList(List<AlbumInfo> songs, int position) {
        super.showSongList(songs, position);
        selection.list = songs;
        selection.position = position;
        selection.track = songs != null && position >= 0 && position < songs.size() ? songs.get(position) : null;
    }

    @Override
    public void onOption8() {
        onDelete();
    }

    @Override
    public void onOption9() {
        if (selection.list != null) {
            onPlay(selection.position, selection.list);
        }
    }

    // ---- presets

    /** offers the speaker's preset slots and saves the list into the one picked */
    public void sharePreset(ShareInfo info) {
        if (info.activity == null) {
            info.activity = getActivity();
        }
        new PresetSaver().addPreset(info);
    }
}

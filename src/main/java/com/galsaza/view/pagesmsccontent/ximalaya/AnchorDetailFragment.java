/*
 * Lists an anchor's albums from the Ximalaya API, ten per page, in a pull-to-refresh list, and
 * opens a detail page when one is tapped. onActivityCreated starts the first load through
 * loadPage, which calls AnchorApi.fetchAlbums. The callback converts raw items into XmlyItem,
 * appends them to the shared items list and pushes that list into the adapter. The scroll listener
 * tells the adapter whether the list is moving and loads cover images row by row from the same
 * items list. setAnchor must be called before the view is built, because the title and every
 * request read anchor without a null check.
 */
package com.galsaza.view.pagesmsccontent.ximalaya;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.AbsScrollListener;
import com.galsaza.adapter.ximalaya.AnchorListAdapter;
import com.galsaza.api.ximalaya.AnchorInfo;
import com.galsaza.api.ximalaya.XmlyItem;
import com.galsaza.api.ximalaya.request.AnchorApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ximalaya.util.RawAnchorItem;
import com.galsaza.model.ximalaya.util.XimalayaBase;
import com.galsaza.model.ximalaya.util.XimalayaPage;
import com.galsaza.model.ximalaya.util.XimalayaUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PullRefreshFragment;
import com.galsaza.view.pagesmsccontent.genre.BaseGenreFragment;

import java.util.ArrayList;
import java.util.List;

public class AnchorDetailFragment extends BaseGenreFragment {

    /**
     * Used only to post the 15-second fallback that hides the progress dialog.
     */
    Handler handler = new Handler();

    /**
     * True while a request is in flight; loadPage ignores calls until a callback clears it.
     */
    private boolean loading =false;

    private TextView title = null;
    private Button backButton = null;
    private Button moreButton = null;

    View header;
    private AnchorInfo anchor = null;
    /**
     * All albums loaded so far across pages; the adapter and image loading both index into this
     * list.
     */
    private List<XmlyItem> items =new ArrayList<XmlyItem>();
    /**
     * True when the last successful page converted to at least one item.
     */
    private boolean hasMore=false;
    /**
     * One-based page number; it advances only from onLoadMore.
     */
    private int page=1;

    AnchorListAdapter adapter =null;

    public void setAnchor(AnchorInfo anchor){
        this.anchor = anchor;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_menu_xmly_anchor_detail;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after the view and adapter exist, so the callback always has a list
        // to fill.
        setProgressVisible(true);
        loadPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelPending();
    }

    private Resources resources = null;
    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();

        header =  rootView.findViewById(R.id.vheader);
        title = (TextView)rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        // The anchor's name is shown in upper case in the title bar.
        title.setText(anchor.name.toUpperCase());

        setEmptyText(rootView,WAApplication.instance.getResources().getString(R.string.txt_label_nothing));
        initContentView(rootView);

        // The adapter is built with its click handler already attached before the list uses it.
        adapter = createAdapter();
        listView.setAdapter(adapter);

        // The empty layout stays hidden until a callback finds no albums at all.
        setEmptyLayoutShown(false);

    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search page is added on top while this fragment is only hidden, so its
                // loaded albums survive the return.
                XmlySearchFragment fragment = new XmlySearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
                FragmentUtils.hideFragment(getActivity(),AnchorDetailFragment.this);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 FragmentUtils.popBack(getActivity());
             }
         });

        //下拉和加载更多
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
                // Pull-down does not reload; it ends the animation and marks the list as not
                // scrolling.
                cancelPending();
                pullToRefreshLayout.refreshCompleted();
                adapter.setScrolling(false);
            }
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // After an empty page, hasMore is false, so the same page number is requested
                // again. For example, if page 3 comes back empty, the next pull asks for page 3
                // again. While a request is in flight the page number stays as well.
                if(hasMore && !loading){
                    page++;
                }
                loadPage();
            }
        });

        //滚动监听
        listView.setOnScrollListener(new AbsScrollListener() {
            @Override
            public void onStateChanged(AbsListView view, int scrollState) {
                // The adapter sees scrolling as true for both touch scrolls and flings, and false
                // only when the list is idle.
                adapter.setScrolling(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    cancelPending();
                }
            }

            @Override
            public void onScrolled(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void loadItemImage(AbsListView view, int position) {
                try {
                    // The row's icon is found by its position tag, and position indexes items
                    // directly. Any exception, such as an index outside items, is caught and the
                    // row is left as it was.
                    ImageView img = PullRefreshFragment.findImageViewByTag(view, Integer.valueOf(position), R.id.vicon);

                    if (img != null) {
                        String uri = items.get(position).coverUrl;
                        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                                .setSkipMemoryCache(false)
                                .setAsBitmap(true)
                                .setPlaceHolderResId(adapter.getDefaultImageRes())
                                .setErrorResId(adapter.getDefaultImageRes())
                                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                                .build();
                        // The adapter's default image serves as both placeholder and error image.
                        GlideMgtUtil.loadStringRes(getContext(), img, uri, config,null);
                    }
                }catch(Exception e){
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {
        reset();
    }

    private void reset(){
    }

    private void cancelPending() {
    }

    AnchorApi.AnchorCallback callback = new AnchorApi.AnchorCallback(){
        @Override
        public void onError(Throwable e) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            loading=false;
            hasMore=false;
            finishLoadMore();
            try{
                AnchorListAdapter adapter = getAdapter();
                // With no adapter the method returns early, but the finally block still runs
                // delayHideLoading.
                if(adapter==null) return;
                if(items==null ||items!=null && items.size()<=0){
                    setEmptyLayoutShown(true);
                }
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }finally{
                delayHideLoading();
            }
        }

        @Override
        public void onSuccess(XimalayaPage xpage) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);

            loading=false;
            finishLoadMore();
            List<XmlyItem> items = null;
            if(xpage!=null && xpage.items!=null){
                items = toItems(xpage.items);
            }
            appendItems(items);
            delayHideLoading();
        }
    };
    //异步
    private void loadPage(){
        // Calls made while a request is in flight are dropped.
        if(!this.loading) {
            loading = true;
            cancelPending();

            WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.pleasewait));
            // This fallback hides the dialog after 15000 ms. It is not cancelled, so it also runs
            // after a fast response.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(),false,null);
                }
            },15*1000);
            // Asks for ten albums of the current page for this anchor's id.
            AnchorApi.fetchAlbums(""+anchor.id,page,10,callback);
        }
    }

    /**
     * 解析原始对象数组
     */

    private List<XmlyItem> toItems(List<XimalayaBase> raws){
        List<XmlyItem> ret = new ArrayList<XmlyItem>();
        int size = raws.size();
        for(int i=0;i<size;i++){
            // Every raw entry is cast to RawAnchorItem and null entries are skipped. id and count
            // go through Integer.parseInt, so a non-numeric value throws NumberFormatException out
            // of onSuccess.
            RawAnchorItem raw = (RawAnchorItem)raws.get(i);
            if(raw!=null) {
                XmlyItem item = new XmlyItem();
                item.coverUrl = raw.coverUrl;
                item.id = Integer.parseInt(raw.id);
                item.title = raw.title;
                item.count = Integer.parseInt(raw.count);
                item.intro = XimalayaUtils.truncateTitle(raw.intro);
                ret.add(item);
            }
        }
        return ret;
    }

    /**
     * 追加新项目到列表
     */
    private void appendItems(List<XmlyItem> items){
        // Example: a page with 10 items sets hasMore to true, so the next pull asks for page + 1.
        // A page with 0 items sets it to false, so the same page is requested again.
        if(items==null || items!=null &&items.size()==0){
            hasMore = false;
        }else{
            hasMore = true;
        }
        if(items!=null && items.size()>0){
            this.items.addAll(items);
        }
        AnchorListAdapter adapter = getAdapter();
        List<XmlyItem> newItems = this.items;
        // The empty layout is shown only when the whole accumulated list is empty, not just this
        // page.
        if(newItems == null || newItems!=null && newItems.size()<=0){
            setEmptyLayoutShown(true);
        }
        if(adapter!=null) {
            adapter.setItems(newItems);
            adapter.notifyDataSetChanged();
        }
    }

    private AnchorListAdapter createAdapter(){
        AnchorListAdapter adapter = new AnchorListAdapter(getActivity());
        adapter.setOnAnchorClickListener(new AnchorListAdapter.OnAnchorClickListener() {
            @Override
            public void onAnchorClick(int position,List<XmlyItem> items) {
                AnchorListAdapter adapter = getAdapter();
                if(adapter!=null){
                    XmlyItem item = items.get(position);
                    // Opens the detail fragment of the same name in the ximalayaanchor package for
                    // the tapped item, and hides this fragment so it keeps its state.
                    com.galsaza.view.pagesmsccontent.ximalayaanchor.AnchorDetailFragment frag = new com.galsaza.view.pagesmsccontent.ximalayaanchor.AnchorDetailFragment();
                    frag.setAlbum(item);
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, frag, true);
                    FragmentUtils.hideFragment(getActivity(),AnchorDetailFragment.this);
                }
            }
        });
        return adapter;
    }

    private AnchorListAdapter getAdapter(){
        return adapter;
    }
}

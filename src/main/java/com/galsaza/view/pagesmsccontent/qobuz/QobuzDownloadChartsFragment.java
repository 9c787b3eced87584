/*
 * Shows the Qobuz download charts as a list of albums, paged 50 at a time. Each resume clears the
 * list, resets offset to 0 and loads the first page. Pulling from the end sets offset to the
 * current item count and loads the next page. loadCallback merges results on the UI handler,
 * adding only albums whose ids are new. Tapping an entry opens AlbumDetailFragment on the back
 * stack.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.ItemAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：排行榜列表
 * 
 */
public class QobuzDownloadChartsFragment extends QobuzBaseFragment {
	/**
	 * loadCallback posts list updates through this handler so that they run on its thread.
	 */
	private Handler uiHandler = new Handler();
	private Resources chartResources;

	// views
	private RelativeLayout container = null;
	private RelativeLayout emptyLayout = null;
	private TextView emptyTextView = null;
	// data
	private List<QobuzItem> items = null;
	private ItemAdapter adapter = null;
	/**
	 * Start position sent to the API; 0 means the first page.
	 */
	private int offset = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This keeps the base updateRefreshModes from switching the list to BOTH, so only pulling from the end
		// loads more.
		this.scrollEnabled = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are built once and reused when the fragment's view is recreated. The order
		// matters: initPageViews creates listView and adapter, which bindPageListeners uses.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.frag_qobuz_downloadcharts, null);
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}
		
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Dropping items means returning to the page reloads from the start and discards the pages
		// loaded earlier.
		items = null;
		offset = 0;
		this.loadCharts();
	}
	
	@Override
	public void initPageViews() {
		chartResources = WAApplication.instance.getResources();
		container = (RelativeLayout) contentView.findViewById(R.id.container);
		emptyLayout = (RelativeLayout) contentView.findViewById(R.id.emtpy_layout);
		emptyTextView = (TextView) contentView.findViewById(R.id.emtpy_textview);
		listView = (PTRListView) contentView.findViewById(R.id.vlist);
		// Only pulling from the end is enabled, and because scrollEnabled is false the base class
		// keeps this mode.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(0xFFFFFFFF));
		listView.getRefreshableView().setScrollingCacheEnabled(false);
		setEmptyVisible(false);
		initPageView(contentView);
		adapter = new ItemAdapter(getActivity(), this);
		listView.setAdapter(adapter);
	}

	@Override
	public void bindPageListeners() {
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (items != null) {
					// For example, with 50 items loaded the next request uses offset 50. When
					// items is null the offset stays unchanged, which is 0 after a resume.
					offset = items.size();
				}
				loadCharts();
			}

		});


		adapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				// The cast treats the tapped entry as an album.
				if (items == null) return;
				AlbumDetailFragment frag = new AlbumDetailFragment();
				AlbumInfo item = (AlbumInfo) items.get(pos);
				frag.setAlbum(item.toAlbumInfo(item));
				replaceFragment(getActivity(), R.id.vfrag, frag, true);
			}
		});
	}
	
	@Override
	public void finishPageSetup() {
		super.finishPageSetup();
	}

	QobuzApi.QobuzApiCallback loadCallback = new QobuzApi.QobuzApiCallback() {

		@Override
		public void onSuccess(final List<QobuzItem> _items) {
			WAApplication.instance.showLoading(getActivity(), false, null);
			// When the adapter does not exist yet, the result is dropped; the loading indicator is
			// still hidden first.
			if (uiHandler != null && adapter != null) {
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						listView.onRefreshComplete();
						// && binds tighter than ||, so results are merged when the page is
						// non-empty or when paging. For example, an empty first page leaves items
						// null, while an empty later page merges nothing.
						if (_items != null && _items.size() != 0 || offset != 0) {
							setEmptyVisible(false);
							// When nothing is loaded yet, items becomes the callback's own list,
							// and later pages are appended to it in place.
							if (items != null && items.size() > 0) {
								appendNewItems(_items);
							} else {
								items = _items;
							}
						}
						
						adapter.setItems(items);
						adapter.notifyDataSetChanged();
					}

				});

			}
		}

		@Override
		public void onFailure(Throwable error, int statusCode) {
			// Keeps the current list on failure and always ends the refresh animation and the
			// loading indicator.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (items != null && items.size() != 0) {
						setEmptyVisible(false);
						adapter.setItems(items);
						adapter.notifyDataSetChanged();
					}
					listView.onRefreshComplete();
					WAApplication.instance.showLoading(getActivity(), false, null);
				}
			});
		}
	};

	private void loadCharts() {
		setEmptyVisible(false);
		WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("qobuz_Loading____"));
		// Requests 50 entries from the current offset.
		QobuzApi.getDownloadCharts(offset, 50, loadCallback);
	}

	/**
	 * Adds only AlbumInfo entries whose albumId is not already in items. For example, existing A,
	 * B plus new B, C adds only C. Entries within _items are not checked against each other.
	 */
	private void appendNewItems(List<QobuzItem> _items) {
		if (_items == null) {
			return;
		}
		List<QobuzItem> newItems = new ArrayList<QobuzItem>();
		for (int i = 0, j = _items.size(); i < j; i++) {
			QobuzItem item = _items.get(i);
			if (item instanceof AlbumInfo) {
				boolean isFound = false;
				// Each new album is compared with every existing album, so the cost grows with
				// both list sizes.
				for (int m = 0, n = items.size(); m < n; m++) {
					QobuzItem oldItem = items.get(m);
					if (oldItem instanceof AlbumInfo) {
						boolean isEqual = ((AlbumInfo) oldItem).albumId.equals(((AlbumInfo) item).albumId);

						if (isEqual) {
							isFound = true;
							break;
						}
					}
				}
				if (!isFound) {
					newItems.add(item);
				}
			}
		}
		if (newItems != null) {
			items.addAll(newItems);
		}
	}

	/**
	 * true shows the empty layout with the no-results text; false hides it.
	 */
	private void setEmptyVisible(boolean bVisible) {
		if (bVisible) {
			emptyLayout.setVisibility(View.VISIBLE);
			String strInfo = chartResources.getString(R.string.global_none_search);
			emptyTextView.setText(strInfo);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
	}
}

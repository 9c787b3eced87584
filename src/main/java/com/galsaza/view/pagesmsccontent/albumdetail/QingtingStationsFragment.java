/*
 * Shows the stations of one category as a paged list and plays the tapped station.
 * onActivityCreated starts loadStations, which requests either the full station list or a 50-item
 * page for station.id, depending on the category name. loadCallback merges each page into items,
 * drops repeated entries and updates hasMore. Load-more advances page and calls loadStations
 * again, and the loading flag keeps a single request in flight. A tap builds a PlaylistHeader and
 * an AlbumInfo from the item and either starts PlaybackService or, in alarm mode, passes the
 * choice to AlarmMusicSelectActivity; the item menu builds a ShareInfo preset.
 */
package com.galsaza.view.pagesmsccontent.albumdetail;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qingting.StationAdapter;
import com.galsaza.api.qingting.AlbumApi;
import com.galsaza.api.qingting.AppConfig;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.MusicGroup;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qingting.AlbumItem;
import com.galsaza.model.qingting.CategoryItem;
import com.galsaza.model.qingting.QingtingItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.albumdetail2.QingtingSearchFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.app.playlist.util.MetadataBuilder;
import org.teleal.cling.support.app.playlist.util.TextCodec;

/**
 * Paged list of the stations in one category. setStation must be called before the view is
 * created, because initPageViews and loadStations read station.name.
 */
public class QingtingStationsFragment extends QingtingBaseFragment implements Observer {
	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
	private CategoryItem station = null;
	private StationAdapter adapter = null;
	private Handler handler = new Handler();
	/**
	 * Set by loadStations and cleared by either loadCallback outcome. While it is set, further
	 * loadStations calls do nothing.
	 */
	private boolean loading = false;
	/**
	 * Set true by a non-empty page. Set false by an empty page, or when offset does not exceed the
	 * number of items listed.
	 */
	private boolean hasMore = false;
	/**
	 * Page number passed to loadStationPage, starting at 1 and advanced only by onLoadMore.
	 */
	private int page = 1;
	/**
	 * Value reported by the last onLoaded, which is compared with the listed item count to end
	 * paging.
	 */
	private int offset = 0;
	private Resources resources = null;
	/**
	 * All merged pages. It is null until the first answer, and then the first page's list object
	 * itself becomes this field.
	 */
	private List<AlbumItem> items = null;

	public void setStation(CategoryItem item) {
		this.station = item;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is reused across calls and detached from its old parent before it is
		// returned again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_qingting_stations_details, null);
		} else {
			if (rootView.getParent() != null) {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
		}

		initPageViews();
		bindPageListeners();
		finishPageSetup();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts here, after createView, so the adapter and listView already exist when
		// results arrive.
		loadStations();
	}

	@Override
	public void initPageViews() {
		resources = WAApplication.instance.getResources();
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);

		initPageView(rootView);
		titleView.setText(station.name.toUpperCase());

		initContentView(rootView);
		setEmptyText(rootView, StringResources.getString("qingtingfm_NO_Result"));
		setEmptyLayoutShown(false);

		adapter = new StationAdapter(getHostActivity());
		// The adapter receives the alarm-mode flag, so its rows can match the mode.
		adapter.setAlarmMode(isAlarmMode);
		// The adapter must exist before bindPageListeners, which registers the item menu listener on
		// it.
		listView.setAdapter(adapter);
	}

	@Override
	public void bindPageListeners() {

		moreButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				addTrackToTidalPlaylist();
				pullToRefreshLayout.refreshCompleted();
				if (adapter == null) {
					return;
				}

			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				// page advances only while hasMore is true and no request is in flight; otherwise
				// the same page is requested again. The loading flag drops requests while one is
				// still in flight.
				pullToRefreshLayout.loadmoreCompleted();
				if (hasMore && !loading) {
					page++;
				}
				loadStations();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes adapter.getItems() directly, and each item must be a
				// QingtingItem for the conversion to AlbumInfo.
				AlbumItem item = adapter.getItems().get(position);
				AlbumInfo info = QingtingItem.toAlbumInfo((QingtingItem) item);
				org.teleal.cling.support.c.a.b.e.PlaylistHeader didlItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
				didlItem.listName = info.title;
				didlItem.sourceName = "Qingtingfm";
				// The search URL is the item's index followed by LIVE_STATION_SUFFIX, and isRadio
				// marks the header as radio.
				didlItem.searchUrl = item.index + org.teleal.cling.support.c.a.f.SourceNames.LIVE_STATION_SUFFIX;
				didlItem.isRadio = true;
				// In alarm mode nothing plays and the choice goes to the alarm activity. Otherwise
				// playback starts at position 0 of a one-item list, and a progress dialog is shown
				// for 3000 ms.
				if (isAlarmMode) {
					playStation(didlItem, info);
				} else {
					PlaybackService.play(didlItem, Arrays.asList(info), 0);
					showPleaseWait();
				}
			}

		});

		// This must run after initPageViews has created adapter. Menu taps with a null item are
		// ignored.
		adapter.setItemMenuListener(new StationAdapter.ItemMenuListener() {
			@Override
			public void onItemMenu(int pos, AlbumItem item) {
				if (item != null) {
					showItemMenu(item);
				}
			}
		});
	}

	/**
	 * The host activity must be an AlarmMusicSelectActivity. The selection is wrapped as a
	 * KeyValueItem keyed "Qingtingfm", holding the header and the single AlbumInfo and labelled
	 * with the station title.
	 */
	private void playStation(org.teleal.cling.support.c.a.b.e.PlaylistHeader didlItem, AlbumInfo info) {
		MusicGroup musicGroup = new MusicGroup(didlItem, Arrays.asList(info));
		KeyValueItem keyValue = new KeyValueItem("Qingtingfm", musicGroup);
		keyValue.setLabel(info.title);
		((AlarmMusicSelectActivity) getHostActivity()).onMusicItemSelected(keyValue);
	}

	private void showItemMenu(AlbumItem item) {
		AlbumInfo site = QingtingItem.toAlbumInfo((QingtingItem) item);
		// Metadata is built from the same AlbumInfo conversion that item clicks use.
		String metaData = MetadataBuilder.buildMetadata(site, true);
		ShareInfo sinfo = new ShareInfo();
		sinfo.activity = getHostActivity();
		sinfo.anchorView = rootView;
		sinfo.position = 0;
		sinfo.description = "";
		sinfo.name = item.title;
		sinfo.width = 0;
		sinfo.height = 0;
		// item.thumbs must be non-null; the image URL is its "large_thumb" entry.
		sinfo.presetDetail = item.thumbs.get("large_thumb");
		sinfo.imageBitmap = null;
		// The share id is the title followed by ShareInfo.newId(), escaped; the url is the escaped
		// item index.
		sinfo.shareId = TextCodec.escape(item.title + ShareInfo.newId());
		sinfo.url = TextCodec.escape(item.index);
		sinfo.source = "Qingtingfm";
		sinfo.metadata = metaData;
		sinfo.enabled = true;
		addPreset(sinfo);
	}

	@Override
	public void finishPageSetup() {
		loadDeezerOptions();
	}

	private void loadDeezerOptions() {

	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == backButton) {
				// Back pops the back stack through FragmentUtils.popBackStack.
				FragmentUtils.popBackStack(getHostActivity());
			} else if (v == moreButton) {
				QingtingSearchFragment searchFragment = new QingtingSearchFragment();
				FragmentUtils.addFragment(getHostActivity(), R.id.vfrag, searchFragment, true);
				FragmentUtils.attachFragment(getHostActivity(), QingtingStationsFragment.this);
			}
		}
	};

	AlbumApi.AlbumLoadListener<AlbumItem> loadCallback = new AlbumApi.AlbumLoadListener<AlbumItem>() {

		@Override
		public void onLoaded(final int offset, final List<AlbumItem> items) {
			// offset, loading and the load-more indicator are reset at once, before the posted
			// list update. A new load can therefore start while that update is still queued.
			QingtingStationsFragment.this.offset = offset;
			loading = false;
			finishLoadMore();
			WAApplication.instance.showProgress(getHostActivity(), false, null);
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// An empty page sets hasMore to false and shows the empty layout only
						// when no earlier pages are listed.
						if (items != null && items.size() > 0) {
							hasMore = true;
							setEmptyLayoutShown(false);
						} else {
							hasMore = false;
							if (QingtingStationsFragment.this.items == null || QingtingStationsFragment.this.items.size() <= 0) {
								setEmptyLayoutShown(true);
							}
						}

						if (QingtingStationsFragment.this.items == null) {
							QingtingStationsFragment.this.items = items;
						} else {
							if (items != null) {
								QingtingStationsFragment.this.items.addAll(filterNewItems(items));
							}
						}
						// Paging stops when offset is at most the listed count, even after a
						// non-empty page. Example: offset 50 with 50 items listed sets hasMore
						// false, while offset 120 with 50 listed leaves it true.
						if (QingtingStationsFragment.this.offset <= (QingtingStationsFragment.this.items == null ? 0 : QingtingStationsFragment.this.items.size())) {
							hasMore = false;
						}
						// The adapter receives the merged list itself, so later addAll calls
						// change what it holds before notifyDataSetChanged.
						adapter.setItems(QingtingStationsFragment.this.items);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public void onError(Throwable cause) {
			loading = false;
			finishLoadMore();
			WAApplication.instance.showProgress(getHostActivity(), false, null);
			// A failure always shows a toast, but the empty layout appears only when nothing has
			// been listed yet.
			WAApplication.instance.showToast(getHostActivity(), true, resources.getString(R.string.iheart_radio_loadfail));
			if (handler != null) {
				if (items == null || items.size() <= 0) {
					setEmptyLayoutShown(true);
				}
			}
		}
	};

	private void addTrackToTidalPlaylist() {
	}

	/**
	 * The host activity must be a MusicContentPagersActivity. The progress dialog is hidden after
	 * 3000 ms, whatever the playback state.
	 */
	private void showPleaseWait() {
		((MusicContentPagersActivity) getHostActivity()).setProgressVisible(true);
		WAApplication.instance.showProgress(getHostActivity(), true, resources.getString(R.string.pleasewait));
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				WAApplication.instance.showProgress(getHostActivity(), false, null);
			}
		}, 3000);
	}

	/**
	 * Returns without a request while one is in flight. Otherwise it shows progress with a 15000
	 * ms fallback hide and hides the empty layout.
	 */
	private void loadStations() {
		if (!loading) {
			loading = true;
			addTrackToTidalPlaylist();
			WAApplication.instance.showProgress(getHostActivity(), true, resources.getString(R.string.pleasewait));
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					WAApplication.instance.showProgress(getHostActivity(), false, null);
				}
			}, 15000);
			setEmptyLayoutShown(false);
			// A category whose name equals the sourcemanage_qingting_003 string loads the whole
			// station list in one call. Every other category requests page number page, 50 entries
			// at a time, for station.id.
			if (station.name.equals(resources.getString(R.string.sourcemanage_qingting_003))) {
				AlbumApi.loadStations(AppConfig.getInstance().getDevice().ip, loadCallback);
			} else {
				AlbumApi.loadStationPage(AppConfig.getInstance().getDevice().ip, page, 50, station.id, loadCallback);
			}
		}
	}

	// returns the items not yet in the loaded list, matched by index and title
	private List<AlbumItem> filterNewItems(List<AlbumItem> items) {
		// Each incoming item is compared with every listed one, so the cost grows as incoming
		// times listed. this.items must be non-null, which onLoaded ensures before calling.
		// Example: listed {A, B} and incoming {B, C} returns {C}. Repeats inside the incoming page
		// are not compared with each other, so incoming {C, C} returns both.
		AlbumItem item, it;
		int size = items.size();
		List<AlbumItem> list = new ArrayList<AlbumItem>();
		boolean newOne;
		int ssize = this.items.size();
		for (int i = 0; i < size; i++) {
			item = items.get(i);
			newOne = true;
			for (int j = 0; j < ssize; j++) {
				it = this.items.get(j);
				if ((it.index.equals(item.index)) && (it.title.equals(item.title))) {
					newOne = false;
					break;
				}
			}
			if (newOne) {
				list.add(item);
			}
		}
		return list;
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		if (data instanceof FragmentEvent) {
			// On a hide event the adapter is told to redraw its current items through a post, and
			// only when adapter exists.
			if (((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
				if (handler != null) {
					if (adapter != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		}
	}

}

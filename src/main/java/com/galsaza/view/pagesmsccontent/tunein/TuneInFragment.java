/*
 * Top TuneIn browse page: a pull-to-refresh list with a fixed "My Station" header row, followed by
 * sections fetched from the TuneIn root URL. onActivityCreated shows the loading dialog and starts
 * the fetch. stationsCallback posts the result through the handler, copies the children into the
 * adapter and switches the empty layout. Tapping the header opens MyStationFragment, tapping any
 * other row opens a NetRadioFragment for that item's URL, and the more button opens
 * TuneInSearchFragment.
 */
package com.galsaza.view.pagesmsccontent.tunein;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.api.tunein.TuneInApi;
import com.galsaza.app.WAApplication;
import com.galsaza.tunein.browse.ItemType;
import com.galsaza.tunein.browse.MoreClickListener;
import com.galsaza.tunein.browse.TuneBrowseAdapter;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.skin.StringResources;
import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class TuneInFragment extends TuneInBaseFragment {

	Button backButton, moreButton;
	TextView titleView;

	@Override
	public void onDataRefresh() {

	}

    PTRListView listView;
    TuneBrowseAdapter adapter;
    View headerView;
    ImageView coverImage;
    TextView barTitle;
    ImageView barMoreImage;
    /**
     * Kept so a rebuild can remove the old header and so onItemClick can recognise a header tap by
     * identity.
     */
    View headerItem = null;

	@Override
	protected int getContentLayoutId() {
		return R.layout.frag_menu_netradio;
	}

	private Resources resources = null;

	@Override
	public void initPageViews() {
		resources = WAApplication.instance.getResources();
		headerView = pageContentView.findViewById(R.id.vheader);
		listView = (PTRListView) pageContentView.findViewById(R.id.vlist);
		titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
		StringResources.applyTitleStyle(titleView);
		backButton = (Button) pageContentView.findViewById(R.id.vback);
		moreButton = (Button) pageContentView.findViewById(R.id.vmore);

		// initPageViews can run again on the same fragment. The old header is removed first so
		// the list never shows two "My Station" rows.
		if (headerItem != null) {
			listView.getRefreshableView().removeHeaderView(headerItem);
			headerItem = null;
		}

		// Inflated without a parent, so the list gives the row its layout parameters when the
		// header is added.
		headerItem = LayoutInflater.from(getActivity()).inflate(R.layout.item_tune_browse, null);
		coverImage = (ImageView) headerItem.findViewById(R.id.bar_cover);
		barTitle = (TextView) headerItem.findViewById(R.id.bar_title);
		barMoreImage = (ImageView) headerItem.findViewById(R.id.vmore);
		headerItem.setBackgroundResource(R.drawable.select_playing_item_bg);

		coverImage.setImageResource(R.drawable.icon_tunein_my_station);
		barTitle.setText(StringResources.getString("tunein_My_Station"));
		barMoreImage.setVisibility(View.GONE);
		barTitle.setTextColor(ThemeColors.pressedText);

		// Added before setAdapter, because older ListView versions reject header views added after
		// an adapter is set.
		listView.getRefreshableView().addHeaderView(headerItem);
		listView.getRefreshableView().setHeaderDividersEnabled(true);

		adapter = new TuneBrowseAdapter(getActivity());
		// isAlarmMode is inherited, and it decides whether the rows' more buttons are hidden.
		adapter.setMoreHidden(isAlarmMode);
		adapter.setViewType(TuneBrowseAdapter.ViewType.TYPE_MAIN);
		listView.setAdapter(adapter);
		titleView.setText(StringResources.getString("content_TuneIn").toUpperCase());
		moreButton.setVisibility(View.VISIBLE);

		initPageView(pageContentView);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setJustScrolling(true);

		setEmptyText(pageContentView, StringResources.getString("tunein_Nothing"));
		// Hidden until the fetch returns, so an empty message never appears while loading.
		setEmptyLayoutShown(false);
	}

	@Override
	public void bindPageListeners() {
		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TuneInSearchFragment tuneInSearchFragment = new TuneInSearchFragment();
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, tuneInSearchFragment, true);
				FragmentUtils.attachFragment(getActivity(), TuneInFragment.this);
			}
		});
		bindClickListener(backButton);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // This is an identity check against the header inflated in initPageViews. A
                // rebuild replaces headerItem, so the check always targets the current header.
                if (view == headerItem) {
                    MyStationFragment stationFragment = new MyStationFragment();
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, stationFragment, true);
                    FragmentUtils.attachFragment(getActivity(), TuneInFragment.this);
                } else {
                    // Skip the pull-to-refresh header and the "My Station" header
                    ItemType item = adapter.getItems().get(position - 2);
                    NetRadioFragment netRadioFragment = new NetRadioFragment();
                    // The new page receives only the row's title and URL and loads its own content
                    // from that URL.
                    netRadioFragment.setTitle(item.title);
                    netRadioFragment.setUrl(item.url);

                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, netRadioFragment, true);
                    FragmentUtils.attachFragment(getActivity(), TuneInFragment.this);
                }
            }

        });
	}

	@Override
	public void finishPageSetup() {
		applyTheme();
	}

	private void applyTheme() {
		// Only the light theme recolors the header title. Otherwise the pressedText color set in
		// initPageViews stays.
		if (AppFlags.lightMode) {
			barTitle.setTextColor(ThemeColors.accentPrimary);
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {

		super.update(observable, data);

		if (data instanceof SettingEvents.PlayerEvent) {

			onDataRefresh();
		}
	}

	Handler handler = new Handler();

	@Override
	public void onActivityCreated(final Bundle bundle) {

		super.onActivityCreated(bundle);

		setProgressVisible(true);
		// The dialog is closed on both the success path and the error path of stationsCallback.
		WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("tunein_Loading____"));
		// The result arrives through stationsCallback, which must already be assigned by then. The
		// field initializer runs during construction, so it is.
		TuneInApi.fetchSection(MoreClickListener.ROOT_URL, stationsCallback);
	}

    final TuneInApi.SectionListener stationsCallback = new TuneInApi.SectionListener() {
        @Override
        public void onSectionLoaded(String key, final ItemType section) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ends any pull-to-refresh spinner that may be showing when the data
                        // arrives.
                        if (listView.isRefreshing()) {
                            listView.onRefreshComplete();
                        }

                        List<ItemType> lst = new ArrayList<ItemType>();
                        // Copied into a new list so the adapter does not hold section.children
                        // itself.
                        lst.addAll(section.children);

                        // An empty section shows the "tunein_Nothing" text set in initPageViews
                        // in place of the list.
                        if (lst.size() <= 0) {
                            setEmptyLayoutShown(true);
                        } else {
                            setEmptyLayoutShown(false);
                        }

                        adapter.setItems(lst);

                        // The dialog is closed only after the adapter has the new items.
                        WAApplication.instance.showLoading(getActivity(), false, null);
                    }
                });
            }
        }

        @Override
        public void onSectionError(final Throwable error) {
            // On error only the loading dialog is closed. The list, empty layout and any refresh
            // spinner keep their previous state.
            WAApplication.instance.showLoading(getActivity(), false, null);
        }
    };

}

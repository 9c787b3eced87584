/*
 * TuneIn station search page. createView inflates or reuses a single root view, then runs the
 * init, bind and theme steps in that order. Tapping the search box opens a SearchDialog, whose
 * keyword builds a search URL that is fetched into searchCallback. searchCallback either fills the
 * result list or shows the no-result hint. Result taps branch on the item type: "link" opens a
 * NetRadioFragment, "audio" resolves and plays the stream (or passes it to the alarm activity in
 * alarm mode), and anything else opens a section list. A row's more button resolves the item and
 * saves it as a preset.
 */
package com.galsaza.view.pagesmsccontent.tunein;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.galsaza.Creative.R;
import com.galsaza.api.tunein.TuneInApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PopupEvent;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.tunein.browse.ItemType;
import com.galsaza.tunein.browse.MoreClickListener;
import com.galsaza.tunein.browse.TuneBrowseAdapter;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dialog.SearchDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.skin.StringResources;
import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.app.playlist.util.MetadataBuilder;
import org.teleal.cling.support.app.playlist.util.TextCodec;

public class TuneInSearchFragment extends TuneInBaseFragment {

	Button backButton = null;
	TextView titleView = null;
	Button searchButton, moreButton;
	View searchBox = null;
	RelativeLayout headerLayout;
    LinearLayout searchBoxLayout;
	TextView emptyHint = null;
    PTRListView resultList = null;
    private TextView searchMessage;

    /**
     * Despite its name this is the page's whole root view. It survives across createView calls and
     * is reused.
     */
    View headerView;
	SearchDialog searchPopup;

    TuneBrowseAdapter searchAdapter;
	private Resources resources = null;

	@Override
	public void onDataRefresh() {

	}

	@Override
	public View createView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Inflated once. Later calls detach the kept view from its old parent, because a view that
		// still has a parent cannot be added to a new container.
		if (headerView == null) {
			headerView = inflater.inflate(R.layout.frag_menu_radiotune_search, container, false);
		} else {
			ViewGroup group = (ViewGroup) headerView.getParent();
			if (group != null)
				group.removeView(headerView);
		}

		// Order matters: bindPageListeners and finishPageSetup use the views and searchPopup that
		// initPageViews sets up.
		initPageViews();

		bindPageListeners();

		finishPageSetup();

		return headerView;
	}

	@Override
	public void initPageViews() {
		resources = WAApplication.instance.getResources();
		headerLayout = (RelativeLayout) headerView.findViewById(R.id.vheader);
		searchBoxLayout = (LinearLayout) headerView.findViewById(R.id.vsearch_headerbox);
		backButton = (Button) headerView.findViewById(R.id.vback);
		searchBox = headerView.findViewById(R.id.vsearch_box);
		searchButton = (Button) headerView.findViewById(R.id.vearch_btn);
		titleView = (TextView) headerView.findViewById(R.id.vtitle);
		StringResources.applyTitleStyle(titleView);
		emptyHint = (TextView) headerView.findViewById(R.id.vemptyHint);
		emptyHint.setVisibility(View.GONE);
		emptyHint.setText(StringResources.getString("tunein_NO_Result"));
		moreButton = (Button) headerView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.GONE);
		initPageView(headerView);

		titleView.setText((StringResources.getString("tunein_tunein") + StringResources.getString("tunein__search")).toUpperCase());
		// A new dialog is created on each initPageViews, and onDestroyView dismisses the current
		// one.
		searchPopup = new SearchDialog(getActivity(), "tunein_search");

		resultList = (PTRListView) headerView.findViewById(R.id.vlist);
		// The list stays hidden and searchMessage stays visible until the first search.
		resultList.setVisibility(View.GONE);

		searchMessage = (TextView) headerView.findViewById(R.id.vsearch_msg);
		searchMessage.setText(StringResources.getString("tunein_Find_") + StringResources.getString("tunein__your_favorite_station_n"));

		searchButton.setText(StringResources.getString("content_Search"));

		searchAdapter = new TuneBrowseAdapter(getActivity());
		searchAdapter.setMoreHidden(isAlarmMode);
		searchAdapter.setViewType(TuneBrowseAdapter.ViewType.TYPE_TUNE_SEARCH);

		resultList.setAdapter(searchAdapter);
	}

	@Override
	public void bindPageListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentUtils.popBackStack(getActivity());
			}
		});
        searchBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	searchPopup.showAt(v);
                // attachFragment here is paired with the detachActivity call in the dialog's
                // dismiss listener.
                FragmentUtils.attachFragment(getActivity(), TuneInSearchFragment.this);
            }
        });

		searchPopup.setListener(new SearchDialog.Listener()
		{
			@Override
			public void onSearch(PopupEvent event) {
				// Every search goes through searchStations, which ignores an empty keyword.
				searchStations(event.keyword);
			}
        });

		searchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss()
            {
            	FragmentUtils.detachActivity(getActivity());
            }
        });

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Skip the pull-to-refresh header
                ItemType item = searchAdapter.getItems().get(position - 1);
                // A null type gets the same handling as an unrecognised one and opens a section
                // list.
                if (item.type != null) {
                    if (item.type.equals("link")) {
                        openLinkStation(item);
                    } else if (item.type.equals("audio")) {
                        playStation(item);
                    } else {
                        openSectionList(item);
                    }
                } else {
                    openSectionList(item);
                }
            }
        });
		searchAdapter.setMoreClickListener(new TuneBrowseAdapter.MoreClickListener() {
			@Override
			public void onMoreClick(int position, List<ItemType> list) {
				resolveAndPlay(list.get(position));
			}
		});
	}

    private void openLinkStation(ItemType item) {
		NetRadioFragment netRadioFragment = new NetRadioFragment();
		netRadioFragment.setTitle(item.title);
		netRadioFragment.setUrl(item.url);

		FragmentUtils.addFragment(getActivity(), R.id.vfrag, netRadioFragment, true);
	}

    private void openSectionList(ItemType item) {
		// When the item has no URL, the title is passed as the URL. For example, url "" with title
		// "Jazz" gives setUrl("Jazz").
		String sectionUrl = item.url;
		if (sectionUrl == null || sectionUrl.length() == 0) {
			sectionUrl = item.title;
		}

		NetRadioFragment netRadioFragment = new NetRadioFragment();
		netRadioFragment.setMode("show sections");

		List<ItemType> lstSections = new ArrayList<ItemType>();
		// The item's children are passed to the new page as its sections, in "show sections" mode.
		lstSections.addAll(item.children);

		netRadioFragment.setSections(lstSections);
		netRadioFragment.setTitle(item.title);
		netRadioFragment.setUrl(sectionUrl);

		FragmentUtils.addFragment(getActivity(), R.id.vfrag, netRadioFragment, true);
	}

    private void playStation(final ItemType item) {
        TuneInApi.resolveItem(item, new TuneInApi.ItemListener() {
            @Override
            public void onItemResolved(String link, AlbumInfo album) {
                List<AlbumInfo> trackList = new ArrayList<AlbumInfo>();
                album.sourceType = "TuneIn";
                // trim() is called directly, so the resolved album must have a non-null artist. A
                // blank artist becomes "TuneIn" for both artist and creator.
                if (album.artist.trim().length() == 0) {
                    album.artist = "TuneIn";
                    album.creator = "TuneIn";
                }
                trackList.add(album);
                PlaylistHeader viewItem = new PlaylistHeader();
                viewItem.listName = album.title;
                viewItem.sourceName = "TuneIn";
                // The item's URL is carried as searchUrl, and playInAlarm forwards it as the
                // selection's subtitle.
                viewItem.searchUrl = item.url;
                viewItem.isRadio = true;
                // In alarm mode the stream is handed to the alarm picker and not played, so the
                // page views do not switch.
                if (isAlarmMode) {
                    playInAlarm(viewItem, trackList);
                } else {
                    PlaybackService.play(viewItem, trackList, 0, new Object[0]);
                    showAlbum();
                    hidePagerContent();
                }
            }
        });
    }

    private void playInAlarm(PlaylistHeader item, List<AlbumInfo> items) {
		// The cast below requires the page to be hosted by AlarmMusicSelectActivity whenever alarm
		// mode is on. Otherwise it throws ClassCastException.
		KeyValueItem selectedItem = new KeyValueItem("TuneIn", items);
		selectedItem.setLabel(item.listName);
		selectedItem.setSubtitle(item.searchUrl);
		((AlarmMusicSelectActivity)getActivity()).onMusicItemSelected(selectedItem);
	}

    private void resolveAndPlay(final ItemType item) {
        TuneInApi.resolveItem(item, new TuneInApi.ItemListener() {
            @Override
            public void onItemResolved(String link, AlbumInfo album) {
                // The base record is built from the search item. Only playUri and the album art
                // are taken from the resolved album.
                AlbumInfo albumInfo = TuneInApi.toAlbumInfo(item);
                albumInfo.creator = "TuneIn";
                albumInfo.artist = albumInfo.creator;
                // The chained assignments make creator, artist and album all "TuneIn".
                albumInfo.album = albumInfo.artist;
                albumInfo.playUri = album.playUri;
                albumInfo.sourceType = "TuneIn";
                // Built after the fields above are set, so the metadata reflects the overwritten
                // values.
                String metadata = MetadataBuilder.buildMetadata(albumInfo, true);
                ShareInfo info = new ShareInfo();
                info.activity = getActivity();
                // The page root is used as the anchor view for the preset UI.
                info.anchorView = headerView;
                info.duration = 0L;
                info.subtitle = "";
                info.title = item.title;
                info.position = 0;
                info.count = 0;
                info.presetDetail = album.albumArtUri;
                info.extra = null;
                info.name = TextCodec.escape(item.title);
                info.source = "TuneIn";
                // Name and url are escaped with TextCodec, while title and presetDetail are passed
                // raw.
                info.url = TextCodec.escape(album.playUri);
                info.metadata = metadata;
                info.enabled = true;
                savePreset(info);
            }
        });
    }

	@Override
	public void finishPageSetup() {
		applyTheme();
	}

	/**
	 * Load and apply theme-based colors for TuneIn Search screen
	 */
	private void applyTheme() {
		// Header background
		searchBoxLayout.setBackgroundColor(ThemeColors.headerBackground);

		// Empty hint text color
		emptyHint.setTextColor(ThemeColors.pressedText);

		// Search message text color
		searchMessage.setTextColor(ThemeColors.pressedText);

		// Search icon tinting
		Drawable icon = StringResources.getDrawable(WAApplication.instance, 0, "icon_available_search_an");
		// Accent mode tints the search icon with the accent color. Otherwise the icon is tinted
		// inactive gray.
		int tintColor = AppFlags.accentMode ? ThemeColors.accentPrimary : ThemeColors.inactiveGray;
		Drawable tintedIcon = StringResources.tintDrawable(WAApplication.instance, icon, tintColor);
		// When no tinted drawable comes back, the message is left without an icon rather than
		// given a null drawable.
		if (tintedIcon != null) {
			tintedIcon.setBounds(0, 0, tintedIcon.getMinimumWidth(), tintedIcon.getMinimumHeight());
			searchMessage.setCompoundDrawables(null, tintedIcon, null, null);
		}
	}

	@Override
	public void onDestroyView() {
		// The popup is dismissed before the view goes away so it is not left showing over a
		// destroyed page.
		if (searchPopup != null) {
			searchPopup.dismiss();
		}
		super.onDestroyView();
	}

	Handler handler = new Handler();

	void searchStations(String query) {
		// A null or empty query returns at once, and the dialog stays open.
		if (!TextUtils.isEmpty(query)) {
			// Uri.encode escapes the keyword. For example, "jazz fm" becomes "jazz%20fm" before
			// the partner id is appended.
			String searchUri = MoreClickListener.SEARCH_URL + Uri.encode(query) + "&partnerId=" + MoreClickListener.PARTNER_ID;
            // Dismissing the dialog also fires its dismiss listener, which calls detachActivity.
            searchPopup.dismiss();
            searchMessage.setVisibility(View.GONE);
            // The list is shown before the results arrive, and searchCallback hides it again if
            // nothing is found.
            resultList.setVisibility(View.VISIBLE);
			WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("tunein_Loading____"));
            TuneInApi.fetchSection(searchUri, searchCallback);
		}
	}

	final TuneInApi.SectionListener searchCallback = new TuneInApi.SectionListener() {
		@Override
		public void onSectionLoaded(String link, final ItemType section) {

			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
                        if (resultList.isRefreshing()) {
                            resultList.onRefreshComplete();
                        }
						// Copied into a new list so the adapter does not hold section.children
						// itself.
						List<ItemType> lst = new ArrayList<ItemType>();
						lst.addAll(section.children);

						// Exactly one of the hint and the list is visible after each result,
						// depending on whether the copied list is empty.
						if (lst.size() <= 0) {
							emptyHint.setVisibility(View.VISIBLE);
                            resultList.setVisibility(View.GONE);
						} else {
                            emptyHint.setVisibility(View.GONE);
							resultList.setVisibility(View.VISIBLE);
						}

                        searchAdapter.setItems(lst);
                        WAApplication.instance.showLoading(getActivity(), false, null);
					}
				});
			}
		}

		@Override
		public void onSectionError(Throwable error) {
            // An error gives the same view state as an empty result: the hint is shown and the
            // list is hidden.
            emptyHint.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
            WAApplication.instance.showLoading(getActivity(), false, null);

		}
	};

}

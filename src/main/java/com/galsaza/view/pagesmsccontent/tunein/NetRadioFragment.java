/*
 * Shows one level of the TuneIn browse tree as a list and reacts to taps on its rows. The owner
 * sets title, url, mode and, for groups, sections before the views are built, since initPageViews
 * reads them. initPageViews then either shows the given sections directly or calls load, which
 * fetches the url's section and flattens its groups into one list of rows. Tapping an audio row
 * resolves it in play, which either starts it on the speaker or hands it to the alarm screen.
 * Tapping any other row stacks a new page of this class on top.
 */
package com.galsaza.view.pagesmsccontent.tunein;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.galsaza.Creative.R;
import com.galsaza.api.tunein.TuneInApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.tunein.browse.ItemType;
import com.galsaza.tunein.browse.TuneBrowseAdapter;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.skin.StringResources;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

/**
 * A TuneIn page below the root: the rows of a link's page (fetched from its url), or, in mode
 * "show sections", the rows a group already holds. Links and groups open further pages, audio
 * rows play on the speaker (or go back to the alarm in alarm mode).
 */
public class NetRadioFragment extends TuneInBaseFragment {

    /**
     * The defaults are empty strings, so initPageViews can upper-case the title, and an empty mode
     * means the url gets fetched.
     */
    private String title = "";
    private String url = "";
    private String mode = "";
    /**
     * The rows a parent page hands over for a group; they are read only when mode is "show
     * sections".
     */
    private List<ItemType> sections = null;

    private PTRListView listView;
    private TuneBrowseAdapter adapter;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setSections(List<ItemType> sections) {
        this.sections = sections;
    }

    @Override
    public void onDataRefresh() {
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_menu_netradio;
    }

    @Override
    public void initPageViews() {
        ((TextView) pageContentView.findViewById(R.id.vtitle)).setText(title.toUpperCase());
        pageContentView.findViewById(R.id.vmore).setVisibility(View.GONE);
        listView = (PTRListView) pageContentView.findViewById(R.id.vlist);
        adapter = new TuneBrowseAdapter(getActivity());
        adapter.setMoreHidden(true);
        adapter.setViewType(TuneBrowseAdapter.ViewType.TYPE_LINKS);
        listView.setAdapter(adapter);
        initPageView(pageContentView);
        setEmptyText(pageContentView, StringResources.getString("tunein_Nothing"));
        setEmptyLayoutShown(false);
        // A group's rows are already known, so nothing is fetched. Any other page loads its url,
        // and only while the adapter has no items yet.
        if ("show sections".equals(mode) && sections != null) {
            adapter.setItems(sections);
        } else if (adapter.getItems() == null) {
            load();
        }
    }

    @Override
    public void bindPageListeners() {
        ((Button) pageContentView.findViewById(R.id.vback)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The PTRListView's list carries a header row, so the click position is shifted by
                // the header count: the first real row arrives as position 1 and maps to index 0.
                ItemType item = adapter.getItems().get(position - listView.getRefreshableView().getHeaderViewsCount());
                if ("audio".equals(item.type)) {
                    play(item);
                } else {
                    NetRadioFragment page = new NetRadioFragment();
                    page.setTitle(item.title);
                    page.setUrl(item.url);
                    // A link's page fetches its own url. Any other non-audio row, including a
                    // group with no type, opens with a copy of its children and fetches nothing.
                    if (!"link".equals(item.type)) {
                        page.setMode("show sections");
                        page.setSections(new ArrayList<ItemType>(item.children));
                    }
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, page, true);
                }
            }
        });
    }

    private void load() {
        WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("tunein_Loading____"));
        TuneInApi.fetchSection(url, new TuneInApi.SectionListener() {
            @Override
            public void onSectionLoaded(String key, ItemType section) {
                // a page of groups shows the rows of its groups; a plain page its rows
                List<ItemType> rows = new ArrayList<ItemType>();
                // Flattens one level only. A child with no type and at least one child is a group
                // and is replaced by its children, so [group(a1, a2), link b] becomes [a1, a2, b].
                // A typeless child with no children stays as a row.
                for (ItemType child : section.children) {
                    if (child.type == null && !child.children.isEmpty()) {
                        rows.addAll(child.children);
                    } else {
                        rows.add(child);
                    }
                }
                // An empty result shows the "Nothing" text set in initPageViews. Both callbacks
                // end by hiding the loading indicator shown above.
                setEmptyLayoutShown(rows.isEmpty());
                adapter.setItems(rows);
                WAApplication.instance.showLoading(getActivity(), false, null);
            }

            @Override
            public void onSectionError(Throwable error) {
                setEmptyLayoutShown(true);
                WAApplication.instance.showLoading(getActivity(), false, null);
            }
        });
    }

    private void play(final ItemType item) {
        TuneInApi.resolveItem(item, new TuneInApi.ItemListener() {
            @Override
            public void onItemResolved(String link, AlbumInfo album) {
                // A blank artist is replaced with the source name, so the player shows that
                // instead of an empty line.
                album.sourceType = "TuneIn";
                if (album.artist.trim().length() == 0) {
                    album.artist = "TuneIn";
                    album.creator = "TuneIn";
                }
                // The station plays as a one-entry radio playlist, and the header's search url
                // keeps the browse url the row came from.
                List<AlbumInfo> trackList = new ArrayList<AlbumInfo>();
                trackList.add(album);
                PlaylistHeader header = new PlaylistHeader();
                header.listName = album.title;
                header.sourceName = "TuneIn";
                header.searchUrl = item.url;
                header.isRadio = true;
                // In alarm mode the hosting activity must be an AlarmMusicSelectActivity; the
                // choice is sent back to it instead of being played.
                if (isAlarmMode) {
                    KeyValueItem selected = new KeyValueItem("TuneIn", trackList);
                    selected.setLabel(header.listName);
                    selected.setSubtitle(header.searchUrl);
                    ((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(selected);
                } else {
                    PlaybackService.play(header, trackList, 0);
                    showAlbum();
                    hidePagerContent();
                }
            }
        });
    }
}

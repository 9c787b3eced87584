/*
 * Builds a three-tab page for tracks, albums and artists, where picking a tab swaps a child
 * fragment into R.id.container and updates the title and tab highlight. Callers pass an artist
 * through setDetail and an album list through setAlbumList before the view is created. createView
 * then runs initPageViews, bindPageListeners and finishPageSetup once. Child fragments are created
 * lazily on the first selection of their tab and cached in fields, so they receive the detail and
 * albums present at that moment. One tinted tab drawable is shared and moved to whichever radio
 * button is current, while the back button pops the back stack and the more button opens a search
 * fragment.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.ArtistInfo;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.util.List;

public class RhapsodyPopularFragment extends RhapsodyBaseFragment {

    private RadioGroup tabGroup;
    private RadioButton tracksRadio;
    private RadioButton albumsRadio;
    private RadioButton artistsRadio;
    private TextView tagNameView;
    private TextView titleView;
    private Button backButton;
    private Button moreButton;

    private RhapsodyTracksFragment tracksFragment;
    private AlbumsFragment albumsFragment;
    private RhapsodyArtistGridFragment artistsFragment;
    /**
     * Optional; while null, the tag label stays hidden and no child fragment is given an artist.
     */
    private ArtistInfo detail = null;

    /**
     * Must be called before createView, because initPageViews reads it once for the tag label;
     * child fragments already created keep the value they were given.
     */
    public void setDetail(ArtistInfo detail) {
        this.detail = detail;
    }

    private List<AlbumItem> albumList = null;

    /**
     * Read only when the albums fragment is first created on selecting the second tab, so a list
     * set after that point is not passed on.
     */
    public void setAlbumList(List<AlbumItem> list) {
        this.albumList = list;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and wires the page only on the first call; later calls return the same view, so
        // the listeners and child fragments are not built twice. The order matters: initPageViews
        // binds the views that bindPageListeners attaches listeners to, and finishPageSetup needs the
        // radio buttons already bound.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_popular, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return rootView;
    }

    @Override
    public void initPageViews() {
        tagNameView = (TextView) rootView.findViewById(R.id.vtxt_tag_name);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        // The title starts on the tracks label to match the tab shown first by finishPageSetup.
        titleView.setText(StringResources.getString(WAApplication.instance,0,"napster_Tracks").toUpperCase());
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);

        tabGroup = (RadioGroup) rootView.findViewById(R.id.rg_tab);
        tracksRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
        albumsRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
        artistsRadio = (RadioButton) rootView.findViewById(R.id.radio_three);
        tracksRadio.setText(StringResources.getString(WAApplication.instance,0,"napster_Tracks"));
        albumsRadio.setText(StringResources.getString(WAApplication.instance, 0,"napster_Albums"));
        artistsRadio.setText(StringResources.getString(WAApplication.instance,0, "napster_Artists"));
        if (detail != null) {
            tagNameView.setVisibility(View.VISIBLE);
            tagNameView.setText(detail.name);
        }
    }

    @Override
    public void bindPageListeners() {
        // Each branch maps a radio id to a tab index for the highlight, sets the upper-case title,
        // creates and caches the child fragment on first use, and swaps it into the container. An
        // id that matches none of the three buttons changes nothing.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_one) {
                    updateTabBackground(0);
                    titleView.setText(StringResources.getString(WAApplication.instance, 0,"napster_Tracks").toUpperCase());
                    // Usually already created by finishPageSetup, so reselecting the first tab
                    // reuses that instance.
                    if (tracksFragment == null) {
                        tracksFragment = new RhapsodyTracksFragment();
                        if (detail != null)
                            tracksFragment.setCategory(detail);
                    }


                    FragmentUtils.replaceFragment(getActivity(), R.id.container,
                            tracksFragment, false);
                } else if (checkedId == R.id.radio_two) {
                    updateTabBackground(1);
                    titleView.setText(StringResources.getString(WAApplication.instance,0,"napster_Albums").toUpperCase());
                    if (albumsFragment == null) {
                        albumsFragment = new AlbumsFragment();
                        if (detail != null)
                            albumsFragment.setArtist(detail);
                        if (albumList != null)
                            albumsFragment.setAlbums(albumList);
                    }

                    FragmentUtils.replaceFragment(getActivity(), R.id.container,
                            albumsFragment, false);
                } else if (checkedId == R.id.radio_three) {
                    updateTabBackground(2);
                    titleView.setText(StringResources.getString(WAApplication.instance,0,"napster_Artists").toUpperCase());
                    if (artistsFragment == null) {
                        artistsFragment = new RhapsodyArtistGridFragment();
                        if (detail != null)
                            artistsFragment.setArtistPage(detail);
                    }

                    FragmentUtils.replaceFragment(getActivity(), R.id.container,
                            artistsFragment, false);
                }
            }
        });

        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
    }

    /**
     * Assigned by the field initializer at construction, so it is set before bindPageListeners
     * attaches it to both buttons. The more branch passes true to replaceFragment, where tab
     * switches pass false.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == backButton) {
                FragmentUtils.popBackStack(getActivity());
            } else if (v == moreButton) {
                RhapsodySearchFragment frag = new RhapsodySearchFragment();
                replaceFragment(getActivity(), R.id.vfrag, frag, true);

            }
        }
    };


    @Override
    public void finishPageSetup() {
        initTabs();
        // Always creates a fresh tracks fragment here, replacing any cached one. It shows the
        // first tab directly without going through the check listener, so the highlight comes from
        // updateTabBackground(0) in initTabs.
        tracksFragment = new RhapsodyTracksFragment();
        if (detail != null)
            tracksFragment.setCategory(detail);
        FragmentUtils.replaceFragment(getActivity(), R.id.container,
                tracksFragment, false);
    }

    private void initTabs() {
        setTabTextColors();
        updateTabBackground(0);
    }


    /**
     * Each button gets a color state list built from the inactive gray and active accent theme
     * colors.
     */
    private void setTabTextColors() {


        tracksRadio.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray,
                ThemeColors.activeAccent));
        albumsRadio.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray,
                ThemeColors.activeAccent));
        artistsRadio.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray,
                ThemeColors.activeAccent));
    }

    /**
     * Wrapped and tinted once, on the first highlight, then reused for every later tab change.
     */
    Drawable tabBackground = null;

    private void updateTabBackground(int i) {
        if (tabBackground == null) {
            tabBackground = StringResources.wrapDrawable(WAApplication.instance.getResources()
                    .getDrawable(R.drawable.select_rhapsody_tab));
            tabBackground = StringResources.tintDrawable(tabBackground, ThemeColors.accentPrimary);
        }
        // Clearing all three first keeps the highlight on one tab at most. For example,
        // updateTabBackground(1) leaves tracks and artists blank and gives albums the drawable,
        // and an index outside 0 to 2 leaves every tab blank.
        tracksRadio.setBackground(null);
        albumsRadio.setBackground(null);
        artistsRadio.setBackground(null);

        // If the wrap or tint step yields no drawable, all tabs stay blank.
        if (tabBackground != null) {

            if (i == 0) {
                tracksRadio
                        .setBackground(tabBackground);
            } else if (1 == i) {
                albumsRadio
                        .setBackground(tabBackground);
            } else if (2 == i) {
                artistsRadio
                        .setBackground(tabBackground);
            }


        }
    }
}

/*
 * Shows the phone's local music as five tabs: genre, album, artist, song and folder. All tab
 * fragments share one container, and each is created only when its tab is first selected.
 * onCreateView runs initPageViews, bindPageListeners and finishPageSetup in that order. The tab
 * listener keeps one visible fragment by showing or hiding the already created ones with
 * switchFragment. The header's back button pops the back stack. Its search button adds a search
 * fragment in a separate container, and finishPageSetup gives that button a tinted icon.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageSimpleFragment;
import com.galsaza.view.pagesmsccontent.mymusic.search.LocalMusicSearchFragment;
import app.core.ThemeColors;

public class LocalPhoneFragment extends PresetPageSimpleFragment {

    private Button backButton;

    private TextView titleView;

    private Button moreButton;

    private RadioGroup tabGroup;

    private RadioButton genreTab;

    private RadioButton albumTab;

    private RadioButton artistTab;

    private RadioButton songTab;

    private RadioButton folderTab;

    /**
     * The five tab fragment fields stay null until their tab is first visited. The tab listener
     * treats null as "not yet added", so a field must not be set without also adding its fragment.
     */
    private GenreFragment genreFragment = null;

    private LocalAlbumFragment albumFragment = null;

    private LocalArtistFragment artistFragment = null;

    private SongListFragment2 songFragment = null;

    private FolderListFragment folderFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView is not declared here, so it is a field inherited from
        // PresetPageSimpleFragment. The shown overrides read it, so it must be assigned before
        // they run.
        contentView = inflater.inflate(R.layout.frag_local_phone_creative, null);
        // initPageViews must precede bindPageListeners, because the listeners attach to views looked
        // up there.
        initPageViews();
        bindPageListeners();
        // finishPageSetup runs last because it styles the header and the moreButton found during
        // initPageViews.
        finishPageSetup();
        return contentView;
    }

    @Override
    public void initPageViews() {
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        titleView.setText(getResources().getString(R.string.my_music_phone));
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        // The visible button opens local music search, and finishPageSetup gives it a tinted icon.
        moreButton.setVisibility(View.VISIBLE);
        initPageView(contentView);

        tabGroup = (RadioGroup) contentView.findViewById(R.id.radiogroup);
        genreTab = (RadioButton) contentView.findViewById(R.id.tab_genre);
        albumTab = (RadioButton) contentView.findViewById(R.id.tab_album);
        artistTab = (RadioButton) contentView.findViewById(R.id.tab_artist);
        songTab = (RadioButton) contentView.findViewById(R.id.tab_song);
        folderTab = (RadioButton) contentView.findViewById(R.id.tab_folder);

        // Tab labels come from StringResources by key rather than from R.string, unlike the page
        // title.
        genreTab.setText(StringResources.getString("content_Genre"));
        albumTab.setText(StringResources.getString("mymusic_Album"));
        artistTab.setText(StringResources.getString("mymusic_Artist"));
        songTab.setText(StringResources.getString("content_Song"));
        folderTab.setText(StringResources.getString("search_Folder"));

        // This is checked before bindPageListeners installs the listener, so onCheckedChanged does
        // not fire here, and the genre fragment is added directly below.
        genreTab.setChecked(true);

        // Assigning genreFragment here means that returning to the genre tab later takes the
        // listener's show branch instead of adding a second genre fragment.
        genreFragment = new GenreFragment();
        FragmentUtils.addFragment(getActivity(), R.id.local_container, genreFragment, false);
    }

    // Updates one tab's fragment according to whether its tab is selected
    public void switchFragment(FragmentActivity activity, Fragment fragment, boolean showed) {
        // A null fragment makes this a no-op, so callers can pass tabs that were never visited.
        // Each call commits its own transaction, so one tab change commits up to five separate
        // transactions.
        if (activity != null && fragment != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (transaction != null) {
                    if (showed) {
                        transaction.show(fragment);
                    } else {
                        transaction.hide(fragment);
                    }
                    transaction.commit();
                }
            }
        }
    }

    @Override
    public void bindPageListeners() {
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // On a tab's first visit its fragment is created and added, and the other four are
                // hidden. On later visits switchFragment gets true for that tab and false for the
                // other four.
                if (checkedId == R.id.tab_genre) {
                    // Unlike the other tabs' first-visit branches, this add branch hides no other
                    // fragment.
                    if (null == genreFragment) {
                        genreFragment = new GenreFragment();
                        FragmentUtils.addFragment(getActivity(), R.id.local_container, genreFragment, false);
                    } else {
                        switchFragment(getActivity(), genreFragment, true);
                        switchFragment(getActivity(), albumFragment, false);
                        switchFragment(getActivity(), artistFragment, false);
                        switchFragment(getActivity(), songFragment, false);
                        switchFragment(getActivity(), folderFragment, false);
                    }
                } else if (checkedId == R.id.tab_album) {
                    // For example, after startup only genre exists. Tapping album creates and adds
                    // albumFragment, hides genre, and skips artist, song and folder because they
                    // are still null.
                    if (null == albumFragment) {
                        albumFragment = new LocalAlbumFragment();
                        FragmentUtils.addFragment(getActivity(), R.id.local_container, albumFragment, false);
                        switchFragment(getActivity(), genreFragment, false);
                        switchFragment(getActivity(), artistFragment, false);
                        switchFragment(getActivity(), songFragment, false);
                        switchFragment(getActivity(), folderFragment, false);
                    } else {
                        switchFragment(getActivity(), albumFragment, true);
                        switchFragment(getActivity(), genreFragment, false);
                        switchFragment(getActivity(), artistFragment, false);
                        switchFragment(getActivity(), songFragment, false);
                        switchFragment(getActivity(), folderFragment, false);
                    }
                } else if (checkedId == R.id.tab_artist) {
                    // The artist branch follows the same pattern: it adds the fragment on the
                    // first visit and shows it again later, hiding the other four in both cases.
                    if (null == artistFragment) {
                        artistFragment = new LocalArtistFragment();
                        FragmentUtils.addFragment(getActivity(), R.id.local_container, artistFragment, false);
                        switchFragment(getActivity(), genreFragment, false);
                        switchFragment(getActivity(), albumFragment, false);
                        switchFragment(getActivity(), songFragment, false);
                        switchFragment(getActivity(), folderFragment, false);
                    } else {
                        switchFragment(getActivity(), artistFragment, true);
                        switchFragment(getActivity(), genreFragment, false);
                        switchFragment(getActivity(), albumFragment, false);
                        switchFragment(getActivity(), songFragment, false);
                        switchFragment(getActivity(), folderFragment, false);
                    }
                } else if (checkedId == R.id.tab_song) {
                    // Song and folder differ only in the fragment class they create and the order
                    // in which the others are hidden. That order does not matter, because each
                    // hide is a separate transaction.
                    if (null == songFragment) {
                        songFragment = new SongListFragment2();
                        FragmentUtils.addFragment(getActivity(), R.id.local_container, songFragment, false);
                        switchFragment(getActivity(), genreFragment, false);
                        switchFragment(getActivity(), artistFragment, false);
                        switchFragment(getActivity(), albumFragment, false);
                        switchFragment(getActivity(), folderFragment, false);
                    } else {
                        switchFragment(getActivity(), songFragment, true);
                        switchFragment(getActivity(), genreFragment, false);
                        switchFragment(getActivity(), artistFragment, false);
                        switchFragment(getActivity(), albumFragment, false);
                        switchFragment(getActivity(), folderFragment, false);
                    }
                } else if (checkedId == R.id.tab_folder) {
                    if (null == folderFragment) {
                        folderFragment = new FolderListFragment();
                        FragmentUtils.addFragment(getActivity(), R.id.local_container, folderFragment, false);
                        switchFragment(getActivity(), genreFragment, false);
                        switchFragment(getActivity(), songFragment, false);
                        switchFragment(getActivity(), artistFragment, false);
                        switchFragment(getActivity(), albumFragment, false);
                    } else {
                        switchFragment(getActivity(), folderFragment, true);
                        switchFragment(getActivity(), genreFragment, false);
                        switchFragment(getActivity(), songFragment, false);
                        switchFragment(getActivity(), artistFragment, false);
                        switchFragment(getActivity(), albumFragment, false);
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back pops the activity's fragment back stack instead of finishing the activity,
                // as this page is itself a fragment on that stack.
                FragmentUtils.popBackStack(getActivity());
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalMusicSearchFragment localMusicSearchFragment = new LocalMusicSearchFragment();
                // The search fragment goes into R.id.vfrag, a different container from the tabs'
                // local_container, so it covers the whole page. The last argument differs from the
                // tabs' false.
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, localMusicSearchFragment, true);
            }
        });
    }

    @Override
    public void finishPageSetup() {
        View header = contentView.findViewById(R.id.vheader);
        header.setBackgroundColor(getResources().getColor(R.color.color_25252F));

        // The drawable is wrapped before it is tinted, so setTintList works on a wrapped copy. The
        // two theme colors become the states of the color list.
        Drawable moreDrawable = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_search));
        ColorStateList colorStateList = StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted);
        // If either the color list or the drawable is null, the button keeps the background from
        // its layout.
        if (null != colorStateList && null != moreDrawable) {
            DrawableCompat.setTintList(moreDrawable, colorStateList);
            moreButton.setBackground(moreDrawable);
        }
    }
}

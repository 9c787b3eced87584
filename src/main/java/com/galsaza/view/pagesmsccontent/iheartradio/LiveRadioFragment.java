/*
 * Shows podcast genres in a drop-down and lists the podcasts of the chosen genre in a grid,
 * opening a detail page when one is tapped. createView inflates the layout once and runs
 * initPageViews, bindPageListeners and finishPageSetup in that order. initPageViews ends by
 * calling loadGenres, which uses the cached genre list or fetches it through ChannelsLoadCallback.
 * Either path reaches showCategories and then selectCategory, which records selectedIndex and
 * requests that genre's podcasts. SongsLoadCallback fills the shared adapter only when the reply's
 * genre id still matches selectedIndex, so a later selection wins over earlier ones.
 */
package com.galsaza.view.pagesmsccontent.iheartradio;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRGridView;
import com.galsaza.Creative.R;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.adapter.iheartradio.BaseListAdapter;
import com.galsaza.adapter.media.SongListAdapter2;
import com.galsaza.app.WAApplication;
import com.galsaza.model.iheartradio.data.RadioCategory;
import com.galsaza.model.iheartradio.items.Song;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.combobox.CategoryPopup;

import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class LiveRadioFragment extends IHeartContentFragment {
    View header,foregroundMask;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleText = null;

    private RelativeLayout pullDownLayout = null;
    private TextView typeText = null;
    private ImageView arrowImage = null;
    private CategoryPopup categoryPopup = null;
    private RelativeLayout contentLayout = null;

    /**
     * Genre names shown in the popup and the label, built from categories by toNameList; null
     * until genres have loaded.
     */
    private List<String> categoryNames = null;
    private List<RadioCategory> categories = null;
    private List<Song> songs = null;

    /**
     * Index into categories of the genre whose podcasts are shown or being loaded.
     * SongsLoadCallback compares reply ids against it, so it must be set before each request is
     * sent.
     */
    private int selectedIndex;


    private SongListAdapter2 songAdapter = null;

    /**
     * These callbacks and the listener are created on first use and then reused for every later
     * request or bind.
     */
    ChannelsLoadCallback channelsCallback = null;
    SongsLoadCallback songsCallback = null;
    SongSelectListener songSelectListener = null;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and wired only on the first call; later calls return the same
        // view with its adapter, popup and selection intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_niheartradio_liveradio, null);

            initPageViews();
            bindPageListeners();

            this.finishPageSetup();
        }

        return rootView;
    }

    @Override
    public void initPageViews() {
        // header

        header= rootView.findViewById(R.id.vheader);
        backButton = (Button)rootView.findViewById(R.id.vback);
        titleText = (TextView)rootView.findViewById(R.id.vtitle);
        titleText.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Podcasts").toUpperCase());


        moreButton = (Button)rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_menu_search);

        gridView = (PTRGridView)rootView.findViewById(R.id.vgrid);
        gridView.setPadding(resources.getDimensionPixelSize(R.dimen.px20), 0, resources.getDimensionPixelSize(R.dimen.px20), 0);
        gridView.getRefreshableView().setVerticalSpacing(0);
        gridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.px20));

        pullDownLayout = (RelativeLayout)rootView.findViewById(R.id.pull_down);
        typeText = (TextView)rootView.findViewById(R.id.type);
        // This white is replaced by ThemeColors.pressedText in finishPageSetup, which createView
        // runs afterwards.
        typeText.setTextColor(Color.WHITE);
        arrowImage = (ImageView)rootView.findViewById(R.id.iv_arrow);
        contentLayout = (RelativeLayout)rootView.findViewById(R.id.layout_content);
        foregroundMask = rootView.findViewById(R.id.view_forground);
        foregroundMask.setVisibility(View.GONE);


        // The adapter must exist before loadGenres runs, because a cached genre list makes
        // loadGenres go straight on to select a genre and request its podcasts, and that reply is
        // written into this adapter.
        songAdapter = new SongListAdapter2(this);
        gridView.setAdapter(songAdapter);

        loadGenres();
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves this page by popping the activity's fragment back stack.
                FragmentUtils.popBackStack(getActivity());
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button replaces the vfrag container with the search page.
                IHeartRadioSearchFragment frag = new IHeartRadioSearchFragment();
                switchFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });

        if (songSelectListener == null) {
            songSelectListener = new SongSelectListener();
        }
        songAdapter.setOnItemClickListener(songSelectListener);

        // Tapping the bar toggles the genre popup: the first tap creates the popup, and each tap
        // shows it or dismisses it depending on whether it is showing.
        pullDownLayout.setOnClickListener(new View.OnClickListener() {
            @TargetApi(19)
            @Override
            public void onClick(View v) {
                int w = v.getLeft();
                int h = contentLayout.getHeight()*5/6;

                int[] location=new int[2];
                pullDownLayout.getLocationOnScreen(location);
                int y=location[1]+pullDownLayout.getHeight();


                if(v==pullDownLayout) {
                    if (categoryPopup == null) {
                        categoryPopup = new CategoryPopup(getActivity(), pullDownLayout.getWidth(), contentLayout.getHeight() * 5 / 6);
                        // Whichever way the popup is closed, this restores the bar background,
                        // hides the mask and turns the arrow back.
                        categoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                            @Override
                            public void onDismiss() {
                                pullDownLayout.setBackgroundResource(R.drawable.icon_libg_f);
                                foregroundMask.setVisibility(View.GONE);
                                animateArrow(false);
                            }
                        });

                        categoryPopup.setItems(categoryNames);
                        // This initial position is overwritten with selectedIndex just below,
                        // before the popup is first shown.
                        categoryPopup.setSelectedPosition(0);
                        categoryPopup.setItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Popup positions are one ahead of category indexes: tapping
                                // position 4 selects categories index 3. Position 0, or anything
                                // past the list, is ignored and leaves the popup open.
                                position--;
                                if (position >= 0 && position < categories.size()) {
                                    selectCategory(position);
                                    categoryPopup.setSelectedPosition(position);
                                    categoryPopup.dismiss();
                                }
                            }
                        });
                    }
                    if (!categoryPopup.isShowing()) {
                        foregroundMask.setVisibility(View.VISIBLE);
                        // Names are set again on every opening so the popup reflects the current
                        // categoryNames, and the highlight follows the last selection.
                        categoryPopup.setItems(categoryNames);
                        categoryPopup.setSelectedPosition(selectedIndex);
                        categoryPopup.showAsDropDown(pullDownLayout, 0, 0,0);
                        pullDownLayout.setBackgroundResource(R.drawable.sourcemanage_iheartliveradio_002);
                        animateArrow(true);
                    } else {
                        // A second tap closes the popup; the dismiss listener then resets the bar
                        // and the arrow.
                        foregroundMask.setVisibility(View.GONE);
                        categoryPopup.dismiss();
                    }
                }
            }
        });

    }

    /**
     * Rotates the arrow half a turn in 100 ms: true turns it from 0 to 180 degrees, false from 180
     * to 360, which matches the starting orientation. setFillAfter keeps the end angle once the
     * animation stops.
     */
    private void animateArrow(boolean shouldPointDown) {
        RotateAnimation animation;
        if (shouldPointDown) {
            animation = new RotateAnimation(
                    0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        else {
            animation = new RotateAnimation(
                    180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        animation.setDuration(100);
        animation.setFillAfter(true);

        arrowImage.startAnimation(animation);
    }


    @Override
    public void finishPageSetup() {
        // Tints the arrow icon with ThemeColors.pressedText; if tinting returns null, the arrow
        // keeps its layout image.
        super.finishPageSetup();
        Drawable icon = resources.getDrawable(R.drawable.sourcemanage_iheartliveradio_001_default);
        Drawable dr = StringResources.tintDrawable(WAApplication.instance, icon, ThemeColors.pressedText);
        if(dr!=null) arrowImage.setImageDrawable(dr);

        typeText.setTextColor(ThemeColors.pressedText);
    }

    /**
     * Uses the cached genre list when it has entries; otherwise it requests genres, and
     * ChannelsLoadCallback goes on to showCategories on success.
     */
    private void loadGenres() {
        categories = IHeartRequests.getCachedPodcastGenres();
        if (categories == null || categories.size() == 0) {
            if (channelsCallback == null) {
                channelsCallback = new ChannelsLoadCallback();
            }

            IHeartRequests.getPodcastGenres(false, channelsCallback);
        }
        else {
            showCategories();
        }
    }

    private void showCategories() {
        categoryNames = toNameList(categories);
        // The page opens on the fourth category, or on the first when there are fewer than four
        // names. If no category is selected later, selectedIndex stays there.
        int first = categoryNames.size() > 3 ? 3 : 0;
        typeText.setText(categoryNames.get(first));
        selectCategory(first);
    }

    /**
     * Returns null rather than an empty list for null or empty input, and skips null entries.
     */
    private List<String> toNameList(List<RadioCategory> categories) {
        List<String> names = null;
        if (categories != null && categories.size() != 0) {
            names = new ArrayList<String>();
            for (int i = 0; i < categories.size(); i++) {
                RadioCategory category = categories.get(i);
                if (category != null) {
                    names.add(category.name);
                }
            }
        }
        return names;
    }

    /**
     * Missing or out-of-range categories are ignored without changing selectedIndex. Otherwise the
     * label is updated, a loading toast is shown and the podcasts for that genre's id are
     * requested; SongsLoadCallback hides the loading indicator once the matching reply arrives.
     */
    private void selectCategory(int index) {
        if (categories == null || categories.size() == 0 || index < 0 || index >= categories.size()) {
            return;
        }

        selectedIndex = index;

        typeText.setText(categoryNames.get(selectedIndex));
        showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Loading____"), true, 10000);
        if (songsCallback == null) {
            songsCallback = new SongsLoadCallback();
        }

        IHeartRequests.getPodcastsByCategory(categories.get(index).id, true, songsCallback);
    }

    /**
     * Opens the podcast detail page for the tapped item in the vfrag container; a null item does
     * nothing.
     */
    class SongSelectListener implements BaseListAdapter.OnItemClickListener<Song> {
        @Override
        public void onItemClick(int index, List<Song> objectList) {
            Song song = objectList.get(index);
            if (song != null) {
                PodcastDetailFragment detailFrag = new PodcastDetailFragment();
                detailFrag.setShow(song);
                switchFragment(getActivity(), R.id.vfrag, detailFrag, true);
            }
        }
    }

    class ChannelsLoadCallback implements IHeartRequests.ListCallback<RadioCategory> {
        @Override
        public void onSuccess(List<RadioCategory> results, boolean cached) {
            if (results == null || results.size() == 0) {
                pullDownLayout.setVisibility(View.GONE);
                showEmptyView(rootView, true, StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results"));
            }
            else {
                pullDownLayout.setVisibility(View.VISIBLE);
                showEmptyView(rootView, false, null);
                // Categories must be stored before showCategories, which reads them and starts the
                // first podcast request.
                categories = results;
                showCategories();
            }
        }

        @Override
        public void onFailure(Throwable arg0) {
            pullDownLayout.setVisibility(View.GONE);
            showEmptyView(rootView, true, StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results"));
            WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Fail"));
        }
    }

    class SongsLoadCallback implements IHeartRequests.KeyedListCallback<Song, String> {
        @Override
        public void onSuccess(String categoryId, List<Song> results, boolean cached) {
            // Replies for a genre other than the current selection are dropped. For example,
            // select index 2 and then index 5: if the reply for index 2 arrives afterwards, it
            // neither replaces the list nor hides the loading indicator, which waits for the reply
            // for index 5.
            if (categoryId.equals(categories.get(selectedIndex).id)) {
                if (results == null || results.size() == 0) {
                    songAdapter.setData((List<Song>) null);
                    songs = null;
                    showEmptyView(rootView, true, StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                    WAApplication.instance.showLoading(getActivity(), false, null);
                }
                else {
                    songs = results;
                    songAdapter.setData(songs);
                    showEmptyView(rootView, false, null);
                    WAApplication.instance.showLoading(getActivity(), false, null);
                }
            }
        }

        @Override
        public void onFailure(String categoryId, Throwable e) {
            // Failures pass the same id check, then clear the grid and show both the empty view
            // and a failure toast.
            if (categoryId.equals(categories.get(selectedIndex).id)) {
                songAdapter.setData((List<Song>) null);
                songs = null;
                showEmptyView(rootView, true, StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                WAApplication.instance.showLoading(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Fail"));
            }
        }
    }
}

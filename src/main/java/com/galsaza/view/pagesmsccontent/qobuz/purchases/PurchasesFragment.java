/*
 * Builds the purchases page: a header with title, back and more buttons, a count label, and a
 * two-tab radio group that swaps an albums or a tracks child fragment into purchases_container.
 * onCreateView inflates the layout once and then runs initPageViews, bindPageListeners and
 * finishPageSetup; later calls return the same view without rerunning that setup. The static
 * currentTab records which page is shown (1 albums, 2 tracks) and decides which tab carries the
 * tinted indicator drawable. The static purchasedItems list is cleared during view setup and read
 * on each resume to show how many entries are selected.
 */
package com.galsaza.view.pagesmsccontent.qobuz.purchases;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.core.AppFlags;
import app.core.ThemeColors;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.genre.AlbumItem;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzGenresActivity;

import java.util.ArrayList;
import java.util.List;

public class PurchasesFragment extends QobuzBaseFragment {

    /**
     * Static, so it is shared by every instance. 1 marks albums and 2 marks tracks; any other
     * value leaves both tabs without an indicator in updateTabBackground.
     */
    public static int currentTab = 1;

    /**
     * Static and shared. updateSelectedCount casts every entry to AlbumItem, so an entry of
     * another QobuzItem type would throw a ClassCastException on resume.
     */
    public static List<QobuzItem> purchasedItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // The view is built once per fragment instance. When the fragment comes back, the existing
        // view, child fragment and tab state are reused as they are.
        if (contentView == null) {

            contentView = inflater.inflate(R.layout.frag_qobuz_main_purchases, null);

            // Order matters: this finds the views that bindPageListeners attaches listeners to and
            // that finishPageSetup colors.
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recounts on every resume, so selection changes made while the fragment was paused show
        // up when it returns.
        updateSelectedCount();
    }

    // Shows the selected count only when some, but not all, items are selected.
    private void updateSelectedCount() {
        // Example: with 5 items of which 2 are selected, the label shows "2". With 0 or all 5
        // selected, it is blanked and hidden.
        int count = 0;

        if (purchasedItems != null) {
            if (purchasedItems.size() > 0) {
                for (int i = 0; i < purchasedItems.size(); i++) {
                    AlbumItem item = (AlbumItem)purchasedItems.get(i);
                    if (item.selected) count++;
                }

                if ((count > 0) && (count < purchasedItems.size())) {
                    countView.setText(count + "");
                    countView.setVisibility(View.VISIBLE);
                } else {
                    countView.setText("");
                    // INVISIBLE rather than GONE keeps the label's space, so the header layout
                    // does not shift when the count appears.
                    countView.setVisibility(View.INVISIBLE);
                }

            } else {
                countView.setText("");
                countView.setVisibility(View.INVISIBLE);
            }
        } else {
            countView.setText("");
            countView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        backButton = (Button) contentView.findViewById(R.id.vback);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        countView = (TextView) contentView.findViewById(R.id.vgenre_count);
        tabGroup = (RadioGroup)contentView.findViewById(R.id.radiogroup);
        albumsTab = (RadioButton)contentView.findViewById(R.id.radio_one);
        tracksTab = (RadioButton)contentView.findViewById(R.id.radio_two);

        albumsTab.setText(StringResources.getString("qobuz_Albums"));
        tracksTab.setText(StringResources.getString("qobuz_Tracks"));
        // These selector backgrounds are replaced once finishPageSetup reaches updateTabBackground,
        // which clears both tabs and sets the tinted indicator.
        albumsTab.setBackgroundDrawable(resources.getDrawable(R.drawable.selector_qobuz_radiobtn_midbg));
        tracksTab.setBackgroundDrawable(resources.getDrawable(R.drawable.selector_qobuz_radiobtn_midbg));

        // Both tabs get the same color state list: gray normally and the accent color in the
        // active state. setTabTextColors applies it again during finishPageSetup.
        albumsTab.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray,
                ThemeColors.activeAccent));
        tracksTab.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray,
                ThemeColors.activeAccent));

        titleView.setText(StringResources.getString("qobuz_Purchases").toUpperCase());

        // Runs the base-class setup for the inflated view after this class has found its own
        // views.
        initPageView(contentView);

        moreButton.setVisibility(View.VISIBLE);
        moreButton.setBackgroundResource(R.drawable.selector_icon_qobuz_more);

        // Emptied before the first child page is shown, so counts start from zero for each newly
        // built view.
        if (purchasedItems != null) {
            purchasedItems.clear();
        }

        // Reuses an albums child fragment that already exists rather than creating a second one.
        if (albumsFragment == null) {
            albumsFragment = new PurchasesAlbumsFragment();
        }

        // Always starts on the albums page, and currentTab says so.
        currentTab = 1;
        // Swaps the albums child into purchases_container on every fresh setup, whatever tab was
        // checked before.
        FragmentUtils.replaceFragment(getActivity(), R.id.purchases_container, albumsFragment, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void bindPageListeners() {
        // Opens QobuzGenresActivity, passing 2 under the "QobuzGenresActivity genre type" extra.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QobuzGenresActivity.class);
                intent.putExtra("QobuzGenresActivity genre type", 2);
                ((MusicContentPagersActivity)getActivity()).startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        // Every change of the checked tab goes through onTabChecked, which swaps the child page
        // and moves the indicator.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onTabChecked(checkedId);
            }
        });

    }

    private void setTabTextColors() {
        albumsTab.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        tracksTab.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
    }

    /**
     * The indicator is loaded, wrapped and tinted only on the first call, then cached in
     * indicatorDrawable. The tint is the active accent when AppFlags.useAccentTint is set, and
     * accentPrimary otherwise.
     */
    private void updateTabBackground() {
        if (indicatorDrawable == null) {
            indicatorDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            indicatorDrawable = StringResources.wrapDrawable(indicatorDrawable);
            if (AppFlags.useAccentTint) {
                DrawableCompat.setTint(indicatorDrawable, ThemeColors.activeAccent);
            } else {
                DrawableCompat.setTint(indicatorDrawable, ThemeColors.accentPrimary);
            }
        }

        // A single Drawable instance moves between the tabs. Clearing both backgrounds first
        // ensures that only the current tab shows it.
        albumsTab.setBackground(null);
        tracksTab.setBackground(null);

        if (indicatorDrawable != null) {
            if (currentTab == 1) {
                albumsTab.setBackground(indicatorDrawable);
            } else if (currentTab == 2) {
                tracksTab.setBackground(indicatorDrawable);
            }
        }
    }

    private void updateTabStyles() {
        setTabTextColors();
        updateTabBackground();
    }

    private void refreshTabs() {
        updateTabStyles();
    }

    /**
     * Runs the base-class completion first, then colors the count label and restyles both tabs
     * from currentTab.
     */
    public void finishPageSetup() {
        super.finishPageSetup();
        countView.setTextColor(ThemeColors.accentPrimary);
        refreshTabs();
    }

    /**
     * An id that matches neither tab leaves currentTab and the child page unchanged; only the
     * indicator is redrawn.
     */
    private void onTabChecked(int checkedId) {
        if (albumsTab.getId() == checkedId)
        {
            currentTab = 1;

            // Each child page is created once and reused on later switches, so flipping tabs does
            // not build new fragments.
            if (albumsFragment == null) {
                albumsFragment = new PurchasesAlbumsFragment();
            }

            FragmentUtils.replaceFragment(getActivity(), R.id.purchases_container, albumsFragment, false);
        }
        else if (tracksTab.getId() == checkedId)
        {
            currentTab = 2;

            if (tracksFragment == null) {
                tracksFragment = new PurchasesTracksFragment();
            }

            FragmentUtils.replaceFragment(getActivity(), R.id.purchases_container, tracksFragment, false);
        }

        // Runs after currentTab is updated, so the indicator follows the newly checked tab.
        updateTabBackground();
    }

    private Resources resources = null;
    private TextView countView = null;
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    private RadioGroup tabGroup = null;
    private RadioButton albumsTab = null;
    private RadioButton tracksTab = null;
    private Fragment albumsFragment = null;
    private Fragment tracksFragment = null;

    /**
     * handleMessage only passes messages on to the base Handler, so nothing is handled here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Cached tinted indicator, built lazily by updateTabBackground and reused for every later tab
     * change.
     */
    Drawable indicatorDrawable = null;
}

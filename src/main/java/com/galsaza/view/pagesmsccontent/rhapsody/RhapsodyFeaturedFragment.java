/*
 * Hosts two tabs, all posts and staff picks, over a child container, under a title bar whose back
 * button pops the back stack. finishPageSetup styles the tabs and shows the all-posts child at
 * once. Later tab changes swap R.id.container between cached child fragments and move the
 * highlight background. featureMode decides whether the all-posts child gets the preset features
 * list (mode 2) or uses mode 1 without them, so setFeatures and setFeatureMode must be called
 * before createView.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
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
import com.wiimu.util.Logger;
import com.galsaza.model.rhapsody.PostItem;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import app.core.ThemeColors;

import java.util.List;

public class RhapsodyFeaturedFragment extends RhapsodyBaseFragment {
    private List<PostItem> features = null;
    /**
     * Only 1 or 2 are kept. setFeatureMode ignores any other value, so for example
     * setFeatureMode(3) leaves the current mode, which is 1 by default.
     */
    private int featureMode = 1;

    public void setFeatures(List<PostItem> featureList) {
        this.features = featureList;
    }

    public void setFeatureMode(int featureMode) {
        if (
                featureMode == 1 ||
                        featureMode == 2
                ) {
            this.featureMode = featureMode;
        }
    }

    private TextView titleView;
    private Button backButton;
    private Button moreButton;

    private RadioGroup tabGroup;
    private RadioButton allPostsTab;
    private RadioButton staffPicksTab;

    private RhapsodyAllPostsFragment allPostsFragment;
    private RhapsodyGridFragment staffPicksFragment;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentUtils.popBackStack(getActivity());
            }
        }
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        if (null == contentView) {
            Logger.log("RHAPSODY", "FragRhapsodyFeatured  onCreateView");
            contentView = inflater.inflate(R.layout.frag_rhapsody_featured,
                    null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void initPageViews() {
        super.initPageViews();

        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        backButton = (Button) contentView.findViewById(R.id.vback);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.INVISIBLE);
        initPageView(contentView);

        titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_Featured").toUpperCase());

        tabGroup = (RadioGroup) contentView.findViewById(R.id.rg_tab);
        allPostsTab = (RadioButton) contentView.findViewById(R.id.radio_one);
        staffPicksTab = (RadioButton) contentView.findViewById(R.id.radio_two);
        allPostsTab.setText(StringResources.getString(WAApplication.instance, 0, "napster_All_Posts"));
        allPostsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_18));
        staffPicksTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_18));
        staffPicksTab.setText(StringResources.getString(WAApplication.instance, 0, "napster_Staff_Picks"));
    }

    @Override
    public void bindPageListeners() {
        super.bindPageListeners();

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each tab builds its child fragment only the first time it is chosen and reuses
                // it afterwards. finishPageSetup already creates the all-posts fragment, so this
                // creation runs only if that field is still null, and it applies the same mode
                // setup.
                if (checkedId == R.id.radio_one) {
                    updateTabBackground(0);
                    if (allPostsFragment == null) {
                        allPostsFragment = new RhapsodyAllPostsFragment();
                        if (featureMode == 2) {
                            allPostsFragment.setPosts(RhapsodyFeaturedFragment.this.features);
                            allPostsFragment.setPostMode(2);
                        } else {
                            allPostsFragment.setPostMode(1);
                        }
                    }
                    FragmentUtils.replaceFragment(getActivity(), R.id.container, allPostsFragment, false);
                } else if (checkedId == R.id.radio_two) {
                    // The highlight is moved before the child is replaced, so the tab styling
                    // follows the checked button.
                    updateTabBackground(1);
                    if (staffPicksFragment == null) {
                        staffPicksFragment = new RhapsodyGridFragment();
                    }
                    FragmentUtils.replaceFragment(getActivity(), R.id.container, staffPicksFragment, false);
                }
            }
        });

        backButton.setOnClickListener(backClickListener);
    }

    @Override
    public void finishPageSetup() {
        super.finishPageSetup();
        // initTabs highlights the first tab directly instead of through the checked-change
        // listener, before the first child is shown.
        initTabs();

        // Creating and showing the child here, not in the listener, gives the page content before
        // any tab is touched. Because createView runs this only once, the field is set a single
        // time per instance.
        allPostsFragment = new RhapsodyAllPostsFragment();
        if (featureMode == 2) {
            allPostsFragment.setPosts(RhapsodyFeaturedFragment.this.features);
            allPostsFragment.setPostMode(2);
        } else {
            allPostsFragment.setPostMode(1);
        }
        FragmentUtils.replaceFragment(getActivity(), R.id.container, allPostsFragment, false);
    }

    /**
     * Gives both tabs a gray/accent color list and highlights the first tab. updateTabBackground
     * changes only backgrounds, not which radio button is checked.
     */
    private void initTabs() {
        allPostsTab.setTextColor(
                StringResources.getColorStateList(
                        ThemeColors.inactiveGray,
                        ThemeColors.activeAccent
                )
        );
        staffPicksTab.setTextColor(
                StringResources.getColorStateList(
                        ThemeColors.inactiveGray,
                        ThemeColors.activeAccent
                )
        );

        updateTabBackground(0);
    }

    /**
     * A single tinted drawable shared by both tabs. It is created on first use and moved to
     * whichever tab is selected.
     */
    Drawable tabBackground = null;

    private void updateTabBackground(int tab) {
        if (tabBackground == null) {
            // The drawable is wrapped and tinted with accentPrimary only once, and later calls
            // reuse the same tinted instance.
            tabBackground = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_rhapsody_tab));
            android.support.v4.graphics.drawable.DrawableCompat.setTint(tabBackground, ThemeColors.accentPrimary);
        }

        // Both backgrounds are cleared first, so only the selected tab shows the shared drawable.
        // Tab 0 puts it on all posts and tab 1 on staff picks, while any other value leaves both
        // tabs bare.
        allPostsTab.setBackground(null);
        staffPicksTab.setBackground(null);
        if (tabBackground != null) {
            if (0 == tab)
                allPostsTab.setBackground(tabBackground);
            else if (1 == tab)
                staffPicksTab.setBackground(tabBackground);
        }
    }
}

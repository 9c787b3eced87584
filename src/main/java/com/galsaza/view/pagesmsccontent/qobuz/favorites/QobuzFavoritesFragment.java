/*
 * Runs the Qobuz favorites screen: a header with title, back and more buttons, a selected-count
 * badge, and three radio tabs that swap an albums, tracks or artists child fragment into the
 * favorites container. onCreateView builds the view once. During that build, initPageViews clears
 * the shared static favoriteItems list, resets selectedTab to albums and shows the albums child.
 * Later tab changes go through onTabChecked, which creates each child on first use, records the
 * tab in the static selectedTab and moves the tinted highlight. The count badge is recomputed from
 * the static favoriteItems list whenever the fragment resumes.
 */
package com.galsaza.view.pagesmsccontent.qobuz.favorites;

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

public class QobuzFavoritesFragment extends QobuzBaseFragment {

	/**
	 * Tab index shared by every instance: 1 albums, 2 tracks, 3 artists. initPageViews resets it
	 * to albums and onTabChecked changes it, and updateTabBackground reads it to pick the highlighted tab.
	 */
	public static int selectedTab = 1;
	/**
	 * Static list shared by every instance. initPageViews empties it, and updateSelectedCount
	 * reads each entry as an AlbumItem and counts those whose selected flag is set.
	 */
	public static List<QobuzItem> favoriteItems = new ArrayList<QobuzItem>();
	private Resources resources = null;
	private TextView titleView = null;
	private TextView genreCountView = null;
	private Button backButton = null;
	private Button moreButton = null;
	private RadioGroup tabGroup = null;
	private RadioButton albumsRadio = null;
	private RadioButton tracksRadio = null;
	private RadioButton artistsRadio = null;
	/**
	 * Children are created on first use and then reused, so switching back to a tab shows the same
	 * fragment instance while this fragment's fields live.
	 */
	private Fragment albumsFragment = null;
	private Fragment tracksFragment = null;
	private Fragment artistsFragment = null;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
		}
	};

	/**
	 * Highlight drawable built and tinted once by updateTabBackground, then moved onto whichever
	 * radio button matches selectedTab.
	 */
	Drawable tabDrawable = null;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		// The view is inflated and set up only once. When the fragment view is recreated, the same
		// contentView is returned and setup does not run again, so the tab and children are not
		// reset.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.frag_qobuz_main_favorites, null);
			// Order matters. initPageViews looks up the views that bindPageListeners attaches
			// listeners to and that finishPageSetup colours.
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputes the count badge after super.onResume().
		updateSelectedCount();
	}

	// Shows how many favorites are selected, hidden when none or all are selected
	private void updateSelectedCount() {
		if ((this.favoriteItems == null) || (this.favoriteItems.size() <= 0)) {
			this.genreCountView.setText("");
			this.genreCountView.setVisibility(View.INVISIBLE);
			return;
		} else {
			// i counts selected entries. The loop has no condition and exits through the returns
			// once j reaches the list size.
			int i = 0;
			for (int j = 0;; j++) {
				if (j >= this.favoriteItems.size()) {
					// Example with 5 favorites: 2 selected shows "2"; 0 or 5 selected clears and
					// hides the badge.
					if ((i <= 0) || (i >= this.favoriteItems.size())) {
						this.genreCountView.setText("");
						this.genreCountView.setVisibility(View.INVISIBLE);
						return;
					}
					this.genreCountView.setText("" + i);
					this.genreCountView.setVisibility(View.VISIBLE);
					return;
				}
				if (((AlbumItem) this.favoriteItems.get(j)).selected) {
					i++;
				}
			}
		}
	}

	@Override
	public void initPageViews() {
		this.resources = WAApplication.instance.getResources();
		this.titleView = ((TextView) this.contentView.findViewById(R.id.vtitle));
		this.backButton = ((Button) this.contentView.findViewById(R.id.vback));
		this.moreButton = ((Button) this.contentView.findViewById(R.id.vmore));
		this.genreCountView = ((TextView) this.contentView.findViewById(R.id.vgenre_count));
		this.tabGroup = ((RadioGroup) this.contentView.findViewById(R.id.radiogroup));
		this.albumsRadio = ((RadioButton) this.contentView.findViewById(R.id.radio_one));
		this.tracksRadio = ((RadioButton) this.contentView.findViewById(R.id.radio_two));
		this.artistsRadio = ((RadioButton) this.contentView.findViewById(R.id.radio_three));

		this.albumsRadio.setText(StringResources.getString("qobuz_Albums"));
		this.tracksRadio.setText(StringResources.getString("qobuz_Tracks"));
		this.artistsRadio.setText(StringResources.getString("qobuz_Artists"));

		// These per-position selectors are short-lived: finishPageSetup, through refreshTheme and
		// updateTabBackground, clears all three backgrounds and puts the tinted drawable on the
		// selected tab only.
		this.albumsRadio.setBackgroundDrawable(this.resources
				.getDrawable(R.drawable.selector_qobuz_radiobtn_leftbg));
		this.tracksRadio.setBackgroundDrawable(this.resources
				.getDrawable(R.drawable.selector_qobuz_radiobtn_midbg));
		this.artistsRadio.setBackgroundDrawable(this.resources
				.getDrawable(R.drawable.selector_qobuz_radiobtn_rightbg));

		this.albumsRadio.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		this.tracksRadio.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		this.artistsRadio.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));

		this.titleView.setText(StringResources.getString("qobuz_Favorites").toUpperCase());

		// Emptied on every page build, so the badge starts hidden until the child fragments fill
		// the list again.
		if (null != favoriteItems) {
			favoriteItems.clear();
		}

		initPageView(contentView);

		this.moreButton.setVisibility(View.VISIBLE);
		this.moreButton.setBackgroundResource(R.drawable.selector_icon_qobuz_more);

		if (albumsFragment == null) {
			albumsFragment = new QobuzFavoriteAlbumsFragment();
		}
		// Reset because the static value may still hold a previous instance's tab. The albums
		// child is shown directly here rather than through onTabChecked.
		selectedTab = 1;

		FragmentUtils.replaceFragment(getActivity(), R.id.favorites_container,
				(Fragment) albumsFragment, false);
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
	}

	@Override
	public void bindPageListeners() {
		this.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the genres activity with genre type 1 under the extra key it reads.
				Intent intent = new Intent((getActivity()),
						QobuzGenresActivity.class);
				intent.putExtra("QobuzGenresActivity genre type", 1);
				((MusicContentPagersActivity) getActivity()).startActivity(intent);
			}
		});
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentUtils.popBackStack(getActivity());
			}
		});
		// Every check change is routed to onTabChecked, which both swaps the content and repaints
		// the highlight.
		this.tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group,
					int checkedId) {
				onTabChecked(checkedId);
			}
		});
	}

	/**
	 * Rebuilds the same gray-to-accent colour state list that initPageViews applied, so a theme
	 * refresh picks up the current ThemeColors values.
	 */
	private void setTabTextColors() {
		this.albumsRadio.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		this.tracksRadio.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		this.artistsRadio.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
	}

	private void updateTabBackground()
	{
		// Built only on first call, so the tint is chosen once, from AppFlags.useActiveAccent, and
		// reused afterwards.
		if (tabDrawable == null) {
			tabDrawable = StringResources.tintDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
			if (AppFlags.useActiveAccent) {
				DrawableCompat.setTint(tabDrawable, ThemeColors.activeAccent);
			} else {
				DrawableCompat.setTint(tabDrawable, ThemeColors.accentPrimary);
			}
		}
		// All three are cleared first so that the single shared drawable ends up on at most one
		// button. For example, selectedTab 2 leaves only tracks highlighted; a value outside 1 to
		// 3 leaves none highlighted.
		albumsRadio.setBackground(null);
		tracksRadio.setBackground(null);
		artistsRadio.setBackground(null);
		if (tabDrawable != null) {
			if (selectedTab == 1) {
				albumsRadio.setBackground(tabDrawable);
			}
			else if (selectedTab == 2) {
				tracksRadio.setBackground(tabDrawable);
			}
			else if (selectedTab == 3) {
				artistsRadio.setBackground(tabDrawable);
			}
		}
	}

	private void refreshTabStyles() {
		setTabTextColors();
		updateTabBackground();
	}

	private void refreshTheme(){
		refreshTabStyles();
	}

	@Override
	public void finishPageSetup() {
		super.finishPageSetup();
		// The badge uses the primary accent, while tab text uses the active accent.
		genreCountView.setTextColor(ThemeColors.accentPrimary);
		refreshTheme();
	}

	private void onTabChecked(int checkedId) {
		// Matches the checked id against the three buttons. An unmatched id changes neither
		// selectedTab nor the content, but updateTabBackground still runs.
		if (this.albumsRadio.getId() == checkedId) {
			selectedTab = 1;
			if (this.albumsFragment == null) {
				this.albumsFragment = new QobuzFavoriteAlbumsFragment();
			}

			FragmentUtils.replaceFragment(getActivity(), R.id.favorites_container,
					(Fragment) this.albumsFragment, false);
		} else if (this.tracksRadio.getId() == checkedId) {
			selectedTab = 2;
			if (this.tracksFragment == null) {
				this.tracksFragment = new QobuzFavoriteTracksFragment();
			}

			FragmentUtils.replaceFragment(getActivity(), R.id.favorites_container,
					(Fragment) this.tracksFragment, false);
		} else if (this.artistsRadio.getId() == checkedId) {
			selectedTab = 3;
			if (this.artistsFragment == null) {
				this.artistsFragment = new QobuzFavoriteArtistsFragment();
			}

			FragmentUtils.replaceFragment(getActivity(), R.id.favorites_container,
					(Fragment) this.artistsFragment, false);
		}

		updateTabBackground();
	}
}

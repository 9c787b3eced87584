/*
 * Lists posts in a pull-to-refresh list and opens RhapsodyPostDetailFragment for a tapped post. In
 * mode 1 it fills a drop-down of artist names from RhapsodyArtistCache, loading the cache if it is
 * empty. It then selects the first artist and loads that artist's posts through RhapsodyApi;
 * picking another name in the CategoryPopup reloads posts for that artist. In mode 2 it hides the
 * drop-down and shows only the posts given through setPosts. selectedIndex ties the popup, the
 * header text and the posts callback together, since each load reads it to label the header and to
 * retry.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.PostAdapter;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.RhapsodyArtistCache;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.ArtistInfo;
import com.galsaza.model.rhapsody.PostItem;
import com.galsaza.view.pagesmsccontent.combobox.CategoryPopup;
import com.skin.StringResources;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class RhapsodyAllPostsFragment extends RhapsodyBaseFragment {
	private RelativeLayout pullDownLayout = null;
	private TextView typeText = null;
	private ImageView arrowView = null;
	private CategoryPopup categoryPopup = null;
	private RelativeLayout containerLayout = null;
	View foregroundView;
	
	private List<ArtistInfo> artists = null;
	private List<String> artistNames = null;
	private List<PostItem> posts = null;
	
	private PostAdapter postAdapter = null;
	
	private int selectedIndex;
	/**
	 * Mode 1 means the artist drop-down with loaded posts, and mode 2 means preset posts only. For
	 * example, setPostMode(3) keeps the previous value, which is 1 by default.
	 */
	private int postMode = 1;
	
	public void setPosts(List<PostItem> posts) {
		this.posts = posts;
	}
	
	public void setPostMode(int mode) {
		if (mode == 1 || mode == 2) {
			postMode = mode;
		}
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// Setup runs only on the first call; later calls return the cached view.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.frag_rhapsody_all_posts, null);
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}
		return contentView;
	}
	
	@Override
	public void initPageViews() {
		ptrListView = (PTRListView)contentView.findViewById(R.id.vlist);
		pullDownLayout = (RelativeLayout) contentView.findViewById(R.id.pull_down);
		typeText = (TextView) contentView.findViewById(R.id.type);
		arrowView = (ImageView) contentView.findViewById(R.id.iv_arrow);
		containerLayout = (RelativeLayout) contentView.findViewById(R.id.container);
		foregroundView = contentView.findViewById(R.id.view_forground);
		
		initPageView(contentView);
		
		// The dimming overlay stays hidden until the popup is opened.
		foregroundView.setVisibility(View.GONE);
		
		postAdapter = new PostAdapter(this);
		ptrListView.setAdapter(postAdapter);
		ptrListView.getRefreshableView().setDivider(new ColorDrawable(resources.getColor(R.color.transparent)));
		// Rows are separated by a transparent 4-pixel gap instead of a visible divider.
		ptrListView.getRefreshableView().setDividerHeight(4);
	}
	
	@Override 
	public void bindPageListeners() {
		pullDownLayout.setOnClickListener(pullDownClickListener);
		
		ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Positions are shifted down by one before indexing posts. Position 1 opens
				// posts.get(0), while position 0 and positions beyond posts.size() are ignored.
				int index = position - 1;
				
				if (index < 0 || index >= posts.size()) return;
				
				RhapsodyPostDetailFragment postDetailFrag = new RhapsodyPostDetailFragment();
				postDetailFrag.setPost(posts.get(index));
				replaceFragment(getActivity(), R.id.vfrag, postDetailFrag, true);
			}
		});
	}
	
	@Override
	public void finishPageSetup() {
		// The header text and the arrow icon are tinted with the same theme color. If the drawable
		// is missing or the tint returns null, the arrow image is left unchanged.
		int textColor = ThemeColors.pressedText;
		
		// pull down
		if (typeText != null) {
			typeText.setTextColor(textColor);
		}
		
		Drawable drawable = StringResources.getDrawable(WAApplication.instance, 0, "sourcemanage_iheartliveradio_001_default");
		
		if (drawable != null) {
			drawable = StringResources.tintDrawable(WAApplication.instance, drawable, textColor);
			
			if (drawable != null) {
				arrowView.setImageDrawable(drawable);
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (postMode == 1) {
			// pull down
			artists = RhapsodyArtistCache.getInstance().getArtists();
			if (artists == null || artists.size() == 0) {
				RhapsodyArtistCache.getInstance().loadArtists(artistsCallback);
			}
			else {
				populateArtists();
			}
		}
		else if (postMode == 2) {
			pullDownLayout.setVisibility(View.GONE);
			
			// Null or empty preset posts show the no-posts message in place of the list.
			if (posts == null || posts.size() <= 0) {
				String msg = StringResources.getString(WAApplication.instance, 0, "napster_No_posts_are_available_for_this_genre_");
				showEmptyView(contentView, true, msg);
			}
			else {
				postAdapter.setPosts(posts);
				showEmptyView(contentView, false, null);
			}
		}
	}
	
	private void populateArtists() {
		if (artists == null || artists.size() == 0) return;
		// Names are built only once, so a later call with names already present neither rebuilds
		// them nor reselects. The first artist is auto-selected only on the first fill.
		if (artistNames == null || artistNames.size() == 0) {
			artistNames = buildArtistNames(artists);
			
			typeText.setText(artistNames.get(0));
			selectArtist(0);
		}
	}
	
	private List<String> buildArtistNames(List<ArtistInfo> artists) {
		// Returns null for a null list. Names keep the order of artists, so an index into
		// artistNames is the same index into artists.
		List<String> artistNames = null;
		
		if (artists != null) {
			artistNames = new ArrayList<String>();
			
			for (int i = 0; i < artists.size(); i++) {
				ArtistInfo artistInfo = artists.get(i);
				artistNames.add(artistInfo.name);
			}
		}
		return artistNames;
	}
	
	private DataLoadCallback<ArtistInfo> artistsCallback = new DataLoadCallback<ArtistInfo>() {
		private int failureCount = 0;
		
		@Override
		public void onSuccess(List<ArtistInfo> result) {
			failureCount = 0;
			artists = result;
			populateArtists();
		}
		
		@Override
		public void onFailure(Throwable error) {
			failureCount++;
			
			// Retries while the count is at most 3, which gives up to three extra requests. After
			// the fourth consecutive failure loading stops and the drop-down stays empty.
			if (failureCount <= 3) {
				RhapsodyArtistCache.getInstance().loadArtists(this);
			}
		}
	};
	
	private View.OnClickListener pullDownClickListener = new View.OnClickListener() {
		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public void onClick(View v) {
			if (v == pullDownLayout) {
				if (categoryPopup == null) {
					// The popup is created on the first tap, as wide as the header and five sixths
					// as tall as the container. For example, a 600 px container gives a 500 px
					// popup.
					categoryPopup = new CategoryPopup(getContext(), pullDownLayout.getWidth(), containerLayout.getHeight() * 5 / 6);
					categoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							// Every dismissal restores the header background, hides the overlay
							// and turns the arrow back, whatever closed the popup.
							pullDownLayout.setBackgroundResource(R.drawable.icon_libg_f);
							foregroundView.setVisibility(View.GONE);
							rotateArrow(false);
						}
					});
					categoryPopup.setItems(artistNames);
					categoryPopup.setSelectedPosition(0);
					categoryPopup.setItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The popup position is shifted by one before it is used as an artist
							// index, so position 1 selects artists.get(0). Out-of-range positions
							// leave the popup open.
							int index = position - 1;
							
							if (index < 0 || index >= artists.size()) return;
							selectArtist(index);
							
							categoryPopup.setSelectedPosition(index);
							categoryPopup.dismiss();
						}
					});
				}
				
				// Each opening refreshes the items and the highlighted row from the current names
				// and selectedIndex. A second tap while the popup is shown closes it instead.
				if (!categoryPopup.isShowing()) {
					foregroundView.setVisibility(View.VISIBLE);
					categoryPopup.setItems(artistNames);
					categoryPopup.setSelectedPosition(selectedIndex);
					// This four-argument showAsDropDown overload needs API 19, which is why
					// onClick carries the TargetApi annotation.
					categoryPopup.showAsDropDown(pullDownLayout, 0, 0, 0);
					pullDownLayout.setBackgroundResource(R.drawable.sourcemanage_iheartliveradio_002);
					rotateArrow(true);
				}
				else {
					foregroundView.setVisibility(View.GONE);
					categoryPopup.dismiss();
				}
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Only a popup that is still showing is dismissed and dropped here.
		if (categoryPopup != null && categoryPopup.isShowing()) {
			categoryPopup.dismiss();
			categoryPopup = null;
			foregroundView.setVisibility(View.GONE);
		}
	}
	
	private void rotateArrow(boolean on) {
		RotateAnimation animation = null;
		
		if (on) {
			// Opening turns the arrow from 0 to 180 degrees about its centre, and closing
			// continues from 180 to 360. fillAfter keeps each end angle, so the arrow ends upright
			// again.
			animation = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		else {
			animation = new RotateAnimation(180.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		
		animation.setDuration(100);
		animation.setFillAfter(true);
		
		arrowView.startAnimation(animation);
	}
	
	private void selectArtist(int index) {
		// Stored before the request so that the callback labels and retries the chosen artist.
		selectedIndex = index;
		
		ArtistInfo info = artists.get(index);
		
		// An artist with no links starts no request, so the posts and header stay as they were,
		// although selectedIndex has already moved.
		if (info.links == null || info.links.size() <= 0) return;
		
		showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
		
		if (postsCallback == null) postsCallback = new PostsCallback();
		// Only the first link's id identifies the artist. The single PostsCallback instance is
		// reused for every artist.
		RhapsodyApi.loadPosts(info.links.get(0).id, 50, postsCallback);
	}
	
	PostsCallback postsCallback = null;
	
	class PostsCallback implements DataLoadCallback<PostItem> 
	{
		int failureCount = 0;
		
		@Override
		public void onSuccess(List<PostItem> result) 
		{
			// A success resets the failure count. The adapter, the header label and the empty view
			// then follow the result, and null or empty results show the no-posts message.
			failureCount = 0;
			posts = result;
			postAdapter.setPosts(posts);
			typeText.setText(artistNames.get(selectedIndex));
			
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			
			if (posts == null || posts.size() == 0) {
				String msg = StringResources.getString(WAApplication.instance, 0, "napster_No_posts_are_available_for_this_genre_");
				showEmptyView(contentView, true, msg);
			}
			else {
				showEmptyView(contentView, false, null);
			}
		}
		
		@Override
		public void onFailure(Throwable error) 
		{
			failureCount++;
			
			// On the third consecutive failure the counter is reset, the list is cleared and the
			// no-posts message is shown. The first and second failures re-run selectArtist, which
			// shows the loading toast again.
			if (failureCount >= 3) {
				failureCount = 0;
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
				posts = new ArrayList<PostItem>();
				postAdapter.setPosts(posts);
				typeText.setText(artistNames.get(selectedIndex));
				String msg = StringResources.getString(WAApplication.instance, 0, "napster_No_posts_are_available_for_this_genre_");
				showEmptyView(contentView, true, msg);
			}
			else {
				selectArtist(selectedIndex);
			}
		}
	}
}

/*
 * Base fragment for pull-to-refresh pages. After a subclass inflates its layout, initContentView
 * finds the refresh layout and the content view, applies the theme colors, and keeps typed list or
 * grid references for the subclass. The Observer update and onDataRefresh are empty hooks for
 * subclasses, and handler only schedules the delayed progress-dialog dismissal.
 */
package com.galsaza.view.pagesmsccontent;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import app.core.ThemeColors;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableGridView;
import com.pulltolist.pulltorefresh.pullableview.PullableListView;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;

import java.util.Observable;
import java.util.Observer;

public class PullRefreshFragment extends Fragment implements Observer {
	public PullToRefreshLayout refreshLayout = null;
	protected PullableListView listView = null;
	protected PullableGridView gridView = null;
	protected View contentView = null;

	/**
	 * Created with the fragment and used only by delayHideLoading.
	 */
	private Handler handler = new Handler();

	protected void initContentView(View view) {
		refreshLayout = (PullToRefreshLayout) view
				.findViewById(R.id.refresh_view);
		contentView = view.findViewById(R.id.content_view);
		FragmentUtils.applyRefreshTheme(view);

		if (contentView != null) {
			// Any AbsListView content, pullable or not, gets the scrolling cache and the smooth
			// scrollbar.
			if (contentView instanceof AbsListView) {
				AbsListView lv = (AbsListView) contentView;
				lv.setScrollingCacheEnabled(true);
				lv.setSmoothScrollbarEnabled(true);
			}
		}

		// Each lookup returns null unless contentView is of that pullable type, so subclasses must
		// null-check listView and gridView.
		listView = findPullableList();
		gridView = findPullableGrid();
		if (refreshLayout != null) {
			refreshLayout.setBackgroundColor(ThemeColors.contentBackground);
		}
		if (listView != null) {
			listView.setBackgroundColor(ThemeColors.contentBackground);
		}
		if (gridView != null) {
			gridView.setBackgroundColor(ThemeColors.contentBackground);
		}
	}

	private PullableListView findPullableList() {
		if (contentView instanceof PullableListView) {
			return (PullableListView) contentView;
		}
		return null;
	}

	private PullableGridView findPullableGrid() {
		if (contentView instanceof PullableGridView) {
			return (PullableGridView) contentView;
		}
		return null;
	}

	/**
	 * Finds the ImageView with the given id among the siblings of the view
	 * carrying the given tag.
	 * 
	 * @param rootView
	 * @param tag
	 * @param imageId
	 * @return the ImageView, or null if none is found
	 */
	public static ImageView findImageViewByTag(View rootView, Object tag,
			int imageId) {
		ImageView xImageView = null;
		if (rootView != null && tag != null) {
			// findViewWithTag yields the first matching view. The id search then covers that
			// view's parent subtree, which includes the tagged view itself and the nested children
			// of its siblings.
			View xTagView = rootView.findViewWithTag(tag);
			if (xTagView != null) {
				ViewGroup parent = (ViewGroup) xTagView.getParent();
				if (parent != null) {
					View xImageViewTmp = parent.findViewById(imageId);
					// A view with imageId that is not an ImageView counts as not found.
					if (xImageViewTmp instanceof ImageView) {
						xImageView = (ImageView) xImageViewTmp;
					}
				}
			}
		}
		return xImageView;
	}

	@Override
	public void update(Observable observable, Object data) {

	}

	protected void finishLoadMore() {
		// No-op when the layout has no refresh_view.
		if (refreshLayout != null) {
			refreshLayout.loadmoreCompleted();
		}
	}

	protected void delayHideLoading() {
		// Hides the progress dialog 1000 ms later and does not cancel anything already queued on
		// handler.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				WAApplication.instance.showProgressDialog(
						getActivity(), false, null);
			}
		}, 1000);
	}

	public void onDataRefresh() {
	}
}

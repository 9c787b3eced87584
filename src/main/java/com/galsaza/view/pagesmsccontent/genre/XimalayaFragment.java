/*
 * Page fragment that lists categories loaded through AlbumApi. Tapping a category opens a
 * GenreListFragment for it, and the more button opens a search fragment. initPageViews finds the
 * header views and creates the adapter, bindPageListeners wires the handlers, and
 * onActivityCreated starts loading. loadData shows the empty layout when no current device is set.
 * Otherwise it shows a progress dialog, and loadCallback hides that dialog and then either fills
 * the adapter or shows the empty layout.
 */
package com.galsaza.view.pagesmsccontent.genre;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.galsaza.Creative.R;
import com.galsaza.adapter.ximalaya.XmlyListAdapter;
import com.galsaza.api.ximalaya.AlbumApi;
import com.galsaza.api.ximalaya.AnchorInfo;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.ximalaya.XmlySearchFragment;

import java.util.List;

public class XimalayaFragment extends BaseGenreFragment {
	
	private TextView titleView = null;
	private Button backButton = null;
	private Resources resources = null;
	private XmlyListAdapter adapter = null;
	private Button moreButton = null;
	View headerView;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ViewUtils.release(getActivity());
	}
	
	@Override
	protected int getContentLayoutId() {
		return R.layout.frag_menu_xmly_main;
	}
	
	@Override
	public boolean isActive() {
		// Reports this page as inactive regardless of its state.
		return false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts only once the activity exists, because the progress dialog and the
		// callback both use getActivity().
		loadData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void initPageViews() {
		resources = WAApplication.instance.getResources();
		headerView = rootView.findViewById(R.id.vheader);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		backButton = (Button) rootView.findViewById(R.id.vback);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		// Base-class page setup runs after the header views are found and before the adapter is
		// attached to the inherited listView.
		initPageView(rootView);
		titleView.setText(WAApplication.instance.getResources().getString(R.string.title_ximalaya).toUpperCase());
		setEmptyText(rootView, WAApplication.instance.getResources().getString(R.string.txt_label_nothing));
		setEmptyLayoutShown(false);
		initContentView(rootView);
		
		adapter = new XmlyListAdapter(getActivity());
		listView.setAdapter(adapter);
	}

	@Override
	public void bindPageListeners() {
		bindClickListener(backButton);
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Refresh and load-more end the gesture at once, so pulling never fetches the
				// categories again.
				pullToRefreshLayout.refreshCompleted();
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				pullToRefreshLayout.loadmoreCompleted();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's current list, so it must match the list last
				// passed to setItems.
				AnchorInfo info = adapter.getItems().get(position);
				GenreListFragment fragment = new GenreListFragment();
				fragment.setCategory(info);
				// The chosen category's page is added to the vfrag container, and then this
				// fragment is handed to attachFragment.
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
				FragmentUtils.attachFragment(getActivity(), XimalayaFragment.this);
			}
		});
		
		moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				XmlySearchFragment fragment = new XmlySearchFragment();
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
				FragmentUtils.attachFragment(getActivity(), XimalayaFragment.this);
			}
		});
	}

	@Override
	public void finishPageSetup() {
		// loadDeezerOptions has an empty body, so this step only shows the progress indicator.
		setProgressVisible(true);
		loadDeezerOptions();
	}

	private void loadDeezerOptions() {
		
	}
	
	Handler handler = new Handler();
	
	private void loadData() {
		// With no current device, nothing is requested and the empty layout appears straight away.
		if (WAApplication.instance.getCurrentDevice() == null) {
			setEmptyLayoutShown(true);
			
		}else {
			WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.pleasewait));
			AlbumApi.loadCategories(loadCallback);
		}
	}
	
	/**
	 * The same callback serves every loadData call, and both of its paths hide the progress dialog
	 * first.
	 */
	AlbumApi.ListCallback loadCallback = new AlbumApi.ListCallback() {
		
		@Override
		public void onSuccess(List<AnchorInfo> result) {
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			// A null or empty result shows the empty layout, but the result is still passed to the
			// adapter.
			if (result != null && result.size() > 0) {
				setEmptyLayoutShown(false);
			}else {
				setEmptyLayoutShown(true);
			}
			adapter.setItems(result);
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onError(Throwable error) {
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			// On error the adapter is not touched, so it keeps whatever rows it already had.
			setEmptyLayoutShown(true);
		}
	};
	
}

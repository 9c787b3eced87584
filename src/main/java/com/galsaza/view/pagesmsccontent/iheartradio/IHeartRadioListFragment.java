/*
 * Shows a grid of radio categories fetched with IHeartRequests.getPerfectFor and opens
 * IHeartDetailFragment for the one tapped. createView builds the view once, running initPageViews,
 * bindPageListeners and finishPageSetup in that order. onActivityCreated starts loading when no
 * categories are held. GenreListCallback stores each result in both the adapter and stationList,
 * which openDetail indexes by grid position, and it hides the progress dialog whichever way the
 * request ends.
 */
package com.galsaza.view.pagesmsccontent.iheartradio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRGridView;
import com.galsaza.Creative.R;
import com.galsaza.adapter.iheartradio.IHeartListAdapter;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.app.WAApplication;
import com.galsaza.model.iheartradio.data.RadioCategory;

import java.util.List;

public class IHeartRadioListFragment extends IHeartContentFragment {
    private IHeartListAdapter stationAdapter = null;

    private List<RadioCategory> stationList = null;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // rootView is kept across createView calls, so inflation and setup run only the first time
        // and later calls return the same view.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.frag_niheartradio_listview, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return rootView;
    }

    @Override
    public void initPageViews() {
        // resources must be set here because finishPageSetup reads dimensions from it.
        resources = WAApplication.instance.getResources();

        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
        stationAdapter = new IHeartListAdapter(this);
        gridView.setAdapter(stationAdapter);
    }

    @Override
    public void bindPageListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openDetail(i);
            }
        });

    }

    @Override
    public void finishPageSetup() {
        // The same px20 dimension pads the grid's left and right edges and spaces its cells in
        // both directions.
        gridView.setPadding((int)resources.getDimension(R.dimen.px20), 0, (int)resources.getDimension(R.dimen.px20), 0);
        gridView.getRefreshableView().setVerticalSpacing((int)resources.getDimension(R.dimen.px20));
        gridView.getRefreshableView().setHorizontalSpacing((int)resources.getDimension(R.dimen.px20));
    }

    private void openDetail(int position) {
        IHeartDetailFragment fragment = new IHeartDetailFragment();
        // Grid positions match stationList indexes because onSuccess hands the same list to both
        // the adapter and this field.
        fragment.setGenre(stationList.get(position));
        switchFragment(getActivity(), R.id.vfrag, fragment, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading only when nothing is held lets a fragment that returns from the back stack keep
        // its categories without a new request.
        if (stationList == null || stationList.size() == 0) {
            loadCategories();
        }
    }

    private void loadCategories() {
        showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Loading____"), true, 10000L);
        // The callback is created once and reused for later loads.
        if (listCallback == null) {
            listCallback = new GenreListCallback();
        }
        IHeartRequests.getPerfectFor(listCallback);
    }

    GenreListCallback listCallback = null;

    class GenreListCallback implements IHeartRequests.ListCallback<RadioCategory> {
        @Override
        public void onSuccess(List<RadioCategory> list, boolean noMoreData) {
            // A null or empty result clears the grid and shows the no-results view; every branch,
            // failure included, closes the progress dialog opened by showLoadingToast.
            if (list == null || list.size() == 0) {
                stationAdapter.setItems((List<RadioCategory>) null);
                stationList = null;
                showEmptyView(rootView, true, StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            } else {
                stationAdapter.setItems(list);
                stationList = list;
                showEmptyView(rootView, false, null);
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            stationAdapter.setItems((List<RadioCategory>) null);
            stationList = null;
            WAApplication.instance.showProgressDialog(getActivity(), false, null);

            showEmptyView(rootView, true, StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results"));
            showLoadError();
        }
    }

    private void showLoadError() {
        // The failure toast appears only while IHeartRadioFragment.selectedTab equals 2; otherwise
        // only the empty view reports the failure.
        if (com.galsaza.view.pagesmsccontent.iheartsignup.IHeartRadioFragment.selectedTab == 2) {
            String message = StringResources.getString(WAApplication.instance, 0, "iheartradio_Fail");
            WAApplication.instance.showToast(getActivity(), true, message);
        }
    }

    @Override
    protected boolean useBlurBackground() {
        return false;
    }

    @Override
    protected int getDefaultBgColor() {
        return 0;
    }
}

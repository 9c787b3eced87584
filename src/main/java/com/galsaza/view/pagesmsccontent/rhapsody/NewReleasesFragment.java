/*
 * Shows a two-column grid of albums. The albums come either ready-made through setAlbums or, when
 * none are given, from a request sent once the activity exists: new releases by default, or the
 * albums of a catalog set through setCatalog. Tapping a cell opens that album in a new fragment,
 * indexed into the same albums list the adapter shows. A failed load shows the empty state only
 * after repeated failures.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.rhapsody.AlbumGridAdapter;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.wiimu.util.Logger;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.ArtistInfo;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.skin.StringResources;

import java.util.List;

public class NewReleasesFragment extends RhapsodyBaseFragment
{
    private List<AlbumItem> albums = null;

    private AlbumGridAdapter releaseAdapter = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyTextView = null;

    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;

    View headerView;
    /**
     * When set, the albums are loaded for this catalog instead of the general new releases.
     */
    private ArtistInfo catalog;

    public void setCatalog(ArtistInfo catalog)
    {
        this.catalog = catalog;
    }

    /**
     * Must be called before onActivityCreated to skip the network load; a non-empty list is shown
     * as it is.
     */
    public void setAlbums(List<AlbumItem> albums)
    {
        this.albums = albums;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.log("RHAPSODY", tag + "  onCreateView");
        // Views are built and wired only once, and the same view is reused after a return through
        // the back stack.
        if (contentView == null)
        {
            contentView = inflater.inflate(R.layout.frag_rhapsody_gridview, null);

            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void initPageViews()
    {
        emptyLayout = (RelativeLayout) contentView.findViewById(R.id.emtpy_layout);
        emptyTextView = (TextView) contentView.findViewById(R.id.emtpy_textview);
        headerView = contentView.findViewById(R.id.vheader);
        headerView.setVisibility(View.VISIBLE);
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        moreButton = (Button) contentView.findViewById(R.id.vmore);

        titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_New_Releases").toUpperCase());
        moreButton.setVisibility(View.VISIBLE);
        initPageView(contentView);

        ptrGridView = (PTRGridView) contentView.findViewById(R.id.vgrid);
        // Two columns, with 20-dimension side padding and column gap and no vertical gap between
        // rows.
        ptrGridView.getRefreshableView().setNumColumns(2);
        ptrGridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));
        ptrGridView.getRefreshableView().setVerticalSpacing(0);
        ptrGridView.getRefreshableView().setPadding(resources.getDimensionPixelSize(R.dimen.width_20), 0, resources.getDimensionPixelSize(R.dimen.width_20), 0);

        releaseAdapter = new AlbumGridAdapter(this);
        releaseAdapter.setShowTitle(true);
        releaseAdapter.setShowSubtitle(true);
        ptrGridView.setAdapter(releaseAdapter);
    }

    @Override
    public void bindPageListeners()
    {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        ptrGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                RhapsodyAlbumFragment fragment = new RhapsodyAlbumFragment();
                // The position indexes the albums field directly, so this field and the adapter's
                // contents must stay the same list.
                fragment.setAlbum(albums.get(position));
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            if (view == backButton)
            {
                FragmentUtils.popBackStack(getActivity());
            }
            else if (view == moreButton)
            {
                RhapsodySearchFragment fragment = new RhapsodySearchFragment();
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        }
    };

    @Override
    public void finishPageSetup()
    {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // A preset non-empty list is shown without a request. Otherwise the list is loaded, and
        // the listener is made once and kept.
        if (albums != null && albums.size() != 0)
        {
            releaseAdapter.setAlbums(albums);
        }
        else
        {
            showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
            if (releaseListener == null)
                releaseListener = new NewReleasesListener();

            if (catalog == null)
                RhapsodyApi.getNewReleases(20, 0, releaseListener);
            else
                RhapsodyApi.getCatalogAlbums(catalog.items.get(0).id, 100, releaseListener);
        }
    }

    NewReleasesListener releaseListener = null;

    class NewReleasesListener implements DataLoadCallback<AlbumItem>
    {
        /**
         * Counts failures in a row for this listener, because it is reused for every request this
         * fragment sends.
         */
        private int errorCount = 0;

        @Override
        public void onSuccess(List<AlbumItem> list)
        {
            WAApplication.instance.showProgress(getActivity(), false, null);

            // A success resets the count, so the empty state needs three failures with no success
            // between them.
            errorCount = 0;
            albums = list;
            releaseAdapter.setAlbums(albums);
        }

        @Override
        public void onFailure(Throwable error)
        {
            WAApplication.instance.showProgress(getActivity(), false, null);

            errorCount++;
            // The first two failures only hide the progress indicator; from the third on, the
            // no-result message is shown.
            if (errorCount >= 3)
            {
                showEmptyState(true, StringResources.getString(WAApplication.instance, 0, "napster_NO_Result"));
            }
        }
    }

    /**
     * Shows the empty layout with the given text, or hides it when isShow is false; the text is
     * not changed when hiding.
     */
    private void showEmptyState(boolean isShow, String value)
    {
        if (isShow)
        {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyTextView.setText(value);
        }
        else
        {
            emptyLayout.setVisibility(View.GONE);
        }
    }
}

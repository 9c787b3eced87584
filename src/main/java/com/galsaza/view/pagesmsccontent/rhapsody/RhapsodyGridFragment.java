/*
 * Shows an album grid in two compact columns and opens an album page when a cell is tapped.
 * createView inflates the layout once and then runs initPageViews, bindPageListeners and
 * finishPageSetup in that order. onActivityCreated either refills the adapter from items the
 * fragment already holds or calls RhapsodyApi.fetchAlbums(100, 0, ...). GridCallback stores the
 * result in items and gives it to the adapter. It retries after a failure and shows the empty
 * message after the third failure in a row. items is shared by the callback and the click
 * listener, which indexes it by grid position.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.AlbumGridAdapter;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.AlbumItem;

import java.util.List;

public class RhapsodyGridFragment extends RhapsodyBaseFragment
    {
        /**
         * Set only by GridCallback.onResults. It stays null until a load succeeds and is kept for
         * as long as this fragment instance lives.
         */
        private List<AlbumItem> items = null;
        private AlbumGridAdapter adapter = null;
        
        private RelativeLayout emptyLayout = null;
        private TextView emptyText = null;
        
        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // The view tree is built once per instance. Later calls return the same tree, so
            // listeners and the adapter are never attached twice.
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
            emptyText = (TextView) contentView.findViewById(R.id.emtpy_textview);
            
            initPageView(contentView);
            
            ptrGridView = (PTRGridView) contentView.findViewById(R.id.vgrid);
            // The outer padding and the horizontal spacing both use width_20, so the two edges and
            // the gap between the columns come out the same width.
            ptrGridView.getRefreshableView().setNumColumns(2);
            ptrGridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));
            ptrGridView.getRefreshableView().setVerticalSpacing(0);
            ptrGridView.setPadding(resources.getDimensionPixelSize(R.dimen.width_20), 0, resources.getDimensionPixelSize(R.dimen.width_20), 0);
            
            adapter = new AlbumGridAdapter(this);
            // With the header hidden, the click listener uses the grid position unchanged as the
            // index into items.
            adapter.setHeaderShown(false);
            adapter.setCompact(true);
            ptrGridView.setAdapter(adapter);
    
        }
        
        @Override
        public void bindPageListeners()
        {
            ptrGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
                {
                    RhapsodyAlbumFragment frag = new RhapsodyAlbumFragment();
                    // pos indexes items, which is the list the adapter was last given by onResults
                    // or onActivityCreated.
                    frag.setAlbum(items.get(pos));
                    replaceFragment(RhapsodyGridFragment.this.getHostActivity(), R.id.vfrag, frag, true);
                }
            });
        }
        
        /**
         * The empty body means the base class's finishPageSetup does not run for this page.
         */
        @Override
        public void finishPageSetup()
        {
            
        }
        
        /*
         * Life Cycle
         */
        @Override
        public void onActivityCreated(Bundle saveState)
        {
            super.onActivityCreated(saveState);
            
            // A non-empty items means an earlier load succeeded for this instance, so no new
            // request is made.
            if (items == null || items.size() == 0)
            {
                showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
                
                // One GridCallback is created here and reused by every retry, so its failure
                // counter carries over between attempts.
                if (callback == null)
                {
                    callback = new GridCallback();
                }
                RhapsodyApi.fetchAlbums(100, 0, callback);
            }
            else
            {
                adapter.setItems(items);
            }
        }
        
        /*
         * show empty text
         */
        private void showEmpty(boolean show, String msg)
        {
            // When hiding, msg is not read, so null is accepted.
            if (show)
            {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText(msg);
            }
            else
            {
                emptyLayout.setVisibility(View.GONE);
            }
        }
        
        class GridCallback implements DataLoadCallback<AlbumItem>
        {
            /**
             * Counts failures in a row. It is reset to 0 on any success and again once the empty
             * message is shown.
             */
            private int failureCount = 0;

            @Override
            public void onResults(List<AlbumItem> list)
            {
                // The progress dialog is dismissed before the result is applied to the views.
                WAApplication.instance.showProgressDialog(RhapsodyGridFragment.this.getHostActivity(), false, null);
                failureCount = 0;
                showEmpty(false, null);
                items = list;
                adapter.setItems(items);
            }
            
            @Override
            public void onFailure(Throwable error)
            {
                WAApplication.instance.showProgressDialog(RhapsodyGridFragment.this.getHostActivity(), false, null);
                failureCount++;
                // Example: the first and second failures (count 1 and 2) each send a new
                // fetchAlbums. The third failure makes the count 3, shows the no-result text and
                // resets the count to 0, so no further request is sent until onActivityCreated
                // fetches again.
                if (failureCount >= 3)
                {
                    showEmpty(true, StringResources.getString(WAApplication.instance, 0, "napster_NO_Result"));
                    failureCount = 0;
                }
                else
                {
                    // callback was assigned before the first fetch, so the retry reuses this same
                    // object and its counter.
                    if (callback == null)
                    {
                        callback = new GridCallback();
                    }
                    RhapsodyApi.fetchAlbums(100, 0, callback);
                }
            }
        }
        /**
         * Created lazily in onActivityCreated and shared by all retries.
         */
        GridCallback callback = null;
    }

/*
 * Shows a list of posts passed in through setPosts, under a visible header with a back button, a
 * title and a more button. createView inflates the list layout once and runs initPageViews,
 * bindPageListeners and finishPageSetup. The adapter receives the posts later, in
 * onActivityCreated. Tapping a row opens a post detail fragment for the matching post, back pops
 * the back stack and more opens a search fragment.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRListView;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.PostAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.PostItem;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.util.List;

public class RhapsodyRelatedPostsFragment extends RhapsodyBaseFragment {

    View header;

    PostAdapter adapter;

    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;
    /**
     * Read at click time and once in onActivityCreated, so it must be set before that callback for
     * the list to be filled.
     */
    private List<PostItem> posts = null;

    public void setPosts(List<PostItem> posts) {
        this.posts = posts;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return rootView;
    }

    @Override
    public void initPageViews() {

        header = rootView.findViewById(R.id.vheader);
        header.setVisibility(View.VISIBLE);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_Related_Posts").toUpperCase());

        ptrListView = (PTRListView) rootView.findViewById(R.id.vlist);
        // Created here and filled in onActivityCreated; ptrListView and resources are fields
        // inherited from the base class.
        adapter = new PostAdapter(this);
        ptrListView.setAdapter(adapter);

        // A transparent divider with zero height removes visible separators between rows.
        ptrListView.getRefreshableView().setDivider(
                new ColorDrawable(resources.getColor(
                        R.color.transparent)));
        ptrListView.getRefreshableView().setDividerHeight(0);
    }

    @Override
    public void bindPageListeners() {
        ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                    long l) {

                // With no posts there is nothing to open, so the click is dropped before any index
                // math.
                if (posts == null || posts.size() == 0)
                    return;
                // the list header takes the first position
                int index = i - 1;
                // Example with three posts: position 1 opens posts[0] and position 3 opens
                // posts[2]. Position 0 gives index -1 and any position past 3 is out of range, so
                // both are ignored.
                if (index >= 0 && index < posts.size()) {
                    RhapsodyPostDetailFragment frag = new RhapsodyPostDetailFragment();
                    frag.setPost(posts.get(index));
                    replaceFragment(getActivity(), R.id.vfrag, frag, true);
                }
            }
        });
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
    }

    /**
     * Handles the header buttons the same way as in RhapsodyPopularFragment: back pops the
     * activity's back stack and more opens a new search fragment in R.id.vfrag.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentUtils.popBackStack(getActivity());
            } else if (v == moreButton) {
                RhapsodySearchFragment frag = new RhapsodySearchFragment();
                replaceFragment(getActivity(), R.id.vfrag, frag, true);

            }
        }
    };

    @Override
    public void finishPageSetup() {
        super.finishPageSetup();
        updateRefreshModes();
    }

    private void updateRefreshModes() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses the adapter built in initPageViews, so createView must have run before this
        // callback; a null or empty list leaves the adapter as it was.
        if (posts != null && posts.size() > 0) {
            adapter.setPosts(posts);
        }
    }

}

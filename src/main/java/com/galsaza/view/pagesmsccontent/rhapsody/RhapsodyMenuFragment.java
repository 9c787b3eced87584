/*
 * Shows a fixed "My Music" menu in a pull-to-refresh list and opens a content page for the tapped
 * entry. The entries come from a string array whose items are keys, each resolved through
 * StringResources. Each entry's index picks the page in openMenuItem. The page is built once in
 * onCreateView, like the login page, and the header's more button opens the search page.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.MenuAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.MenuItem;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

public class RhapsodyMenuFragment extends RhapsodyBaseFragment {
    View headerView;
    private Button backButton;
    private TextView titleText;
    private Button moreButton;

    private List<MenuItem> menuItems = null;
    private MenuAdapter menuAdapter = null;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Views are looked up first, because the listener binding and final setup that follow use
        // them.
        if (contentView == null) {
            contentView = layoutInflater.inflate(R.layout.frag_rhapsody_listview, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return contentView;
    }

    @Override
    public void initPageViews() {
        headerView = contentView.findViewById(R.id.vheader);
        headerView.setVisibility(View.VISIBLE);
        backButton = (Button)contentView.findViewById(R.id.vback);
        titleText = (TextView)contentView.findViewById(R.id.vtitle);
        titleText.setText(StringResources.getString(WAApplication.instance, 0, "napster_My_Music").toUpperCase());
        moreButton = (Button)contentView.findViewById(R.id.vmore);
        // Shown on this page because it leads to search.
        moreButton.setVisibility(View.VISIBLE);

        initPageView(contentView);

        ptrListView = (PTRListView)contentView.findViewById(R.id.vlist);
        // A divider height of zero removes the lines between rows.
        ptrListView.getRefreshableView().setDividerHeight(0);

        initMenuItems();
    }

    /**
     * Each entry's position is its array index and its title is the string named by that entry.
     * For example, a seven-entry array gives positions 0 to 6, matching the cases in openMenuItem.
     */
    private void initMenuItems() {
        menuItems = new ArrayList<>();

        String[] strs = StringResources.getStringArray("napster_mymusic_array");
        for (int i = 0; i < strs.length; i++) {
            MenuItem item = new MenuItem();
            item.position = i;
            item.title = StringResources.getString(strs[i]);

            menuItems.add(item);
        }

        menuAdapter = new MenuAdapter();
        menuAdapter.setItems(menuItems);
        ptrListView.setAdapter(menuAdapter);
    }

    @Override
    public void bindPageListeners() {
        // Base listeners are bound first, then this page's buttons and list.
        super.bindPageListeners();
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are offset by one from menuItems, so position 1 opens item 0.
                // Position 0, and any position past the last item, are ignored.
                int index = position - 1;
                if (index >= 0 && index < menuItems.size()) {
                    openMenuItem(index);
                }
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentUtils.popBackStack(getActivity());
            } else if (v == moreButton) {
                RhapsodySearchFragment fragment = new RhapsodySearchFragment();
                // The search page is added on top of this one, and the true flag is also passed
                // for every menu page below.
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        }
    };

    /**
     * Maps a menu index to a page, but the content type is not the index. Index 0 gives type 0, 1
     * gives 2, 3 gives 3, 4 gives 4, 5 gives 6 and 6 gives 1. Index 2 opens MyPlaylistsFragment
     * instead, and any other index does nothing.
     */
    private void openMenuItem(int position) {
        switch (position) {
            case 0: {
                ContextFragment fragment = new ContextFragment();
                fragment.setContentType(0);
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                break;
            }
            case 1: {
                ContextFragment fragment = new ContextFragment();
                fragment.setContentType(2);
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                break;
            }
            case 2: {
                MyPlaylistsFragment fragment = new MyPlaylistsFragment();
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                break;
            }
            case 3: {
                ContextFragment fragment = new ContextFragment();
                fragment.setContentType(3);
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                break;
            }
            case 4: {
                ContextFragment fragment = new ContextFragment();
                fragment.setContentType(4);
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                break;
            }

            case 5: {
                ContextFragment fragment = new ContextFragment();
                fragment.setContentType(6);
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                break;
            }
            case 6: {
                ContextFragment fragment = new ContextFragment();
                fragment.setContentType(1);
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                break;

            }
            default:
                break;
        }
    }

    @Override
    public void finishPageSetup() {
        // Base setup runs before this page's own final step.
        super.finishPageSetup();

        showUpgradeDialog();
    }

    private void showUpgradeDialog() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}

/*
 * Builds the main screen's left navigation menu and swaps the host activity's content fragment
 * when a row is tapped. onCreateView inflates the layout once, registers the fragment as an
 * observer of CurrentDeviceStore, then runs initPageViews, bindPageListeners and finishPageSetup
 * in that order. The rows come from buildMenuItems and are drawn by MenuAdapter, which highlights
 * the tapped row. Store notifications carrying a FragmentEvent are posted to the handler through
 * PostUpdateRunnable. A TYPE_SUPPORT_MENU event then rebuilds the rows through
 * RefreshMenuRunnable, so the optional tools row follows the current device.
 */
package com.galsaza.view.pagesmsccontent;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.creative.CreativeController;
import com.galsaza.view.pagesmsccontent.creative.CreativeMusicOverviewFragment;
import com.galsaza.view.pagesmsccontent.creative.about.AboutActivity;
import com.galsaza.view.pagesmsccontent.creative.lighting.CreativeToolsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 主页左菜单
 */
public class LeftMenuFragment extends ContextFragment implements Observer {

    /**
     * Kept across view re-creation, so a second pass through onCreateView() reuses the same tree instead of
     * inflating again.
     */
    View rootView;
    ListView menuList;
    MenuAdapter adapter;

    /**
     * Bound to the looper of the thread that constructs the fragment. Every post from update,
     * onSupportMenuEvent and the open methods runs there.
     */
    Handler handler = new Handler();
    /**
     * Assigned in initPageViews. MenuAdapter.getView reads it for colours, so rows can only be
     * drawn after initPageViews has run.
     */
    Resources resources = null;

    /**
     * These ids are stored in MenuItem.id and matched by the click handler. Dispatch depends on
     * the item's id, not on its row position.
     */
    final int ITEM_DASHBOARD = 0;
    final int ITEM_MUSIC = 1;
    final int ITEM_FAVORITES = 2;
    final int ITEM_TOOLS = 3;

    TextView tv_setting = null;
    TextView tv_about = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_menu_content_left_creative, null);
        } else {
            // A view can have only one parent, so a reused rootView is detached from its old
            // container before it is returned again.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        // From here on, store notifications arrive in update().
        CurrentDeviceStore.getInstance().addObserver(this);
        // Order matters: initPageViews creates menuList, tv_about and adapter, which
        // bindPageListeners then binds listeners to.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    @Override
    public void initPageViews() {
        tv_setting = (TextView) rootView.findViewById(R.id.tv_setting);
        // The settings entry stays hidden. Only tv_about gets a click listener.
        tv_setting.setVisibility(View.GONE);
        tv_about = (TextView) rootView.findViewById(R.id.tv_about);
        resources = WAApplication.instance.getResources();
        menuList = (ListView) rootView.findViewById(R.id.vlist);

        adapter = new MenuAdapter(buildMenuItems());
        menuList.setAdapter(adapter);

    }

    /**
     * Package-private so RefreshMenuRunnable can rebuild the list. It returns three items, or four
     * when the tools entry applies, and only the dashboard title is trimmed.
     */
    final List<MenuItem> buildMenuItems() {
        List<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new MenuItem(R.drawable.sourcemanage_sourcehome_dashboard_default,
                R.drawable.sourcemanage_sourcehome_dashboard_selected, StringResources.getString("content_Dashboard_").trim(), ITEM_DASHBOARD));
        items.add(new MenuItem(R.drawable.sourcemanage_sourcehome_003_default,
                R.drawable.sourcemanage_sourcehome_003_selected, StringResources.getString("content_Music"), ITEM_MUSIC));
        items.add(new MenuItem(R.drawable.sourcemanage_sourcehome_002_default,
                R.drawable.sourcemanage_sourcehome_002_selected, StringResources.getString("content_Favorites"), ITEM_FAVORITES));
        MenuItem toolItem = new MenuItem(R.drawable.sourcemanage_sourcehome_tools_default,
                R.drawable.sourcemanage_sourcehome_tools_selected, StringResources.getString("content_Tools"), ITEM_TOOLS);
        // The tools row is added only when isCustomProject accepts the current device. Otherwise
        // the list holds dashboard, music and favorites.
        if (WifiUtils.isCustomProject(WAApplication.instance.currentDevice)) {
            items.add(toolItem);
        }

        return items;
    }

    @Override
    public void bindPageListeners() {
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The highlight moves before dispatch, so it changes even when an open method
                // returns early because getActivity() is null.
                adapter.setSelectedIndex(position);
                MenuItem item = (MenuItem) adapter.getItem(position);
                if (item.id == ITEM_DASHBOARD) {
                    ((MusicContentPagersActivity) getActivity()).showDashboard(false);
                } else if (item.id == ITEM_MUSIC) {
                    openMusicFragment();
                } else if (item.id == ITEM_FAVORITES) {
                    openFavoritesFragment();
                } else if (item.id == ITEM_TOOLS) {
                    openToolsFragment();
                }
            }
        });

        tv_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });

    }

    @Override
    public void finishPageSetup() {
        // The background is set after the listeners are bound, as the last setup step.
        rootView.setBackgroundColor(getResources().getColor(R.color.color_17171A));
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Only FragmentEvent payloads are forwarded. PostUpdateRunnable casts the payload back and
        // calls onSupportMenuEvent on the handler's thread.
        if (handler == null) return;
        if (data instanceof FragmentEvent) {
            handler.post(PostUpdateRunnable.create(this, data));
        }
    }

    void onSupportMenuEvent(FragmentEvent event) {
        FragmentEventType eventType = event.getType();
        // Every event type except TYPE_SUPPORT_MENU is ignored.
        if (eventType != FragmentEventType.TYPE_SUPPORT_MENU) {
            return;
        }

        if (handler == null && adapter != null) {
            return;
        }

        // The rebuild is posted again, not run inline, so the adapter is replaced on the handler's
        // thread.
        handler.post(RefreshMenuRunnable.create(this));
    }

    private void openMusicFragment() {
        // Does nothing when getActivity() returns null.
        if (getActivity() == null) return;
        // Each open method clears the back stack, applies the theme, empties the content frame and
        // then puts a new fragment into R.id.vfrag. They differ only in the fragment they create,
        // and in whether the bottom footer is made visible.
        FragmentUtils.clearAllBackStack(getActivity());
        FragmentUtils.applyTheme(getActivity());

        ((MusicContentPagersActivity) getActivity()).clearContentFrame();

        CreativeMusicOverviewFragment newFragment = new CreativeMusicOverviewFragment();
        FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, newFragment, false);
        // Posted rather than run directly, so the content is shown and the menu hidden after the
        // click callback has returned.
        handler.post(activityUpdater);
    }

    private void openFavoritesFragment() {
        if (getActivity() == null) return;
        FragmentUtils.clearAllBackStack(getActivity());
        FragmentUtils.applyTheme(getActivity());

        ((MusicContentPagersActivity) getActivity()).clearContentFrame();

        // Favorites and tools force the footer visible. Music leaves it as it is.
        BottomPlayFragment.setFooterVisible(true);
        CreativeController newFragment = new CreativeController();
        FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, newFragment, false);
        handler.post(activityUpdater);
    }

    private void openToolsFragment() {
        if (getActivity() == null) return;
        FragmentUtils.clearAllBackStack(getActivity());
        FragmentUtils.applyTheme(getActivity());

        ((MusicContentPagersActivity) getActivity()).clearContentFrame();

        BottomPlayFragment.setFooterVisible(true);
        CreativeToolsFragment newFragment = new CreativeToolsFragment();
        FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, newFragment, false);
        handler.post(activityUpdater);
    }

    /**
     * Guarded by instanceof, so it does nothing when getActivity() is not a MusicContentPagersActivity.
     */
    Runnable activityUpdater = new Runnable() {
        @Override
        public void run() {
            if (getActivity() instanceof MusicContentPagersActivity) {
                ((MusicContentPagersActivity) getActivity()).setContentShown(true);
                ((MusicContentPagersActivity) getActivity()).setMenuShown(false);
            }
        }
    };


    /**
     * One menu row: an icon for the normal state, an icon for the selected state, a title, and one
     * of the ITEM_ ids.
     */
    class MenuItem {
        int defaultIcon;
        int selectedIcon;
        String title;
        int id;

        public MenuItem(int defaultIcon, int selectedIcon, String title, int id) {
            this.defaultIcon = defaultIcon;
            this.selectedIcon = selectedIcon;
            this.title = title;
            this.id = id;
        }
    }

    class MenuAdapter extends BaseAdapter {

        private List<MenuItem> items;
        /**
         * -1 matches no position, so no row is highlighted until the first tap.
         */
        private int selectedIndex = -1;

        public MenuAdapter(List<MenuItem> items) {
            this.items = items;
        }

        /**
         * Only the list is replaced. selectedIndex is a position and survives, so after a rebuild
         * the same row position stays highlighted.
         */
        public void setItems(List<MenuItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list yields zero rows instead of throwing.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Always 0. The click handler relies on the position and MenuItem.id instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuViewHolder holder;
            // A recycled row keeps its MenuViewHolder in the tag, so findViewById runs only once
            // per inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_menu_slide, null);
                holder = new MenuViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.vicon);
                holder.titleView = (TextView) convertView.findViewById(R.id.vtitle);
                convertView.setTag(holder);
            } else {
                holder = (MenuViewHolder) convertView.getTag();
            }

            MenuItem item = items.get(position);
            // Both branches set the icon, text colour and background, because a recycled row still
            // carries the styling from its last position.
            if (selectedIndex == position) {
                holder.iconView.setImageResource(item.selectedIcon);
                holder.titleView.setTextColor(resources.getColor(R.color.white));
                convertView.setBackgroundColor(resources.getColor(R.color.color_00ACC1));
            } else {
                holder.iconView.setImageResource(item.defaultIcon);
                convertView.setBackgroundColor(resources.getColor(R.color.transparent));
                holder.titleView.setTextColor(resources.getColor(R.color.color_BBBBBB));
            }
            holder.titleView.setText(item.title);

            return convertView;
        }

        class MenuViewHolder {
            ImageView iconView;
            TextView titleView;
        }
    }

}

/*
 * Builds a screen with three tabs and a slide-out menu. createView inflates the layout once, then
 * looks up the views, wires the listeners, fills the menu, shows the first tab and starts three
 * genre requests. Checking a tab radio button swaps a child fragment, created on first use and
 * then cached, into the container and records the tab in the static selectedTab. Menu rows and the
 * search button open other fragments in the outer frame. When the account logs out, a one-button
 * notice is shown unless a shared flag says the user started the logout; confirming it in the
 * pager activity resets navigation to the index fragment.
 */
package com.galsaza.view.pagesmsccontent.iheartsignup;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.iheart.service.LogoutFlags;
import com.galsaza.adapter.menu.MenuAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.iheartradio.MenuItem;
import com.galsaza.model.iheartradio.SettingItem;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.iheartradio.IHeartContentFragment;
import com.galsaza.view.pagesmsccontent.iheartradio.browse.IHeartForYouFragment;
import com.galsaza.view.pagesmsccontent.iheartradio.IHeartRadioListFragment;
import com.galsaza.view.pagesmsccontent.iheartradio.IHeartRadioLiveFragment;
import com.galsaza.view.pagesmsccontent.iheartradio.IHeartRadioSearchFragment;
import com.galsaza.view.pagesmsccontent.iheartradio.MyStationsFragment;
import com.galsaza.view.pagesmsccontent.iheartradio.LiveRadioFragment;

import app.theme.overlay.OverlayColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class IHeartRadioFragment extends IHeartContentFragment implements Observer {

    /**
     * Static, so the value is shared by every instance and outlives this fragment. 0, 1 and 2
     * match the three tab radio buttons in order. Only the tab listener writes it, so the first
     * tab shown by finishPageSetup leaves it unchanged.
     */
    public static int selectedTab = 0;
    protected FrameLayout containerLayout;
    View headerView;
    RelativeLayout slideContentLayout;
    /**
     * Each tab fragment is created the first time it is needed and then kept, so switching back to
     * a tab reuses the same instance.
     */
    private Fragment forYouFragment;
    private Fragment myStationsFragment;
    private Fragment perfectForFragment;

    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private ImageView slideMenuButton = null;
    private LinearLayout slideMenuLayout = null;
    private PTRListView menuListView = null;
    private MenuAdapter menuAdapter = null;

    private RadioGroup tabRadioGroup = null;
    private RadioButton forYouRadio = null;
    private RadioButton myStationsRadio = null;
    private RadioButton perfectForRadio = null;
    private LinearLayout tabhostLayout = null;

    private List<MenuItem> menuItems = new ArrayList<>();

    /**
     * Compares the clicked view by reference against the stored button and layout fields, so it
     * reacts only to those exact view objects and ignores any other view it is attached to.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // Inside the pager activity, back pops one fragment. Any other host activity is
                // finished outright.
                if (getHostActivity() instanceof MusicContentPagersActivity) {
                    FragmentUtils.popBackStack(getHostActivity());
                } else {
                    getHostActivity().finish();
                }
            } else if (v == moreButton) {
                IHeartRadioSearchFragment f = new IHeartRadioSearchFragment();
                // The search page goes into the outer frame vfrag, with the flag set to true,
                // rather than into the tab container that tab changes replace.
                switchFragment(getHostActivity(), R.id.vfrag, f, true);
            } else if (v == slideMenuLayout) {
                // The open menu's own layout acts as a backdrop: tapping it hides the menu, and
                // only the menu icon shows it again.
                slideMenuLayout.setVisibility(View.GONE);
            } else if (v == slideMenuButton) {
                slideMenuLayout.setVisibility(View.VISIBLE);
            }
        }

    };

    /**
     * Each tab change first hides the slide menu, then records the tab index and replaces the
     * container's content with that tab's cached fragment. The replace passes false, as the
     * initial tab in finishPageSetup does. Pages opened from the menu pass true instead.
     */
    RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            slideMenuLayout.setVisibility(View.GONE);

            // The checked ID is compared with the button views' IDs. An ID that matches none of
            // the three leaves both selectedTab and the container unchanged, although the menu is
            // still hidden.
            if (forYouRadio.getId() == checkedId) {
                selectedTab = 0;
                if (forYouFragment == null) {
                    forYouFragment = new IHeartForYouFragment();
                }
                FragmentUtils.replaceFragment(getHostActivity(), R.id.container, forYouFragment, false);

            } else if (myStationsRadio.getId() == checkedId) {
                selectedTab = 1;
                if (myStationsFragment == null) {
                    myStationsFragment = new MyStationsFragment();
                }
                FragmentUtils.replaceFragment(getHostActivity(), R.id.container, myStationsFragment, false);

            } else if (perfectForRadio.getId() == checkedId) {
                selectedTab = 2;
                if (perfectForFragment == null) {
                    perfectForFragment = new IHeartRadioListFragment();
                }
                FragmentUtils.replaceFragment(getHostActivity(), R.id.container, perfectForFragment, false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in contentView and returned on later calls, which skip setup
        // and the genre requests. Because of this, initMenuItems runs only once and the menu rows
        // are not added twice.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_niheartradio_private_maincontent, null);
            // Order matters: initPageViews looks up the views that bindPageListeners, finishPageSetup
            // and initPageView use. Calling any of them first dereferences null fields.
            initPageViews();
            bindPageListeners();
            finishPageSetup();
            initPageView(contentView);

            // Three genre lists are requested as soon as the view is first built, each with false
            // and a null callback, so nothing here waits for or reads their results.
            IHeartRequests.getLiveRadioGenres(false, null);
            IHeartRequests.getCustomRadioGenres(false, null);
            IHeartRequests.getPodcastGenres(false, null);
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the shared bottom player footer while this screen is active. The settings page
        // turns it back on in its own onActivityCreated.
        BottomPlayFragment.setFooterVisible(false);
    }

    @Override
    public void initPageViews() {
        // Only looks up and styles views; no listeners are set here. Every label is read by key
        // through StringResources, with the application instance as context.
        containerLayout = (FrameLayout) contentView.findViewById(R.id.container);
        headerView = contentView.findViewById(R.id.vheader);
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        tabhostLayout = (LinearLayout) contentView.findViewById(R.id.tabhost_layout);
        tabRadioGroup = (RadioGroup) contentView.findViewById(R.id.vradio_group);
        forYouRadio = (RadioButton) contentView.findViewById(R.id.radio_one);
        myStationsRadio = (RadioButton) contentView.findViewById(R.id.radio_two);
        perfectForRadio = (RadioButton) contentView.findViewById(R.id.radio_three);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        // The more button is restyled as a search icon and forced visible, because clickListener
        // opens the search page from it.
        moreButton.setBackgroundResource(R.drawable.select_icon_menu_search);
        moreButton.setVisibility(View.VISIBLE);
        forYouRadio.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_For_You"));
        myStationsRadio.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_My_Stations"));
        perfectForRadio.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Perfect_For"));

        slideMenuButton = (ImageView) contentView.findViewById(R.id.viv_slidemenu);
        slideContentLayout = (RelativeLayout) contentView.findViewById(R.id.vslidecontent);
        slideMenuLayout = (LinearLayout) contentView.findViewById(R.id.layout_slide_menu);

        menuListView = (PTRListView) contentView.findViewById(R.id.vcombox_list);
        menuListView.setMode(PullToRefreshBase.Mode.BOTH);
        menuListView.setJustScrolling(true);

        // toUpperCase() with no argument upper-cases using the device's default locale.
        titleView.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_iHeartRadio").toUpperCase());
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(clickListener);
        // Unlike the other buttons, back is wired through bindClickListener rather than
        // setOnClickListener.
        bindClickListener(backButton);
        slideMenuButton.setOnClickListener(clickListener);
        slideMenuLayout.setOnClickListener(clickListener);
        tabRadioGroup.setOnCheckedChangeListener(checkedListener);

        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The labels are read once, when the listener is created. Menu rows are matched by
            // label text, so these keys must be the same ones initMenuItems uses for the menu
            // items.
            String liveRadioTitle = StringResources.getString(WAApplication.instance, 0, "iheartradio_Live_Radio");
            String customRadioTitle = StringResources.getString(WAApplication.instance, 0, "iheartradio_Custom_Radio");
            String podcastsTitle = StringResources.getString(WAApplication.instance, 0, "iheartradio_Podcasts");
            String settingsTitle = StringResources.getString(WAApplication.instance, 0, "iheartradio_Settings");

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has a header row, so adapter positions start at 1
                int pos = position - 1;
                // Drops the header row (position 0 gives -1) and anything past the last item. With
                // the four menu items, position 4 maps to index 3, the Settings row, and position
                // 5 is ignored.
                if (pos < 0 || pos >= menuAdapter.getItems().size()) {
                    return;
                }
                MenuItem item = menuAdapter.getItems().get(pos);
                // The tapped label is marked as selected and the list is redrawn before navigation
                // starts, so the highlight is already in place when the user comes back.
                menuAdapter.setSelectedLabel(item.label);
                menuAdapter.notifyDataSetChanged();

                // Rows are matched by their displayed text. A label with no branch here only moves
                // the highlight, and if two rows share a label both follow the first branch that
                // matches.
                if (item.label.equals(liveRadioTitle)) {
                    IHeartRadioLiveFragment f = new IHeartRadioLiveFragment();
                    switchFragment(getHostActivity(), R.id.vfrag, f, true);
                } else if (item.label.equals(customRadioTitle)) {
                    // Written fully qualified because its simple name is the same as this class's,
                    // but it lives in another package.
                    com.galsaza.view.pagesmsccontent.iheartradio.IHeartRadioFragment f = new com.galsaza.view.pagesmsccontent.iheartradio.IHeartRadioFragment();
                    switchFragment(getHostActivity(), R.id.vfrag, f, true);
                } else if (item.label.equals(podcastsTitle)) {
                    LiveRadioFragment f = new LiveRadioFragment();
                    switchFragment(getHostActivity(), R.id.vfrag, f, true);
                } else if (item.label.equals(settingsTitle)) {
                    // Only the Settings branch sets the item's own selected flag. The other rows
                    // rely on the adapter's selected label alone.
                    item.selected = true;
                    IHeartRadioSettingsFragment f = new IHeartRadioSettingsFragment();
                    // The settings rows are built again on every tap, so they show the account
                    // data as it is at that moment.
                    f.setSettingItems(buildSettingsItems());
                    switchFragment(getHostActivity(), R.id.vfrag, f, true);
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {
        // Colors are applied before the menu is built and before the first tab is shown. The
        // default tab is placed directly, without checking a radio button or setting selectedTab.
        applyTextColors();
        initMenuItems();
        if (forYouFragment == null) {
            forYouFragment = new IHeartForYouFragment();
        }
        FragmentUtils.replaceFragment(getHostActivity(), R.id.container, forYouFragment, false);
    }

    /**
     * Appends to the menuItems field rather than to a new list, so this relies on createView
     * calling it only once. A second call would show each row twice.
     */
    private void initMenuItems() {
        MenuItem item = new MenuItem();
        item.label = StringResources.getString(WAApplication.instance, 0, "iheartradio_Live_Radio");
        menuItems.add(item);

        item = new MenuItem();
        item.label = StringResources.getString(WAApplication.instance, 0, "iheartradio_Custom_Radio");
        menuItems.add(item);

        item = new MenuItem();
        item.label = StringResources.getString(WAApplication.instance, 0, "iheartradio_Podcasts");
        menuItems.add(item);

        item = new MenuItem();
        item.label = StringResources.getString(WAApplication.instance, 0, "iheartradio_Settings");
        menuItems.add(item);

        // The adapter is created only here, so the item click listener, which reads menuAdapter,
        // works only after finishPageSetup has run.
        menuAdapter = new MenuAdapter(getHostActivity());
        menuAdapter.setItems(menuItems);
        menuListView.setAdapter(menuAdapter);
    }

    private void applyTextColors() {
        // One fixed overlay color is used for the three tab labels and the title.
        int textColor = OverlayColors.fullWhite;
        forYouRadio.setTextColor(textColor);
        myStationsRadio.setTextColor(textColor);
        perfectForRadio.setTextColor(textColor);
        titleView.setTextColor(textColor);
    }

    /**
     * Builds the rows for the settings page: a header and its rows for each of three sections,
     * seven items in all. The labels use the same keys that the settings page's click listener
     * matches by text, so both sides must change together.
     */
    private List<SettingItem> buildSettingsItems() {
        List<SettingItem> settingItems = new ArrayList<>();

        String account = StringResources.getString(WAApplication.instance, 0, "iheartradio_Account");
        String options = StringResources.getString(WAApplication.instance, 0, "iheartradio_Options");
        String legal = StringResources.getString(WAApplication.instance, 0, "iheartradio_Legal");

        String loggedInAs = StringResources.getString(WAApplication.instance, 0, "iheartradio_Logged_In_As");
        String explicitContent = StringResources.getString(WAApplication.instance, 0, "iheartradio_Explicit_Content");
        String terms = StringResources.getString(WAApplication.instance, 0, "iheartradio_Terms_of_Use");
        String privacy = StringResources.getString(WAApplication.instance, 0, "iheartradio_Privacy_Policy");

        // Type 0 is a section header, type 1 a selectable row
        settingItems.add(new SettingItem(account, 0, null));

        // The result of getUserInfo is dereferenced with no check, so user info for sourceId must
        // exist. A null user name is shown as an empty string.
        String userName = AccountManager.getInstance().getUserInfo(sourceId).userName;
        settingItems.add(new SettingItem(loggedInAs, 1, (userName == null) ? "" : userName));

        settingItems.add(new SettingItem(options, 0, null));

        String explicitContentEnabled = AccountManager.getInstance().getUserInfo(sourceId).explicitContent;
        // Maps "0" to the Off text and "1" to the On text. A null value, an empty string or any
        // other value leaves the row with a null value.
        switch (explicitContentEnabled == null ? "" : explicitContentEnabled) {
            case "0":
                explicitContentEnabled = StringResources.getString("iheartradio_Off");
                break;
            case "1":
                explicitContentEnabled = StringResources.getString("iheartradio_On");
                break;
            default:
                explicitContentEnabled = null;
                break;
        }
        settingItems.add(new SettingItem(explicitContent, 1, explicitContentEnabled));

        settingItems.add(new SettingItem(legal, 0, null));
        settingItems.add(new SettingItem(terms, 1, null));
        settingItems.add(new SettingItem(privacy, 1, null));

        return settingItems;
    }

    @Override
    protected void onLoggedOut() {
        super.onLoggedOut();

        // A logout started by the user suppresses the "logged out" notice once
        if (LogoutFlags.suppressLogoutDialog) {
            // The flag is cleared at once, so it silences only this one logout and any later
            // logout shows the notice again.
            LogoutFlags.suppressLogoutDialog = false;
        } else {
            showLogoutDialog();
        }
    }

    private MessageDialog logoutDialog = null;

    /**
     * Any notice still on screen is dismissed before a new one is created, so logoutDialog holds
     * at most one open dialog.
     */
    private void showLogoutDialog() {
        if (getHostActivity() != null || getHostActivity() instanceof MusicContentPagersActivity) {
            if (logoutDialog != null && logoutDialog.isShowing()) {
                logoutDialog.dismiss();
                logoutDialog = null;
            }

            logoutDialog = new MessageDialog(getHostActivity(), R.style.CustomDialog);
            // show() is called before the texts and buttons are set, the same order the settings
            // page uses for its dialogs.
            logoutDialog.show();
            logoutDialog.setTitle(null);
            logoutDialog.setMessage(StringResources.getString(WAApplication.instance, 0, "iheartradio_iHeartRadio_account_has_logout"));

            logoutDialog.setConfirmText(StringResources.getString(WAApplication.instance, 0, "iheartradio_I_got_it"));
            logoutDialog.setTwoButtonMode(false);
            // With both of these false, neither a touch outside the dialog nor the back key closes
            // it, so the confirm button is the only way to dismiss it.
            logoutDialog.setCanceledOnTouchOutside(false);
            logoutDialog.setCancelable(false);
            logoutDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logoutDialog.dismiss();
                    // In the pager activity, the back stack is cleared and the index fragment
                    // replaces the outer frame with the flag false. In any other host, the dialog
                    // only closes.
                    if (getHostActivity() != null && getHostActivity() instanceof MusicContentPagersActivity) {
                        ((MusicContentPagersActivity) getHostActivity()).clearBackStack();
                        IHeartIndexFragment f = new IHeartIndexFragment();
                        FragmentUtils.replaceFragment(getHostActivity(), R.id.vfrag, f, false);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean isActive() {
        return false;
    }
}

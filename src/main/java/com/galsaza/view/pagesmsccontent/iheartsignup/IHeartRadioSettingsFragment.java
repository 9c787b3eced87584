/*
 * Shows a settings list whose rows the caller supplies, and acts on taps on those rows. The rows
 * must be passed through setSettingItems before the view is first created, because initPageViews
 * hands them to the adapter only then. Tapping the logged-in row asks for confirmation in one of
 * two dialog styles chosen by AppFlags.useConfirmDialog. Confirming sets the shared suppress flag,
 * shows a loading indicator, starts a 20-second timer and asks the manager to log out. On success
 * navigation resets to the index fragment; on failure a message appears and the flag is cleared.
 */
package com.galsaza.view.pagesmsccontent.iheartsignup;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.api.iheart.IHeartRadioManager;
import com.galsaza.iheart.service.LogoutFlags;
import com.galsaza.adapter.settings.SettingsAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.iheart.IHeartAccount;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.model.iheartradio.SettingItem;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dialog.ConfirmDialog;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.iheartradio.IHeartContentFragment;

import app.core.AppFlags;
import app.core.ThemeColors;
import app.theme.overlay.OverlayColors;

import java.util.List;

public class IHeartRadioSettingsFragment extends IHeartContentFragment {
    View headerView;
    private View rootView = null;
    private MessageDialog alertDialog = null;
    private PTRListView settingsListView;
    private Button backButton;
    private TextView titleView;
    private Button moreButton;
    private SettingsAdapter settingsAdapter;
    private List<SettingItem> settingItems;
    private ConfirmDialog confirmDialog;

    String[] loggedInLabels = { "Logged In As" };
    String[] optionsLabels = { "Options" };
    String[] legalLabels = { "Terms Of Use", "Privacy Policy" };
    String[][] groupedLabels = { loggedInLabels, optionsLabels, legalLabels };
    String[] sectionTitles = { "Account", "Options", "Legal" };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept between calls, so setup runs only once and later calls return the same
        // view. Rows set after the first creation never reach the adapter through this path.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iheartradio_settings_layout, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
            initPageView(rootView);
        }
        return rootView;
    }

    @Override
    public void initPageViews() {
        headerView = rootView.findViewById(R.id.vheader);
        settingsListView = (PTRListView) rootView.findViewById(R.id.vlist);
        settingsListView.setMode(PullToRefreshBase.Mode.BOTH);
        settingsListView.setJustScrolling(true);

        settingsAdapter = new SettingsAdapter(getHostActivity());
        // If no rows were set beforehand, the list is attached with an empty adapter.
        if (settingItems != null)
            settingsAdapter.setItems(settingItems);
        settingsListView.setAdapter(settingsAdapter);

        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);

        titleView.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Settings").toUpperCase());
        // INVISIBLE, unlike GONE, still reserves the button's space in the header.
        moreButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getHostActivity());
            }
        });

        settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // These titles are read once, when the listener is created. They must use the same
            // keys as the rows built by the tab screen's buildSettingsItems, because rows are
            // matched by their text.
            String loggedInTitle = StringResources.getString(WAApplication.instance, 0, "iheartradio_Logged_In_As");
            String explicitTitle = StringResources.getString(WAApplication.instance, 0, "iheartradio_Explicit_Content");
            String termsTitle = StringResources.getString(WAApplication.instance, 0, "iheartradio_Terms_of_Use");
            String privacyTitle = StringResources.getString(WAApplication.instance, 0, "iheartradio_Privacy_Policy");

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the list header, so the settings rows start at position 1. For
                // example, with the seven rows from the tab screen, position 2 maps to index 1,
                // the logged-in row.
                int pos = position - 1;
                // Section headers (view type 0) are not clickable
                if (pos < 0 || settingsAdapter.getItemViewType(pos) == 0) {
                    return;
                } else {
                    // The row is read from settingItems, the list that initPageViews gave to the
                    // adapter, so index pos is the same row whose view type was just checked.
                    SettingItem item = settingItems.get(pos);
                    if (item.label.equals(loggedInTitle)) {
                        showLogoutDialog();
                    } else if (item.label.equals(explicitTitle)) {
                        openExplicitContent();
                    } else if (item.label.equals(termsTitle)) {
                        openTermsOfUse();
                    } else if (item.label.equals(privacyTitle)) {
                        openPrivacyPolicy();
                    }

                }
            }
        });
    }

    private void openExplicitContent() {
        ExplicitContentFragment frag = new ExplicitContentFragment();
        // The new page gets a reference to this fragment and opens in the outer frame with the
        // flag true.
        frag.setParentFragment(this);
        frag.setExplicitEnabled(true);
        switchFragment(getHostActivity(), R.id.vfrag, frag, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns the bottom player footer back on after the tab screen hid it.
        BottomPlayFragment.setFooterVisible(true);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialogs are dismissed so they do not outlive the fragment's activity.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        // The pending timeout is also removed, so it cannot run and touch the loading indicator
        // after the fragment is gone.
        if (uiHandler != null) {
            uiHandler.removeCallbacks(logoutTimeoutTask);
        }
    }

    private void openPrivacyPolicy() {
        Intent openIntent = new Intent();
        // A VIEW intent with a web address as its data lets the system choose an app, such as a
        // browser, to show the page.
        openIntent.setAction("android.intent.action.VIEW");
        Uri privacyLink = Uri.parse("http://www.iheart.com/news/iheartradiocom-privacy-and-cookie-notice-12516929/");
        openIntent.setData(privacyLink);
        launchIntent(openIntent);
    }

    private void openTermsOfUse() {
        Intent openIntent = new Intent();
        openIntent.setAction("android.intent.action.VIEW");
        Uri termsLink = Uri.parse("http://www.iheart.com/news/terms-of-use-11584658/");
        openIntent.setData(termsLink);
        launchIntent(openIntent);
    }

    private void showLogoutDialog() {
        // Both dialog styles dismiss any earlier copy of themselves first, and both set the
        // suppress flag before calling logout, so the tab screen skips its logged-out notice for
        // this logout.
        if (AppFlags.useConfirmDialog) {
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
            confirmDialog = new ConfirmDialog(getHostActivity());
            confirmDialog.show();
            confirmDialog.setTitle(StringResources.getString(WAApplication.instance, 0, "iheartradio_Logout"));
            confirmDialog.setMessage(StringResources.getString(WAApplication.instance, 0, "iheartradio_Would_you_like_to_log_out_"));
            confirmDialog.setButtonTexts(StringResources.getString(WAApplication.instance, 0, "iheartradio_Cancel"),
                    StringResources.getString(WAApplication.instance, 0, "iheartradio_Log_Out"));
            confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    // Set before logout() so the flag is already in place however quickly the
                    // logout finishes. onFailure clears it again.
                    LogoutFlags.suppressLogoutDialog = true;
                    logout();
                }

                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }
            });
        } else {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
            alertDialog = new MessageDialog(getHostActivity(), R.style.CustomDialog);
            alertDialog.show();
            alertDialog.setTitle(StringResources.getString(WAApplication.instance, 0, "iheartradio_Logout"));
            alertDialog.setMessage(StringResources.getString(WAApplication.instance, 0, "iheartradio_Would_you_like_to_log_out_"));
            alertDialog.setCancelTextAndColor(StringResources.getString(WAApplication.instance, 0, "iheartradio_Cancel"), ThemeColors.activeAccent);
            alertDialog.setOptionTextAndColor(StringResources.getString(WAApplication.instance, 0, "iheartradio_Log_Out"), ThemeColors.activeAccent);
            alertDialog.setTwoButtonMode(true);
            // Only outside touches are blocked here. The back key can still cancel this dialog,
            // unlike the tab screen's logout notice.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setActionListener(new MessageDialog.DialogActionListener() {
                @Override
                public void onCancel() {
                    alertDialog.dismiss();
                }

                @Override
                public void onOption() {
                    LogoutFlags.suppressLogoutDialog = true;
                    logout();
                    alertDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void finishPageSetup() {
        int bgColor = OverlayColors.nearBlack;
        rootView.setBackgroundColor(bgColor);
    }

    /**
     * Must be called before the view is first created, because createView is the only place the
     * list reaches the adapter.
     */
    public void setSettingItems(List<SettingItem> settingItems) {
        this.settingItems = settingItems;
    }

    /**
     * Receives the manager's logout result. Both outcomes first cancel the timeout and hide the
     * loading indicator.
     */
    IHeartRadioManager.IHeartLoginCallback logoutCallback = new IHeartRadioManager.IHeartLoginCallback() {
        @Override
        public void onSuccess(IHeartAccount iHeartAccount) {
            if (uiHandler != null) {
                uiHandler.removeCallbacks(logoutTimeoutTask);
            }
            WAApplication.instance.showLoading(getHostActivity(), false, null);

            if (uiHandler != null) {
                // Navigation is posted to the UI handler, so it runs after this callback returns
                // and checks the host activity again at that point.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getHostActivity() != null) {
                            // Both host types that can show this page clear their back stack
                            // first. Any other non-null host skips the clear but still gets the
                            // index fragment in the outer frame.
                            if (getHostActivity() instanceof MusicContentPagersActivity) {
                                ((MusicContentPagersActivity) getHostActivity()).clearBackStack();
                            } else {
                                if (getHostActivity() instanceof AlarmMusicSelectActivity) {
                                    ((AlarmMusicSelectActivity) getHostActivity()).clearBackStack();
                                }
                            }
                            IHeartIndexFragment f = new IHeartIndexFragment();
                            FragmentUtils.replaceFragment(getHostActivity(), R.id.vfrag, f, false);
                        }
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable error) {
            if (uiHandler != null) {
                uiHandler.removeCallbacks(logoutTimeoutTask);
            }
            WAApplication.instance.showLoading(getHostActivity(), false, null);
            WAApplication.instance.showMessage(getHostActivity(), true,
                    StringResources.getString(WAApplication.instance, 0, "iheartradio_Log_out_failed"));
            // Clearing the flag lets a later logout that the user did not start show its notice
            // again.
            LogoutFlags.suppressLogoutDialog = false;
        }
    };

    /**
     * Runs 20 seconds after logout starts unless a callback removed it first. It only hides the
     * loading indicator; it does not stop the logout or clear the suppress flag.
     */
    private final Runnable logoutTimeoutTask = new Runnable() {
        @Override
        public void run() {
            WAApplication.instance.showLoading(getHostActivity(), false, null);
        }
    };

    private void logout() {
        WAApplication.instance.showLoading(getHostActivity(), true,
                StringResources.getString(WAApplication.instance, 0, "iheartradio_Logging_out___"));

        // Hide the loading indicator if logout does not finish in time
        uiHandler.removeCallbacks(logoutTimeoutTask);
        // Because removeCallbacks runs just before this, a second logout restarts the 20000 ms
        // window instead of leaving two timers pending.
        uiHandler.postDelayed(logoutTimeoutTask, 20000L);

        // In alarm mode the alarm device is logged out; otherwise the current device is.
        DeviceInfo dev = isAlarmMode ? WAApplication.instance.alarmDevice : WAApplication.instance.currentDevice;
        IHeartRadioManager.getInstance().logout(dev, "iHeartRadio", logoutCallback);
    }

    /**
     * Updates only the value shown on the explicit-content row: "0" becomes the Off text, "1" the
     * On text, and any other value an empty string. If the user info or its value is null, the
     * method returns early and the shown value stays as it was.
     */
    public void refreshExplicitContent() {

        IHeartUserInfo userinfo = AccountManager.getInstance().getUserInfo(sourceId);
        if (userinfo == null)
            return;

        String explicitContentEnabled = userinfo.explicitContent;
        if (explicitContentEnabled == null)
            return;

        switch (explicitContentEnabled) {
        case "0":
            explicitContentEnabled = StringResources.getString("iheartradio_Off");
            break;
        case "1":
            explicitContentEnabled = StringResources.getString("iheartradio_On");
            break;
        default:
            explicitContentEnabled = "";
            break;
        }

        settingsAdapter.setExplicitValue(explicitContentEnabled);
        settingsAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean useBlurBackground() {
        return false;
    }

    @Override
    protected void onLoggedOut() {
        super.onLoggedOut();

        // Only the message-style dialog is closed here. A confirm dialog that is still open stays
        // until onDestroy.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

    }

    /**
     * Same colour that finishPageSetup gives the root view.
     */
    @Override
    protected int getDefaultBgColor() {
        return OverlayColors.nearBlack;
    }
}

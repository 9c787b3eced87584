/*
 * Shows a page asking the user to log in to Tidal and, when needsReload is set, checks the login
 * status on resume to pick the next page. createView inflates and wires the view once. onResume
 * hides the content and calls checkLoginStatus, which shows a loading dialog with a 20 second
 * timeout and then, through the handler, replaces R.id.vfrag with TidalHomeFragment or
 * TidalLoginFragment depending on the returned status. A failed query shows the content again with
 * the empty layout. The login button leads straight to the login page.
 */
package com.galsaza.view.pagesmsccontent.tidal;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.tidal.AccountManager;
import com.galsaza.api.tidal.TidalLoginManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.ItemInfo;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

public class TidalInitFragment extends TidalRefreshFragment {
    private Button backButton = null;
    private Button loginButton = null;
    private TextView titleView = null;
    private RelativeLayout contentView = null;
    private Resources resources = null;
    /**
     * Created with the fragment; both the loading timeout and the status results are posted
     * through it.
     */
    private Handler handler = new Handler();
    TextView messageView;
    /**
     * When set, the next onResume runs one status query and clears the flag, so later calls do not
     * query again.
     */
    public static boolean needsReload = false;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Only the first call inflates and wires the view; later calls return the cached root
        // unchanged.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_init, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hiding the content while the status query runs keeps the login prompt from showing
        // before the result arrives; the content becomes visible again on "not login" or on
        // failure. Example: with needsReload true, the first resume hides the content and queries,
        // the flag turns false, and the next resume just shows the content.
        if (needsReload) {
            contentView.setVisibility(View.GONE);
            checkLoginStatus();
            needsReload = false;
        } else {
            contentView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        contentView = (RelativeLayout) rootView.findViewById(R.id.vcontentview);
        backButton = (Button) rootView.findViewById(R.id.vback);
        messageView = (TextView) rootView.findViewById(R.id.vtxt1);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        // The header's vmore button serves as the login button, with its background removed and a
        // localized label.
        loginButton = (Button) rootView.findViewById(R.id.vmore);
        loginButton.setVisibility(View.VISIBLE);
        // Only set when the layout has a vtxt1 view.
        if (messageView != null) {
            messageView.setText(StringResources.get("tidal_Please_login_tidal_"));
        }
        loginButton.setText(StringResources.format(StringResources.get("tidal_Login")));
        initPageView(rootView);
        loginButton.setBackground(null);
        titleView.setText(StringResources.get("tidal_Please_login_tidal_").toUpperCase());
    }

    @Override
    public void bindPageListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the login page directly, then casts the host to MusicContentPagersActivity
                // to refresh it; any other host throws ClassCastException.
                TidalLoginFragment mTidalLoginFragment = new TidalLoginFragment();
                FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, mTidalLoginFragment, false);
                MusicContentPagersActivity parent = (MusicContentPagersActivity) getActivity();
                parent.refreshContentPage();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showArtist();
            }
        });
    }

    @Override
    public void finishPageSetup() {
        super.finishPageSetup();
    }

    private void checkLoginStatus() {
        String loadingStr = StringResources.get("tidal_Loading____");
        WAApplication.instance.showLoading(getActivity(), true, loadingStr);
        // hide the loading dialog if no answer arrives within 20 seconds
        final Runnable hideLoadingTask = new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.showLoading(getActivity(), false, null);
            }

        };
        handler.postDelayed(hideLoadingTask, 20000);
        // Dispatch by status string. "Auto_Define" opens home for that user, while "not login" and
        // "action timeout" open login. Any other status changes no page, and the content view
        // stays hidden since onResume.
        TidalLoginManager.getInstance().queryLoginStatus(sourceId, "Tidal", new TidalLoginManager.TidalLoginCallback() {
            @Override
            public void onSuccess(final ItemInfo info) {
                // The loading dialog is hidden directly in the callback. Page changes are posted
                // so they run through the handler and are skipped once getActivity() is null.
                handler.removeCallbacks(hideLoadingTask);
                WAApplication.instance.showLoading(getActivity(), false, null);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                if (info.status.equals("Auto_Define")) {
                                    // The current user is stored before home is built, because
                                    // TidalHomeFragment.loadMyMusic reads it from
                                    // AccountManager.
                                    AccountManager.getInstance().setCurrentUser(sourceId, info);
                                    if (info != null) {
                                        TidalHomeFragment mTidalHomeFragment = new TidalHomeFragment();
                                        mTidalHomeFragment.setUserInfo(info);
                                        // Each route clears the whole back stack and, outside
                                        // alarm mode, reapplies the theme before replacing
                                        // R.id.vfrag.
                                        FragmentUtils.clearAllBackStack(getActivity());
                                        if (!isAlarmMode) {
                                            FragmentUtils.applyTheme(getActivity());
                                        }
                                        FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, mTidalHomeFragment, false);
                                    }
                                } else if (info.status.equals("not login")) {
                                    // Only this branch shows the content view again; after "action
                                    // timeout" it stays hidden while the login page is put in
                                    // place.
                                    contentView.setVisibility(View.VISIBLE);
                                    TidalLoginFragment mTidalLoginFragment = new TidalLoginFragment();
                                    FragmentUtils.clearAllBackStack(getActivity());
                                    if (!isAlarmMode) {
                                        FragmentUtils.applyTheme(getActivity());
                                    }
                                    FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, mTidalLoginFragment, false);
                                } else if (info.status.equals("action timeout")) {
                                    TidalLoginFragment mTidalLoginFragment = new TidalLoginFragment();
                                    FragmentUtils.clearAllBackStack(getActivity());
                                    if (!isAlarmMode) {
                                        FragmentUtils.applyTheme(getActivity());
                                    }
                                    FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, mTidalLoginFragment, false);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // On failure no page changes: the posted step shows the content, hides the loading
                // dialog and shows the empty layout instead.
                handler.removeCallbacks(hideLoadingTask);
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            contentView.setVisibility(View.VISIBLE);
                            WAApplication.instance.showLoading(getActivity(), false, null);
                            setEmptyLayoutShown(true);
                        }
                    });
                }
            }
        });
    }
}

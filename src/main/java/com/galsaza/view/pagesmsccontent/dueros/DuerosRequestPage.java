/*
 * Exchanges an authorization code for DuerOS tokens and stores them on the device, showing a
 * waiting label meanwhile. Once the activity exists, requestAccessToken checks that the entry,
 * device, config and link result are all present, then asks DuerosAuth to swap the code. On
 * success it copies the tokens into the link result and calls setAccessToken, whose success opens
 * the login-success page. Each callback retries its step after errors, and missing inputs or
 * used-up retries lead to the failed page.
 */
package com.galsaza.view.pagesmsccontent.dueros;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.theme.palette.ThemeAliases;

import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.dueros.DuerosAuth;
import com.galsaza.app.WAApplication;
import com.galsaza.model.alexa.AlexaConfig;
import com.galsaza.model.alexa.AlexaLinkResult;
import com.galsaza.model.alexa.DeviceEntry;
import com.galsaza.utils.CircularProgressBar.developer.SimpleProgressBar;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

public class DuerosRequestPage extends DuerosHeaderPage {
    Button backButton;
    SimpleProgressBar progressBar;
    TextView labelView;
    TextView titleView;

    DeviceEntry accountInfo = null;
    AlexaConfig tokenInfo = null;
    /**
     * The setter stores the caller's object, and the tokens are written into it in place, so every
     * page holding the same result sees them.
     */
    AlexaLinkResult tokenResult = null;

    public void setTokenInfo(AlexaConfig tokenInfo) {
        this.tokenInfo = tokenInfo;
    }
    public void setTokenResult(AlexaLinkResult tokenResult) {
        this.tokenResult = tokenResult;
    }

    public void setAccountInfo(DeviceEntry account) {
        accountInfo = account;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs each time the fragment's activity is created, so a recreated page repeats the
        // exchange with the same code.
        requestAccessToken();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_dueros_login_request, container, false);
        initPageViews();
        bindPageListeners();

        finishPageSetup();
        return rootView;
    }

    @Override
    public void initPageViews() {

        progressBar = (SimpleProgressBar) rootView.findViewById(R.id.anim_load);
        labelView = (TextView) rootView.findViewById(R.id.tv_label0);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        labelView.setText(WAApplication.resources.getString(R.string.dueros_Landing)+"...");
        initPageView(rootView);
        // No way back is offered while the exchange is running.
        backButton.setVisibility(View.GONE);
        if(accountInfo != null)
        {
            if(accountInfo.device != null)
            {
                String deviceName = accountInfo.device.name;
                if(StringUtils.isEmpty(deviceName))
                {
                    deviceName = accountInfo.device.name;
                }
                if(titleView != null){
                    TextViewUtils.setText(titleView, deviceName, Typeface.NORMAL);
                }
            }

        }
    }

    @Override
    public void bindPageListeners() {

    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    private void applyTheme() {
        labelView.setTextColor(ThemeAliases.pressedText);
    }

    /**
     * Bound to the looper of the constructing thread; navigation is posted through it so it runs
     * there whichever thread a callback uses.
     */
    Handler uiHandler = new Handler();
    /**
     * The empty branch is the go-ahead case; any missing input posts the failed page and returns.
     * With no activity, nothing happens and no retry follows.
     */
    private void requestAccessToken() {
        if(getActivity() != null){
            if(accountInfo != null && accountInfo.device != null) {
                if(tokenResult != null && tokenInfo != null) {

                } else {
                    navigateToFailedPage();
                    return;
                }
            }else {
                navigateToFailedPage();
                return;
            }

            //exchangeAuthCode 根据权限码获取access token
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DuerosAuth.exchangeAuthCode(tokenInfo, tokenResult.authCode, tokenCallback);


                }
            });
        }
    }
    /**
     * One instance for the page, so its failure count spans every retry of the exchange.
     */
    TokenCodeCallback tokenCallback = new TokenCodeCallback();

    private void navigateToLandingPage() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                DuerosLoginSuccessFragment duerosReadyPage = new DuerosLoginSuccessFragment();
                duerosReadyPage.setLoginInfo(accountInfo);
                duerosReadyPage.setExtraInfo(tokenResult);
                duerosReadyPage.setUserInfo(tokenInfo);
                FragmentUtils.replaceFragment(getActivity(), accountInfo.state, duerosReadyPage, false);
            }
        });
    }
    /**
     * The failed page gets the current config and result, so its second button can retry with the
     * same code.
     */
    private void navigateToFailedPage() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without account info there is no frame to show the failed page in.
                if (accountInfo == null)
                    return;
                DuerosLoginFailedPage relinkPage = new DuerosLoginFailedPage();
                relinkPage.setAccountInfo(accountInfo);
                relinkPage.setTokenResult(tokenResult);
                relinkPage.setTokenInfo(tokenInfo);
                FragmentUtils.replaceFragment(getActivity(), accountInfo.state, relinkPage, false);
            }
        });
    }

    /**
     * A success whose token key is not "access_token" is ignored, leaving the page on its waiting
     * label.
     */
    class TokenCodeCallback implements DuerosAuth.DuerosUserInfoCallback{
        private int failureCount = 0;
        @Override
        public void onSuccess(AlexaLinkResult result) {
            Log.i("APP-UI", "Dueros getTokenByCode onSuccess");
            if (result.tokenKey.equals("access_token")) {
                failureCount = 0;
                tokenResult.accessToken = result.accessToken;
                tokenResult.refreshToken = result.refreshToken;
                setAccessToken();
            }

        }
        // 失败时最多重试三次，之后进入失败页。
        @Override
        public void onError(int errorCode, Exception e) {
            Log.i("APP-UI", "Dueros getTokenByCode onFailed " + errorCode+ " " + e.getLocalizedMessage());
            // Trace: errors one to three raise the count to 1, 2 and 3, and each reruns the
            // exchange; the fourth error shows the code and opens the failed page, so the exchange
            // runs at most four times.
            if (failureCount < 3) {
                failureCount++;
                requestAccessToken();
            } else {
                WAApplication.instance.showMessage(getActivity(), true, "Code = " + errorCode);
                navigateToFailedPage();
            }
        }

    }
    /**
     * Repeats the presence checks of requestAccessToken, then hands the device and both tokens to
     * DuerosAuth with the shared tokenSetCallback.
     */
    private void setAccessToken(){
        if(getActivity() != null ) {
            if(accountInfo != null && accountInfo.device != null) {
                if(tokenInfo== null || tokenResult == null) {
                    navigateToFailedPage();
                    return;
                }
            } else {
                navigateToFailedPage();
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DuerosAuth.setAccessToken(accountInfo.device,
                            tokenResult.accessToken,
                            tokenResult.refreshToken,
                            tokenSetCallback
                            );
                }
            });
        }
    }

    /**
     * A single instance, so its failure count carries across store retries and is separate from
     * the exchange's count.
     */
    TokenSetCallback tokenSetCallback = new TokenSetCallback();

    class TokenSetCallback extends HttpClient.Callback {
        private int failureCount = 0;
        @Override
        public void onSuccess(Object obj) {
            Log.i("APP-UI", "Dueros setTokenCallback success");
            failureCount = 0;
            System.gc();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // All three known index values open the same landing page; any other index
                    // leaves the page waiting. navigateToLandingPage posts again, so the change
                    // happens one loop turn later.
                    if(accountInfo.index == 1) {
                        navigateToLandingPage();
                    } else if ( accountInfo.index == 0) {
                        navigateToLandingPage();
                    } else if (accountInfo.index == 2) {
                        navigateToLandingPage();
                    }
                }
            });
        }

        @Override
        public void onError(Exception e) {
            Log.i("APP-UI", "Dueros setAccessToken failure   " + e.getLocalizedMessage());
            // Same pattern as the exchange: up to three retries, then the failed page, for at most
            // four store attempts.
            if (failureCount < 3) {
                failureCount++;
                setAccessToken();
            } else {
                navigateToFailedPage();
            }
        }

    }

}

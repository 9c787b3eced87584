/*
 * The setters must run before the fragment reaches onActivityCreated, which reads what they set
 * and starts the exchange at once. Each outcome is posted through uiHandler as a
 * DelayedCallRunnable: true only when the speaker took the tokens, false on every other path.
 * goNext takes such a flag and picks the next page from it and linkMode.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.alexa.AlexaAuth;
import com.galsaza.app.WAApplication;
import com.galsaza.model.server.AlexaLoginResult;
import com.galsaza.model.server.ServerConfig;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.amazon.language.AlexaLanguageFragment;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Alexa sign-in hand-off: exchanges the authorization code from AmazonLoginFragment for tokens
 * (AlexaAuth.exchangeAuthCode), gives them to the speaker (setAmazonAccessToken) and then goes on:
 * in device setup (linkMode) to the language page, otherwise to the signed-in Alexa page. Any
 * failure returns to AlexaReadyInfoFragment.
 */
public class AlexaLinkFragment extends AlexaBaseFragment {

    private View rootView = null;
    /**
     * Holds the speaker the tokens go to (device). Its status is passed as the second argument to
     * FragmentUtils.replaceFragment when not in link mode.
     */
    private AlexaPageParams setupParams = null;
    /**
     * Carries the authorization code in; after a successful exchange it also holds the new access
     * and refresh tokens.
     */
    private AlexaLoginResult loginResult = null;
    private ServerConfig authInfo = null;
    /**
     * True during device setup; goNext then casts the host activity to LinkDeviceAddActivity.
     */
    private boolean linkMode = false;
    /**
     * Bound to the looper of the thread that builds the fragment; the network callbacks post
     * through it instead of acting on their own thread.
     */
    private final Handler uiHandler = new Handler();

    public void setSetupParams(AlexaPageParams params) {
        this.setupParams = params;
    }

    public void setLoginResult(AlexaLoginResult result) {
        this.loginResult = result;
    }

    public void setAuthInfo(ServerConfig info) {
        this.authInfo = info;
    }

    public void setLinkMode(boolean mode) {
        this.linkMode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_dueros_login_request, container, false);
        TextView label = (TextView) rootView.findViewById(R.id.tv_label0);
        label.setText(StringResources.getString("alexa_Amazon_Login") + "...");
        TextView title = (TextView) rootView.findViewById(R.id.vtitle);
        // The title shows the speaker name only when the params and their device are set;
        // otherwise the layout's own text stays.
        if (title != null && setupParams != null && setupParams.device != null) {
            title.setText(setupParams.device.name);
        }
        View back = rootView.findViewById(R.id.vback);
        if (back != null) {
            // The back button is hidden; this page only waits and then moves on by itself.
            back.setVisibility(View.GONE);
        }
        initPageView(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without all four inputs there is nothing to exchange. The failure is posted rather than
        // run directly, so it happens after onActivityCreated has returned.
        if (loginResult == null || authInfo == null || setupParams == null || setupParams.device == null) {
            uiHandler.post(DelayedCallRunnable.create(this, false));
            return;
        }
        AlexaAuth.exchangeAuthCode(authInfo, loginResult.authCode, new AlexaAuth.AlexaUserInfoCallback() {
            @Override
            public void onSuccess(AlexaLoginResult tokens) {
                // A reply with an access token of length zero counts as a failure, the same as a
                // null reply.
                if (tokens == null || tokens.accessToken.length() == 0) {
                    Log.i("AMAZON_ALEXA", "exchangeAuthCode: no access token");
                    uiHandler.post(DelayedCallRunnable.create(AlexaLinkFragment.this, false));
                    return;
                }
                // loginResult is the object handed to setLoginResult, so whoever holds it sees the
                // new tokens too.
                loginResult.accessToken = tokens.accessToken;
                loginResult.refreshToken = tokens.refreshToken;
                // Second step: the speaker gets both tokens. Only this call's success leads to
                // true.
                AlexaAuth.setAccessToken(setupParams.device, tokens.accessToken, tokens.refreshToken, new HttpClient.Callback() {
                    @Override
                    public void onSuccess2(Object result) {
                        uiHandler.post(DelayedCallRunnable.create(AlexaLinkFragment.this, true));
                    }

                    @Override
                    public void onError2(Exception error) {
                        Log.i("AMAZON_ALEXA", "setAmazonAccessToken onFailure: " + error.getMessage());
                        uiHandler.post(DelayedCallRunnable.create(AlexaLinkFragment.this, false));
                    }
                });
            }

            @Override
            public void onError(int code, Exception e) {
                Log.i("AMAZON_ALEXA", "exchangeAuthCode onFailure " + code);
                uiHandler.post(DelayedCallRunnable.create(AlexaLinkFragment.this, false));
            }
        });
    }

    public void goNext(boolean linked) {
        // A posted result can arrive after the page has left its activity; then nothing happens.
        if (getActivity() == null) {
            return;
        }
        if (linked) {
            // In setup, the language page follows inside LinkDeviceAddActivity, given the same
            // params and setLaunchFlag(true).
            if (linkMode) {
                AlexaLanguageFragment frag = new AlexaLanguageFragment();
                frag.setPageParams(setupParams);
                frag.setLaunchFlag(true);
                ((LinkDeviceAddActivity) getActivity()).showFragment(frag, false);
            } else {
                // Outside setup, the signed-in Alexa page replaces this one.
                AmazonAlexaFragment frag = new AmazonAlexaFragment();
                frag.setSession(setupParams);
                FragmentUtils.replaceFragment(getActivity(), setupParams.status, frag, false);
            }
            return;
        }
        // Every failure shows the same timeout toast before the ready page comes back.
        WAApplication.instance.showToast(getActivity(), true, getString(R.string.time_out_please_retry));
        AlexaReadyInfoFragment fragReady = new AlexaReadyInfoFragment();
        fragReady.setDeviceInfo(setupParams);
        fragReady.setEasyLinkMode(linkMode);
        // The ready page keeps linkMode so its own next step stays in setup. Outside setup it is
        // shown only when setupParams exists, because its status is needed.
        if (linkMode) {
            ((LinkDeviceAddActivity) getActivity()).showFragment(fragReady, false);
        } else if (setupParams != null) {
            FragmentUtils.replaceFragment(getActivity(), setupParams.status, fragReady, false);
        }
    }
}

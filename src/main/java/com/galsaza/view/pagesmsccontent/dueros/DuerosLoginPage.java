/*
 * Runs the DuerOS OAuth login inside a WebView and routes to the next page based on what the web
 * flow returns. On the first resume, startLogin shows the spinner and posts message 1 to
 * loginHandler, which builds and loads the authorize address, or opens the failed page when no
 * config is set. A code arrives either from a finished redirect address in the WebView client or
 * from page source passed through the JavaScript bridge. Both routes check the page against the
 * redirect host and scheme first. accountInfo.index chooses navigation: 1 uses the device-add
 * activity, and 0 and 2 use the frame named by state.
 */
package com.galsaza.view.pagesmsccontent.dueros;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.alexa.AlexaConfig;
import com.galsaza.model.alexa.AlexaLinkResult;
import com.galsaza.model.alexa.DeviceEntry;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DuerosLoginPage extends DuerosHeaderPage {
    private WebView webView;
    private RelativeLayout loadingLayout = null;
    private ImageView loadingImage = null;
    private TextView loadingText = null;


    TextView titleView;
    Button backButton;
    WebSettings webSettings = null;
    /**
     * Must be set before the first onResume; startLogin returns silently when it or its device is
     * null, leaving the page idle with no address loaded.
     */
    private DeviceEntry accountInfo = null;
    AlexaConfig tokenInfo = null;
    /**
     * No setter feeds this field here, so it stays null until a code arrives; one is then created
     * to carry the code onward.
     */
    AlexaLinkResult tokenResult = null;

    public void setAccountInfo(DeviceEntry info) {
        accountInfo = info;
    }

    public void setTokenInfo(AlexaConfig tokenInfo) {
        this.tokenInfo = tokenInfo;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_dueros_login, container, false);
        initPageViews();
        bindPageListeners();

        finishPageSetup();
        return rootView;
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Message 1 starts the web
     * login and message 2 does nothing. The bridge also posts here, so page source is handled on
     * this same thread.
     */
    Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                // Without a config there is no client id or redirect address to build from. The
                // failed page is opened with no config or result, and an index other than 0, 1 or
                // 2 leaves this page where it is.
                if (tokenInfo == null) {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    DuerosLoginFailedPage relinkPage = new DuerosLoginFailedPage();
                    relinkPage.setAccountInfo(accountInfo);
                    relinkPage.setTokenInfo(null);
                    relinkPage.setTokenResult(null);
                    if (accountInfo.index == 1) {
                        LinkDeviceAddActivity deviceAddAct = (LinkDeviceAddActivity) getActivity();
                        deviceAddAct.showFragment(relinkPage, true);
                    } else if (accountInfo.index == 2) {
                        FragmentUtils.replaceFragment(getActivity(), accountInfo.state, relinkPage, false);
                    } else if (accountInfo.index == 0) {
                        FragmentUtils.replaceFragment(getActivity(), accountInfo.state, relinkPage, false);
                    }
                    return;
                }
                StringBuffer sf = new StringBuffer();

                // The server base comes from the system property when set; the query asks for a
                // code response with basic scope and mobile display, using the config's userId as
                // the client id.
                sf.append(System.getProperty("dueros.auth.server", "https://openapi.baidu.com") + "/oauth/2.0/authorize?client_id=");
                sf.append(tokenInfo.userId);
                sf.append("&display=mobile");
                sf.append("&scope=basic");
                sf.append("&response_type=code");
                sf.append("&redirect_uri=");
                try {
                    // The redirect address is stored percent-encoded and appended decoded, so
                    // "a%2Fb" becomes "a/b". UTF-8 is a standard charset, so the catch is not
                    // expected to run.
                    sf.append(URLDecoder.decode(tokenInfo.alexaUrl, "UTF-8"));
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                Log.i("APP-UI", "Dueros Login url:  " + sf.toString());
                webView.loadUrl(sf.toString());
            } else if (msg.what == 2) {

            }
        }
    };

    @Override
    public void initPageViews() {
        webView = (WebView) rootView.findViewById(R.id.id_webView);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.vlayout);
        loadingImage = (ImageView) rootView.findViewById(R.id.iv_loading);
        loadingText = (TextView) rootView.findViewById(R.id.txt_loading);

        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);

        // The loading image's background must be an AnimationDrawable or the cast throws. It loops
        // from here on, and showLoading only shows or hides its layout.
        AnimationDrawable drawAnim = (AnimationDrawable) loadingImage.getBackground();
        drawAnim.setOneShot(false);
        drawAnim.start();
        // Both flags start false here. startLogin then sets loginInProgress before the first page
        // starts, so onPageStarted marks pageLoading and the matching onPageFinished hides the
        // spinner.
        pageLoading = false;

        loginInProgress = false;
        initPageView(rootView);
        // Shown again after the header styling hid it, so the user can leave the web login.
        backButton.setVisibility(View.VISIBLE);
        if (titleView != null) {
            TextViewUtils.setText(titleView, WAApplication.resources.getString(R.string.dueros_login), Typeface.NORMAL);
        }


        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Script in the page that calls local_obj.showSource(html) reaches handleLoginResult, but
        // only while the WebView is on the redirect host.
        webView.addJavascriptInterface(new JsBridge(), "local_obj");

        webSettings.setDomStorageEnabled(true);
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // All cookies are cleared before anything loads, so no session from an earlier login is
        // carried into this one.
        cookieManager.removeAllCookie();

        webView.requestFocus();
        webView.getSettings().setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // The client is set during view creation, before onResume lets the handler load the
        // address, so the first page's events reach it.
        webView.setWebViewClient(new DuerosWebViewClient());
    }

    @Override
    public void bindPageListeners() {
        // Index 1 pops the add activity's back stack, and any other index opens the ready-info
        // page in the state frame. Without an entry or an activity, the click does nothing.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null)
                    return;
                if (accountInfo != null) {
                    if (accountInfo.index == 1) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        DuerosReadyInfoFragment readyPage = new DuerosReadyInfoFragment();
                        readyPage.setLoginInfo(accountInfo);
                        FragmentUtils.replaceFragment(getActivity(), accountInfo.state, readyPage, false);
                    }
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {

    }

    /**
     * Set when a page starts while login is already under way, telling onPageFinished to hide the
     * spinner; shouldOverrideUrlLoading clears it.
     */
    public boolean pageLoading = false;

    private void showLoading(boolean show) {
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Login starts on the first resume only, so coming back to this page does not reload the
     * authorize address and lose the user's progress.
     */
    private boolean firstResume = true;

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            startLogin();
            firstResume = false;
        }
    }


    private synchronized void startLogin() {
        if (accountInfo == null) return;
        if (accountInfo.device == null) {
            return;
        }
        loginInProgress = true;
        // The load itself is deferred to the handler's next turn of the loop rather than run
        // inside onResume.
        showLoading(true);

        Message msg = new Message();
        msg.what = 1;
        loginHandler.sendMessage(msg);
    }


    /**
     * Matches text markers in the page source in a fixed order: a tokens-ready marker, then a
     * missing-params marker, then a JSON state of ok or fail. Source with none of these is
     * ignored, and the spinner stays up.
     */
    private void handleLoginResult(String result) {
        String resTxt = result;

        // This path gives the request page no config. For index 0 and 2 it adds the request page
        // over this one instead of replacing it.
        if (resTxt.contains("device tokens ready")) {
            Log.i("APP-UI", "Dueros device tokens ready");
            DuerosRequestPage requestPage = new DuerosRequestPage();
            requestPage.setAccountInfo(accountInfo);
            requestPage.setTokenResult(tokenResult);
            if (accountInfo.index == 1) {
                LinkDeviceAddActivity deviceAddAct = (LinkDeviceAddActivity) getActivity();
                deviceAddAct.showFragment(requestPage, true);
            } else if (accountInfo.index == 2) {
                FragmentUtils.addFragment(getActivity(), accountInfo.state, requestPage, false);
            } else if (accountInfo.index == 0) {
                FragmentUtils.addFragment(getActivity(), accountInfo.state, requestPage, false);
            }
        } else if (resTxt.contains("MissingParams")) {
            Log.i("APP-UI", "Dueros Missing Params");
            if (accountInfo != null && getActivity() != null) {
                if (accountInfo.index == 1) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if (accountInfo.index == 2) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else if (accountInfo.index == 0) {
                    DuerosReadyInfoFragment readyPage = new DuerosReadyInfoFragment();
                    readyPage.setLoginInfo(accountInfo);
                    FragmentUtils.replaceFragment(getActivity(), accountInfo.state, readyPage, false);
                }
            }
        } else if (resTxt.contains("\"state\":\"ok\"") || resTxt.contains("\"state\":\"fail\"")) {
            showLoading(false);
            // Stripping the four wrapper tags turns
            // "<head></head><body>{"state":"ok","code":"x"}</body>" into plain JSON. Any other
            // leftover markup makes the parse throw, and the failure is only logged.
            String temp = resTxt.replace("<head>", "").replace("</head>", "").replace("<body>", "").replace("</body>", "");
            JSONObject rootObject = null;
            try {
                rootObject = new JSONObject(temp);
                String state = "";
                String code = "";
                if (rootObject.has("state"))
                    state = rootObject.getString("state");

                if (rootObject.has("code"))
                    code = rootObject.getString("code");

                Log.i("APP-UI", "Dueros state=" + state);
                // Success needs state ok and a non-empty code; a fail state, or ok with no code,
                // takes the same exits as missing parameters.
                if (state.equals("ok") && !StringUtils.isEmpty(code)) {
                    if (tokenResult == null)
                        tokenResult = new AlexaLinkResult();

                    tokenResult.authCode = code;

                    DuerosRequestPage tokenRequestPage = new DuerosRequestPage();
                    tokenRequestPage.setAccountInfo(accountInfo);
                    tokenRequestPage.setTokenResult(tokenResult);
                    tokenRequestPage.setTokenInfo(tokenInfo);
                    if (accountInfo.index == 1) {
                        LinkDeviceAddActivity deviceAddAct = (LinkDeviceAddActivity) getActivity();
                        deviceAddAct.showFragment(tokenRequestPage, true);
                    } else if (accountInfo.index == 2) {
                        FragmentUtils.replaceFragment(getActivity(), accountInfo.state, tokenRequestPage, false);
                    } else if (accountInfo.index == 0) {
                        FragmentUtils.replaceFragment(getActivity(), accountInfo.state, tokenRequestPage, false);
                    }

                } else {
                    if (accountInfo.index == 1) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else if (accountInfo.index == 2) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    } else if (accountInfo.index == 0) {
                        DuerosReadyInfoFragment readyPage = new DuerosReadyInfoFragment();
                        readyPage.setLoginInfo(accountInfo);
                        FragmentUtils.replaceFragment(getActivity(), accountInfo.state, readyPage, false);
                    }
                }


            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }

    }

    /**
     * Only host and scheme are compared, case-insensitively, against the decoded redirect address;
     * path and query are not checked. A null address, a missing config or any parse failure gives
     * false.
     */
    private boolean isRedirectPage(String pageUrl) {
        if (pageUrl == null || tokenInfo == null || tokenInfo.alexaUrl == null) return false;
        try {
            Uri page = Uri.parse(pageUrl);
            Uri redirect = Uri.parse(URLDecoder.decode(tokenInfo.alexaUrl, "UTF-8"));
            return page.getHost() != null && page.getHost().equalsIgnoreCase(redirect.getHost())
                    && page.getScheme() != null && page.getScheme().equalsIgnoreCase(redirect.getScheme());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Methods marked JavascriptInterface are called off the UI thread. Posting to loginHandler
     * moves the check and the navigation onto the handler's thread, where the WebView can be
     * queried.
     */
    final class JsBridge {

        @JavascriptInterface
        public void showSource(final String html) {
            loginHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (webView == null || !isRedirectPage(webView.getUrl())) {
                        Log.i("APP-UI", "Dueros showSource ignored for current page");
                        return;
                    }
                    handleLoginResult(html);
                }
            });
        }
    }

    public boolean loginInProgress = false;

    /**
     * codeHandled belongs to this client instance, so only one code is acted on even if redirect
     * pages finish more than once.
     */
    final class DuerosWebViewClient extends WebViewClient {
        String codePrefix = "code=";
        String scopeSuffix = "&scope";
        boolean codeHandled = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (!loginInProgress) {
                loginInProgress = true;
                showLoading(true);
            } else {
                pageLoading = true;
            }
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            if (pageLoading) {
                showLoading(false);
            }

            // 授权码只处理一次
            if (isRedirectPage(url) && url.contains(codePrefix)) {
                if (!codeHandled) {
                    codeHandled = true;
                    String authorizationCode;
                    // For "cb?code=AB12&scope=basic", the start is just past "code=" and the end
                    // is at "&scope", giving AB12. Without "&scope", the rest of the address is
                    // taken.
                    int index = url.indexOf(codePrefix);
                    int index2 = url.indexOf(scopeSuffix);
                    if (index2 > 0) {
                        authorizationCode = url.substring(index + codePrefix.length(), index2);
                    } else {
                        authorizationCode = url.substring(index + codePrefix.length());
                    }
                    Log.i("APP-UI", "Dueros Login onPageFinished code received");

                    if (tokenResult == null)
                        tokenResult = new AlexaLinkResult();
                    tokenResult.authCode = authorizationCode;

                    DuerosRequestPage tokenRequestPage = new DuerosRequestPage();
                    tokenRequestPage.setAccountInfo(accountInfo);
                    tokenRequestPage.setTokenInfo(tokenInfo);
                    tokenRequestPage.setTokenResult(tokenResult);
                    if (accountInfo.index == 1) {
                        LinkDeviceAddActivity deviceAddAct = (LinkDeviceAddActivity) getActivity();
                        deviceAddAct.showFragment(tokenRequestPage, true);
                    } else if (accountInfo.index == 2) {
                        FragmentUtils.replaceFragment(getActivity(), accountInfo.state, tokenRequestPage, false);
                    } else if (accountInfo.index == 0) {
                        FragmentUtils.replaceFragment(getActivity(), accountInfo.state, tokenRequestPage, false);
                    }
                } else {
                    // A repeated finish on a redirect page returns early without calling super.
                    return;
                }

            }
            super.onPageFinished(view, url);
        }

        /**
         * The dialog is built on the hosting activity, so this event must arrive while the
         * fragment is attached.
         */
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, android.net.http.SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(WAApplication.resources.getString(R.string.Need_to_verify_certificate_information));
            builder.setPositiveButton(WAApplication.resources.getString(R.string.Continue), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();

                }
            });
            builder.setNegativeButton(WAApplication.resources.getString(R.string.global_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.i("APP-UI", "Dueros onReceivedError:");
            showLoading(false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            pageLoading = false;
            return true;
        }
    }

}

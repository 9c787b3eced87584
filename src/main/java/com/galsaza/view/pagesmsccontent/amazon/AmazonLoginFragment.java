/*
 * Runs the Login with Amazon sign-in inside a WebView. On the first onResume, startLogin shows a
 * loading overlay and posts message 1 to loginHandler. When authInfo is null, loginHandler goes
 * straight to AlexaLinkFragment with no login result; otherwise it builds the authorization URL
 * from authInfo and loads it. LoginWebViewClient watches each navigation: a redirect carrying code
 * and scope hands the code to AlexaLinkFragment through handleAuthCode, and "error=access_denied"
 * goes back. The loginStarted and reloading flags are shared between startLogin, initPageViews and
 * the client to show and hide the overlay. linkMode chooses between LinkDeviceAddActivity and
 * FragmentUtils for every transition.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.server.AlexaLoginResult;
import com.galsaza.model.server.ServerConfig;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import app.core.AppFlags;
import app.core.ThemeColors;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AmazonLoginFragment extends AlexaBaseFragment
{
    public View rootView = null;

    public View headerView;
    public Resources resources = null;
    private RelativeLayout loadingLayout = null;
    private ImageView loadingImage = null;
    private TextView loadingText = null;
    private WebView webView = null;
    WebSettings webSettings = null;
    Button nextButton;
    Button prevButton;
    TextView titleView;

    /**
     * Created only in handleAuthCode to carry the authorization code to AlexaLinkFragment.
     */
    AlexaLoginResult deviceInfo = null;

    AlexaPageParams setupParams = null;

    private boolean linkMode = false;
    private boolean alexaMode = false;

    /**
     * Its fields feed the authorization URL: accessToken as client_id, appKey as productID,
     * appSecret as deviceSerialNumber and the decoded serverUrl as redirect_uri. When it is null,
     * no web login is attempted.
     */
    ServerConfig authInfo = null;

    public void setSetupParams(AlexaPageParams params)
    {
        this.setupParams = params;
    }

    public void setLinkMode(boolean mode)
    {
        linkMode = mode;
    }

    public boolean isLinkMode()
    {
        return linkMode;
    }

    public boolean isAlexaMode()
    {
        return alexaMode;
    }

    public void setAuthInfo(ServerConfig result)
    {
        authInfo = result;
    }

    final class LoginWebViewClient extends WebViewClient
    {
        String errorParam = "error=access_denied";
        String codeParam = "code";
        String scopeParam = "scope";
        boolean pageStarted = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            // startLogin has already set loginStarted before the first page loads, so normally
            // this branch is skipped and reloading becomes true. The overlay is then hidden when
            // that first page finishes.
            if (!loginStarted)
            {
                loginStarted = true;
                setLoadingVisible(true);
            }
            else
            {
                reloading = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // The overlay is hidden only once a page start has set reloading, so a page that
            // finishes while reloading is still false leaves the overlay showing.
            if (reloading)
            {
                setLoadingVisible(false);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.i("AMAZON_ALEXA","777777:");
            // Hides the overlay on a load error so the loading animation does not stay over the
            // WebView.
            setLoadingVisible(false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // The URL needs both "code=" and "&scope=". For example,
            // "...?code=ABC&scope=alexa%3Aall" passes and only the value of the parameter named
            // exactly "code" is used, here "ABC". Returning true keeps the WebView from loading
            // the redirect. A URL such as "...?postcode=1&scope=x" passes this check but has no
            // "code" key, so it falls through to super. A URL that passes the check is never
            // tested for the error string.
            if (url.contains(codeParam + "=") && url.contains("&" + scopeParam + "="))
            {
                Uri u = Uri.parse(url);
                String code = "";
                for (String key: u.getQueryParameterNames())
                {
                    if (key.equals(codeParam))
                    {
                        code = u.getQueryParameter(codeParam);
                        handleAuthCode(code);
                        return true;
                    }
                }
            }
            else if (url.contains(errorParam))
            {
                // This matches "error=access_denied" whether it follows a '?' or an '&', so it is
                // caught as the first query parameter too.
                goBack();
                return true;
            }

            // Any other URL gets the default WebViewClient handling.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Handles message 1, posted by startLogin; message 2 is accepted but does nothing. Created
     * without an explicit Looper, so it runs on the constructing thread's looper.
     */
    private Handler loginHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if ( msg.what == 1 )
            {
                // With no auth info there is no URL to build, so it moves straight to the link
                // page with a null login result and null auth info.
                if (authInfo == null)
                {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    AlexaLinkFragment fragAlexaLink = new AlexaLinkFragment();
                    fragAlexaLink.setSetupParams(setupParams);
                    fragAlexaLink.setLoginResult((AlexaLoginResult)null);
                    fragAlexaLink.setAuthInfo((ServerConfig) null);
                    fragAlexaLink.setLinkMode(isLinkMode());
                    if(isLinkMode())
                        ((LinkDeviceAddActivity)getActivity()).showFragment(fragAlexaLink, true);
                    else if(isAlexaMode())
                    {
                        FragmentUtils.replaceFragment(getActivity(), setupParams.status, fragAlexaLink, false);
                    }
                    else
                    {
                        FragmentUtils.replaceFragment(getActivity(), setupParams.status, fragAlexaLink, false);
                    }
                }
                else
                {
                    // Build the Login with Amazon authorization URL
                    String URLStr = String.format(System.getProperty("alexa.auth.server", "https://www.amazon.com") + "/ap/oa?client_id=%s", authInfo.accessToken);
                    // scope_data is percent-encoded JSON that nests appKey as productID and
                    // appSecret as productInstanceAttributes.deviceSerialNumber under "alexa:all".
                    // The commas are left unencoded.
                    URLStr += "&scope=alexa%3Aall&scope_data=%7B%22alexa%3Aall%22%3A%7B%22productID%22%3A%22";
                    URLStr += authInfo.appKey;
                    URLStr += "%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22";
                    URLStr += authInfo.appSecret;
                    URLStr += "%22%7D%7D%7D&response_type=code&redirect_uri=";
                    try
                    {
                        // serverUrl is stored encoded and is decoded before being appended as
                        // redirect_uri. If the decode throws, redirect_uri stays empty and the URL
                        // is still loaded. UTF-8 is always supported on Java, so that path is not
                        // reached in practice.
                        URLStr += URLDecoder.decode(authInfo.serverUrl, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }

                    Log.i("AMAZON_ALEXA","FragAmazonAlexaLogin url:  " + URLStr);

                    webView.loadUrl(URLStr);
                }
            }
            else if ( msg.what == 2 )
            {

            }
        }
    };

    /**
     * Keeps a later resume, such as returning from another screen, from restarting the login and
     * reloading the sign-in page.
     */
    private boolean firstResume = true;

    @Override
    public void onResume() {
        super.onResume();

        // The login starts only on the first call to onResume() for this fragment instance.
        if (firstResume)
        {
            startLogin();

            firstResume = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
    {
        // The view is inflated once and then reused. Everything in initPageViews still runs on
        // every call.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.frag_amazon_login, null);
        }
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    @Override
    public void initPageViews()
    {
        resources = WAApplication.instance.getResources();
        headerView = rootView.findViewById(R.id.id_header);

        loadingLayout = (RelativeLayout)rootView.findViewById( R.id.vlayout);
        loadingImage = (ImageView)rootView.findViewById( R.id.iv_loading);
        loadingText = (TextView)rootView.findViewById( R.id.txt_loading);
        prevButton = (Button)rootView.findViewById( R.id.veasy_link_prev);
        // The loading image's background must be an AnimationDrawable for this cast to work.
        // Setting one-shot to false makes it loop for as long as the overlay is visible.
        AnimationDrawable loadingAnimation = (AnimationDrawable)loadingImage.getBackground();
        loadingAnimation.setOneShot(false);
        loadingAnimation.start();
        loadingText.setText(StringResources.getString("content_Please_wait"));

        webView = (WebView)rootView.findViewById( R.id.id_webView);
        webSettings = webView.getSettings();
        // JavaScript and DOM storage are turned on for the sign-in page loaded here.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        // A new client is set on every onCreateView, and both flags are reset below, so a reused
        // view starts the overlay logic afresh.
        webView.setWebViewClient(new LoginWebViewClient());

        reloading = false;
        loginStarted = false;

        // The back button shows only the icon that applyTheme sets, with no text.
        TextViewUtils.setText(prevButton, "", 0);
        nextButton = (Button)rootView.findViewById( R.id.veasy_link_next);
        // INVISIBLE rather than GONE, so the next button keeps its space in the header while
        // unused.
        if(nextButton != null) nextButton.setVisibility(View.INVISIBLE);
        titleView = (TextView)rootView.findViewById(R.id.vtxt_title);
        if(titleView != null) TextViewUtils.setText(titleView, StringResources.getString("alexa_Amazon_Login").toUpperCase(), 0);
        initPageView(rootView);
    }

    @Override
    public void bindPageListeners()
    {
        // Mirrors goBack. In link mode it pops the back stack; otherwise it replaces this page
        // with the ready-info page under setupParams.status.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLinkMode())
                    getActivity().getSupportFragmentManager().popBackStack();
                else
                {
                    AlexaReadyInfoFragment fragReady = new AlexaReadyInfoFragment();
                    fragReady.setDeviceInfo(setupParams);
                    FragmentUtils.replaceFragment(getActivity(), setupParams.status, fragReady, false);
                }
            }
        });
    }

    public boolean reloading = false;
    public boolean loginStarted = false;

    /**
     * Returns without showing the overlay or sending the message when there is no device, so
     * nothing is loaded. The flag and overlay are set here so that LoginWebViewClient treats the
     * first page start as a reload.
     */
    private synchronized void startLogin()
    {
        if (setupParams == null || setupParams.device == null)
        {
            return;
        }

        loginStarted = true;
        setLoadingVisible(true);

        // Sending a message rather than calling the handler directly queues the URL build and
        // load, so it runs after onResume returns.
        Message m = new Message();
        m.what = 1;
        loginHandler.sendMessage(m);
    }

    /**
     * Wraps the code in a new AlexaLoginResult and hands it, with setupParams and authInfo, to
     * AlexaLinkFragment. In link mode it is shown through LinkDeviceAddActivity; otherwise it
     * replaces this page.
     */
    private void handleAuthCode(String code)
    {
        deviceInfo = new AlexaLoginResult();
        deviceInfo.authCode = code;
        AlexaLinkFragment fragAlexaLink = new AlexaLinkFragment();
        fragAlexaLink.setSetupParams(setupParams);
        fragAlexaLink.setLoginResult(deviceInfo);
        fragAlexaLink.setAuthInfo(authInfo);
        fragAlexaLink.setLinkMode(isLinkMode());
        if(isLinkMode())
            ((LinkDeviceAddActivity)getActivity()).showFragment(fragAlexaLink, true);
        else if(isAlexaMode())
        {
            FragmentUtils.replaceFragment(getActivity(), setupParams.status, fragAlexaLink, false);
        }
        else
        {
            FragmentUtils.replaceFragment(getActivity(), setupParams.status, fragAlexaLink, false);
        }
    }

    /**
     * Reached when the sign-in page redirects with access_denied. In the non-link branch
     * setEasyLinkMode always receives false.
     */
    private void goBack()
    {
        if(isLinkMode())
            getActivity().getSupportFragmentManager().popBackStack();
        else
        {
            AlexaReadyInfoFragment fragReady = new AlexaReadyInfoFragment();
            fragReady.setDeviceInfo(setupParams);
            fragReady.setEasyLinkMode(isLinkMode());
            FragmentUtils.replaceFragment(getActivity(), setupParams.status, fragReady, false);
        }
    }

    private void setLoadingVisible(boolean visible)
    {
        // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
        loadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void finishPageSetup()
    {
        applyTheme();
    }

    private void applyTheme()
    {
        // The alternate theme sizes the title from ts_20 and uses content_bg for the page. The
        // default theme uses theme colours and tints the back icon with lightIcon and accentMuted.
        if (AppFlags.useAltTheme)
        {
            if (titleView != null) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_20));
            }
            headerView.setBackgroundColor(ThemeColors.headerBackground);
            rootView.setBackgroundColor(resources.getColor(R.color.content_bg));
        }
        else
        {
            if (headerView != null)
            {
                headerView.setBackgroundColor(ThemeColors.headerBackground);
            }
            if (titleView != null)
            {
                titleView.setTextColor(ThemeColors.lightIcon);
            }
            rootView.setBackgroundColor(ThemeColors.contentBackground);
            Drawable prevIcon = resources.getDrawable(R.drawable.select_icon_menu_back);
            prevIcon = StringResources.wrapDrawable(prevIcon);
            DrawableCompat.setTintList(prevIcon, StringResources.createColorStateList(ThemeColors.lightIcon, ThemeColors.accentMuted));
            if (prevButton != null) {
                prevButton.setCompoundDrawables(prevIcon, null, null, null);
            }
        }
    }
}

/*
 * Shows a contact page inside an embedded web view under a header with a back button. onCreateView
 * inflates the layout and then runs three steps in order: initViews looks up the views and starts
 * the page load, bindListeners wires the back button, and initHeader colors the header.
 * bindListeners and initHeader rely on the rootView and backButton fields that earlier steps
 * assign, so the order matters.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.Creative.R;

public class FeedbackFragment extends Fragment {
    private View rootView;

    private Button backButton;

    private TextView titleView;

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_creative_feedback, null);
        // initViews must run first because bindListeners uses the backButton it assigns and
        // initHeader reads rootView.
        initViews();
        bindListeners();
        initHeader();
        return rootView;
    }

    public void initViews() {

        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        // The title comes from a string resource, so it follows the device language.
        titleView.setText(getResources().getString(R.string.creative_contact_us));

        webView = (WebView) rootView.findViewById(R.id.id_webView);
        // 加载页面URL
        webView.loadUrl("https://www.brand.example/contactus/");
        // 设置WebView的客户端
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link into this same view and returning true keeps navigation inside
                // the fragment, so links do not open another app.
                view.loadUrl(url);
                return true;
            }

        });

        WebSettings webSettings = webView.getSettings();

        // The zoom and viewport settings below fit wide pages to the screen width, and users can
        // still pinch to zoom.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true); // 启用内置缩放装置
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
    }

    public void bindListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() returns null once the fragment is detached, so a late click does
                // nothing. Back finishes the whole hosting activity rather than popping a
                // fragment.
                if (getActivity() != null) {
                    getActivity().finish();
                }

            }
        });
    }

    public void initHeader() {
        View header = rootView.findViewById(R.id.vheader);
        // The header gets a fixed color from a resource, not a theme value.
        header.setBackgroundColor(getResources().getColor(R.color.color_25252F));
    }
}

package com.galsaza.view.pagesmsccontent;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.app.WAApplication;

/**
 * Root of the content pages: the view comes from createView, and the page hears the stores it
 * registers with through update. onVisibilityChanged and onPageDestroyed are hooks for the pages.
 */
public abstract class BaseFragment2 extends PullRefreshFragment {

    /** The page's own views, kept by the pages that use them (contentView is PullRefreshFragment's). */
    protected View mContainer;
    /** The back arrow of the page's header. */
    protected Drawable backIcon;
    /** Posts to the main thread. */
    protected Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public Resources getAppResources() {
        return WAApplication.instance.getResources();
    }

    public void launchIntent(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onVisibilityChanged(isVisibleToUser);
    }

    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        onPageDestroyed();
    }

    public void onPageDestroyed() {
    }
}

/*
 * Wraps a subclass's content layout inside a progress layout and switches between a progress panel
 * and that content. createView inflates both layouts only on its first call and caches the result
 * in rootView; later calls detach and return the same tree. Every call then runs initPageViews,
 * bindPageListeners and finishPageSetup in that order, the last reapplying theme colors.
 * setProgressVisible posts its view changes through pageHandler, and update calls onDataRefresh
 * for player events.
 */
package com.galsaza.view.pagesmsccontent;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.ThemeColors;
import com.galsaza.Creative.R;
import com.galsaza.api.events.SettingEvents;

import java.util.Observable;

public class ProgressFragment extends ObservingFragment {

    private View progressContainer;
    private TextView progressText;
    private ViewGroup contentContainer;
    protected View rootView;
    protected View pageContentView;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * fragment, so runnables posted by setProgressVisible run on that thread.
     */
    protected UiHandler pageHandler = new UiHandler();

    /**
     * Subclasses override this to name the layout placed inside content_container.
     */
    protected int getContentLayoutId() {
        return 0;
    }

    /**
     * Any replacement layout needs views with ids progress_container, progress_text and
     * content_container, since createView looks all three up and uses content_container without a
     * null check.
     */
    protected int getProgressLayoutId() {
        return R.layout.fragment_custom_progress;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Both inflations pass a null parent, so their root layout params are ignored and the
            // addView below supplies FILL_PARENT for the content.
            rootView = inflater.inflate(getProgressLayoutId(), null);
            pageContentView = inflater.inflate(getContentLayoutId(), null);
            progressContainer = rootView.findViewById(R.id.progress_container);
            progressText = (TextView) rootView.findViewById(R.id.progress_text);
            contentContainer = (ViewGroup) rootView.findViewById(R.id.content_container);
            // Clears whatever the progress layout put there, so pageContentView ends up as its only
            // child.
            contentContainer.removeAllViews();
            contentContainer.addView(pageContentView, new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
        } else {
            // Reuse the cached root view; detach it from its previous parent
            if (rootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                // A view can have only one parent; returning it still attached would make the new
                // container's addView throw IllegalStateException.
                parent.removeView(rootView);
            }
        }

        // These run on reuse too, so overrides must cope with being called more than once on the
        // same views.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }


    /**
     * Empty here; subclasses override it, and it runs before bindPageListeners on each createView
     * call.
     */
    @Override
    public void initPageViews() {
    }

    @Override
    public void bindPageListeners() {
    }

    @Override
    public void finishPageSetup() {
        this.applyThemeColors();
    }

    private void applyThemeColors() {
        if (progressText != null) {
            progressText.setTextColor(ThemeColors.pressedText);
        }
        if (rootView != null) {
            rootView.setBackgroundColor(ThemeColors.contentBackground);
        }
        if (progressContainer != null) {
            progressContainer.setBackgroundColor(ThemeColors.contentBackground);
        }
    }

    /**
     * Being a static nested class, it holds no reference to the enclosing fragment.
     */
    static class UiHandler extends Handler {

    }

    /**
     * Safe to call from any thread; the change happens later on pageHandler's thread. true ends with
     * content shown and progress GONE, false with progress shown and content GONE.
     */
    protected void setProgressVisible(final boolean visible) {
        pageHandler.post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    // The view fields stay null until createView has run, so a posted change that
                    // runs before then does nothing.
                    if (contentContainer != null) {
                        contentContainer.setBackgroundColor(ThemeColors.contentBackground);
                        contentContainer.setVisibility(View.VISIBLE);
                    }
                    if (progressContainer != null) {
                        progressContainer.setBackgroundColor(ThemeColors.contentBackground);
                        progressContainer.setVisibility(View.GONE);
                    }
                    if (pageContentView != null) {
                        pageContentView.setBackgroundColor(ThemeColors.contentBackground);
                    }
                    if (rootView != null) {
                        rootView.setBackgroundColor(ThemeColors.contentBackground);
                    }
                } else {
                    if (progressContainer != null) {
                        progressContainer.setBackgroundColor(ThemeColors.contentBackground);
                    }
                    if (contentContainer != null) {
                        contentContainer.setBackgroundColor(ThemeColors.contentBackground);
                        contentContainer.setVisibility(View.VISIBLE);
                    }
                    if (pageContentView != null) {
                        pageContentView.setBackgroundColor(ThemeColors.contentBackground);
                    }
                    if (rootView != null) {
                        rootView.setBackgroundColor(ThemeColors.contentBackground);
                    }
                    if (progressText != null) {
                        progressText.setTextColor(ThemeColors.pressedText);
                    }
                    if (progressContainer != null) {
                        progressContainer.setVisibility(View.VISIBLE);
                    }
                    if (contentContainer != null) {
                        contentContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onDataRefresh() {
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only a SettingEvents.PlayerEvent triggers onDataRefresh; any other data is handled by
        // super alone.
        super.update(observable, data);
        if (data instanceof SettingEvents.PlayerEvent) {
            onDataRefresh();
        }
    }
}

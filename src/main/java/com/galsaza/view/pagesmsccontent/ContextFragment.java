/*
 * Caches the application context when the fragment attaches, for subclasses to use, and declares
 * three page-setup hooks that subclasses override.
 */
package com.galsaza.view.pagesmsccontent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ContextFragment extends BaseFragment2 {

    protected Context appContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context outlives the activity, so holding it keeps no activity alive.
        appContext = activity.getApplicationContext();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void initPageViews() {

    }

    public void bindPageListeners() {

    }

    public void finishPageSetup() {

    }


}

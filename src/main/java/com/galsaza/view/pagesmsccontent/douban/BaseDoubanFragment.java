/*
 * A fragment base for these pages that adds no behaviour of its own: each override only calls the
 * PresetPageFragment implementation it replaces.
 */
package com.galsaza.view.pagesmsccontent.douban;

import android.os.Bundle;
import android.view.View;

import com.galsaza.view.pagesmsccontent.PresetPageFragment;

public class BaseDoubanFragment extends PresetPageFragment {

    @Override
    public void initPageView(View rootView) {
        super.initPageView(rootView);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

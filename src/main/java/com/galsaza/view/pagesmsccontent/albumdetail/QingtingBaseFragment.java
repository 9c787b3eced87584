package com.galsaza.view.pagesmsccontent.albumdetail;

import android.os.Bundle;
import android.view.View;

import com.galsaza.view.pagesmsccontent.PresetPageFragment;

/**
 * Each override here only calls the superclass, so behaviour comes from PresetPageFragment.
 */
public class QingtingBaseFragment extends PresetPageFragment {
    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
    }

    @Override
    public void u() {
        super.u();
    }

    @Override
    public void initPageView(View page) {
        super.initPageView(page);
    }
}

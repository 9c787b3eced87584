/*
 * Each override only passes its call on to PresetPageFragment, so this subclass behaves the same
 * as that base page.
 */
package com.galsaza.view.pagesmsccontent.albumdetail;

import android.os.Bundle;
import android.view.View;

import com.galsaza.view.pagesmsccontent.PresetPageFragment;

public class QingtingBaseFragment extends PresetPageFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initPageView(View page) {
        super.initPageView(page);
    }
}

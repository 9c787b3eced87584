/*
 * Common parent for the TuneIn pages. Each override only forwards to PresetPageFragment, so
 * subclasses get inherited helpers such as initPageView and savePreset through it unchanged.
 */
package com.galsaza.view.pagesmsccontent.tunein;

import android.os.Bundle;
import android.view.View;

import com.galsaza.view.pagesmsccontent.PresetPageFragment;

public class TuneInBaseFragment extends PresetPageFragment
{
    public TuneInBaseFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void initPageView(View container)
    {
        super.initPageView(container);
    }
}

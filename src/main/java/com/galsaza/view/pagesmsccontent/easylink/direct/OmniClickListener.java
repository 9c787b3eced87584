/*
 * Click handler for the first device label on DirectDeviceListFragment. It stores "OMNI" in the
 * fragment's modelName and asks the host LinkDeviceAddActivity to show the device-settings step.
 * The private constructor limits creation to create, which setListeners calls each time the
 * fragment's view is set up.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct;

import android.view.View;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * DirectDeviceListFragment click action.<br>
 * {@link View.OnClickListener} for deviceLabel 1
 */
final class OmniClickListener implements View.OnClickListener {

    /**
     * Kept so the click can reach the fragment's activity at the moment of the click.
     */
    private final DirectDeviceListFragment fragment;

    private OmniClickListener(DirectDeviceListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * @param fragment
     *         instance of DirectDeviceListFragment.
     * @return {@link View.OnClickListener}
     */
    public static View.OnClickListener create(DirectDeviceListFragment fragment) {

        return new OmniClickListener(fragment);
    }


    @Override
    public void onClick(View v) {

        // The model name is written before showStep runs. The cast needs the fragment to be
        // attached to a LinkDeviceAddActivity.
        fragment.modelName = "OMNI";
        ((LinkDeviceAddActivity) (fragment.getActivity())).showStep(LinkDeviceAddActivity.LinkStep.LINK_DEVICES_SETTING);
    }
}

/*
 * Failure page of the add-device flow that offers to connect again, to retry through the WPS step,
 * or to leave. initViews sets the first texts and visibilities, and setupContent then overrides
 * them. The final page has the creative title, a shown next button labelled cancel, and both the
 * connect and retry buttons visible. Next returns to device search or closes the flow, depending
 * on how the flow was launched.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class LinkRetryFragment extends LinkStepFragment {
    private TextView cancelText;
    private View rootView = null;
    private TextView titleText = null;
    private TextView connectButton = null;
    private TextView retryButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and kept, so recreating the view reuses the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_failed_new_creative, null);
        }
        initViews();
        bindListeners();
        setupContent();
        bindStepButtons(rootView);
        return rootView;
    }

    public void initViews() {
        TextView tipTextView = (TextView) rootView.findViewById(R.id.tip1);
        cancelText = (TextView) rootView.findViewById(R.id.cancel_all);
        titleText = (TextView) rootView.findViewById(R.id.txt_dev_add_failed);
        connectButton = (TextView) rootView.findViewById(R.id.vtxt_connect);
        retryButton = (TextView) rootView.findViewById(R.id.vtxt_retry);

        setPrevText(rootView, getString(R.string.global_retry));
        setNextText(rootView, getString(R.string.adddevice_Next));
        setTitleText(rootView, getString(R.string.deviceaddflow_addfail_001));
        // Retry starts hidden here, and populateContent makes it visible again later in
        // onCreateView.
        retryButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.VISIBLE);
        setPrevVisible(rootView, false);
        setNextVisible(rootView, false);
        setTitleVisible(rootView, true);
    }

    /**
     * Connect jumps to the device-setting step, retry jumps to the WPS step, and cancel calls
     * goBackOrSearch from LinkStepFragment. Cancel is wired only if the layout has that view.
     */
    public void bindListeners() {
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DEVICES_SETTING);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_STEP_WPS);
            }
        });

        if (cancelText != null)
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBackOrSearch();
                }
            });

    }

    public void setupContent() {
        populateContent();
    }

    private void populateContent() {
        setTitleText(rootView, getString(R.string.creative_title));
        setNextShown(rootView, true);
        setPrevShown(rootView, false);
        String cancel = getResources().getString(R.string.cancel);
        setNextText(rootView, cancel);
        // The connection-failed resource string is passed through StringResources.format before it
        // is shown.
        titleText.setText(StringResources.format(getResources().getString(R.string.connection_failed)));
        TextView tv1 = (TextView) rootView.findViewById(R.id.tip1);
        String t1 = getResources().getString(R.string.sourcemanage_bigmo_008);
        tv1.setText(t1);
        retryButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrev() {
        super.onPrev();
    }

    @Override
    public void onNext() {
        super.onNext();
        // When the flow was launched by the link loader, onNext goes back to device search instead
        // of finishing getActivity().
        if (LinkDeviceAddActivity.isLinkLoaderLaunch) {
            if (getActivity() != null)
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DEVICES_SEARCH, false);
        } else {
            if (getActivity() != null)
                getActivity().finish();
        }
    }
}

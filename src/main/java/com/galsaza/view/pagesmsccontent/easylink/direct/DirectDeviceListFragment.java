/*
 * Offers a choice of device model during direct setup. Each of the Omni and Nova labels gets a
 * listener from its own factory class, which records a model name on this fragment and moves the
 * host LinkDeviceAddActivity to the device-settings step. All visible text comes from
 * StringResources.getStringByKey. The next-step button is relabelled as Cancel and finishes the
 * activity; the previous-step button is hidden.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.ThemeColors;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class DirectDeviceListFragment extends LinkStepFragment {

	/**
	 * Inflated on the first onCreateView and reused afterwards, with views and listeners set up
	 * again on each call.
	 */
	private View rootView = null;

	Resources resources = WAApplication.instance.getResources();

	private TextView selectTitle;

	private TextView omniView;

	private TextView novaView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null)
			rootView = inflater.inflate(R.layout.frag_direct_device_list, null);

		initViews();
		setListeners();
		initData();
		return rootView;
	}

	public void initViews() {

		setPrevShown(rootView, false);
		setNextShown(rootView, true);
		setTitleVisible(rootView, true);
		// The next slot acts as a cancel button: it shows the cancel string, and onNext below
		// closes the whole setup activity.
		setNextText(rootView, StringResources.getStringByKey("adddevice_Cancel"));
		setTitleText(rootView, StringResources.getStringByKey("adddevice_Add_Device"));
		setTitleColor(rootView, ThemeColors.surfaceText);
		bindStepButtons(rootView);

		selectTitle = (TextView) rootView.findViewById(R.id.txt_select);
		omniView = (TextView) rootView.findViewById(R.id.tv_label1);
		novaView = (TextView) rootView.findViewById(R.id.tv_label2);

		selectTitle.setText(StringResources.getStringByKey("devicelist_SELECT_A_DEVICE"));
		omniView.setText(StringResources.getStringByKey("Omni"));
		novaView.setText(StringResources.getStringByKey("Nova"));
	}

	public void setListeners() {
		// Each factory receives this fragment, so its listener can set modelName and reach
		// getActivity() when clicked.
		omniView.setOnClickListener(OmniClickListener.create(this));

		novaView.setOnClickListener(NovaClickListener.create(this));
	}

	public void initData() {
		applyTheme();
	}

	private void applyTheme() {
		setBottomBackground(rootView, new ColorDrawable(ThemeColors.darkSurface));
	}

	@Override
	public void onNext() {
		super.onNext();
		// Finishing the activity ends the setup flow after the base class handling.
		getActivity().finish();
	}

	@Override
	public void onPrev() {
		super.onPrev();
	}
}

/*
 * Shows the no-device-found step of direct setup: an icon and three grey help labels, under a
 * title formatted from the cobblestone and title_dev_add strings. Only the previous-step button is
 * shown, and pressing it runs goBackOrSearch after the base handling. The third label, with the
 * Your_mobile_is_open_location text, appears only on Android 6.0 (API 23) and later.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ThemeColors;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class DirectNoDeviceFragment extends LinkStepFragment {

	private ImageView iconView;

	private TextView label0;

	private TextView label1;

	private TextView label2;

	private View rootView = null;

	Resources resources = WAApplication.instance.getResources();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates once; later calls reuse the same view and rerun the setup.
		if (rootView == null)
			rootView = inflater.inflate(R.layout.frag_direct_no_device, null);

		initViews();
		setListeners();
		initData();

		return rootView;
	}

	public void initViews() {
		iconView = (ImageView) rootView.findViewById(R.id.iv_icon);
		label0 = (TextView) rootView.findViewById(R.id.tv_label0);
		label1 = (TextView) rootView.findViewById(R.id.tv_label1);
		label2 = (TextView) rootView.findViewById(R.id.tv_label2);

		// The format string is upper-cased before formatting. If its placeholder is %s, it becomes
		// %S, which String.format renders in upper case, so the inserted title_dev_add text also
		// comes out upper-case.
		setTitleText(rootView, String.format(resources.getString(R.string.cobblestone).toUpperCase(), resources.getString(R.string.title_dev_add)));
		setNextShown(rootView, false);
		setPrevShown(rootView, true);
		setTitleVisible(rootView, true);
		setTitleColor(rootView, ThemeColors.surfaceText);
		bindStepButtons(rootView);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			label2.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so on older versions the label takes no space.
			label2.setVisibility(View.GONE);
		}
	}

	public void setListeners() {

	}

	public void initData() {
		TextViewUtils.setText(label0, resources.getString(R.string.No_device_found), 0);
		label0.setTextColor(ThemeColors.grayText);
		TextViewUtils.setText(label1, resources.getString(R.string.Please_make_sure_your_device_is_powered_up), 0);
		label1.setTextColor(ThemeColors.grayText);
		TextViewUtils.setText(label2, resources.getString(R.string.Your_mobile_is_open_location), 0);
		label2.setTextColor(ThemeColors.grayText);
		setBottomBackground(rootView, new ColorDrawable(ThemeColors.darkSurface));
	}

	/**
	 * The only visible step button leads back through goBackOrSearch.
	 */
	@Override
	public void onPrev() {
		super.onPrev();
		goBackOrSearch();
	}

	/**
	 * The next-step button is hidden on this page, so only the base handling is here.
	 */
	@Override
	public void onNext() {
		super.onNext();

	}

}

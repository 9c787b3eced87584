package com.galsaza.view.pagesmsccontent;

import android.os.Bundle;
import android.view.View;

/**
 * Every override only calls super, so behaviour is that of PresetPageFragment.
 */
public class PresetPageSimpleFragment extends PresetPageFragment {
	
	@Override
	public void initPageView(View view) {
		super.initPageView(view);
	}

	@Override
	public void f(Bundle savedInstanceState) {
		super.f(savedInstanceState);
	}

	@Override
	public void u() {
		super.u();
	}
	
	
}

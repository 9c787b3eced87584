/*
 * Subclass of PresetPageFragment whose overrides only delegate to the parent, so it behaves as the
 * base preset page.
 */
package com.galsaza.view.pagesmsccontent;

import android.os.Bundle;
import android.view.View;

public class PresetPageSimpleFragment extends PresetPageFragment {
	
	@Override
	public void initPageView(View view) {
		super.initPageView(view);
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

/*
 * Base class for genre pages that adds no behaviour of its own; each override only calls through
 * to PresetPageFragment.
 */
package com.galsaza.view.pagesmsccontent.genre;

import android.os.Bundle;
import android.view.View;

import com.galsaza.view.pagesmsccontent.PresetPageFragment;

public class BaseGenreFragment extends PresetPageFragment {

	@Override
	public void initPageView(View findViewById) {
		super.initPageView(findViewById);
		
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

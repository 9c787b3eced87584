/*
 * Stores the inverse of the checkbox state as the help-shown setting: checking the box saves false
 * and unchecking it saves true. One shared instance can serve every checkbox because it keeps no
 * state of its own.
 */
package com.galsaza.view.pagesmsccontent.spotify;

import android.widget.CompoundButton;

import com.galsaza.database.AppSettingsDatabase;

final class HelpCheckListener implements CompoundButton.OnCheckedChangeListener {
	private static final HelpCheckListener INSTANCE = new HelpCheckListener();

	private HelpCheckListener() {
	}

	public static CompoundButton.OnCheckedChangeListener getInstance() {
		return INSTANCE;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			AppSettingsDatabase.saveSpotifyHelpShown(false);
		} else {
			AppSettingsDatabase.saveSpotifyHelpShown(true);
		}
	}

}

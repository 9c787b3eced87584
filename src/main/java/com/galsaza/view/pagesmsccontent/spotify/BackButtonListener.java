package com.galsaza.view.pagesmsccontent.spotify;

import android.view.View;

/**
 * Finishes the Spotify screen. The listener keeps a reference to the activity for as long as the
 * view holds it.
 */
final class BackButtonListener implements View.OnClickListener {
	private final SpotifyActivity activity;

	private BackButtonListener(SpotifyActivity activity) {
		this.activity = activity;
	}

	/**
	 * Create a back button listener for {@code activity}.
	 * @param activity The activity to create the listener for.
	 * @return A new back button listener.
	 */
	public static View.OnClickListener create(SpotifyActivity activity) {
		return new BackButtonListener(activity);
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}

}

package com.galsaza.view.pagesmsccontent.spotify;

import android.view.View;

/**
 * Finishes the Spotify screen, the same as back. The button is kept invisible by SpotifyActivity.
 * Create instances only through create.
 */
final class MoreButtonListener implements View.OnClickListener {
	private final SpotifyActivity activity;

	private MoreButtonListener(SpotifyActivity activity) {
		this.activity = activity;
	}

	/**
	 * Create a more button listener for {@code activity}.
	 * @param activity The activity to create the listener for.
	 * @return A new more button listener.
	 */
	public static View.OnClickListener create(SpotifyActivity activity) {
		return new MoreButtonListener(activity);
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}

}

package com.galsaza.view.pagesmsccontent.spotify;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.skin.StringResources;
import com.galsaza.app.WAApplication;

/**
 * Run Now handler. It launches the Spotify app if installed; otherwise it shows a hint and leaves
 * this screen open.
 */
final class SpotifyLaunchListener implements View.OnClickListener {
	private final SpotifyActivity activity;

	private SpotifyLaunchListener(SpotifyActivity activity) {
		this.activity = activity;
	}

	/**
	 * Create a launch button listener for {@code activity}.
	 * @param activity The activity to create the listener for.
	 * @return A new launch button listener.
	 */
	public static View.OnClickListener create(SpotifyActivity activity) {
		return new SpotifyLaunchListener(activity);
	}

	@Override
	public void onClick(View view) {
		PackageManager pm = WAApplication.instance.getApplicationContext().getPackageManager();
		// Returns null when the Spotify package is not installed.
		Intent launch = pm.getLaunchIntentForPackage("com.spotify.music");

		if (launch == null) {
			String text = StringResources.getString("spotify_Find_no_Spotify__would_like_to_download_");
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		} else {
			activity.startActivity(launch);
			// Closes the notice screen only after the launch was started.
			activity.finish();
		}
	}

}

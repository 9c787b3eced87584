package com.galsaza.view.pagesmsccontent.spotify;

import android.view.View;

/**
 * Attached to the web-visit text. It opens the Spotify Connect support page through the activity.
 */
final class HelpClickListener implements View.OnClickListener {
  private final SpotifyActivity activity;

  private HelpClickListener(SpotifyActivity activity) {
    this.activity = activity;
  }

  /**
   * Create a help link listener for {@code activity}.
   * @param activity The activity to create the listener for.
   * @return A new help link listener.
   */
  public static View.OnClickListener create(SpotifyActivity activity) {
    return new HelpClickListener(activity);
  }

  @Override
  public void onClick(View view) {
    activity.openSupportPage();
  }

}

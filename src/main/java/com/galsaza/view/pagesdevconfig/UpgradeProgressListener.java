package com.galsaza.view.pagesdevconfig;

/**
 * Receives upgrade progress.
 * status: 0 progress, 1 flashed, 2 device back online,
 * negative values on failure (-3 reboot timeout).
 */
public interface UpgradeProgressListener {
	/**
	 * progress is a 0 to 100 percentage. Failure statuses always pass 0.
	 */
	public void onProgress(int status,int progress);
}

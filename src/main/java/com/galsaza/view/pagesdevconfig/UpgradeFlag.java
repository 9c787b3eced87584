/*
 * Holds a single enabled switch, which is false until a caller sets it.
 */
package com.galsaza.view.pagesdevconfig;

public class UpgradeFlag {
	public boolean enabled = false;
}

/*
 * Empty base class whose only constructor takes no arguments; BonjourBrowser extends it.
 */
package com.galsaza.service.online_service.bonjour;

public class BonjourBase {

	private static BonjourBase instance = null;

	public BonjourBase() {
		super();
	}
}

/*
 * Subclass of BonjourBase that nests BonjourDomain, a subclass of the library's BonjourService.
 */
package com.galsaza.service.online_service.bonjour;

import android.os.Parcel;

import com.github.druk.rxdnssd.BonjourService;

public class BonjourBrowser  extends BonjourBase {

	private static BonjourBrowser instance = null;

	public static class BonjourDomain extends BonjourService{

		protected BonjourDomain() {
			// The cast picks the superclass constructor that takes a Parcel.
			super((Parcel) null);
		}
		
	}
	
}

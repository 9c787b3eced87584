/*
 * Records the user's privacy policy choice as the boolean "has_agree" in the private preferences
 * file "privacy_policy_status".
 */
package com.galsaza.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

import java.io.Serializable;

public class PrivacyPolicyStore implements Serializable {


	public static void setAgreed(boolean agreed) {
		PrefsHolder.saveAgreed(agreed);
	}



	/**
	 * Holder class, so the preferences are opened only on the first saveAgreed, once
	 * WAApplication.instance exists. commit writes the value synchronously.
	 */
	private static class PrefsHolder {

		static final SharedPreferences preferences = WAApplication.instance.getSharedPreferences("privacy_policy_status",
				Context.MODE_PRIVATE);

		public static void saveAgreed(boolean agreed) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("has_agree", agreed);
			editor.commit();
		}

	}
}

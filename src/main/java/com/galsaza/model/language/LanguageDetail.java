/*
 * Album entry with an added position, value and radio name.
 */
package com.galsaza.model.language;

import com.galsaza.model.AlbumInfo;

public class LanguageDetail extends AlbumInfo {
	public int position = 0;
	public String value 	= "";
	/** The voice service's radio name. */
	public String radio = "";
	
	
	public LanguageDetail()
	{
		// Starts new entries at -1, overriding the 0 default.
		this.position = -1;
	}
}

package com.galsaza.model.languageext;

import com.galsaza.model.AlbumInfo;

public class LanguageInfoExt extends AlbumInfo {
	public int position = 0;
	/** Skips left on the service (Deezer); 0 when none. */
	public int skipLimit = 0;
	
	
	/**
	 * Position starts at -1; the 0 initializer is always overwritten.
	 */
	public LanguageInfoExt()
	{
		this.position = -1;
	}
}

package com.galsaza.model.languageext;

import com.galsaza.model.AlbumInfo;

public class LanguageInfoExt extends AlbumInfo {
	public int position = 0;
	
	
	/**
	 * Position starts at -1; the 0 initializer is always overwritten.
	 */
	public LanguageInfoExt()
	{
		this.position = -1;
	}
}

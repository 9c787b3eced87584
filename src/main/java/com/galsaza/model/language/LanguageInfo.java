/*
 * Maps locale codes to localized language names through StringResources and builds a
 * change-language prompt from them. The constructor fills all three fields from one code;
 * displayNameFor gives shorter labels for en-US and en-GB only.
 */
package com.galsaza.model.language;

import com.skin.StringResources;

public class LanguageInfo
{
	public String displayName = "";
	public String languageCode = "";
	public String changePrompt = "";

	/**
	 * Matching is exact and case-sensitive: any other code, such as pt-BR, yields an empty string,
	 * and a null code throws.
	 */
	public static String nameForCode(String code)
	{
		String language = "";

		if (code.equals("en-US"))
			language = StringResources.getString("alexa_English__United_States_");
		else if (code.equals("en-GB"))
			language = StringResources.getString("alexa_English_United_Kingdom_Ireland_");
		else if (code.equals("de-DE"))
			language = StringResources.getString("alexa_Deutsch_Deutschland__sterreich_");
		else if (code.equals("en-CA"))
			language = StringResources.getString("alexa_Canada");
		else if (code.equals("ja-JP"))
			language = StringResources.getString("adddevice_Japanese");
		else if (code.equals("en-IN"))
			language = StringResources.getString("alexa_English__India_");
		else if (code.equals("en-AU"))
			language = StringResources.getString("alexa_English_Australia_New_Zealand_");
		else if (code.equals("fr-FR"))
			language = StringResources.getString("content_French");
		else if (code.equals("it-IT"))
			language = StringResources.getString("devicelist_Italian");
		else if (code.equals("es-MX"))
			language = StringResources.getString("devicelist_Spanish__MS_");
		else if (code.equals("es-ES"))
			language = StringResources.getString("devicelist_Spanish");
		else if (code.equals("fr-CA"))
			language = StringResources.getString("devicelist_French__CA_");

		return language;
	}

	/**
	 * Inserts the nameForCode result into the localized prompt template, so an unknown code leaves
	 * an empty name in the text.
	 */
	public static String changePromptFor(String code)
	{
		String name = nameForCode(code);
		return String.format(StringResources.getString("adddevice_Would_you_like_to_change_your_device_language_to_____"), name);
	}

	public static String displayNameFor(String code)
	{
		String name;

		if (code.equals("en-US"))
			name = StringResources.getString("alexa_English_US_");
		else if (code.equals("en-GB"))
			name = StringResources.getString("alexa_English_UK_IE_");
		else
			name = nameForCode(code);

		return name;
	}

	public LanguageInfo(String languageCode)
	{
		this.languageCode = languageCode;
		// Uses nameForCode, so en-US and en-GB get the long names here, not the displayNameFor
		// labels.
		this.displayName = nameForCode(languageCode);
		this.changePrompt = changePromptFor(languageCode);
	}
}

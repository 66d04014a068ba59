/*
 * Builds a map from language code to English language name out of every locale the runtime offers,
 * keeping each code once, and the TreeMap keeps the codes sorted.
 */
package com.renretec.aggregate.common.data;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Languages offered as selection values of locale fields.
 */
public class Locales
{
	/**
	 * Codes of the languages the Java runtime knows locales for, each described by the language's
	 * English name, sorted by code.
	 */
	public static Map<Object, String> getSelectionValues()
	{
		Map<Object, String> values = new TreeMap<Object, String>();
		
		for (Locale locale : Locale.getAvailableLocales())
		{
			String language = locale.getLanguage();
			
			// Many locales share a language, such as "en" for several countries, so only the first
			// one adds it; the root locale has an empty language and is skipped.
			if (language.length() > 0 && !values.containsKey(language))
			{
				values.put(language, new Locale(language).getDisplayLanguage(Locale.ENGLISH));
			}
		}
		
		return values;
	}
}

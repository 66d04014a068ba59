/*
 * Builds a new ordered map from country number to English country name on every call, so callers
 * may change the result freely.
 */
package com.renretec.aggregate.common.data;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Countries offered as selection values of integer country fields. A country's number is its
 * position, from 0 (the default of an integer field), in the alphabetical list of ISO 3166 two-letter codes.
 */
public class Countries
{
	public static Map<Object, String> getSelectionValues()
	{
		Map<Object, String> values = new LinkedHashMap<Object, String>();
		
		String[] codes = Locale.getISOCountries();
		// Sorting makes the numbering independent of the order Locale returns; the first code in
		// alphabetical order gets key 0, and the LinkedHashMap keeps the keys in that order.
		Arrays.sort(codes);
		
		for (int i = 0; i < codes.length; i++)
		{
			// A locale with an empty language and only a country code names the country alone, and
			// the name is always in English whatever the default locale.
			values.put(i, new Locale("", codes[i]).getDisplayCountry(Locale.ENGLISH));
		}
		
		return values;
	}
}

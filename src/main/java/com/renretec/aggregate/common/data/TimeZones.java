/*
 * Offers the runtime's time zone IDs as an ordered map from ID to a label showing its standard GMT
 * offset, with an optional null entry at the front.
 */
package com.renretec.aggregate.common.data;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import com.renretec.aggregate.common.Cres;

/**
 * Time zones offered as selection values of time zone fields.
 */
public class TimeZones
{
	public static String getDefaultTimezoneId()
	{
		return TimeZone.getDefault().getID();
	}
	
	/**
	 * Time zone IDs, sorted, each described by the ID and its offset from GMT. With includeNull a
	 * null entry ("none") comes first, for nullable fields.
	 */
	public static Map<Object, String> getSelectionValues(boolean includeNull)
	{
		// LinkedHashMap keeps insertion order, so the null entry stays first and the IDs stay in
		// the order they were sorted in.
		Map<Object, String> values = new LinkedHashMap<Object, String>();
		
		if (includeNull)
		{
			values.put(null, Cres.get().getString("none"));
		}
		
		String[] ids = TimeZone.getAvailableIDs();
		Arrays.sort(ids);
		
		for (String id : ids)
		{
			// The raw offset in milliseconds divided by 60000 gives minutes, and daylight saving
			// is not counted. For example, -12600000 ms gives -210 minutes; the absolute value 210
			// splits into 03 and 30, giving "GMT-03:30". An offset of zero shows as "GMT+00:00".
			int offset = TimeZone.getTimeZone(id).getRawOffset() / 60000;
			int absolute = Math.abs(offset);
			values.put(id, String.format("%s (GMT%s%02d:%02d)", id, offset < 0 ? "-" : "+", absolute / 60, absolute % 60));
		}
		
		return values;
	}
}

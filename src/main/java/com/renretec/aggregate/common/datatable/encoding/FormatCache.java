/*
 * Assigns integer IDs to table formats and keeps one shared instance for each distinct format.
 * Both maps are keyed off the format's encoding under one fixed settings object. Every method
 * locks the cache, so the two maps always change together. add hands out new IDs, and put records
 * IDs that were chosen elsewhere.
 */
package com.renretec.aggregate.common.datatable.encoding;

import java.util.HashMap;
import java.util.Map;

import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Numbers table formats, so a format already known to the other side can be referred to by its ID.
 * Formats are told apart by their encoding: equal formats share one ID and one cached instance.
 */
public class FormatCache
{
	private static final ClassicEncodingSettings SETTINGS = new ClassicEncodingSettings(false);
	
	private final Map<String, Integer> ids = new HashMap<String, Integer>();
	
	private final Map<Integer, TableFormat> formats = new HashMap<Integer, TableFormat>();
	
	/**
	 * IDs from add start at 1 and only grow. The first distinct format gets 1, the next gets 2,
	 * and adding a format equal to the first returns 1 again without using up a number.
	 */
	private int nextId = 1;
	
	/**
	 * ID of a format equal to the given one, or null if none is cached.
	 */
	public synchronized Integer getId(TableFormat format)
	{
		return ids.get(format.encode(SETTINGS));
	}
	
	/**
	 * Caches the format unless an equal one is cached already, and returns its ID.
	 */
	public synchronized Integer add(TableFormat format)
	{
		String key = format.encode(SETTINGS);
		
		Integer id = ids.get(key);
		
		if (id == null)
		{
			id = nextId++;
			ids.put(key, id);
			formats.put(id, format);
		}
		
		return id;
	}
	
	/**
	 * Caches the format under the ID another side gave it (a client learning the server's IDs).
	 */
	public synchronized void put(Integer id, TableFormat format)
	{
		// Any existing mapping for this encoding or this ID is overwritten, and nextId is left
		// unchanged.
		ids.put(format.encode(SETTINGS), id);
		formats.put(id, format);
	}
	
	/**
	 * The format cached under the ID, or null.
	 */
	public synchronized TableFormat get(Integer id)
	{
		return formats.get(id);
	}
	
	/**
	 * The cached format equal to the given one, or the given format itself if none is cached.
	 */
	public synchronized TableFormat getCachedVersion(TableFormat format)
	{
		Integer id = ids.get(format.encode(SETTINGS));
		return id != null ? formats.get(id) : format;
	}
}

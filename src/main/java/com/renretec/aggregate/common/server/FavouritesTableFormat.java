/*
 * Builds the favourites format once, during class initialisation, from three string fields whose
 * display texts come from Cres by key. The static block runs after the field is assigned and
 * before any other class can read it, so readers always see all three fields.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Format of the combined favourites table of the web frame: one record a favourite, with the path
 * of the context it belongs to, its name and its description.
 */
public class FavouritesTableFormat
{
	public static final TableFormat FAVOURITES_SHORT_FORMAT = new TableFormat();
	
	static
	{
		FAVOURITES_SHORT_FORMAT.addField("<context><S><D=" + Cres.get().getString("context") + ">");
		FAVOURITES_SHORT_FORMAT.addField("<name><S><D=" + Cres.get().getString("name") + ">");
		// Only the description field carries F=N; context and name do not.
		FAVOURITES_SHORT_FORMAT.addField("<description><S><F=N><D=" + Cres.get().getString("description") + ">");
	}
}

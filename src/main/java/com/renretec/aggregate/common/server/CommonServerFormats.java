/*
 * Builds, once at class load, the two-field login input format; each field's display text after D=
 * is looked up through Cres by key, and the password field carries an extra E=password tag.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Table formats shared by the server and its clients.
 */
public class CommonServerFormats
{
	/**
	 * Input of the root function "login": user name and password.
	 */
	public static final TableFormat FIFT_LOGIN = new TableFormat(1, 1);
	
	static
	{
		FIFT_LOGIN.addField("<username><S><D=" + Cres.get().getString("username") + ">");
		FIFT_LOGIN.addField("<password><S><D=" + Cres.get().getString("password") + "><E=password>");
	}
}

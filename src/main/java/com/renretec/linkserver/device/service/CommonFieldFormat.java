/*
 * Shared field names, plus factory methods that build FieldFormat objects for common service
 * settings and results from encoded format strings. Each factory splices its name, description
 * and, where given, default value into the string. Some also add a validator, nullability or
 * selection values.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonFieldFormat {
	
	/**
	 * Unlike the name constants below, these values are not final.
	 */
	public static int DEFAULT_SERVICE_TIMEOUT = 5000;
	
	public static int MIN_TIMEOUT_MILLIS = 500;
	public static final String VF_SETTINGS_USER_NAME = "userName";
	public static final String VF_SETTINGS_PASSWORD = "password";
	public static final String VF_SETTINGS_REPLY = "reply";
	public static final String VF_SETTINGS_ENABLED = "enabled";
	public static final String VF_SETTINGS_PORT = "port";
	public static final String VF_SETTINGS_RESULT = "result";
	public static final String VF_SETTINGS_TIMEOUT = "timeout";
	public static final String VF_SETTINGS_PROTOCOL = "protocol";

	/**
	 * Same text as VF_SETTINGS_ENABLED, so both name the same field.
	 */
	public static final String VF_SERVICE_ENABLED = "enabled";

	public static final String VF_ADDRESS = "address";

	public static final String VF_RESULT_SUCCESSFUL = "successful";
	public static final String VF_RESULT_ERROR = "error";
	public static final String VF_RESULT_TIME = "time";

	/**
	 * Built when the class loads, so Lsres must already be usable at that point.
	 */
	public static final FieldFormat FF_SUCCESSFUL = CommonFieldFormat.successful(CommonFieldFormat.VF_RESULT_SUCCESSFUL, Lsres.get().getString("successful"));

	
	public static FieldFormat port(String name, String description, int defaultValue)
	{
		// Example: port("port", "Port", 80) yields "<port><I><F=EK><D=Port><A=80>", with the port
		// validator attached.
		return FieldFormat.create("<" + name + "><I><F=EK><D=" + description + "><A=" + defaultValue + ">").addValidator(ValidatorHelper.PORT_VALIDATOR);
	}
	
	public static FieldFormat timeout(String name, String description, int defaultValue, int minMilliseconds)
	{
		// The limits run from minMilliseconds to Integer.MAX_VALUE; with 500 the string holds
		// <V=<L=500 2147483647>>. The period editor options come from LongFieldFormat.
		return FieldFormat.create("<" + name + "><L><A=" + defaultValue + "><D=" + description + "><V=<L=" + minMilliseconds + " " + Integer.MAX_VALUE + ">><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 1) + ">");
	}
	
	public static FieldFormat userName(String name, String description)
	{
		return FieldFormat.create("<" + name + "><S><D=" + description + ">");
	}
	
	public static FieldFormat password(String name, String description)
	{
		return FieldFormat.create("<" + name + "><S><D=" + description + "><E=" + "password" + ">");
	}
	
	public static FieldFormat enabled(String name, String description, boolean defaultValue)
	{
		return FieldFormat.create("<" + name + "><B><D=" + description + "><A=" + defaultValue + ">");
	}
	
	public static FieldFormat successful(String name, String description)
	{
		// Marked nullable, so a result can hold no value as well as true or false.
		return FieldFormat.create("<" + name + "><B><D=" + description + "><A=0>").setNullable(true);
	}
	
	public static FieldFormat error(String name, String description)
	{
		return FieldFormat.create("<" + name + "><S><D=" + description + "><F=N>");
	}
	
	public static FieldFormat protocol(String name, String description)
	{
		// The selection values pair true with UDP and false with TCP, kept in that order by the
		// LinkedHashMap.
		return FieldFormat.create("<" + name + "><B><D=" + description + "><A=1>").setSelectionValues(getProtocolSV()); //true means UDP, false means TCP
	}
	
	private static Map getProtocolSV()
	{
        // A raw map keyed by Boolean, built anew on every call.
        Map map = new LinkedHashMap();
        map.put(true, "UDP");
        map.put(false, "TCP");
        return map;
	}
	
	public static FieldFormat time(String name, String description)
	{
		// Limits accept 0 through Integer.MAX_VALUE, so a negative time fails validation.
		return FieldFormat.create("<" + name + "><I><D=" + description + ">").addValidator(new LimitsValidator(0, Integer.MAX_VALUE));
	}

}

/*
 * Holds one set of reaction settings for an IP SLA entry as eight nullable Integer properties,
 * described by the shared FORMAT table format. One constructor loads the values through an
 * IpSlaCachingProxy from the device context's "rttMonReactAdminTable" at a given index. The other
 * wraps a DataRecord that already exists. Both hand FORMAT to IpSlaBean, so the field names in
 * FORMAT, the FIELD_ constants and the property names below are spelled identically.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class IpSlaReactions extends IpSlaBean
{
	/**
	 * Each property is an Integer rather than an int so it can hold null, which matches
	 * setNullable(true) on every FORMAT field.
	 */
	private Integer rttMonReactAdminConnectionEnable;
	private Integer rttMonReactAdminTimeoutEnable;
	private Integer rttMonReactAdminThresholdType;
	private Integer rttMonReactAdminThresholdFalling;
	private Integer rttMonReactAdminThresholdCount;
	private Integer rttMonReactAdminThresholdCount2;
	private Integer rttMonReactAdminActionType;
	private Integer rttMonReactAdminVerifyErrorEnable;
	
	private static final String FIELD_CONNECTION_ENABLE = "rttMonReactAdminConnectionEnable";
	private static final String FIELD_TIMEOUT_ENABLE = "rttMonReactAdminTimeoutEnable";
	private static final String FIELD_THRESHOLD_TYPE = "rttMonReactAdminThresholdType";
	private static final String FIELD_THRESHOLD_FALLING = "rttMonReactAdminThresholdFalling";
	private static final String FIELD_THRESHOLD_COUNT = "rttMonReactAdminThresholdCount";
	private static final String FIELD_THRESHOLD_COUNT2 = "rttMonReactAdminThresholdCount2";
	private static final String FIELD_ACTION_TYPE = "rttMonReactAdminActionType";
	private static final String FIELD_VERIFY_ERROR_ENABLE = "rttMonReactAdminVerifyErrorEnable";
		
	/**
	 * Filled once in the static block and then shared by both constructors and by every instance.
	 */
	public static TableFormat FORMAT = new TableFormat(1, 1);
	
	static
	{
		// The three enable fields and the verify-error field default to 2 and take their choices
		// from IpSlaHelper.getBooleanValues(). The threshold type and action type default to 1,
		// with their own selection lists.
		FORMAT.addField(FieldFormat.create(FIELD_CONNECTION_ENABLE, FieldFormat.INTEGER_FIELD, Lres.get().getString("reactConnectionEnable")).setNullable(true).setDefault(Integer.valueOf(2)).setSelectionValues(IpSlaHelper.getBooleanValues()));
		FORMAT.addField(FieldFormat.create(FIELD_TIMEOUT_ENABLE, FieldFormat.INTEGER_FIELD, Lres.get().getString("reactTimeoutEnable")).setNullable(true).setDefault(Integer.valueOf(2)).setSelectionValues(IpSlaHelper.getBooleanValues()));
		FORMAT.addField(FieldFormat.create(FIELD_THRESHOLD_TYPE, FieldFormat.INTEGER_FIELD, Lres.get().getString("reactThresholdType")).setNullable(true).setDefault(Integer.valueOf(1)).setSelectionValues(IpSlaHelper.getReactThresholdTypeValues()));
		// The falling threshold (default 3000) and both counts (default 5 each) have no selection
		// values, so any integer or null can be entered.
		FORMAT.addField(FieldFormat.create(FIELD_THRESHOLD_FALLING, FieldFormat.INTEGER_FIELD, Lres.get().getString("reactThresholdFalling")).setNullable(true).setDefault(Integer.valueOf(3000)));
		FORMAT.addField(FieldFormat.create(FIELD_THRESHOLD_COUNT, FieldFormat.INTEGER_FIELD, Lres.get().getString("reactThresholdCount")).setNullable(true).setDefault(Integer.valueOf(5)));
		FORMAT.addField(FieldFormat.create(FIELD_THRESHOLD_COUNT2, FieldFormat.INTEGER_FIELD, Lres.get().getString("reactThresholdCount2")).setNullable(true).setDefault(Integer.valueOf(5)));
		FORMAT.addField(FieldFormat.create(FIELD_ACTION_TYPE, FieldFormat.INTEGER_FIELD, Lres.get().getString("reactActionType")).setNullable(true).setDefault(Integer.valueOf(1)).setSelectionValues(IpSlaHelper.getReactActionTypeValues()));
		FORMAT.addField(FieldFormat.create(FIELD_VERIFY_ERROR_ENABLE, FieldFormat.INTEGER_FIELD, Lres.get().getString("reactVerifyErrorEnable")).setNullable(true).setDefault(Integer.valueOf(2)).setSelectionValues(IpSlaHelper.getBooleanValues()));
	}
	
	/**
	 * Reads the settings for entry index from the device context's "rttMonReactAdminTable", with
	 * the proxy passed through to IpSlaBean.
	 */
	public IpSlaReactions(IpSlaCachingProxy proxy, Context deviceContext, int index) throws ContextException
	{
		super(proxy, deviceContext, index, "rttMonReactAdminTable", FORMAT);
	}
	
	/**
	 * Builds the bean from a record that is already loaded, without touching a device context.
	 */
	public IpSlaReactions(DataRecord data)
	{
		super(FORMAT, data);
	}

	/**
	 * Each getter returns null until a value has been set, whether through the superclass
	 * constructor or a setter.
	 */
	public Integer getRttMonReactAdminConnectionEnable()
	{
		return rttMonReactAdminConnectionEnable;
	}

	/**
	 * The setters store the value as given. They check neither the selection values nor the
	 * defaults declared in FORMAT.
	 */
	public void setRttMonReactAdminConnectionEnable(Integer rttMonReactAdminConnectionEnable)
	{
		this.rttMonReactAdminConnectionEnable = rttMonReactAdminConnectionEnable;
	}

	public Integer getRttMonReactAdminTimeoutEnable()
	{
		return rttMonReactAdminTimeoutEnable;
	}

	public void setRttMonReactAdminTimeoutEnable(Integer rttMonReactAdminTimeoutEnable)
	{
		this.rttMonReactAdminTimeoutEnable = rttMonReactAdminTimeoutEnable;
	}

	public Integer getRttMonReactAdminThresholdType()
	{
		return rttMonReactAdminThresholdType;
	}

	public void setRttMonReactAdminThresholdType(Integer rttMonReactAdminThresholdType)
	{
		this.rttMonReactAdminThresholdType = rttMonReactAdminThresholdType;
	}

	public Integer getRttMonReactAdminThresholdFalling()
	{
		return rttMonReactAdminThresholdFalling;
	}

	public void setRttMonReactAdminThresholdFalling(Integer rttMonReactAdminThresholdFalling)
	{
		this.rttMonReactAdminThresholdFalling = rttMonReactAdminThresholdFalling;
	}

	public Integer getRttMonReactAdminThresholdCount()
	{
		return rttMonReactAdminThresholdCount;
	}

	public void setRttMonReactAdminThresholdCount(Integer rttMonReactAdminThresholdCount)
	{
		this.rttMonReactAdminThresholdCount = rttMonReactAdminThresholdCount;
	}

	public Integer getRttMonReactAdminThresholdCount2()
	{
		return rttMonReactAdminThresholdCount2;
	}

	public void setRttMonReactAdminThresholdCount2(Integer rttMonReactAdminThresholdCount2)
	{
		this.rttMonReactAdminThresholdCount2 = rttMonReactAdminThresholdCount2;
	}

	public Integer getRttMonReactAdminActionType()
	{
		return rttMonReactAdminActionType;
	}

	public void setRttMonReactAdminActionType(Integer rttMonReactAdminActionType)
	{
		this.rttMonReactAdminActionType = rttMonReactAdminActionType;
	}

	public Integer getRttMonReactAdminVerifyErrorEnable()
	{
		return rttMonReactAdminVerifyErrorEnable;
	}

	/**
	 * As with the other setters, null is accepted here, which FORMAT permits for this field.
	 */
	public void setRttMonReactAdminVerifyErrorEnable(Integer rttMonReactAdminVerifyErrorEnable)
	{
		this.rttMonReactAdminVerifyErrorEnable = rttMonReactAdminVerifyErrorEnable;
	}
}

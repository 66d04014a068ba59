/*
 * Bean for one group's settings: its name, description, auto-replication and hide-members flags,
 * validity expression and validity listeners. FORMAT is built once in the static block, and its
 * field names match the bean's private field names. Every constructor passes FORMAT to
 * AggreGateBean, and the DataRecord constructor also hands over the record. FORMAT also carries a
 * binding that ties replication to the autoReplication field.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

public class Group extends AggreGateBean {
	
	public static final String FIELD_NAME = "name";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_AUTO_REPLICATION = "autoReplication";
	public static final String FIELD_HIDE_MEMBERS = "hideMembers";
	public static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";
	public static final String FIELD_VALIDITY_LISTENERS = "validityListeners";
	
	public static final TableFormat FORMAT = new TableFormat(1, 1);
	
	static {
		// The name gets both length and syntax validators, and its help text warns about changing
		// the name.
		FieldFormat ff = FieldFormat.create("<name><S><D=" + Lsres.get().getString("grpGroupName") + ">");
		ff.setHelp(Cres.get().getString("conNameChangeWarning"));
		ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
		ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
		FORMAT.addField(ff);
		
		// The description has its own length and syntax validators, separate from the name's.
		ff = FieldFormat.create("<description><S><F=C><D=" + Lsres.get().getString("grpGroupDesc") + ">");
		ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
		ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
		FORMAT.addField(ff);
		
		FORMAT.addField(FieldFormat.create("<autoReplication><B><D=" + Lsres.get().getString("grpEnableAutoReplication") + ">"));
		FORMAT.addField(FieldFormat.create("<hideMembers><B><D=" + Lsres.get().getString("grpHideMembers") + ">"));
		
		// The field is tagged with the "expression" editor, and its options list the additional
		// references from InstallableContext.createValidityExpressionAdditionalReferences.
		ff = FieldFormat.create("<" + FIELD_VALIDITY_EXPRESSION + "><S>" + "<D=" + Lsres.get().getString("conValidityExpression") + "><E=" + "expression" + ">");
		ff.setEditorOptions(StringFieldFormat.encodeExpressionEditorOptions(InstallableContext.createValidityExpressionAdditionalReferences()));
		FORMAT.addField(ff);
		
		ff = FieldFormat.create("<" + FIELD_VALIDITY_LISTENERS + "><T>" + "<D=" + Lsres.get().getString("conValidityListeners") + ">");
		// The default value is a table in ValidityListenerInfo.FORMAT, so the listener field has a
		// table of the right shape.
		ff.setDefault(new DataTable(ValidityListenerInfo.FORMAT));
		FORMAT.addField(ff);
		
		{
			// Binds the reference "replication$#enabled" to the expression {autoReplication}, so
			// that target is evaluated from the current autoReplication value.
			String ref = "replication$#enabled";
			String exp = "{autoReplication}";
			FORMAT.addBinding(ref, exp);
		}
		
	}
	
	private String name;
	private String description;
	private boolean autoReplication;
	private boolean hideMembers;
	private String validityExpression;
	private List<ValidityListenerInfo> validityListeners;
	
	/**
	 * Every field keeps its Java default: null strings, false flags and a null listener list.
	 */
	public Group() {
		super(FORMAT);
	}
	
	public Group(DataRecord data) {
		super(FORMAT, data);
		
	}
	
	/**
	 * Sets only name, description and hideMembers; autoReplication stays false and
	 * validityListeners stays null.
	 */
	public Group(String name, String description, boolean hideMembers) {
		this();
		this.name = name;
		this.description = description;
		this.hideMembers = hideMembers;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public boolean isAutoReplication() {
		return autoReplication;
	}
	
	public void setAutoReplication(boolean autoReplication) {
		this.autoReplication = autoReplication;
	}
	
	public boolean isHideMembers() {
		return hideMembers;
	}
	
	public void setHideMembers(boolean hideMembers) {
		this.hideMembers = hideMembers;
	}
	
	public String getValidityExpression() {
		return validityExpression;
	}
	
	public void setValidityExpression(String validityExpression) {
		this.validityExpression = validityExpression;
	}
	
	public List<ValidityListenerInfo> getValidityListeners() {
		return validityListeners;
	}
	
	public void setValidityListeners(List<ValidityListenerInfo> validityListeners) {
		this.validityListeners = validityListeners;
	}
	
	/**
	 * Appends to the current list, so a list must have been set first through
	 * setValidityListeners.
	 */
	public void addValidityListener(ValidityListenerInfo validityListener) {
		validityListeners.add(validityListener);
	}
	
}

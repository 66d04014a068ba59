/*
 * Bean for a group's custom status settings: an enabled flag, a member status variable, an
 * expression and an ordered table of GroupStatusEntry rows. The static FORMAT declares these four
 * fields and binds the enabled state of the variable, expression and statuses fields to the
 * enabled flag. When the bean is built from a DataRecord, each entry gets its table position as
 * its priority. findEntry then looks up entries by status text.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

import java.util.List;

public class GroupStatus extends AggreGateBean {
	private static final String FIELD_ENABLED = "enabled";
	private static final String FIELD_VARIABLE = "variable";
	private static final String FIELD_EXPRESSION = "expression";
	private static final String FIELD_STATUSES = "statuses";
	
	public static final TableFormat FORMAT = new TableFormat(1, 1);
	
	static {
		FORMAT.addField("<" + FIELD_ENABLED + "><B><D=" + Lsres.get().getString("grpEnableCustomStatus") + ">");
		FORMAT.addField("<" + FIELD_VARIABLE + "><S><D=" + Lsres.get().getString("grpMemberStatusVariable") + ">");
		FORMAT.addField("<" + FIELD_EXPRESSION + "><S><D=" + Lsres.get().getString("grpMemberStatusExpression") + "><E=" + "expression" + ">");
		FieldFormat ff = FieldFormat.create("<" + FIELD_STATUSES + "><T><D=" + Lsres.get().getString("grpStatusTable") + ">");
		// The default is a table in GroupStatusEntry.FORMAT, so the statuses field has rows of the
		// right shape.
		ff.setDefault(new DataTable(GroupStatusEntry.FORMAT));
		FORMAT.addField(ff);
		
		{
			// Each binding has the reference "field#enabled" and the expression "{enabled}", so
			// the enabled state of that field follows the enabled checkbox.
			String ref = FIELD_VARIABLE + "#" + FIELD_ENABLED;
			String exp = '{' + FIELD_ENABLED + '}';
			FORMAT.addBinding(ref, exp);
		}
		{
			String ref = FIELD_EXPRESSION + "#" + FIELD_ENABLED;
			String exp = '{' + FIELD_ENABLED + '}';
			FORMAT.addBinding(ref, exp);
		}
		{
			String ref = FIELD_STATUSES + "#" + FIELD_ENABLED;
			String exp = '{' + FIELD_ENABLED + '}';
			FORMAT.addBinding(ref, exp);
		}
	}
	
	private boolean enabled;
	private String variable;
	private String expression;
	private List<GroupStatusEntry> statuses;
	
	public GroupStatus() {
		super(FORMAT);
	}
	
	/**
	 * Turns custom status on; statuses stays null until setStatuses is called.
	 */
	public GroupStatus(String variable, String expression) {
		this();
		enabled = true;
		this.variable = variable;
		this.expression = expression;
	}
	
	public GroupStatus(DataRecord data) {
		super(FORMAT, data);
		
		int i = 0;
		
		// Table order defines entry priority
		for (GroupStatusEntry st : statuses) {
			// With three rows the priorities become 0, 1 and 2, so the first row gets the lowest
			// number.
			st.setPriority(i);
			i++;
		}
	}
	
	/**
	 * Linear scan with an exact, case-sensitive match; returns the first matching entry, or null
	 * when status is null or no entry matches.
	 */
	public GroupStatusEntry findEntry(String status) {
		if (status == null) {
			return null;
		}
		for (GroupStatusEntry cur : statuses) {
			if (status.equals(cur.getStatus())) {
				return cur;
			}
		}
		return null;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getVariable() {
		return variable;
	}
	
	public void setVariable(String variable) {
		this.variable = variable;
	}
	
	public String getExpression() {
		return expression;
	}
	
	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	public List<GroupStatusEntry> getStatuses() {
		return statuses;
	}
	
	public void setStatuses(List<GroupStatusEntry> statuses) {
		this.statuses = statuses;
	}
	
	public void addStatus(GroupStatusEntry status) {
		// Appends after the existing entries; the new entry's priority is not set here and stays
		// as it was.
		statuses.add(status);
	}
}

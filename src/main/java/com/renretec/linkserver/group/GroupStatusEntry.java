/*
 * Bean for one row of a group status table: the status text to match, a display color and a
 * description. It also has a package-private priority that is not a FORMAT field. The color field
 * offers the twelve COLOR_ constants as selection values, and TableKeyFieldsValidator is attached
 * to the whole table. GroupStatus sets priority from the row order.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.linkserver.Lsres;

public class GroupStatusEntry extends AggreGateBean {
	/**
	 * Dark colors use codes 100 to 105 and light colors 110 to 115, and each light code is the
	 * dark code of the same hue plus 10.
	 */
	public static final int COLOR_DARK_GREY = 100;
	public static final int COLOR_DARK_GREEN = 101;
	public static final int COLOR_DARK_YELLOW = 102;
	public static final int COLOR_DARK_RED = 103;
	public static final int COLOR_DARK_MAGENTA = 104;
	public static final int COLOR_DARK_BLUE = 105;
	
	public static final int COLOR_LIGHT_GREY = 110;
	public static final int COLOR_LIGHT_GREEN = 111;
	public static final int COLOR_LIGHT_YELLOW = 112;
	public static final int COLOR_LIGHT_RED = 113;
	public static final int COLOR_LIGHT_MAGENTA = 114;
	public static final int COLOR_LIGHT_BLUE = 115;
	
	public static final TableFormat FORMAT = new TableFormat(true);
	
	static {
		FORMAT.addField("<status><S><F=K><D=" + Lsres.get().getString("grpMemberStatusExpressionResult") + ">");
		// COLOR_DARK_GREY is written into the color field's <A=...> tag, and each selection value
		// pairs a color code with its localized label.
		FieldFormat ff = FieldFormat.create("<color><I><A=" + COLOR_DARK_GREY + "><D=" + Cres.get().getString("color") + ">");
		ff.addSelectionValue(COLOR_DARK_GREY, Lsres.get().getString("grpClrDarkGrey"));
		ff.addSelectionValue(COLOR_DARK_GREEN, Lsres.get().getString("grpClrDarkGreen"));
		ff.addSelectionValue(COLOR_DARK_YELLOW, Lsres.get().getString("grpClrDarkYellow"));
		ff.addSelectionValue(COLOR_DARK_RED, Lsres.get().getString("grpClrDarkRed"));
		ff.addSelectionValue(COLOR_DARK_MAGENTA, Lsres.get().getString("grpClrDarkMagenta"));
		ff.addSelectionValue(COLOR_DARK_BLUE, Lsres.get().getString("grpClrDarkBlue"));
		ff.addSelectionValue(COLOR_LIGHT_GREY, Lsres.get().getString("grpClrLightGrey"));
		ff.addSelectionValue(COLOR_LIGHT_GREEN, Lsres.get().getString("grpClrLightGreen"));
		ff.addSelectionValue(COLOR_LIGHT_YELLOW, Lsres.get().getString("grpClrLightYellow"));
		ff.addSelectionValue(COLOR_LIGHT_RED, Lsres.get().getString("grpClrLightRed"));
		ff.addSelectionValue(COLOR_LIGHT_MAGENTA, Lsres.get().getString("grpClrLightMagenta"));
		ff.addSelectionValue(COLOR_LIGHT_BLUE, Lsres.get().getString("grpClrLightBlue"));
		FORMAT.addField(ff);
		FORMAT.addField("<description><S><D=" + Cres.get().getString("description") + ">");
		// The validator is added to the table, not to a field, so it is applied to the table as a
		// whole.
		FORMAT.addTableValidator(new TableKeyFieldsValidator());
	}
	
	private String status;
	private int color;
	private String description;
	
	/**
	 * Not a FORMAT field; GroupStatus sets it from the row position, lower for earlier rows, and
	 * it is 0 until then.
	 */
	private int priority;
	
	public GroupStatusEntry() {
		super(FORMAT);
	}
	
	/**
	 * Leaves priority at 0.
	 */
	public GroupStatusEntry(String status, int color, String description) {
		this();
		
		this.status = status;
		this.color = color;
		this.description = description;
	}
	
	public GroupStatusEntry(DataRecord data) {
		super(FORMAT, data);
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Package-private, so only code in this package can read or change the ordering.
	 */
	int getPriority() {
		return priority;
	}
	
	void setPriority(int priority) {
		this.priority = priority;
	}
	
	@Override
	public String toString() {
		// Includes priority, which FORMAT does not hold, so the text shows the row order as well.
		return "GroupStatusEntry [priority=" + priority + ", status=" + status + ", color=" + color + ", description=" + description + "]";
	}
}

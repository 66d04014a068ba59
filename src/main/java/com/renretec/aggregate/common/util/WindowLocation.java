/*
 * Holds a window's placement and converts it to and from a one-record data table of FORMAT, so
 * that it can be stored and read back. All the constructors set state, side, index and size
 * through the four-argument one.
 */
package com.renretec.aggregate.common.util;

import java.awt.Dimension;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Where a window (an internal frame or a dashboard element) is placed: its state, the side it is
 * docked to, its index among the windows of that side (the column in a column dashboard), its
 * size (null for the default), and the dashboard it belongs to.
 */
public class WindowLocation
{
	/**
	 * toDataTable lists its values in this same field order, and the record constructor reads the
	 * fields back by these names.
	 */
	public static final TableFormat FORMAT = new TableFormat(1, 1, "<state><I>").addField("<side><I>").addField("<index><I>").addField("<width><I><F=N>").addField("<height><I><F=N>")
			.addField("<dashboardName><S><F=N>").addField("<dashboardDescription><S><F=N>").addField("<dashboardLayout><I>").addField("<dashboardColumns><I>");
	
	private int state;
	
	private int side;
	
	private int index;
	
	/**
	 * Null means the default size; toDataTable writes it as null width and height, and the record
	 * constructor turns a null width back into a null size.
	 */
	private Dimension size;
	
	private String dashboardName;
	
	private String dashboardDescription;
	
	private int dashboardLayout;
	
	private int dashboardColumns;
	
	/**
	 * State, side and index 0, default size.
	 */
	public WindowLocation()
	{
	}
	
	/**
	 * State 0, default size.
	 */
	public WindowLocation(int side, int index)
	{
		this(0, side, index, null);
	}
	
	/**
	 * State and side 0.
	 */
	public WindowLocation(int index, Dimension size)
	{
		this(0, 0, index, size);
	}
	
	public WindowLocation(int state, int side, int index, Dimension size)
	{
		this.state = state;
		this.side = side;
		this.index = index;
		this.size = size;
	}
	
	/**
	 * Location read from a record of FORMAT (see toDataTable).
	 */
	public WindowLocation(DataRecord rec)
	{
		// The height is read only when the width is present, so a record written with the default
		// size gives a null size again.
		this(rec.getInt("state"), rec.getInt("side"), rec.getInt("index"), rec.getInt("width") != null ? new Dimension(rec.getInt("width"), rec.getInt("height")) : null);
		// The dashboard fields are set after the chained constructor, which leaves them at null
		// and 0.
		dashboardName = rec.getString("dashboardName");
		dashboardDescription = rec.getString("dashboardDescription");
		dashboardLayout = rec.getInt("dashboardLayout");
		dashboardColumns = rec.getInt("dashboardColumns");
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public int getSide()
	{
		return side;
	}
	
	/**
	 * Size of the window, or null for the default.
	 */
	public Dimension getSize()
	{
		return size;
	}
	
	public void setDashboardName(String dashboardName)
	{
		this.dashboardName = dashboardName;
	}
	
	public void setDashboardDescription(String dashboardDescription)
	{
		this.dashboardDescription = dashboardDescription;
	}
	
	public void setDashboardLayout(int dashboardLayout)
	{
		this.dashboardLayout = dashboardLayout;
	}
	
	public void setDashboardColumns(int dashboardColumns)
	{
		this.dashboardColumns = dashboardColumns;
	}
	
	/**
	 * The location as a one-record table of FORMAT; a default size leaves width and height null.
	 */
	public DataTable toDataTable()
	{
		// For example, WindowLocation(3, new Dimension(400, 300)) is written as state 0, side 0,
		// index 3, width 400, height 300.
		return new DataTable(FORMAT, state, side, index, size != null ? size.width : null, size != null ? size.height : null, dashboardName, dashboardDescription, dashboardLayout, dashboardColumns);
	}
}

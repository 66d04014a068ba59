package com.renretec.aggregate.common.util;

import java.awt.Dimension;

/**
 * Where a window (an internal frame or a dashboard element) is placed: its state, the side it is
 * docked to, its index among the windows of that side (the column in a column dashboard), its
 * size (null for the default), and the dashboard it belongs to.
 */
public class WindowLocation
{
	private int state;
	
	private int side;
	
	private int index;
	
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
	
	public int getIndex()
	{
		return index;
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
}

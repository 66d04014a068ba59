/*
 * Mutable bean holding the synchronization state of one setting; FORMAT is the record layout used
 * to keep such states in a table. The defaults describe a setting that was never synchronized:
 * epoch time, no duration, no pending server change, direction 0 and no error. The device context
 * updates these values after each transfer and reads time and updated to order changes on both
 * sides.
 */
package com.renretec.aggregate.common.device;

import java.util.Date;

import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Synchronization state of one device setting: when its value last changed or was synchronized,
 * how long the last transfer took, whether a server-side change still waits to be written to the
 * device, the direction of the last transfer and the last synchronization error.
 */
public class DeviceSettingStatus
{
	/**
	 * One record per setting, fields in this order: name, time, duration, updated, direction,
	 * error.
	 */
	public static final TableFormat FORMAT = new TableFormat();
	
	static
	{
		// The name field has no property here, and the other five fields match this class's
		// properties by name.
		FORMAT.addField("<name><S>");
		FORMAT.addField("<time><D>");
		// Duration and error, the two fields marked N, are the properties that start as null.
		FORMAT.addField("<duration><L><F=N>");
		FORMAT.addField("<updated><B>");
		FORMAT.addField("<direction><I>");
		FORMAT.addField("<error><S><F=N>");
	}
	
	/**
	 * The epoch rather than null, so comparisons with a real modification time need no null check.
	 */
	private Date time = new Date(0);
	private Long duration;
	private boolean updated;
	/**
	 * 0 means no transfer yet.
	 */
	private Integer direction = 0;
	private String error;
	
	/**
	 * Time of the last change or transfer of the value. A setting never changed nor synchronized
	 * has the epoch, so any later change or transfer counts as newer.
	 */
	public Date getTime()
	{
		return time;
	}
	
	public void setTime(Date time)
	{
		// The value is stored as given, with no copy made.
		this.time = time;
	}
	
	/**
	 * Duration of the last transfer in milliseconds, or null if there was none.
	 */
	public Long getDuration()
	{
		return duration;
	}
	
	public void setDuration(Long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * True while a value written on the server has not yet been written to the device.
	 */
	public boolean isUpdated()
	{
		return updated;
	}
	
	public void setUpdated(boolean updated)
	{
		this.updated = updated;
	}
	
	/**
	 * Direction of the last transfer: 1 device to server, 2 server to device, 0 none yet.
	 */
	public Integer getDirection()
	{
		return direction;
	}
	
	public void setDirection(Integer direction)
	{
		this.direction = direction;
	}
	
	/**
	 * Message of the last synchronization error, or null if the last synchronization succeeded.
	 */
	public String getError()
	{
		return error;
	}
	
	public void setError(String error)
	{
		this.error = error;
	}
}

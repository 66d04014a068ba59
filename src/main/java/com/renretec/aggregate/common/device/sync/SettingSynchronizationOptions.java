/*
 * Mutable per-setting bean whose six table-backed properties come from the options table, plus two
 * runtime members the table does not hold: the handler bound for the chosen mode and a counter of
 * transfers. The defaults are normal mode (0), history rate 0 (all values), and nulls for storage
 * time and period, meaning the defaults apply. clone gives a copy that shares the handler
 * reference and starts from the current counter. Later increments on either copy do not affect the
 * other.
 */
package com.renretec.aggregate.common.device.sync;

import com.renretec.aggregate.common.expression.Expression;

/**
 * How one device setting is synchronized. A bean whose properties match the fields of the
 * synchronization options table (mode, updateHistoryStorageTime, historyRate, syncPeriod, filter,
 * master), plus the handler that performs the synchronization in the chosen mode and a counter of
 * the synchronizations made.
 * <p>
 * Modes: 0 normal, 1 disabled, 2 direct access, 3 master value, 4 ignore modification time, 5
 * device to server only, 6 direct device write, 100 custom handler.
 */
public class SettingSynchronizationOptions implements Cloneable
{
	/**
	 * Defaults to 0, normal mode.
	 */
	private int mode;
	private Long updateHistoryStorageTime;
	/**
	 * Defaults to 0, so every value read makes a change event.
	 */
	private int historyRate;
	private Long syncPeriod;
	private String filter;
	private String master;
	
	/**
	 * Not a field of the options table; set by the device context for the chosen mode.
	 */
	private SynchronizationHandler synchronizationHandler;
	/**
	 * Kept only in memory, with no table field behind it.
	 */
	private long synchronizationsCounter;
	
	/**
	 * Normal mode, all values kept in history, the device's synchronization period.
	 */
	public SettingSynchronizationOptions()
	{
	}
	
	/**
	 * Normal mode with the given history storage time, synchronization period and history rate.
	 */
	public SettingSynchronizationOptions(Long updateHistoryStorageTime, Long syncPeriod, int historyRate)
	{
		this.updateHistoryStorageTime = updateHistoryStorageTime;
		this.syncPeriod = syncPeriod;
		this.historyRate = historyRate;
	}
	
	/**
	 * Synchronization mode (see the class comment).
	 */
	public int getMode()
	{
		return mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	/**
	 * How long the change history of the setting is kept, in milliseconds, or null for the
	 * default.
	 */
	public Long getUpdateHistoryStorageTime()
	{
		return updateHistoryStorageTime;
	}
	
	public void setUpdateHistoryStorageTime(Long updateHistoryStorageTime)
	{
		this.updateHistoryStorageTime = updateHistoryStorageTime;
	}
	
	/**
	 * Which values read from the device make a change event: -1 only values that differ from the
	 * previous one, 0 all, n > 0 every n-th.
	 */
	public int getHistoryRate()
	{
		return historyRate;
	}
	
	public void setHistoryRate(int historyRate)
	{
		this.historyRate = historyRate;
	}
	
	/**
	 * Synchronization period of the setting in milliseconds, or null for the device's period.
	 */
	public Long getSyncPeriod()
	{
		return syncPeriod;
	}
	
	public void setSyncPeriod(Long syncPeriod)
	{
		this.syncPeriod = syncPeriod;
	}
	
	/**
	 * Expression a value must pass to be stored on the server, or null/empty for none.
	 */
	public String getFilter()
	{
		return filter;
	}
	
	public void setFilter(String filter)
	{
		this.filter = filter;
	}
	
	/**
	 * The filter as an expression, or null if there is no filter.
	 */
	public Expression getFilterExpression()
	{
		// Treats an empty string like null, so a filter of "" gives no expression; each call
		// builds a new Expression.
		return filter != null && filter.length() > 0 ? new Expression(filter) : null;
	}
	
	/**
	 * Expression giving the master value of the setting (master value mode).
	 */
	public String getMaster()
	{
		return master;
	}
	
	public void setMaster(String master)
	{
		this.master = master;
	}
	
	public SynchronizationHandler getSynchronizationHandler()
	{
		return synchronizationHandler;
	}
	
	public void setSynchronizationHandler(SynchronizationHandler synchronizationHandler)
	{
		this.synchronizationHandler = synchronizationHandler;
	}
	
	/**
	 * Number of synchronizations of the setting that transferred its value.
	 */
	public long getSynchronizationsCounter()
	{
		return synchronizationsCounter;
	}
	
	public void incrementSynchronizationsCounter()
	{
		// Grows without a bound check; as a long it does not overflow in practice.
		synchronizationsCounter++;
	}
	
	/**
	 * A copy with the same options, handler and counter.
	 */
	@Override
	public SettingSynchronizationOptions clone()
	{
		try
		{
			// Shallow copy: the handler reference is shared, while the counter is copied by value.
			return (SettingSynchronizationOptions) super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			// Cannot happen, because the class implements Cloneable.
			throw new IllegalStateException(ex);
		}
	}
}

/*
 * Configures server-side processing for a context mask and an event name, and tallies what
 * happens. The configuration values are plain mutable properties, reached through accessors and
 * described by FORMAT for tables. Three atomic counters record suppressed, saved and duplicate
 * events as the processing code calls the add methods.
 */
package com.renretec.aggregate.common.event;

import java.util.concurrent.atomic.AtomicLong;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * How the server processes the events of a name fired in the contexts a mask matches (a null mask
 * matches every context): a prefilter expression that suppresses events, a deduplicator expression
 * whose equal values mark an event as a duplicate of an earlier one, the length of the in-memory
 * queue of such events, their storage period and whether duplicates are still dispatched to
 * listeners. The rule also counts the events it suppressed, saved and found duplicate.
 */
public class EventProcessingRule
{
	/**
	 * Shared table format with one field per configurable property. The static block fills it
	 * once, at class load, taking field descriptions from Cres.
	 */
	public static final TableFormat FORMAT = new TableFormat();
	
	static
	{
		FORMAT.addField("<mask><S><F=N><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>");
		FORMAT.addField("<event><S><D=" + Cres.get().getString("event") + ">");
		FORMAT.addField("<prefilter><S><F=N><D=" + Cres.get().getString("evtPrefilter") + "><E=expression>");
		FORMAT.addField("<deduplicator><S><F=N><D=" + Cres.get().getString("evtDeduplicator") + "><E=expression>");
		FORMAT.addField("<queue><I><A=0><D=" + Cres.get().getString("evtQueueLength") + ">");
		FORMAT.addField("<period><L><A=0><D=" + Cres.get().getString("evtStoragePeriod") + "><E=period>");
		FORMAT.addField("<duplicateDispatching><B><D=" + Cres.get().getString("evtDuplicateDispatching") + ">");
	}
	
	private String mask;
	private String event;
	private String prefilter;
	private String deduplicator;
	private int queue;
	private long period;
	private boolean duplicateDispatching;
	
	/**
	 * The counters are AtomicLong so that threads processing events can increment them without
	 * locking. They are not part of FORMAT, and the class only ever increments them.
	 */
	private final AtomicLong filtered = new AtomicLong();
	private final AtomicLong saved = new AtomicLong();
	private final AtomicLong duplicates = new AtomicLong();
	
	/**
	 * Leaves every property at its default: null mask and expressions, zero queue and period, and
	 * no duplicate dispatching. The setters then fill in the values.
	 */
	public EventProcessingRule()
	{
	}
	
	public EventProcessingRule(String mask, String event)
	{
		this.mask = mask;
		this.event = event;
	}
	
	public String getMask()
	{
		return mask;
	}
	
	public void setMask(String mask)
	{
		this.mask = mask;
	}
	
	public String getEvent()
	{
		return event;
	}
	
	public void setEvent(String event)
	{
		this.event = event;
	}
	
	/**
	 * Text of the expression an event must satisfy to be processed, or null.
	 */
	public String getPrefilter()
	{
		return prefilter;
	}
	
	public void setPrefilter(String prefilter)
	{
		this.prefilter = prefilter;
	}
	
	/**
	 * Text of the expression whose value identifies duplicate events, or null.
	 */
	public String getDeduplicator()
	{
		return deduplicator;
	}
	
	public void setDeduplicator(String deduplicator)
	{
		this.deduplicator = deduplicator;
	}
	
	/**
	 * Number of the latest matching events kept in memory.
	 */
	public int getQueue()
	{
		return queue;
	}
	
	public void setQueue(int queue)
	{
		this.queue = queue;
	}
	
	/**
	 * Storage period of matching events, in milliseconds.
	 */
	public long getPeriod()
	{
		return period;
	}
	
	public void setPeriod(long period)
	{
		this.period = period;
	}
	
	public boolean isDuplicateDispatching()
	{
		return duplicateDispatching;
	}
	
	public void setDuplicateDispatching(boolean duplicateDispatching)
	{
		this.duplicateDispatching = duplicateDispatching;
	}
	
	/**
	 * Number of events suppressed by the prefilter.
	 */
	public long getFiltered()
	{
		return filtered.get();
	}
	
	public void addFiltered()
	{
		// incrementAndGet is atomic, so no concurrent increment is lost; the same holds for
		// addSaved and addDuplicate.
		filtered.incrementAndGet();
	}
	
	/**
	 * Number of events stored.
	 */
	public long getSaved()
	{
		return saved.get();
	}
	
	public void addSaved()
	{
		saved.incrementAndGet();
	}
	
	/**
	 * Number of events found to duplicate an earlier one.
	 */
	public long getDuplicates()
	{
		return duplicates.get();
	}
	
	public void addDuplicate()
	{
		duplicates.incrementAndGet();
	}
	
	@Override
	public String toString()
	{
		// A null mask prints as "*", in line with its meaning of every context. E.g. a null mask
		// with event "alarm" gives "*:alarm".
		return (mask != null ? mask : "*") + ":" + event;
	}
}

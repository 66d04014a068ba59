/*
 * Mutable bean for one fired event instance. The five-argument constructor stamps the creation
 * time and takes an id from a shared counter when none is given. The no-argument constructor
 * leaves every field empty to be filled through setters. Nothing links the fields, so the
 * expiration time, count, acknowledgements, enrichments, originator and permissions stay null
 * until set.
 */
package com.renretec.aggregate.common.data;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.security.Permissions;

/**
 * An event instance: the event named by a context's event definition, fired at a time with a
 * level and data. It may also carry the tables of its acknowledgements and enrichments, and the
 * object that originated it.
 */
public class Event
{
	/**
	 * Source of the ids of new events: unique in this run and, started from the clock, beyond it.
	 */
	private static final AtomicLong ID_GENERATOR = new AtomicLong(System.currentTimeMillis() * 1000);
	
	private Long id;
	
	private String context;
	
	private String name;
	
	private int level;
	
	private Date creationtime;
	
	/**
	 * Null until set; the constructor does not derive it from the creation time.
	 */
	private Date expirationtime;
	
	private Integer count;
	
	private DataTable data;
	
	/**
	 * Null unless a caller attaches an acknowledgements table; the constructor never sets it, nor
	 * the enrichments table.
	 */
	private DataTable acknowledgementsTable;
	
	private DataTable enrichmentsTable;
	
	private Object originator;
	
	private Permissions permissions;
	
	public Event()
	{
	}
	
	/**
	 * Event created now; without an id it gets a new one.
	 */
	public Event(String context, String name, int level, DataTable data, Long id)
	{
		this.context = context;
		this.name = name;
		this.level = level;
		this.data = data;
		// incrementAndGet gives each new event a distinct id across threads. The counter starts at
		// the clock in milliseconds times 1000, so a start at 1 000 000 ms yields 1 000 000 001,
		// then 1 000 000 002. An id passed in is kept as is and does not move the counter.
		this.id = id != null ? id : ID_GENERATOR.incrementAndGet();
		// The creation time is always the moment of construction, even when the caller supplies
		// the id.
		this.creationtime = new Date();
	}
	
	public Long getId()
	{
		return id;
	}
	
	public void setId(Long id)
	{
		this.id = id;
	}
	
	public String getContext()
	{
		return context;
	}
	
	public void setContext(String context)
	{
		this.context = context;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	public void setLevel(int level)
	{
		this.level = level;
	}
	
	public Date getCreationtime()
	{
		return creationtime;
	}
	
	public void setCreationtime(Date creationtime)
	{
		this.creationtime = creationtime;
	}
	
	public Date getExpirationtime()
	{
		return expirationtime;
	}
	
	public void setExpirationtime(Date expirationtime)
	{
		this.expirationtime = expirationtime;
	}
	
	/**
	 * Number of occurrences the event stands for, or null.
	 */
	public Integer getCount()
	{
		return count;
	}
	
	public void setCount(Integer count)
	{
		this.count = count;
	}
	
	public DataTable getData()
	{
		return data;
	}
	
	public void setData(DataTable data)
	{
		this.data = data;
	}
	
	public DataTable getAcknowledgementsTable()
	{
		return acknowledgementsTable;
	}
	
	public void setAcknowledgementsTable(DataTable acknowledgementsTable)
	{
		this.acknowledgementsTable = acknowledgementsTable;
	}
	
	public DataTable getEnrichmentsTable()
	{
		return enrichmentsTable;
	}
	
	public void setEnrichmentsTable(DataTable enrichmentsTable)
	{
		this.enrichmentsTable = enrichmentsTable;
	}
	
	/**
	 * The object on whose behalf the event was fired, or null.
	 */
	public Object getOriginator()
	{
		return originator;
	}
	
	public void setOriginator(Object originator)
	{
		this.originator = originator;
	}
	
	/**
	 * Permissions a caller needs to see the event, or null when anyone may.
	 */
	public Permissions getPermissions()
	{
		return permissions;
	}
	
	public void setPermissions(Permissions permissions)
	{
		this.permissions = permissions;
	}
	
	@Override
	public String toString()
	{
		// For example, event "alarm" of context "users" with ID 7 prints as Event 'alarm' of
		// 'users' (ID 7); without an id the parenthesis is dropped.
		return "Event '" + name + "' of '" + context + "'" + (id != null ? " (ID " + id + ")" : "");
	}
}

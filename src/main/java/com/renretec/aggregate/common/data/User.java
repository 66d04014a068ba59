/*
 * Plain holder of one user's account, contact and preference values. They are read and written
 * only through getters and setters, with no checks or conversion. The string fields start as null,
 * and the int fields country and weekStart start as 0 until set.
 */
package com.renretec.aggregate.common.data;

/**
 * A user account: login name and password, personal and contact details, and the preferences
 * (time zone, language, date and time patterns, first day of the week) applied to the user's
 * sessions. Its properties match the fields of the user information table.
 */
public class User
{
	private String name;
	
	private String firstname;
	
	private String lastname;
	
	/**
	 * Held exactly as passed to setPassword; nothing here transforms or checks it.
	 */
	private String password;
	
	/**
	 * Stored as a number, unlike the other address parts; a value that was never set reads as 0.
	 */
	private int country;
	
	private String region;
	
	private String zip;
	
	private String city;
	
	private String address1;
	
	private String address2;
	
	private String comments;
	
	private String company;
	
	private String department;
	
	private String email;
	
	private String phone;
	
	private String fax;
	
	private String timezone;
	
	private String locale;
	
	/**
	 * The date and time pattern strings are kept as given; nothing here checks that they are valid
	 * patterns.
	 */
	private String datepattern;
	
	private String timepattern;
	
	/**
	 * An int that defaults to 0; no range is enforced here.
	 */
	private int weekStart;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getFirstname()
	{
		return firstname;
	}
	
	public void setFirstname(String firstname)
	{
		this.firstname = firstname;
	}
	
	public String getLastname()
	{
		return lastname;
	}
	
	public void setLastname(String lastname)
	{
		this.lastname = lastname;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public int getCountry()
	{
		return country;
	}
	
	public void setCountry(int country)
	{
		this.country = country;
	}
	
	public String getRegion()
	{
		return region;
	}
	
	public void setRegion(String region)
	{
		this.region = region;
	}
	
	public String getZip()
	{
		return zip;
	}
	
	public void setZip(String zip)
	{
		this.zip = zip;
	}
	
	public String getCity()
	{
		return city;
	}
	
	public void setCity(String city)
	{
		this.city = city;
	}
	
	public String getAddress1()
	{
		return address1;
	}
	
	public void setAddress1(String address1)
	{
		this.address1 = address1;
	}
	
	public String getAddress2()
	{
		return address2;
	}
	
	public void setAddress2(String address2)
	{
		this.address2 = address2;
	}
	
	public String getComments()
	{
		return comments;
	}
	
	public void setComments(String comments)
	{
		this.comments = comments;
	}
	
	public String getCompany()
	{
		return company;
	}
	
	public void setCompany(String company)
	{
		this.company = company;
	}
	
	public String getDepartment()
	{
		return department;
	}
	
	public void setDepartment(String department)
	{
		this.department = department;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public void setEmail(String email)
	{
		this.email = email;
	}
	
	public String getPhone()
	{
		return phone;
	}
	
	public void setPhone(String phone)
	{
		this.phone = phone;
	}
	
	public String getFax()
	{
		return fax;
	}
	
	public void setFax(String fax)
	{
		this.fax = fax;
	}
	
	public String getTimezone()
	{
		return timezone;
	}
	
	public void setTimezone(String timezone)
	{
		this.timezone = timezone;
	}
	
	public String getLocale()
	{
		return locale;
	}
	
	public void setLocale(String locale)
	{
		this.locale = locale;
	}
	
	public String getDatepattern()
	{
		return datepattern;
	}
	
	public void setDatepattern(String datepattern)
	{
		this.datepattern = datepattern;
	}
	
	public String getTimepattern()
	{
		return timepattern;
	}
	
	public void setTimepattern(String timepattern)
	{
		this.timepattern = timepattern;
	}
	
	public int getWeekStart()
	{
		return weekStart;
	}
	
	public void setWeekStart(int weekStart)
	{
		this.weekStart = weekStart;
	}
	
	@Override
	public String toString()
	{
		// Only the login name is shown, so the password and the other details never appear in this
		// text.
		return "User '" + name + "'";
	}
}

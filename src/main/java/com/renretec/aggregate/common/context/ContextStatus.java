/*
 * Holds a status code and a comment; the setters are package-private, so only classes of this
 * package can change them.
 */
package com.renretec.aggregate.common.context;

/**
 * Status of a context that has status enabled: an integer code and an optional comment.
 */
public class ContextStatus
{
	private int status;
	
	private String comment;
	
	public int getStatus()
	{
		return status;
	}
	
	void setStatus(int status)
	{
		this.status = status;
	}
	
	public String getComment()
	{
		return comment;
	}
	
	void setComment(String comment)
	{
		this.comment = comment;
	}
	
	@Override
	public String toString()
	{
		// Status 2 with comment "offline" prints as "2 (offline)"; without a comment it prints
		// just "2".
		return status + (comment != null ? " (" + comment + ")" : "");
	}
}

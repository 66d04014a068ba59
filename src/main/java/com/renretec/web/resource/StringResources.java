/*
 * Declares a single lookup from a resource name to its text.
 */
package com.renretec.web.resource;

/**
 * Gives text resources by name.
 */
public interface StringResources
{
	String getResourceString(String name);
}

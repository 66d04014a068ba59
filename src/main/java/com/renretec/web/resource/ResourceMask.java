/*
 * Declares the two questions a mask answers: whether a given resource name falls under it, and
 * which path it stands for.
 */
package com.renretec.web.resource;

/**
 * Selects the resource names a ResourceHandler serves. Masks are map keys, so equal masks must be
 * equal objects.
 */
public interface ResourceMask
{
	boolean matches(String resourceName);
	
	/**
	 * The resource path the mask stands for (its pattern for a pattern mask).
	 */
	String getResourcePath();
}

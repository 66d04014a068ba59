/*
 * Has no members, and the private constructor means no instance can ever be made.
 */
package com.renretec.aggregate.resource;

/**
 * Anchor of the built-in resources: images are looked up on the class path in this class's
 * package, by name with a ".png" extension.
 */
public final class Resource
{
	private Resource()
	{
	}
}

/*
 * Reads a field by name through reflection, searching the class chain upward from the object's
 * runtime class.
 */
package com.renretec.aggregate.common.util;

import java.lang.reflect.Field;

/**
 * Reflection helpers.
 */
public class ReflectUtils
{
	/**
	 * Reads a field of any access, declared in the object's class or one of its superclasses (a static
	 * field is read too). A field that is not found or cannot be read throws IllegalStateException.
	 */
	public static Object getPrivateField(Object object, String name)
	{
		// The nearest declaring class wins, so a subclass field hides a superclass field of the
		// same name; interfaces are not searched.
		for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass())
		{
			Field field;
			
			try
			{
				field = cls.getDeclaredField(name);
			}
			catch (NoSuchFieldException ex)
			{
				continue;
			}
			
			try
			{
				// Any failure of setAccessible or get, checked or unchecked, is wrapped into
				// IllegalStateException naming the class that declared the field.
				field.setAccessible(true);
				return field.get(object);
			}
			catch (Exception ex)
			{
				throw new IllegalStateException("Cannot read field '" + name + "' of " + cls.getName() + ": " + ex.getMessage(), ex);
			}
		}
		
		throw new IllegalStateException("Field '" + name + "' not found in " + object.getClass().getName());
	}
}

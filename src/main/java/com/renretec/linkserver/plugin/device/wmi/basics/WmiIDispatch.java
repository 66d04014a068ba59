/*
 * Thin wrapper on j-interop's IJIDispatch that turns each JIException into a WmiException with a
 * readable message and wraps raw JIVariant results as WmiVariant. WmiObject reaches every WMI
 * property and method through it, and WmiComServer uses it to call ConnectServer.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * The automation (IDispatch) interface of a WMI scripting object: properties read and written by
 * name and methods called by name.
 */
public class WmiIDispatch extends WmiNarrowObject<IJIDispatch>
{
  public WmiIDispatch(IJIComObject anObject) throws WmiException
  {
    // Asks the object for IDispatch; a failed query surfaces as a WmiException from
    // WmiNarrowObject.
    super(anObject, IJIDispatch.IID);
  }
  
  public WmiVariant get(String propertyName) throws WmiException
  {
    try
    {
      return new WmiVariant(instance.get(propertyName));
    }
    catch (JIException ex)
    {
      throw new WmiException("Unable to read property " + propertyName + ": " + WmiException.describe(ex), ex);
    }
  }
  
  public void put(String propertyName, JIVariant value) throws WmiException
  {
    try
    {
      instance.put(propertyName, value);
    }
    catch (JIException ex)
    {
      throw new WmiException("Unable to write property " + propertyName + ": " + WmiException.describe(ex), ex);
    }
  }
  
  /**
   * Calls a method by name; the results are the return value followed by the out arguments.
   */
  public WmiVariant[] callMethodA(String methodName, Object[] parameters) throws WmiException
  {
    try
    {
      JIVariant[] results = instance.callMethodA(methodName, parameters);
      // A null result array is passed on as null, not as an empty array, so callers check for
      // both.
      if (results == null)
        return null;
      WmiVariant[] wrapped = new WmiVariant[results.length];
      // Positions are kept: wrapped[0] is the return value, then the out arguments in order.
      for (int i = 0; i < results.length; i++)
        wrapped[i] = new WmiVariant(results[i]);
      return wrapped;
    }
    catch (JIException ex)
    {
      throw new WmiException("Unable to call method " + methodName + ": " + WmiException.describe(ex), ex);
    }
  }
}

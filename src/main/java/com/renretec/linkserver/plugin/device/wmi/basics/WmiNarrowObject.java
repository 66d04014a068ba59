/*
 * Base of the typed COM wrappers: the constructor does the interface query and the narrowing once,
 * and subclasses call the resulting proxy through the protected instance field.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.impls.JIObjectFactory;

/**
 * A COM object asked for one of its interfaces (by interface id) and narrowed to the typed proxy
 * that j-interop has for that interface.
 */
public class WmiNarrowObject<T>
{
  protected final T instance;
  
  @SuppressWarnings("unchecked")
  public WmiNarrowObject(IJIComObject anObject, String interfaceId) throws WmiException
  {
    if (anObject == null)
      throw new WmiException("Unable to narrow a null COM object to interface " + interfaceId);
    
    try
    {
      // The cast to T is unchecked and erased, so it cannot fail on this line; a
      // ClassCastException caught below can only come from the j-interop calls.
      instance = (T) JIObjectFactory.narrowObject(anObject.queryInterface(interfaceId));
    }
    catch (JIException ex)
    {
      throw new WmiException("Unable to query interface " + interfaceId + " of " + anObject + ": " + WmiException.describe(ex), ex);
    }
    catch (ClassCastException ex)
    {
      throw new WmiException("Object " + anObject + " does not implement interface " + interfaceId, ex);
    }
  }
  
  public T getInstance()
  {
    return instance;
  }
}

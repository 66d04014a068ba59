/*
 * Narrows a COM object to the IJIEnumVariant interface, identified by the interface id given to
 * the superclass, and exposes its next call with JIException converted to WmiException.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiNarrowObject;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;

public class WmiIEnumVariant extends WmiNarrowObject<IJIEnumVariant>
{
    
    public WmiIEnumVariant(IJIComObject objectAsComObject) throws WmiException
    {
        super(objectAsComObject, "00020404-0000-0000-C000-000000000046");
    }
    
    public Object[] next(int number) throws WmiException
    {
        try
        {
            // Returns whatever the enumerator gives for the requested count; SWbemSet.asList asks
            // for one element per call.
            return instance.next(number);
        }
        catch (JIException ex)
        {
            throw new WmiException("Unable to invoke method next for IEnumVariant instance " + instance + ": " + ex.getMessage());
        }
    }
}

/*
 * Wraps the event source that a notification query returns and reads events from it one at a time,
 * turning one specific automation error code into a null result.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

import org.jinterop.dcom.impls.automation.JIAutomationException;

public class SWbemEventSource extends SWbemObject
{
    public SWbemEventSource(WmiVariant value)
    {
        super(value);
    }
    
    
    public SWbemObject getNextEvent() throws WmiException
    {
        try
        {
            // NextEvent is called with the single argument 1, and a null result is passed on as
            // null.
            WmiVariant[] result = callMethodA("NextEvent", new Object[]{1});
            if (result == null)
                return null;
            
            return new SWbemObject(result[0]);
        }
        
        catch (WmiException e) {
            WmiException wmiException = new WmiException("Exception while fecthing next event: " + e.getMessage(), e);
            JIAutomationException ex = e.asJIAutomationExceptionOrThrow(wmiException);
            // Only the error code noted as 0x80043001 maps to null; any other automation error is
            // rethrown wrapped with the original message.
            if (ex.getExcepInfo().getErrorCode() == -2147209215 /* 0x80043001 */)
                return null;
            
            throw wmiException;
        } 
    }
    
    
    
    
    
    
    
}

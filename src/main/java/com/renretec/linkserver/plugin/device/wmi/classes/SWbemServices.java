/*
 * Wraps the services object obtained by connect and makes remote calls through callMethodA. Each
 * call that returns a result expects exactly one variant back and wraps it in a typed object; any
 * other count raises a WmiException that states the count.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

import java.util.List;

public class SWbemServices extends WmiObject
{
    public SWbemServices(WmiVariant value)
    {
        super(value);
    }


    public List<SWbemObject> execQuery(Object[] parameters) throws WmiException
    {
        WmiVariant[] interimResults = callMethodA("ExecQuery", parameters);

        if (interimResults.length != 1)
            throw new WmiException("Incorrect number of ExecQuery results to process: " + interimResults.length);

        // The single variant is treated as a set, and asList walks its enumerator to build the
        // returned list.
        SWbemObjectSet results = new SWbemObjectSet(interimResults[0]);
        
        return results.asList();
        
    }


    public SWbemEventSource execNotificationQuery(Object[] parameters) throws WmiException
    {
        WmiVariant[] interimResults = callMethodA("ExecNotificationQuery", parameters);

        if (interimResults.length != 1)
            throw new WmiException("Incorrect number of ExecQuery results to process: " + interimResults.length);

        return new SWbemEventSource(interimResults[0]);
    }

    public WmiObject getObject(String idString) throws WmiException
    {
        WmiVariant[] interimResults = callMethodA("Get", new Object[]{idString});

        if (interimResults.length != 1)
            throw new WmiException("Incorrect number of Get results to process: " + interimResults.length);

        // The Get result is wrapped as an SWbemObjectSet and returned under the WmiObject type.
        return new SWbemObjectSet(interimResults[0]);
    }


    public void execQueryAsync(Object[] parameters) throws WmiException
    {
        // The call's return values are discarded.
        callMethodA("ExecQueryAsync", parameters);
    }


    public WmiVariant[] execMethod(String objectPathString, String methodNameString, Object[] parameters) throws WmiException
    {
        // Makes two remote calls: Get fetches the object by path, then the named method is invoked
        // on that object.
        return getObject(objectPathString).callMethodA(methodNameString, parameters);
    }
}

/*
 * Base for WMI collection wrappers. asList walks the collection's COM enumerator and turns each
 * element into a T through the subclass's instantiate. The set, map and property views are all
 * built from that list, so each one re-enumerates remotely. getItem looks up one member by name,
 * and getCount reads the Count property.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiIDispatch;
import com.renretec.linkserver.plugin.device.wmi.values.IntegerProperty;
import com.renretec.linkserver.plugin.device.wmi.values.StringValueDefinition;
import com.renretec.linkserver.plugin.device.wmi.values.WmiValueDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.JIAutomationException;
import org.jinterop.dcom.impls.automation.JIExcepInfo;

public abstract class SWbemSet<T extends WmiObject> extends WmiObject
{
    
    /**
     * Error code that getItem compares against to return null for a missing member.
     */
    private final static int WBEM_E_NOT_FOUND = -2147217406; /* 0x80041002 */
    
    
    public SWbemSet(WmiVariant value)
    {
        super(value);
    }
    
    
    public int getCount() throws WmiException
    {
        
        
        // Reads the remote Count property without enumerating the members.
        return new IntegerProperty(this, "Count").get();
    }
    
    
    public List<T> asList() throws WmiException
    {
        List<T> properties = new LinkedList<T>();
        
        // A null variant counts as an empty set and triggers no remote call.
        if (isNull())
        {
            return properties;
        }
        
        
        WmiIDispatch dispatch = new WmiIDispatch(asComObject());
        
        // The _NewEnum property yields the enumerator object, which is then narrowed to the
        // enumerator interface.
        WmiVariant newEnumvariant = dispatch.get("_NewEnum");
        
        
        WmiIEnumVariant enumVariant = new WmiIEnumVariant(newEnumvariant.asComObject());
        
        
        
        
        while (true)
        {
            Object[] elements;
            
            try
            {
                // Fetches one element per call, and the loop ends only when next throws. Any
                // failure during enumeration therefore also ends it, returning the elements
                // collected so far.
                elements = enumVariant.next(1);
            }
            catch (Exception ex)
            {
                break;
            }
            
            
            // The first entry of the result holds a JIArray of JIVariant; each variant is wrapped
            // and passed to instantiate.
            JIArray aJIArray = (JIArray) elements[0];
            
            JIVariant[] array = (JIVariant[]) aJIArray.getArrayInstance();
            
            for (JIVariant each : array)
                properties.add(instantiate(new WmiVariant(each)));
        }
        
        return properties;
    }
    
    
    public Set<T> asSet() throws WmiException
    {
        // Elements that are equal by T's equals and hashCode collapse into one.
        return new HashSet<>(asList());
    }
    
    public <K> Map<K, T> asMapBy(WmiValueDefinition<K> valueDefinition) throws WmiException
    {
        Map<K, T> map = new HashMap<>();
        
        
        // Keys come from the given definition applied to each element; when two elements share a
        // key, the later one replaces the earlier.
        for (T each : asList())
            map.put(valueDefinition.instantiateFor(each).get(), each);
        
        return map;
    }
    
    
    public Map<String, T> asMapByName() throws WmiException
    {
        return asMapBy(new StringValueDefinition("Name"));
    }
    
    
    public <K> Collection<K> collectProperty(WmiValueDefinition<K> aWmiValueDefinition) throws WmiException
    {
        List<K> list = new LinkedList<>();
        
        // Keeps the list order and any duplicate values.
        for (T each : asList())
            list.add(aWmiValueDefinition.instantiateFor(each).get());
        
        return list;
    }
    

    public T getItem(String nameString) throws WmiException
    {
        try
        {
            WmiVariant[] results = callMethodA("Item",  new Object[] {nameString});
            
            return instantiate(results[0]);
        }
        catch (WmiException e)
        {
            // The wrapped exception is handed to asJIAutomationExceptionOrThrow, and the error
            // info below is read from the automation exception it returns.
            JIAutomationException ex = e.asJIAutomationExceptionOrThrow(new WmiException("Error while getting qualifier \"" + nameString + "\" of " + this, e));
            
            
            JIExcepInfo info = ex.getExcepInfo();
            
             
            // The not-found code gives null; any other code is rethrown as a WmiException that
            // names the item and this set.
            if (info.getErrorCode() == WBEM_E_NOT_FOUND)
                return null;
            
            
            throw new WmiException("Error while getting qualifier \"" + nameString + "\" of " + this + ": " + ex.getMessage(), ex);
        }
    }
    
    
    /**
     * Each subclass decides which element type is built from a raw variant.
     */
    public abstract T instantiate(WmiVariant value);
}

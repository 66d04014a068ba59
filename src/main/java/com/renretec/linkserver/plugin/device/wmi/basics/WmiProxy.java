/*
 * Wraps one WMI connection over DCOM through j-Interop. connect builds a fresh JISession, asks a
 * locator COM server to connect to the configured address and namespace, and keeps the returned
 * SWbemServices. Every query, object lookup and method call then goes through that services
 * object. The query helpers build WQL strings and pass them to executeQuery with fixed flags; the
 * class and instance helpers differ in how many results they accept. connect or setServices must
 * run before any query, disconnect releases the stored session, and sessions made by createSession
 * or createInstance are not tracked here.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemEventSource;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObjectPath;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemServices;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPoller;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPollerImpl;

import java.util.List;

import org.apache.log4j.Logger;
import org.jinterop.dcom.core.JIClsid;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;

public class WmiProxy
{
    
    
    /**
     * Class id given to WmiComServer in connect to create the locator object that performs the
     * server connection.
     */
    public static final String SWBEMLOCATOR_CLSID = "76A64158-CB41-11D1-8B02-00600806D9B6";
    
    /**
     * Flag values combined with bitwise OR for query calls: FORWARD_ONLY | RETURN_IMMEDIATE is 32
     * | 16 = 48, the value both string-based query methods send.
     */
    public static final int RETURN_IMMEDIATE = 16;
    public static final int FORWARD_ONLY = 32;
    public static final int SEND_STATUS = 128;
    public static final int DO_NOT_SEND_STATUS = 0;

    
    /**
     * Set by connect or setServices and cleared by disconnect; null means not connected, and the
     * delegating query methods need it to be non-null.
     */
    private SWbemServices services;
    /**
     * Holds only the session from the last successful connect; it is destroyed when a later
     * connect succeeds or when disconnect runs.
     */
    private JISession session;
    
    private String address;
    private String domain;
    private String username;
    private String password;
    private String namespace;
    /**
     * Passed to setGlobalSocketTimeout on every session that createSession builds.
     */
    private int timeout;
    
    /**
     * Only the timeout is stored, so address, domain, credentials and namespace stay null.
     */
    public WmiProxy(int timeoutInt){
        timeout = timeoutInt;
    }
    
    public WmiProxy(String addressString, String domainString, String usernameString, String passwordString, String namespaceString, int timeoutInt)
    {
        this(timeoutInt);
        address = addressString;
        domain = domainString;
        username = usernameString;
        password = passwordString;
        namespace = namespaceString;
    }
    
    /**
     * Probes the live connection by calling Get on the path "__SystemSecurity=@". It returns true
     * only when services exist and the call yields a non-null, non-empty result; any exception is
     * logged as a warning and reported as false.
     */
    public boolean isConnected(){
        try {
            if (services == null)
                return false;
            WmiVariant[] result = services.callMethodA("Get", new Object[]{new JIString("__SystemSecurity=@")});
            if (result == null){
                return false;
            }
            return result.length > 0;
        }
        catch (Exception ex){
            Logger.getLogger("ag.device.wmi").warn("Exception while checking connection", ex);
            return false;
        }
    }
    
    public void connect() throws WmiException
    {
        // The new session is created before the old one is dropped, so a failed connect leaves the
        // previous session and services in place.
        JISession newSession = createSession();
        boolean connected = false;
        try
        {
            WmiComServer wbemLocator = new WmiComServer(JIClsid.valueOf(SWBEMLOCATOR_CLSID), address, newSession);
            // The locator's connect call takes eight arguments: address and namespace as JIString,
            // then optional placeholders around an Integer zero in seventh position.
            Object[] params = new Object[]{new JIString(address), new JIString(namespace), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), new Integer(0), JIVariant.OPTIONAL_PARAM()};
            
            WmiVariant[] results = wbemLocator.connectServer(params);
            // Only the first returned variant is used as the services object.
            services = new SWbemServices(results[0]);
            connected = true;
        }
        finally
        {
            // Reached when connectServer or the wrapping throws: the new session is destroyed here
            // and the exception still propagates.
            if (!connected)
                destroySession(newSession);
        }
        // The previous session is released and replaced only after success; destroySession ignores
        // null, so the first connect works with no prior session.
        destroySession(session);
        session = newSession;
    }
    
    private void destroySession(JISession aSession)
    {
        // Accepts null for a session that was never created. Failures while destroying are logged
        // and swallowed, so cleanup never throws.
        if (aSession == null)
            return;
        try
        {
            JISession.destroySession(aSession);
        }
        catch (Exception ex)
        {
            Logger.getLogger("ag.device.wmi").warn("Exception while destroying session", ex);
        }
    }
    
    public WmiComServer createInstance(String clsIdString) throws WmiException
    {
        return createInstance(JIClsid.valueOf(clsIdString));
    }
    
    public WmiComServer createInstance(JIClsid clsId) throws WmiException
    {
        
        
        // Each call opens its own session, which is not stored in the session field, so disconnect
        // does not destroy it.
        JISession session = createSession();
        
        return new WmiComServer(clsId, address, session);
    }
    
    
    /**
     * This destroys the session opened by connect and drops the local reference, so calling it
     * repeatedly is harmless.
     */
    public void disconnect()
    {
        destroySession(session);
        session = null;
        
        if (services == null)
            return; // already disconnected
        
        
        // Afterwards isConnected returns false until connect or setServices supplies services
        // again.
        services = null;
    }
    
    
    public SWbemServices getServices()
    {
        return services;
    }
    
    public void setServices(SWbemServices anSWbemServices)
    {
        // Replaces the services object without touching the stored session.
        services = anSWbemServices;
    }
    
    public List<SWbemObject> executeQuery(Object[] parameters) throws WmiException
    {
        
        // Needs services from connect or setServices; the array goes through unchanged as the
        // ExecQuery arguments.
        return services.execQuery(parameters);
    }
    
    public SWbemEventSource executeNotificationQuery(Object[] parameters) throws WmiException
    {
        return services.execNotificationQuery(parameters);
    }
    
    public SWbemEventSource executeNotificationQuery(String requestString) throws WmiException
    {
        // The argument list is the query text, one optional placeholder, and flags 48
        // (forward-only plus return-immediately).
        return executeNotificationQuery(new Object[]{requestString, JIVariant.OPTIONAL_PARAM(), new JIVariant(FORWARD_ONLY | RETURN_IMMEDIATE)});
    }
    
    
    public List<SWbemObject> executeQuery(String requestString) throws WmiException
    {
        // Uses the same argument layout as the notification variant: query text, optional
        // placeholder, flags 48.
        return executeQuery(new Object[]{requestString, JIVariant.OPTIONAL_PARAM(), new JIVariant(FORWARD_ONLY | RETURN_IMMEDIATE)});
    }
    
    
    
    public List<SWbemObject> requestAllClasses() throws WmiException
    {
        // meta_class queries return class definitions rather than instances.
        return executeQuery("SELECT * FROM meta_class");
    }
    
    public List<SWbemObject> requestClassesWhere(String whereClauseString) throws WmiException
    {
        return executeQuery("SELECT * FROM meta_class WHERE " + whereClauseString);
    }
    
    public List<SWbemObject> requestSubclassesOf(String className) throws WmiException
    {
        // Example: className Foo gives the clause __superclass = "Foo", with the name placed
        // between double quotes as given.
        return requestClassesWhere("__superclass = \"" + className + "\"");
    }
    
    public List<SWbemObject> requestRootClasses() throws WmiException
    {
        return requestClassesWhere("__superclass IS NULL");
    }
    
    public SWbemObject requestClass(String className) throws WmiException
    {
        List<SWbemObject> swbemObjects = executeQuery("SELECT * FROM meta_class WHERE __class = '" + className + "'");
        // Exactly one match is required; zero or several matches raise a WmiException whose
        // message starts with the count.
        if (swbemObjects.size() != 1)
            throw new WmiException(swbemObjects.size() + " classes found for " + className);
        return swbemObjects.get(0);
    }
    
    public SWbemObject requestClassOrSubclass(String className) throws WmiException
    {
        // ISA matches the class itself or any subclass. Only the first result is returned, and an
        // empty result makes get(0) throw IndexOutOfBoundsException.
        List<SWbemObject> swbemObjects = executeQuery("SELECT * FROM meta_class WHERE __this ISA '" + className + "'");
        return swbemObjects.get(0);
    }
    
    public SWbemObject requestClassOrNull(String className) throws WmiException
    {
        List<SWbemObject> swbemObjects = executeQuery("SELECT * FROM meta_class WHERE __class = '" + className + "'");
        
        // Unlike requestClass, no match yields null and several matches yield the first.
        if (swbemObjects.isEmpty())
            return null;
        
        return swbemObjects.get(0);
    }
    
    
    public List<SWbemObject> requestAllInstancesOf(String className) throws WmiException
    {
        String requestString = "SELECT * FROM " + className;
        
        return executeQuery(requestString);
    }
    
    
    public WmiObject requestInstanceOfWhere(String className, String whereCondition) throws WmiException
    {
        // Both null and an empty condition leave out the WHERE clause; for example ("Foo", "A=1")
        // gives "SELECT * FROM Foo WHERE A=1".
        String whereClause = (whereCondition == null || whereCondition.isEmpty()) ? "" : " WHERE " + whereCondition;
        String requestString = "SELECT * FROM " + className + whereClause;
        
        List<SWbemObject> swbemObjects = executeQuery(requestString);
        
        // Any result count other than one is reported with the full query and the actual size.
        if (swbemObjects.size() != 1)
            throw new WmiException("Incorrect results size for request " + requestString + " (expected: 1, actual: " + swbemObjects.size() + ")");
        
        return swbemObjects.get(0);
    }
    
    
    public JISession createSession()
    {
        // Every call returns a new session using session security, NTLMv2 and the stored socket
        // timeout.
        JISession session = JISession.createSession(domain, username, password);
        session.useSessionSecurity(true);
        session.useNTLMv2(true);
        session.setGlobalSocketTimeout(timeout);
        
        return session;
    }
    
    
    public WmiObject requestFirstInstanceOf(String classNameString) throws WmiException
    {
        // "*" selects all properties.
        return requestFirstInstanceOfWithProperties(classNameString, "*");
    }
    
    public WmiObject requestFirstInstanceOfWithProperties(String classNameString, String... propertyNames) throws WmiException
    {
        return requestFirstInstanceOfWhereWithProperties(classNameString, null, propertyNames);
    }
    
    public WmiObject requestFirstInstanceOfWhereWithProperties(String classNameString, String whereConditionString, String... propertyNames) throws WmiException
    {
        
        
        // Example: property names Name and Size give "Name, Size"; with class Foo and condition
        // "A=1" the query becomes "select Name, Size from Foo WHERE A=1".
        String properties = buildPropertyList(propertyNames);
        
        // Only null leaves out the clause, unlike requestInstanceOfWhere, which also treats an
        // empty string as absent.
        String whereClause = (whereConditionString == null ? "" : (" WHERE " + whereConditionString));
        
        List<SWbemObject> results = executeQuery("select " + properties + " from " + classNameString + whereClause);
        // The first result is returned however many match; an empty result makes get(0) throw
        // IndexOutOfBoundsException.
        return results.get(0);
    }
    
    public WmiObject requestFirstInstanceOfWhere(String classNameString, String whereConditionString) throws WmiException
    {
        return requestFirstInstanceOfWhereWithProperties(classNameString, whereConditionString, "*");
    }
    
    public String buildPropertyList(String... propertyNames)
    {
        // Puts ", " between entries: an empty array gives an empty string, and a single entry
        // comes back unchanged.
        String properties = "";
        for (int i = 0; i < propertyNames.length; i++)
        {
            if (i != 0)
                properties += ", ";
            properties += propertyNames[i];
        }
        return properties;
    }
    
    public WmiVariant[] executeMethod(String objectPathString, String methodNameString, Object... objects) throws WmiException
    {
        
        
        // services.execMethod first fetches the object at this path, then invokes the named method
        // on it with the given arguments.
        return services.execMethod(objectPathString, methodNameString, objects);
    }
    
    public WmiVariant[] executeMethod(SWbemObjectPath path, String methodNameString, Object... objects) throws WmiException
    {
        // The path object is reduced to its path property string and routed through the string
        // overload.
        return executeMethod(path.getPathProperty(), methodNameString, objects);
    }
    
    public WmiObject getObject(String idString) throws WmiException
    {
        return services.getObject(idString);
    }
    
    public WmiObject acquireObjectFor(DataRecord aDataRecord) throws WmiException
    {
        // The record's "path" field names the object to fetch.
        String path = aDataRecord.getString("path");
        
        try
        {
            return getObject(path);
        }
        catch (Exception ex)
        {
            // Any exception from the lookup, checked or unchecked, is rethrown as a WmiException
            // that carries the path and the original cause.
            throw new WmiException("Unable to get object by path " + path + ": " + ex.getMessage(), ex);
        }
    }
    
    public SWbemEventSource requestNotificationsForOf(String eventClassNameString, String classNameString) throws WmiException
    {
        
        
        // Example: event class E and class C give "SELECT * FROM E WITHIN 1 WHERE TargetInstance
        // ISA 'C'"; in WQL, WITHIN 1 sets a one-second polling interval.
        return executeNotificationQuery("SELECT * FROM " + eventClassNameString + " WITHIN 1 WHERE TargetInstance ISA '" + classNameString + "'");
    }
    
    public WmiEventPoller createPoller(String requestNameString, String requestText) throws WmiException
    {
        // The poller is given this proxy along with the request name and the query text.
        return new WmiEventPollerImpl(requestNameString, this, requestText);
    }
}

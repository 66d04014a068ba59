/*
 * Binds a j-interop JIComServer to one host address and DCOM session. The constructor checks the
 * address and activates the class; createDispatch then creates an instance and narrows it to
 * IDispatch, and connectServer calls ConnectServer on such a new instance. On any activation or
 * instance-creation failure the given session is destroyed before the WmiException is thrown, so
 * the caller must not reuse that session afterwards.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIClsid;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JISession;

/**
 * A COM class activated on a remote host over DCOM (the host's endpoint mapper, TCP port 135). The
 * activation happens in the constructor, so an unreachable host fails there.
 */
public class WmiComServer
{
  private final JISession session;
  private final String address;
  private final JIComServer server;
  
  public WmiComServer(JIClsid clsId, String addressString, JISession aSession) throws WmiException
  {
    session = aSession;
    address = addressString;
    
    // A blank address is rejected before any network call, and in that case the session is left
    // untouched.
    if (address == null || address.trim().isEmpty())
      throw new WmiException("No address given");
    
    try
    {
      server = new JIComServer(clsId, address, session);
    }
    catch (UnknownHostException ex)
    {
      // The object is never built, so the session is released here before the failure propagates.
      destroySession();
      throw new WmiException("Unknown host " + address, ex);
    }
    catch (JIException ex)
    {
      destroySession();
      throw new WmiException("Unable to reach the DCOM service of " + address + ": " + WmiException.describe(ex), ex);
    }
    catch (RuntimeException ex)
    {
      destroySession();
      throw new WmiException("Unable to reach the DCOM service of " + address + ": " + WmiException.describe(ex), ex);
    }
  }
  
  /**
   * Creates an instance of the class and returns its automation interface.
   */
  public WmiIDispatch createDispatch() throws WmiException
  {
    try
    {
      IJIComObject unknown = server.createInstance();
      return new WmiIDispatch(unknown);
    }
    catch (JIException ex)
    {
      // A failed instance creation also destroys the session given to the constructor.
      destroySession();
      throw new WmiException("Unable to create COM instance on " + address + ": " + WmiException.describe(ex), ex);
    }
  }
  
  /**
   * Calls ConnectServer of a locator instance: the results hold the SWbemServices object.
   */
  public WmiVariant[] connectServer(Object[] parameters) throws WmiException
  {
    // Each call creates a fresh instance; results[0] is the return value of ConnectServer, the
    // services object.
    WmiVariant[] results = createDispatch().callMethodA("ConnectServer", parameters);
    if (results == null || results.length == 0)
      throw new WmiException("ConnectServer on " + address + " returned no services object");
    return results;
  }
  
  public JISession getSession()
  {
    return session;
  }
  
  private void destroySession()
  {
    try
    {
      // A failure to destroy is only logged at debug level, so the WmiException being thrown is
      // what the caller sees.
      JISession.destroySession(session);
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.device.wmi").debug("Unable to destroy DCOM session with " + address, ex);
    }
  }
}

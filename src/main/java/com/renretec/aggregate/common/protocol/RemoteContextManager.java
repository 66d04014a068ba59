/*
 * Caches one ProxyContext per path. get creates and sets up a missing proxy under the manager's
 * monitor, so two threads asking for the same new path cause only one set of server round trips.
 * Event dispatch uses getExisting, which never creates a proxy. forget drops a destroyed context,
 * so a later get builds it afresh from the server.
 */
package com.renretec.aggregate.common.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.DefaultContextManager;

/**
 * The server's context tree as a client sees it: a proxy context per path, made (and its
 * definitions read from the server) when the path is first asked for; null when the server has no
 * such context.
 */
public class RemoteContextManager extends DefaultContextManager<ProxyContext>
{
  private final RemoteServerController controller;
  private final Map<String, ProxyContext> proxies = new ConcurrentHashMap<String, ProxyContext>();
  
  public RemoteContextManager(RemoteServerController controller)
  {
    super(true);
    this.controller = controller;
  }
  
  public RemoteServerController getController()
  {
    return controller;
  }
  
  @Override
  public ProxyContext getRoot()
  {
    // The root is the context with the empty path.
    return get("");
  }
  
  @Override
  public ProxyContext get(String path, CallerController caller)
  {
    return get(path);
  }
  
  @Override
  public synchronized ProxyContext get(String path)
  {
    if (path == null)
    {
      return null;
    }
    ProxyContext proxy = proxies.get(path);
    if (proxy != null)
    {
      return proxy;
    }
    try
    {
      // The proxy is stored only after setup succeeds, so a failed setup leaves no entry and the
      // next get asks the server again.
      proxy = new ProxyContext(path, controller);
      proxy.setup(this);
      proxies.put(path, proxy);
      return proxy;
    }
    catch (Exception ex)
    {
      // Any setup failure, including a server denial or a timeout, becomes null.
      com.renretec.aggregate.common.Log.CLIENTS.debug("Context not available: " + path, ex);
      return null;
    }
  }
  
  /**
   * The proxy of the path if it was made already.
   */
  ProxyContext getExisting(String path)
  {
    // Reads the concurrent map without the monitor, so event dispatch does not wait behind a get
    // that is setting up a proxy.
    return proxies.get(path);
  }
  
  /**
   * Forgets a context the server destroyed.
   */
  void forget(String path)
  {
    proxies.remove(path);
  }
}

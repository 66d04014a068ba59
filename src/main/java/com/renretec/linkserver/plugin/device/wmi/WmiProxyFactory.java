/*
 * Declares the one factory method that builds a WmiProxy from a host address, credentials, WMI
 * namespace and timeout.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

/**
 * Makes the proxy through which a WMI service reaches its host, so that another connection (e.g.
 * a test double) can be put in.
 */
public interface WmiProxyFactory
{
  WmiProxy create(String address, String domain, String username, String password, String namespace, Integer timeout);
}

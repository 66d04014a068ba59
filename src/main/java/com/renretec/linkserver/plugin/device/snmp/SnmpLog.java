/*
 * Provides the driver's four log4j loggers. sync, entity and building are children of
 * "ag.device.snmp", so a level set on it also applies to them unless they have their own.
 */
package com.renretec.linkserver.plugin.device.snmp;

import org.apache.log4j.Logger;

/**
 * Loggers of the SNMP driver, all under "ag.device.snmp": synchronization steps, entities,
 * building of definitions and tables, and the rest.
 */
public class SnmpLog
{
  private static final Logger GENERIC = Logger.getLogger("ag.device.snmp");
  private static final Logger SYNC = Logger.getLogger("ag.device.snmp.sync");
  private static final Logger ENTITY = Logger.getLogger("ag.device.snmp.entity");
  private static final Logger BUILDING = Logger.getLogger("ag.device.snmp.building");
  
  public static Logger generic()
  {
    return GENERIC;
  }
  
  public static Logger sync()
  {
    return SYNC;
  }
  
  public static Logger entity()
  {
    return ENTITY;
  }
  
  public static Logger building()
  {
    return BUILDING;
  }
}

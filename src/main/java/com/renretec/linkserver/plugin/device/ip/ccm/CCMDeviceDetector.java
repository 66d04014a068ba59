/*
 * Describes a device kind that a boolean check can recognize, with a factory for its CCMDevice and
 * its configuration-script templates.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;

public interface CCMDeviceDetector
{
  
  boolean test ();
  
  CCMDevice createDevice (CCMContext context);
  
  String getTypeName ();
  
  DataTable getReadConfigScriptTableTemplate ();
  
  DataTable getWriteConfigScriptTableTemplate ();
  
}

/*
 * Supplies the Generic device type: test always returns true, createDevice builds a
 * CCMDeviceGeneric, and both script templates are empty script-format tables; unlike the other
 * detectors, its type-name constant is private.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;

public class CCMDeviceDetectorGeneric implements CCMDeviceDetector
{
  private static final String DEVICE_TYPE_NAME = "Generic";
  
  
  public boolean test()
  {
    return true;
  }
  
  public CCMDevice createDevice(CCMContext ccm)
  {
    return new CCMDeviceGeneric(ccm, DEVICE_TYPE_NAME);
  }
  
  public String getTypeName()
  {
    return DEVICE_TYPE_NAME;
  }
  
  public DataTable getReadConfigScriptTableTemplate()
  {
    return new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
  }
  
  public DataTable getWriteConfigScriptTableTemplate()
  {
    return new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
  }
}

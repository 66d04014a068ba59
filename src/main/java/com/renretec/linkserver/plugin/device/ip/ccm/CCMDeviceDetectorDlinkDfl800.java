/*
 * Supplies the DLink DFL-800 device type: test always returns true, createDevice builds a
 * CCMDeviceDlinkDfl800, and both script templates are empty tables in the script-table format,
 * with no rows.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;

public class CCMDeviceDetectorDlinkDfl800 implements CCMDeviceDetector
{
  public static final String DEVICE_TYPE_NAME = "DLink DFL-800";
  
  public boolean test()
  {
    return true;
  }
  
  public CCMDevice createDevice(CCMContext ccm)
  {
    return new CCMDeviceDlinkDfl800(ccm, DEVICE_TYPE_NAME);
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

/*
 * Operations a device type implementation provides to CCMContext: configuration read and write,
 * script and parameterizer runs at a given address with its settings table, and the formats and
 * types it supports.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;

public interface CCMDevice {

    public DataTable readConfiguration(String type, String address, DataTable settings) throws DeviceException;
    public DataTable writeConfiguration(DataTable config, String address, DataTable settings) throws DeviceException;
    
    public CCMDeviceDetector getDetector();
    
    public TableFormat getBackupConfigurationTypes();
    
    public DataTable getRestoreConfigurationTypes() throws DeviceException;
    
    public DataTable getDefaultConfigurationType() throws DeviceException;
    
    public TableFormat getSettingsTableFormat();
    
    /**
     * CCMContext compares this with the stored device type to decide whether the device must be
     * replaced.
     */
    public String getTypeName();
    
    public DataTable runScriptTable(DataTable parameters, DataTable script, String address, DataTable settings) throws DeviceException;

    public DataTable runParameterizer(DataTable parameters, String parameterizer, String address, DataTable settings) throws DeviceException;
    
    public DataTable makeScriptTableFromCmdString(String cmdString);
}

/*
 * Adds a named WQL query to a device and decides which devices can use it. isSupported accepts a
 * context only when its driver is exactly WmiDeviceDriver and one of its assets has a description
 * starting with prefix. The builder from createBuilder reads the device's "queries" table and
 * appends a row holding the builder's name and description and this specification's text. It then
 * writes the whole table back. getDescription fills the inherited description pattern with the
 * device's own description.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.wmi;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractNetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.MonitoringEntityCreationError;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolSpecificationRegistry;
import com.renretec.linkserver.plugin.device.wmi.WmiDeviceDriver;

import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

public class WqlQuerySpecification extends AbstractNetworkManagementToolSpecification {

    /**
     * Query text copied into the "query" column of every record the builder adds.
     */
    protected String text;
    /**
     * Leading text an asset description must start with for isSupported to accept a device.
     */
    protected String prefix;

    public WqlQuerySpecification(String nameString, String descriptionString, String queryText, String wmiPrefix) {
        super(nameString, descriptionString, ToolSpecificationRegistry.QUERY);
        text = queryText;
        prefix = wmiPrefix;
    }

    @Override
    public DataTable getDefaultParametersDataTable(DeviceContext aDeviceContext, CallerController aCallerController) {
        // No parameters are offered, so callers get null rather than an empty table.
        return null;
    }

    @Override
    public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController) {
        return new AbstractToolBuilder(specificationDataRecord) {

            @Override
            public Context create(DeviceContext aDeviceContext, CallerController aCallerController) throws MonitoringEntityCreationError {
                try {
                    DataTable queriesTable = aDeviceContext.getVariable("queries", aCallerController);
                    // A non-null index means a query with this name already exists; create then
                    // returns null and does not add a duplicate row.
                    Integer index = queriesTable.findIndex("name", name);
                    if (null != index) {
                        return null;
                    }
                    // The row is appended to the table read above, and setVariable then stores
                    // that table back so the device's "queries" variable holds the new row.
                    DataRecord newQuery = queriesTable.addRecord();
                    newQuery.setValue("name", name);
                    newQuery.setValue("description", description);
                    newQuery.setValue("query", WqlQuerySpecification.this.text);
                    aDeviceContext.setVariable("queries", aCallerController, queriesTable);
                    return aDeviceContext;
                } catch (ContextException ex) {
                    throw new MonitoringEntityCreationError("Error creating query named " + name + " for " + aDeviceContext, ex);
                }
            }

        };
    }

    @Override
    public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController) {
        // A non-WMI driver, a failure reading "assets" or a failed conversion to beans all give
        // false; conversion and read errors are only logged.
        WmiDeviceDriver driver = asWmiDriver(aContext);
        if (driver == null) {
            return false;
        }
        DataTable assetsTable;
        try {
            assetsTable = aContext.getVariable("assets", aCallerController);
        } catch (ContextException ex) {
            Logger.getLogger("ag.netmanagement").warn("Unable to obtain assets in " + aContext.getPath(), ex);
            return false;
        }
        List<DeviceAssetDefinition> assets;
        try {
            assets = DataTableConversion.beansFromTable(assetsTable, DeviceAssetDefinition.class, DeviceAssetDefinition.FORMAT, true);
        } catch (DataTableException ex) {
            Logger.getLogger("ag.netmanagement").warn("Exception while converting assets table to beans in " + aContext.getPath(), ex);
            return false;
        }
        for (DeviceAssetDefinition each : assets) {
            if (each.getDescription().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription(DeviceContext aDeviceContext) {
        // The inherited description is a MessageFormat pattern whose {0} is the device
        // description, e.g. pattern "Disk on {0}" with device "Server A" gives "Disk on Server A".
        return MessageFormat.format(super.getDescription(aDeviceContext), aDeviceContext.getDescription());
    }

    private static WmiDeviceDriver asWmiDriver(Context aContext) {
        // The cast requires a DeviceContext; a null context casts to null and yields null here.
        DeviceContext deviceContext = (DeviceContext) aContext;
        if (deviceContext == null) {
            return null;
        }
        DeviceDriver driver = deviceContext.getDriver();
        // Class equality rather than instanceof, so a subclass of WmiDeviceDriver counts as not
        // WMI.
        if (!driver.getClass().equals(WmiDeviceDriver.class)) {
            return null;
        }
        return (WmiDeviceDriver) driver;
    }

}

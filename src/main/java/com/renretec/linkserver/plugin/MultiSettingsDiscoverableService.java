/*
 * Probes a discoverable service at an address once for each connection-property record and returns
 * the results of the first record that succeeds. Subclasses supply the probe for a single record,
 * and check runs it over the records in table order. Two helpers close sockets and other
 * closeables and log any failure to close instead of throwing it.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class MultiSettingsDiscoverableService extends AbstractDiscoverableService
{

    protected static final String LOG = "ag.device.discovery";

    public MultiSettingsDiscoverableService(DataTable connectionProperties) {
        super(connectionProperties);
    }

    @Override
    public List<DiscoveryResultItem> check(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String addressString, long timeoutLong, int triesCountInt ) {
        // Records are tried in the table's order, so the earliest record that succeeds wins even
        // if later ones would also succeed.
        for (DataRecord connectionProperties : this.getConnectionProperties().getRecords()) {
            List<DiscoveryResultItem> result = checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(aDiscoverableServiceDefinition, addressString, timeoutLong, triesCountInt, connectionProperties);
            if(result != null){
              return result;
            }
        }
        // Reached when the table has no records or every probe returned null, so callers get null
        // rather than an empty list.
        return null;
    }

    /**
     * Implementations must return null to let check go on to the next record; any non-null list,
     * even an empty one, ends the search.
     */
    public abstract List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition discoverableServiceDefinition, String addressString, long timeout, int triesCount, DataRecord connectionProperties);

    public void disconnectSocket(Socket socket,String address,int port,String serviceString) {
        if(socket!=null){
            try {
                socket.close();
            } catch (IOException ex) {
                // A failed close is only logged at warn level under the discovery logger, so the
                // caller never sees it.
                Logger.getLogger(LOG).warn(serviceString+" failed to close socket at "+address+" : "+port, ex);
            }
        }
    }

    protected void disconnectCloseable(Closeable aClosable, String address, int port, String aFullyQualifiedClassNameString) {
        try {
            if(aClosable!=null){
                aClosable.close();
            }
        }
        catch (Exception ex) {
            // Any Exception is caught, not only IOException, so a runtime failure inside close is
            // also logged and swallowed.
            Logger.getLogger(LOG).warn(aFullyQualifiedClassNameString+" is unable to close "+aClosable+"  at "+address+" : "+port, ex);
        }
    }

}

/*
 * Static SNMP helpers. They turn a PDU's variable bindings into a two-column variable/value table
 * labelled from the MIB directory, fetch a table variable through SnmpDeviceProxy, and pick a
 * table entity and its cells from a list of entities. They also derive an SNMPv3 local engine ID
 * from an engine name. The trap receiver uses the bindings table and the engine ID helpers.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import net.percederberg.mibble.MibValueSymbol;

import org.snmp4j.PDU;
import org.snmp4j.mp.MPv3;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

public class SnmpUtils {
    

    public static final String BINDINGS_VARIABLE = "variable";

    public static final String BINDINGS_VALUE = "value";

    /**
     * Shared format built once in the static block: two string fields whose descriptions come from
     * the localized resources.
     */
    static final TableFormat BINDINGS_TABLE_FORMAT = new TableFormat();

    static {
        FieldFormat variableF = FieldFormat.create("<" + BINDINGS_VARIABLE + "><S><D=" + Cres.get().getString("variable") + ">");
        FieldFormat valueF = FieldFormat.create("<" + BINDINGS_VALUE + "><S><D=" + Cres.get().getString("value") + ">");
        BINDINGS_TABLE_FORMAT.addField(variableF);
        BINDINGS_TABLE_FORMAT.addField(valueF);
        BINDINGS_TABLE_FORMAT.setNamingExpression("{env/full}");
    }    
    
    /**
     * Any failure, including while constructing the proxy, is rethrown wrapped in a
     * DeviceException.
     */
    public static DataTable obtainTableVariableViaSNMP(String targetAddress, DataRecord connProps, SnmpEntity anSnmpEntity) throws DeviceException {
        try {
            SnmpDeviceProxy proxy = new SnmpDeviceProxy(targetAddress, connProps, false);
            return proxy.obtainTableVariable(anSnmpEntity);
        }
        catch (Exception ex) {
            throw new DeviceException(ex);
        }
    }

    /**
     * Returns the first entity in list order that has cells, or null for an empty list or when
     * none has cells.
     */
    public static SnmpEntity getTableVariable(List<SnmpEntity> vars) {
        for (SnmpEntity var : vars) {
            if (var.hasCells()) {
                return var;
            }
        }
        return null;
    }       
    
    /**
     * Keeps, in storedVars order, only entities whose parent table symbol has the same name as the
     * given entity's symbol; entities without a parent table are dropped. The comparison is by
     * symbol name, not identity.
     */
    public static List<SnmpEntity> cells(Collection<SnmpEntity> storedVars, SnmpEntity anSnmpEntity) {
        List<SnmpEntity> onlyFields = new LinkedList<SnmpEntity>(storedVars);
        for (SnmpEntity sv : storedVars) {
            if (sv.getParentTableSymbol() != null && sv.getParentTableSymbol().getName().equals(anSnmpEntity.getSymbol().getName())) {
                // cell of the given table: keep it
            }
            else {
                onlyFields.remove(sv);
            }
        }
        return onlyFields;
    }
	
    /**
     * One record per binding, in PDU order. The variable column holds the MIB description when an
     * exact symbol exists for the OID, otherwise the directory's exact variable name; the value
     * column holds the converted value as text.
     */
    static DataTable getVariableBindingsDataTable(PDU pdu) {
		DataTable vbs = new DataTable(BINDINGS_TABLE_FORMAT);
		for (Object binding : pdu.getVariableBindings()) {
			VariableBinding vb = (VariableBinding)binding;			
			DataRecord dr = vbs.addRecord();
			MibValueSymbol symbol = MIBDirectory.getMibDirectory().findEqualSymbolByOid(vb.getOid().toString());
			String description = symbol != null ? 
					MIBDirectory.getMibDirectory().extractDescription(symbol) : MIBDirectory.getMibDirectory().getVariableNameExact(vb.getOid().toString());
			dr.setValue(BINDINGS_VARIABLE, description);
			Object value = new SnmpEntity(vb).convertSnmpToAggreGate(null);
    		dr.setValue(BINDINGS_VALUE, value.toString());
		}
		return vbs;
	}    
    
    public static byte[] createLocalEngineId(OctetString engineNameOctetString) {
		return MPv3.createLocalEngineID(engineNameOctetString);
	}

    /**
     * Same result as the OctetString overload, for a plain engine name.
     */
    public static byte[] createLocalEngineId(String engineNameString) {
		return createLocalEngineId(new OctetString(engineNameString));
	}    

    
}

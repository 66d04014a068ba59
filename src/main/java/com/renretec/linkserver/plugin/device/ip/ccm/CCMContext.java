/*
 * Exposes configuration reading, writing and script functions for one IP device context and
 * forwards them to a CCMDevice implementation chosen by a device type name. A static block builds
 * the shared table formats and an ordered list of detectors, each naming one device type and able
 * to create its device. The constructor only fills the name-to-function map. init then defines the
 * ccmConfigReadWrite variable and creates the device from the type stored there, and
 * readWriteSettingsUpdated or getDeviceConfigurationReadWriteSettings swaps the device when that
 * type changes. The read, write and script functions fetch the device address from
 * connectionProperties and the nested settings table from ccmConfigReadWrite before delegating,
 * while script tables are looked up by name in variables of a driver's global configuration
 * context.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ftpserver.FTPServer;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;
import com.renretec.linkserver.plugin.device.ip.tftp.TFTPServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CCMContext {

    /**
     * Device variable holding one record with the chosen device type and the nested settings table
     * that device needs; addVariables defines it, and it is read before each device read, write or
     * script run.
     */
    public static final String V_CONFIG_READ_WRITE = "ccmConfigReadWrite";
    public static final String VF_DEVICE_TYPE = "ccmDeviceType";
    public static final String VF_DEVICE_PATH = "ccmDevicePath";
    public static final String VF_READ_WRITE_SETTINGS = "ccmReadWriteSettings";
    public static final String VF_SCRIPT_VARIABLES = "ccmScriptVariables";


    public static final String F_READ_CONFIGURATION = "readConfiguration";
    public static final String F_WRITE_CONFIGURATION = "writeConfiguration";
    public static final String F_RUN_SCRIPT = "runScript";


    public static final String F_GET_BACKUP_CONFIGURATION_TYPES = "getBackupConfigurationTypes";
    public static final String F_GET_RESTORE_CONFIGURATION_TYPES = "getRestoreConfigurationTypes";
    public static final String F_GET_DEFAULT_CONFIGURATION_TYPE = "getDefaultConfigurationType";
    public static final String F_GET_CONFIGURATION_READ_WRITE_SETTINGS = "getConfigurationReadWriteSettings";

    public static final String VF_CONFIGURATION_TYPE = "configurationType";

    /**
     * One-record input format with a single configurationType string; readConfiguration advertises
     * it as its input only until a device exists, after which the device's own backup-types format
     * is used.
     */
    public static final TableFormat VFT_READ_CONFIGURATION = new TableFormat(1, 1);

    public static final String FOF_CONFIGURATION = "configuration";
    public static final String FOF_CONFIGURATION_TYPE = "configurationType";

    /**
     * One-record format pairing a configuration text, shown with the "text" editor, with its
     * configuration type.
     */
    public static TableFormat FOFT_CONFIGURATION_DATA;
    
    /**
     * Type readConfiguration passes on when the caller's parameters carry no configurationType
     * field.
     */
    public static final String CONFIGURATION_TYPE_DEFAULT = "default";
    
    /**
     * Declared output of getDefaultConfigurationType; its single configurationType field defaults
     * to "default".
     */
    public static TableFormat FOFT_DEFAULT_CONFIG_TYPE;
    
    /**
     * One-record result format whose "successful" flag defaults to true and whose error field
     * defaults to an empty string.
     */
    public static TableFormat FOFT_RESTORE_CONFIGURATION;
    
    public static final String VF_SCRIPT_OUTPUT = "scriptOutput";
    /**
     * One-record result of a script run: success flag, error text and the script's output string.
     */
    public static TableFormat FOFT_RUN_SCRIPT;

    
    /**
     * One-record format with the device type string and the nested settings table, the same two
     * fields getReadWriteSettingsTableFormat builds.
     */
    public static TableFormat FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS;
    


    public static final String VF_CCM_SCRIPT_NAME = "ccmScriptName";
    public static final String VF_CCM_SCRIPT_PARAMETERS = "ccmScriptParameters";

    public static final String VF_CCM_SCRIPT = "ccmScript";
    /**
     * Multi-row list with no record limits. Each row pairs a script name with a script table whose
     * default is built from ScriptTable's script format, and the static getters below return
     * default lists in this format.
     */
    public static TableFormat VFT_CCM_SCRIPTS_LIST;

    public static final String VF_CCM_SCRIPT_DESCRIPTION = "ccmScriptDescription";

    public static final String VF_CCM_SCRIPT_TYPE = "ccmScriptType";
    /**
     * Codes stored in ccmScriptType: runScriptOnDevice runs the row's script table for 0 and its
     * parameterizer text for 1, and the list format's bindings enable the matching field.
     */
    public static final int VF_CCM_SCRIPT_TYPE_SCRIPT = 0;
    public static final int VF_CCM_SCRIPT_TYPE_PARAMETERIZER = 1;

    public static final String VF_CCM_SCRIPT_PARAMETERIZER = "ccmScriptParameterizer";

    /**
     * Like VFT_CCM_SCRIPTS_LIST, but each row also has a description, a type code and
     * parameterizer source, which are the row fields runScript reads.
     */
    public static TableFormat VFT_CONFIGURATION_SCRIPTS_LIST;

    /**
     * Settings fields that may hold an explicit script name; when blank, getScriptName builds one
     * from device type, control and transfer.
     */
    public static final String VF_CONFIGURATION_READING_SCRIPT = "ccmConfigurationReadingScript";
    public static final String VF_CONFIGURATION_WRITING_SCRIPT = "ccmConfigurationWritingScript";
    
    

    /**
     * Device the read, write and script functions delegate to. It stays null until init,
     * readWriteSettingsUpdated or getDeviceConfigurationReadWriteSettings creates one from a
     * detector; until then the three type getters return null.
     */
    protected CCMDevice ccmDevice = null;
    protected DeviceContext deviceContext = null;

    private IpHostDeviceDriver ipHostDeviceDriver = null;

    private final FTPServer ftpServer;
    private final SSHServer sshServer;
    private final TFTPServer tftpServer;

    /**
     * Makes init do its work once per instance; it turns false only after both setup steps
     * succeed.
     */
    private boolean firstTimeStart = true;

    /**
     * Function name to implementation; rebuilt by initializeFunctions and consulted by
     * readFunctionDefinitions, canExecuteFunction and executeFunction.
     */
    private Map<String, CCMFunction> functionsByName;
    
    
    /**
     * Shared by all instances and ordered. findDetectorByType returns the first whose type name
     * matches, findDevice returns the first whose test passes, and the last one's type becomes the
     * default device type.
     */
    private static ArrayList<CCMDeviceDetector> detectors;
    protected static final String C_PLUS_T = "+";


    
    /**
     * Runs once when the class loads, before any constructor, so every instance shares the same
     * formats and detectors.
     */
    static
    {
        VFT_READ_CONFIGURATION.addField('S', VF_CONFIGURATION_TYPE, null);


        FOFT_CONFIGURATION_DATA = new TableFormat(1, 1);
        FieldFormat ff = FieldFormat.create(FOF_CONFIGURATION, 'S');
        ff.setEditor("text");
        FOFT_CONFIGURATION_DATA.addField(ff);
        FOFT_CONFIGURATION_DATA.addField('S', FOF_CONFIGURATION_TYPE, null);

        
        
        FOFT_DEFAULT_CONFIG_TYPE = new TableFormat(1, 1);
        FOFT_DEFAULT_CONFIG_TYPE.addField(FieldFormat.create(VF_CONFIGURATION_TYPE, 'S', null, CONFIGURATION_TYPE_DEFAULT));
        
        
        FOFT_RESTORE_CONFIGURATION = new TableFormat(1, 1);
        FieldFormat ff1 = FieldFormat.create("successful", 'B', null, Boolean.TRUE);
        FOFT_RESTORE_CONFIGURATION.addField(ff1);
        ff1 = CommonFieldFormat.error("error", "");
        ff1.setDefault("");
        FOFT_RESTORE_CONFIGURATION.addField(ff1);
        
        
        FOFT_RUN_SCRIPT = new TableFormat(1, 1);
        FOFT_RUN_SCRIPT.addField(CommonFieldFormat.FF_SUCCESSFUL);
        FOFT_RUN_SCRIPT.addField(CommonFieldFormat.error("error", null));
        FieldFormat ff2 = FieldFormat.create(VF_SCRIPT_OUTPUT, 'S', null);
        FOFT_RUN_SCRIPT.addField(ff2);
        
        
        FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS = new TableFormat(1, 1);
        FieldFormat ff3 = FieldFormat.create(VF_DEVICE_TYPE, 'S', Lres.get().getString(VF_DEVICE_TYPE));
        FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS.addField(ff3);
        ff3 = FieldFormat.create(VF_READ_WRITE_SETTINGS, 'T', Lres.get().getString(VF_READ_WRITE_SETTINGS));
        FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS.addField(ff3);
        
        
        

        VFT_CCM_SCRIPTS_LIST = new TableFormat();

        FieldFormat ff4 = FieldFormat.create(VF_CCM_SCRIPT_NAME, 'S', Lres.get().getString(VF_CCM_SCRIPT_NAME));
        VFT_CCM_SCRIPTS_LIST.addField(ff4);

        ff4 = FieldFormat.create(VF_CCM_SCRIPT, 'T', Lres.get().getString(VF_CCM_SCRIPT));
        // Each new row's script starts as a table in ScriptTable's script format.
        ff4.setDefault(new DataTable(ScriptTable.VFT_SCRIPT_TABLE));
        VFT_CCM_SCRIPTS_LIST.addField(ff4);


        VFT_CONFIGURATION_SCRIPTS_LIST = new TableFormat();

        FieldFormat ff5 = FieldFormat.create(VF_CCM_SCRIPT_NAME, 'S', Lres.get().getString(VF_CCM_SCRIPT_NAME));
        VFT_CONFIGURATION_SCRIPTS_LIST.addField(ff5);

        ff5 = FieldFormat.create(VF_CCM_SCRIPT_DESCRIPTION, 'S', Lres.get().getString(VF_CCM_SCRIPT_DESCRIPTION));
        VFT_CONFIGURATION_SCRIPTS_LIST.addField(ff5);

        // The default 0 equals VF_CCM_SCRIPT_TYPE_SCRIPT, so a new row is a plain script until its
        // type is switched; the two selection values label codes 0 and 1.
        ff5 = FieldFormat.create(VF_CCM_SCRIPT_TYPE, 'I', Lres.get().getString(VF_CCM_SCRIPT_TYPE), 0);
        ff5.addSelectionValue(VF_CCM_SCRIPT_TYPE_SCRIPT, Lres.get().getString("ccmScriptTypeScript"));
        ff5.addSelectionValue(VF_CCM_SCRIPT_TYPE_PARAMETERIZER, Lres.get().getString("ccmScriptTypeParameterizer"));
        VFT_CONFIGURATION_SCRIPTS_LIST.addField(ff5);

        ff5 = FieldFormat.create(VF_CCM_SCRIPT, 'T', Lres.get().getString(VF_CCM_SCRIPT));
        ff5.setDefault(new DataTable(ScriptTable.VFT_SCRIPT_TABLE));
        VFT_CONFIGURATION_SCRIPTS_LIST.addField(ff5);

        ff5 = FieldFormat.create(VF_CCM_SCRIPT_PARAMETERIZER, 'S', Lres.get().getString(VF_CCM_SCRIPT_PARAMETERIZER));
        ff5.setEditor("code");
        VFT_CONFIGURATION_SCRIPTS_LIST.addField(ff5);

        // These bindings expand to "{ccmScriptType} == 0" and "{ccmScriptType} == 1", so only the
        // script table is enabled for a type 0 row and only the parameterizer for a type 1 row.
        VFT_CONFIGURATION_SCRIPTS_LIST.addBinding(VF_CCM_SCRIPT + "#enabled",  "{" + VF_CCM_SCRIPT_TYPE + "} == " + VF_CCM_SCRIPT_TYPE_SCRIPT);
        VFT_CONFIGURATION_SCRIPTS_LIST.addBinding(VF_CCM_SCRIPT_PARAMETERIZER + "#enabled",  "{" + VF_CCM_SCRIPT_TYPE + "} == " + VF_CCM_SCRIPT_TYPE_PARAMETERIZER);        
        
        
        // The last detector added here supplies the default device type offered by the settings
        // format.
        detectors = new ArrayList<CCMDeviceDetector>();

        detectors.add(new CCMDeviceDetectorCiscoIOS());
        detectors.add(new CCMDeviceDetectorDlinkDfl800());
        detectors.add(new CCMDeviceDetectorGeneric());
            
    }
    
    
    /**
     * Stores the collaborators and builds the function map only; the settings variable and the
     * device are not set up until init is called.
     */
    public CCMContext(IpHostDeviceDriver _ipHostDeviceDriver, DeviceContext devCon, FTPServer _ftpServer, SSHServer _sshServer, TFTPServer _tftpServer)
    {
        this.ipHostDeviceDriver = _ipHostDeviceDriver;
        this.deviceContext = devCon;
        this.ftpServer = _ftpServer;
        this.sshServer = _sshServer;
        this.tftpServer = _tftpServer;
        
        initializeFunctions();
    }

    DeviceContext getDeviceContext(){ return deviceContext; }

    /**
     * Called once from init. Defines ccmConfigReadWrite with the format from
     * getReadWriteSettingsTableFormat, in the "access" group, and limits writing it to manager
     * permissions.
     */
    private void addVariables() {
        VariableDefinition vd = new VariableDefinition(V_CONFIG_READ_WRITE, getReadWriteSettingsTableFormat(),
                true, true, Lres.get().getString(V_CONFIG_READ_WRITE), "access");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        deviceContext.addVariableDefinition(vd);
    }

    /**
     * Builds the variable's one-record format: a device type chosen from every detector's type
     * name, plus a nested settings table whose value comes from a binding.
     */
    protected TableFormat getReadWriteSettingsTableFormat() {
        TableFormat tf = new TableFormat(1, 1);

        FieldFormat ff = FieldFormat.create(VF_DEVICE_TYPE, 'S', Lres.get().getString(VF_DEVICE_TYPE));
        // After the loop lastType holds the last detector's name, which becomes the default; with
        // an empty detector list the default would remain null.
        String lastType = null;
        for (CCMDeviceDetector detector : detectors) {
            lastType = detector.getTypeName();
            ff.addSelectionValue(lastType);
        }
        
        ff.setDefault(lastType);
        tf.addField(ff);

        ff = FieldFormat.create(VF_READ_WRITE_SETTINGS, 'T', Lres.get().getString(VF_READ_WRITE_SETTINGS));
        tf.addField(ff);
        

        // the settings table is rebuilt whenever the device type changes
        String bindingExpr = "{netmanagement" +
                ":" + F_GET_CONFIGURATION_READ_WRITE_SETTINGS + "(" + "{.:},"
                + "{" + VF_DEVICE_TYPE + "}," + "{" + VF_READ_WRITE_SETTINGS + "})}";
        // Binds the settings field to an expression that calls getConfigurationReadWriteSettings
        // with the device type and current settings fields among its arguments.
        tf.addBinding(VF_READ_WRITE_SETTINGS, bindingExpr);
        
        
        return tf;
    }
    
    // the set of functions is defined in initializeFunctions
    
    public List<FunctionDefinition> readFunctionDefinitions() {
        // Builds a fresh list on each call because readConfiguration's definition depends on
        // ccmDevice, so definitions read before and after the device changes can differ.
        List<FunctionDefinition> defs = new LinkedList<FunctionDefinition>();
        for (CCMFunction eachFunction : functionsByName.values()) defs.add(eachFunction.getFunctionDefinition());
        return defs;
    }
    
    public boolean canExecuteFunction(FunctionDefinition aFunctionDefinition) {
        // A function counts as executable only when its name is a key of functionsByName; the rest
        // of the definition is ignored.
        return (functionsByName.get(aFunctionDefinition.getName()) != null);
    }
    
    public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws DeviceException {
        // Expects a definition for which canExecuteFunction returned true; for any other name the
        // map lookup yields null.
        return functionsByName.get(aFunctionDefinition.getName()).execute(parametersDataTable);
    }

    protected void initializeFunctions() {
        // Replaces any previous map. Each entry builds its definition on request, and its execute
        // reads variables at call time.
        functionsByName = new HashMap<String, CCMFunction>();
        functionsByName.put(F_READ_CONFIGURATION, new CCMFunction() {

            @Override
            public FunctionDefinition getFunctionDefinition() {
                // Before a device exists the one-field input is offered; afterwards the device's
                // backup configuration types format is used.
                TableFormat readTF = ccmDevice == null ? VFT_READ_CONFIGURATION : ccmDevice.getBackupConfigurationTypes();
                
                return new FunctionDefinition(
                        F_READ_CONFIGURATION,
                        readTF,
                        null,
                        Lres.get().getString("ccmReadConfiguration"));
            }

            @Override
            public DataTable execute(DataTable dt) throws DeviceException {
                DataTable addrDT;
                DataTable settings;
                try {
                    // The device address comes from the "address" field of connectionProperties; a
                    // ContextException while reading it is rethrown as a DeviceException with the
                    // same message.
                    addrDT = deviceContext.getVariable("connectionProperties", deviceContext.getCallerController());
                    settings = getSettings();
                } catch (ContextException ex) {
                    throw new DeviceException(ex.getMessage(), ex);
                }

                // Example: parameters without a configurationType field give "default"; with the
                // field present, its string value is passed on unchanged.
                String configurationType = dt.rec().hasField(VF_CONFIGURATION_TYPE) ? dt.rec().getValueAsString(VF_CONFIGURATION_TYPE) : CONFIGURATION_TYPE_DEFAULT;
                
                return ccmDevice.readConfiguration(configurationType, addrDT.rec().getString("address"), settings);
            }
        });

        functionsByName.put(F_WRITE_CONFIGURATION, new CCMFunction() {

            @Override
            public FunctionDefinition getFunctionDefinition() {
                // No input format, output format or description is declared, so callers see only
                // the name.
                return new FunctionDefinition(
                        F_WRITE_CONFIGURATION,
                        null,
                        null,
                        null);
            }

            @Override
            public DataTable execute(DataTable dt) throws DeviceException {
                DataTable addrDT;
                DataTable settings;
                try {
                    addrDT = deviceContext.getVariable("connectionProperties", deviceContext.getCallerController());
                    // Unlike readConfiguration, the settings are read straight from
                    // ccmConfigReadWrite rather than through getSettings, using the same nested
                    // field.
                    settings = deviceContext.getVariable("ccmConfigReadWrite", deviceContext.getCallerController());
                } catch (ContextException ex) {
                    throw new DeviceException(ex.getMessage(), ex);
                }

                return ccmDevice.writeConfiguration(dt, addrDT.rec().getString("address"), settings.rec().getDataTable(VF_READ_WRITE_SETTINGS));
            }
        });

        functionsByName.put(F_RUN_SCRIPT, new CCMFunction() {

            @Override
            public FunctionDefinition getFunctionDefinition() {
                FunctionDefinition fd = new FunctionDefinition(
                        F_RUN_SCRIPT,
                        null,
                        null,
                        null);
                
                // Hidden from listings but still executable by name through executeFunction.
                fd.setHidden(true);
                
                return fd;
            }

            @Override
            public DataTable execute(DataTable parameters) throws DeviceException {
                DataTable configurationScripts;
                try {
                    // The script list comes from the ccmConfigurationScripts variable of the
                    // driver's global configuration context, not from this device context.
                    configurationScripts = deviceContext.getDriver().getGlobalConfigContext().getVariable(
                            "ccmConfigurationScripts", deviceContext.getCallerController());
                } catch (ContextException ex) {
                    throw new DeviceException(ex.getMessage(), ex);
                }
                DataRecord rec;
                DataRecord prec = parameters.rec();
                String scriptName = prec.getString(CCMContext.VF_CCM_SCRIPT_NAME);

                // Linear scan: the first row whose name equals the requested one is run, so
                // duplicate names shadow later rows.
                for (Iterator iterator = configurationScripts.iterator(); iterator.hasNext();) {
                    rec = (DataRecord) iterator.next();

                    if ((rec.getString(CCMContext.VF_CCM_SCRIPT_NAME).equals(scriptName))) {
                        return runScriptOnDevice(prec.getDataTable(CCMContext.VF_CCM_SCRIPT_PARAMETERS), rec);
                    }
                }

                // With no match, the message is the text Lres returns for ccmScriptNotFound
                // followed by " : 'name'", for example ending in " : 'backup'" for a missing
                // script named backup.
                throw new DeviceException(Lres.get().getString("ccmScriptNotFound") + " : '" + scriptName + "'");
            }

            // Resolves the device address and nested settings at run time, then dispatches on the
            // row's script type.
            private DataTable runScriptOnDevice(DataTable parameters, DataRecord rec) throws DeviceException {
                DataTable addrDT;
                DataTable rwSettings;
                try {
                    addrDT = deviceContext.getVariable("connectionProperties", deviceContext.getCallerController());
                    DataTable settings = deviceContext.getVariable("ccmConfigReadWrite", deviceContext.getCallerController());

                    rwSettings = settings.rec().getDataTable(VF_READ_WRITE_SETTINGS);
                } catch (ContextException ex) {
                    throw new DeviceException(ex);
                }

                String deviceAddress = addrDT.rec().getString("address");

                int scriptType = rec.getInt(VF_CCM_SCRIPT_TYPE);

                // Example: type 0 runs the row's ccmScript table, type 1 passes its
                // ccmScriptParameterizer source string, and any other code such as 2 fails with "
                // : 2" appended to the unknownScriptType text.
                switch (scriptType) {
                    case VF_CCM_SCRIPT_TYPE_SCRIPT:
                        return ccmDevice.runScriptTable(parameters, rec.getDataTable(VF_CCM_SCRIPT), deviceAddress, rwSettings);
                        
                    case VF_CCM_SCRIPT_TYPE_PARAMETERIZER:
                        return ccmDevice.runParameterizer(parameters, rec.getString(VF_CCM_SCRIPT_PARAMETERIZER), deviceAddress, rwSettings);
                        
                    default:
                        throw new DeviceException(Lres.get().getString("unknownScriptType") + 
                                " : " + scriptType);
                }
            }
        });

        functionsByName.put(F_GET_BACKUP_CONFIGURATION_TYPES, new CCMFunction() {

            @Override
            public FunctionDefinition getFunctionDefinition() {
                FunctionDefinition fd = new FunctionDefinition(
                        F_GET_BACKUP_CONFIGURATION_TYPES,
                        null,
                        null,
                        null);
                fd.setHidden(true);
                
                return fd;
            }

            @Override
            public DataTable execute(DataTable dt) throws DeviceException {
                if (ccmDevice != null) {
                    // Turns the device's backup-types TableFormat into a DataTable; without a
                    // device the result is null.
                    return new DataTable(ccmDevice.getBackupConfigurationTypes(), true);
                }
                return null;
            }
        });

        functionsByName.put(F_GET_DEFAULT_CONFIGURATION_TYPE, new CCMFunction() {

            @Override
            public FunctionDefinition getFunctionDefinition() {
                FunctionDefinition fd = new FunctionDefinition(
                        F_GET_DEFAULT_CONFIGURATION_TYPE,
                        null,
                        FOFT_DEFAULT_CONFIG_TYPE,
                        null);
                fd.setHidden(true);
                
                return fd;
            }

            @Override
            public DataTable execute(DataTable dt) throws DeviceException {
                if (ccmDevice != null) {
                    return ccmDevice.getDefaultConfigurationType();
                }
                return null;
            }
        });        
        
        
        functionsByName.put(F_GET_RESTORE_CONFIGURATION_TYPES, new CCMFunction() {

            @Override
            public FunctionDefinition getFunctionDefinition() {
                FunctionDefinition fd = new FunctionDefinition(
                        F_GET_RESTORE_CONFIGURATION_TYPES,
                        null,
                        null,
                        null);
                fd.setHidden(true);
                
                return fd;
            }

            @Override
            public DataTable execute(DataTable dt) throws DeviceException {
                if (ccmDevice != null) {
                    return ccmDevice.getRestoreConfigurationTypes();
                }
                
                return null;
            }
        });        
        
        
    }

    /**
     * Returns the settings table for deviceType, creating or replacing ccmDevice along the way;
     * oldSettings must be non-null. Example: with a device of type A and deviceType B, a B device
     * replaces it and a fresh table in B's format receives the copied values; with deviceType A
     * the old table comes back unchanged.
     */
    protected DataTable getDeviceConfigurationReadWriteSettings(String deviceType, DataTable oldSettings) throws ContextException {

        CCMDeviceDetector detector = findDetectorByType(deviceType);
        if (detector == null) {
            // Unknown types fail with a ContextException naming the type, before ccmDevice is
            // touched.
            throw new ContextException("Device type '" + deviceType + "' not supported by CCM.");
        }
        
        if (ccmDevice == null) {
            ccmDevice = detector.createDevice(this);

            // First device: an empty old table is replaced by a table in the device's own settings
            // format, while a non-empty one is returned as is without reformatting.
            if (oldSettings.getRecordCount() == 0) {
                return new DataTable(ccmDevice.getSettingsTableFormat(), true);
            }
            else {
                return oldSettings;
            }
        }
        else {
            // Same type keeps both the device and the very same table instance, which
            // readWriteSettingsUpdated compares by identity.
            if (ccmDevice.getTypeName().equals(deviceType)) {
                return oldSettings;
            }
            else {
                ccmDevice = detector.createDevice(this);

                DataTable newSettings = new DataTable(ccmDevice.getSettingsTableFormat(), true);
                DataTableReplication.copy(oldSettings, newSettings, true);

                return newSettings;
            }
        }
    }

    /**
     * addVariables must come first because initCcmDevice reads the ccmConfigReadWrite variable it
     * defines.
     */
    public void init() throws DeviceException
    {
        if (firstTimeStart)
        {
            addVariables();
            initCcmDevice();

            
            // Cleared only after both steps succeed, so a failed initCcmDevice makes the next init
            // run addVariables again.
            firstTimeStart = false;
        }
    }

    
    
    /**
     * Called when ccmConfigReadWrite was written. When it names another device type than the
     * current device's, a device of that type replaces it and the settings table is carried into
     * that device's settings format, keeping the values both formats share.
     */
    public void readWriteSettingsUpdated() throws DeviceException
    {
        try {
            DataTable readWrite = deviceContext.getVariable(V_CONFIG_READ_WRITE, deviceContext.getCallerController());
            String deviceType = readWrite.rec().getString(VF_DEVICE_TYPE);

            // Returns without change when the type is missing, unknown to every detector, or
            // already the current device's type. The last check also ends any later call once this
            // method has stored the new settings for that type.
            if (deviceType == null || findDetectorByType(deviceType) == null || (ccmDevice != null && ccmDevice.getTypeName().equals(deviceType))) {
                return;
            }

            DataTable oldSettings = readWrite.rec().getDataTable(VF_READ_WRITE_SETTINGS);
            // A missing settings table is passed as an empty one, so with no device yet the result
            // is a fresh table in the new device's settings format.
            DataTable settings = getDeviceConfigurationReadWriteSettings(deviceType, oldSettings != null ? oldSettings : new DataTable());

            // Identity test: the variable is rewritten only when a new table was produced, by
            // giving a clone of the fetched value the new settings and storing it through
            // setVariable.
            if (settings != oldSettings) {
                DataTable value = readWrite.clone();
                value.rec().setValue(VF_READ_WRITE_SETTINGS, settings);
                deviceContext.setVariable(V_CONFIG_READ_WRITE, deviceContext.getCallerController(), value);
            }
        } catch (ContextException ex) {
            throw new DeviceException(ex);
        }
    }

    /**
     * Reads the stored device type and creates its device; a type no detector supports leaves
     * ccmDevice null.
     */
    private void initCcmDevice() throws DeviceException{

        String deviceType;
        try {
            deviceType = deviceContext.getVariable(V_CONFIG_READ_WRITE, deviceContext.getCallerController()).rec().getString(VF_DEVICE_TYPE);
        } catch (ContextException ex) {
            throw new DeviceException(ex);
        }

        CCMDeviceDetector detector = findDetectorByType(deviceType);

        if (detector != null) {
            ccmDevice = detector.createDevice(this);
        }        
    }
    
    /**
     * Exact, case-sensitive comparison of type names; deviceType must not be null, since equals is
     * called on it.
     */
    private CCMDeviceDetector findDetectorByType(String deviceType) {
        for (CCMDeviceDetector detector : detectors) {
            if (deviceType.equals(detector.getTypeName())) {
                return detector;
            }
        }
        
        return null;
    }
    
    /**
     * Picks the first detector whose test passes and creates its device; returns null when none
     * passes.
     */
    private CCMDevice findDevice() {
        for (CCMDeviceDetector detector : detectors) {
            if (detector.test()) {
                return detector.createDevice(this);
            }
        }
        
        return null;
    }

    public FTPServer getFTPServer() {
        return ftpServer;
    }

    public SSHServer getSSHServer() {
        return sshServer;
    }

    public TFTPServer getTFTPServer() {
        return tftpServer;
    }

    /**
     * Returns the nested settings table inside ccmConfigReadWrite, with context errors rethrown as
     * DeviceException.
     */
    public DataTable getSettings() throws DeviceException {
        try {
            return deviceContext.getVariable("ccmConfigReadWrite", deviceContext.getCallerController()).rec().getDataTable(VF_READ_WRITE_SETTINGS);
        } catch (ContextException ex) {
            throw new DeviceException(ex);
        }
    }

    
    
    /**
     * Each of these three static getters starts an empty table in a list format and lets device
     * classes append their default rows; the write list gathers rows from two device classes.
     */
    public static DataTable getReadConfigurationScripts() {
        DataTable dt = new DataTable(CCMContext.VFT_CCM_SCRIPTS_LIST);

        CCMDeviceCiscoIOS.getDefaultReadConfigScripts(dt);

        return dt;
    }

    public static DataTable getWriteConfigurationScripts() {
        DataTable dt = new DataTable(CCMContext.VFT_CCM_SCRIPTS_LIST);

        CCMDeviceCiscoIOS.getDefaultWriteConfigScripts(dt);
        CCMDeviceDlinkDfl800.getDefaultWriteConfigScripts(dt);

        return dt;
    }
    
    public static DataTable getDefaultConfigurationScripts() {
        DataTable dt = new DataTable(VFT_CONFIGURATION_SCRIPTS_LIST);

        CCMDeviceCiscoIOS.getDefaultConfigurationScripts(dt);

        return dt;
    }    

    public DataTable findReadingScript(String deviceType, String control, String transfer) throws DeviceException {
        // Reading scripts are searched in the readConfigurationScripts variable and writing
        // scripts in writeConfigurationScripts, each under the name getScriptName resolves.
        return findScript("readConfigurationScripts", getScriptName(CCMContext.VF_CONFIGURATION_READING_SCRIPT, deviceType, control, transfer));
    }

    public DataTable findWritingScript(String deviceType, String control, String transfer) throws DeviceException {
        return findScript("writeConfigurationScripts", getScriptName(CCMContext.VF_CONFIGURATION_WRITING_SCRIPT, deviceType, control, transfer));
    }

    /**
     * Example: if the settings field is blank and deviceType is "T", control "C" and transfer "F",
     * the name becomes "T (C+F)".
     */
    private String getScriptName(String settingsFieldName, String deviceType, String control, String transfer) throws DeviceException {
        String scriptName = getSettings().rec().getString(settingsFieldName);
        if (scriptName == null || scriptName.length() == 0) {
            scriptName = deviceType + " (" + control + "+" + transfer + ")";
        }
        
        return scriptName;
    }

    private DataTable findScript(String scriptsVariableName, String scriptName) throws DeviceException {
        DataTable scripts;

        try {
            // Looked up in the global configuration context of the driver given to the
            // constructor, using the server-wide caller controller instead of the device
            // context's.
            scripts = ipHostDeviceDriver.getGlobalConfigContext().getVariable(scriptsVariableName, Server.getCallerController());
        } catch (ContextException ex) {
            throw new DeviceException(ex.getMessage(), ex);
        }
        
        // The first row whose name matches wins and its script table is returned; no match throws
        // with the name in quotes.
        for (DataRecord sc : scripts) {
            if (sc.getString(CCMContext.VF_CCM_SCRIPT_NAME).equals(scriptName)) {
                return sc.getDataTable(CCMContext.VF_CCM_SCRIPT);
            }
        }
        
        throw new DeviceException(Lres.get().getString("ccmScriptNotFound") + ": '" + scriptName + "'");
    }
}

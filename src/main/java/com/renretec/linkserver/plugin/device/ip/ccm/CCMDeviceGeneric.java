/*
 * Implements a generic network device for configuration backup, configuration restore and running
 * command scripts. Each read, write and script run copies ports and timeouts from the settings'
 * nested connection table into instance fields, then picks a path from the control protocol
 * (Telnet, SSH or SNMP) and the transfer protocol (Shell, FTP, SCP or TFTP). Reads and writes look
 * up a script through the CCMContext, append variables such as configurationType and URI to the
 * settings' script variables table, and run it with a ScriptTableTelnet or ScriptTableSSH
 * transport. For FTP, SCP and TFTP a temporary user or file is created on a local file server, the
 * script's COPY_OUTPUT is checked against errorLineRegex, and the user or file is removed
 * afterwards. SNMP paths and write transfers are protected hooks that throw or return null here,
 * and static blocks build the shared field and table formats used for settings.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerException;
import com.renretec.linkserver.parameterization.ParameterizerFactory;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ftpserver.ByteArrayFile;
import com.renretec.linkserver.plugin.device.ip.ftpserver.FTPServer;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;
import com.renretec.linkserver.plugin.device.ip.tftp.TFTPServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;

/* ==========================================================================
 * CCMDeviceGeneric
 * ==========================================================================
 * 
 * This class implements CCMDevice interface.
 * 
 */
public class CCMDeviceGeneric implements CCMDevice  {
	
	/**
	 * Generic configuration type name; readConfiguration writes it into the result, and it is the
	 * default and only listed selection of FIFT_BACKUP_CONFIGURATION_DEFAULT.
	 */
	public static final String VF_CONFIGURATION_TYPE_DEFAULT = "default";
	public static final String VF_CONTROL_PROTOCOL = "ccmControlProtocol";
	public static final String VF_TRANSFER_PROTOCOL = "ccmTransferProtocol";
	
	/**
	 * Shared static field format for the control protocol; the static block below gives it Telnet
	 * and SSH as selection values, and the SNMP branch in the dispatch code is reached only if the
	 * settings hold that string.
	 */
	protected static FieldFormat FF_SETTINGS_CONTROL_PROTOCOL = FieldFormat.create("ccmControlProtocol", FieldFormat.STRING_FIELD, Lres.get().getString("ccmControlProtocol"));	
	public static final String CONTROL_PROTOCOL_TELNET = "Telnet";
	public static final String CONTROL_PROTOCOL_SSH = "SSH";
	public static final String CONTROL_PROTOCOL_SNMP = "SNMP";
	public static final String CONTROL_PROTOCOL_NONE = "none";
	
	/**
	 * Transfer protocol field; its selection values, set below in insertion order, are Shell, FTP,
	 * SCP and TFTP.
	 */
	protected static FieldFormat FF_SETTINGS_TRANSFER_PROTOCOL = FieldFormat.create("ccmTransferProtocol", FieldFormat.STRING_FIELD, Lres.get().getString("ccmTransferProtocol"));
	public static final String TRANSFER_PROTOCOL_SHELL = "Shell"; // this is pseudo-protocol (when there is no actual file transfer).
	public static final String TRANSFER_PROTOCOL_FTP = "FTP";
	public static final String TRANSFER_PROTOCOL_SCP = "SCP";
	public static final String TRANSFER_PROTOCOL_TFTP = "TFTP";	

	static {
		// LinkedHashMap keeps insertion order, so the selection list shows Telnet before SSH; keys
		// and labels are the same strings.
		Map<Object, String> controlProtocolsList = new LinkedHashMap<Object, String>();		
		controlProtocolsList.put(CONTROL_PROTOCOL_TELNET, CONTROL_PROTOCOL_TELNET);
		controlProtocolsList.put(CONTROL_PROTOCOL_SSH, CONTROL_PROTOCOL_SSH);		
		
		FF_SETTINGS_CONTROL_PROTOCOL.setSelectionValues(controlProtocolsList);
	
		Map<Object, String> transferProtocolsList = new LinkedHashMap<Object, String>();	
		transferProtocolsList.put(TRANSFER_PROTOCOL_SHELL, TRANSFER_PROTOCOL_SHELL);
		transferProtocolsList.put(TRANSFER_PROTOCOL_FTP, TRANSFER_PROTOCOL_FTP);
		transferProtocolsList.put(TRANSFER_PROTOCOL_SCP, TRANSFER_PROTOCOL_SCP);
		transferProtocolsList.put(TRANSFER_PROTOCOL_TFTP, TRANSFER_PROTOCOL_TFTP);
		FF_SETTINGS_TRANSFER_PROTOCOL.setSelectionValues(transferProtocolsList);
	}

	/**
	 * Format of the nested connection-settings table: Telnet port, SSH port, connect timeout and
	 * read timeout, each an integer with a default and a LimitsValidator. updateConnectionSettings
	 * reads these four fields by name, so renaming a constant here changes what it reads.
	 */
	public static TableFormat VFT_CONNECTION_SETTINGS = new TableFormat(1, 1);	
	public static final String VF_CONNECTION_SETTING_TELNET_PORT = "ccmConnectionSettingTelnetPort";
	public static final String VF_CONNECTION_SETTING_SSH_PORT = "ccmConnectionSettingSSHPort";
	public static final String VF_CONNECTION_SETTING_CONNECT_TIMEOUT = "ccmConnectionSettingConnectTimeout";
	public static final String VF_CONNECTION_SETTINGS_READ_TIMEOUT = "ccmConnectionSettingReadTimeout";
	
	public static final int TELNET_PORT = 23;
	public static final int SSH_PORT = 22;
	public static final int CONNECT_TIMEOUT = 20000;
	public static final int READ_TIMEOUT = 60000;

	static {
		FieldFormat ff = FieldFormat.create(VF_CONNECTION_SETTING_TELNET_PORT, FieldFormat.INTEGER_FIELD, Lres.get().getString("ccmConnectionSettingTelnetPort"), TELNET_PORT);
		// One validator instance limiting values to 1..65535 is added to both port fields; the
		// timeout fields get their own 1..Integer.MAX_VALUE validators below.
		FieldValidator validator = new LimitsValidator(1, 65535);
		ff.addValidator(validator);
		VFT_CONNECTION_SETTINGS.addField(ff);

		ff = FieldFormat.create(VF_CONNECTION_SETTING_SSH_PORT, FieldFormat.INTEGER_FIELD, Lres.get().getString("ccmConnectionSettingSSHPort"), SSH_PORT);
		ff.addValidator(validator);
		VFT_CONNECTION_SETTINGS.addField(ff);

		ff = FieldFormat.create(VF_CONNECTION_SETTING_CONNECT_TIMEOUT, FieldFormat.INTEGER_FIELD, Lres.get().getString("ccmConnectionSettingConnectTimeout"), CONNECT_TIMEOUT);
		validator = new LimitsValidator(1, Integer.MAX_VALUE);
		ff.addValidator(validator);	// timeout must be positive
		VFT_CONNECTION_SETTINGS.addField(ff);

		ff = FieldFormat.create(VF_CONNECTION_SETTINGS_READ_TIMEOUT, FieldFormat.INTEGER_FIELD, Lres.get().getString("ccmConnectionSettingReadTimeout"), READ_TIMEOUT);
		validator = new LimitsValidator(1, Integer.MAX_VALUE);
		ff.addValidator(validator);	// timeout must be positive
		VFT_CONNECTION_SETTINGS.addField(ff);
	}
	
	public static final String VF_CONNECTION_SETTINGS = "ccmConnectionSettings";
	protected static FieldFormat FF_SETTINGS_CONNECTION_SETTINGS = FieldFormat.create(VF_CONNECTION_SETTINGS, FieldFormat.TABLE_FIELD, Lres.get().getString("ccmConnectionSettings"));
	
	static {
		// Default value of the connection-settings field is a table of VFT_CONNECTION_SETTINGS,
		// whose fields default to 23, 22, 20000 and 60000.
		FF_SETTINGS_CONNECTION_SETTINGS.setDefault(new DataTable(VFT_CONNECTION_SETTINGS, true));
	}

	public static final String C_PLUS_T = "+";
	/**
	 * Script keys join control and transfer names with '+', so SCRIPT_TELNET_SHELL is
	 * "Telnet+Shell"; the same '+' join builds the protocol pair in the unsupported-operation
	 * messages.
	 */
	protected static final String SCRIPT_TELNET_SHELL = CONTROL_PROTOCOL_TELNET + C_PLUS_T + TRANSFER_PROTOCOL_SHELL;
	protected static final String SCRIPT_TELNET_FTP = CONTROL_PROTOCOL_TELNET + C_PLUS_T + TRANSFER_PROTOCOL_FTP;
	protected static final String SCRIPT_TELNET_SCP = CONTROL_PROTOCOL_TELNET + C_PLUS_T + TRANSFER_PROTOCOL_SCP;	
	protected static final String SCRIPT_TELNET_TFTP = CONTROL_PROTOCOL_TELNET + C_PLUS_T + TRANSFER_PROTOCOL_TFTP;	
	protected static final String SCRIPT_SSH_SHELL = CONTROL_PROTOCOL_SSH + C_PLUS_T + TRANSFER_PROTOCOL_SHELL;	
	protected static final String SCRIPT_SSH_FTP = CONTROL_PROTOCOL_SSH + C_PLUS_T + TRANSFER_PROTOCOL_FTP;
	protected static final String SCRIPT_SSH_SCP = CONTROL_PROTOCOL_SSH + C_PLUS_T + TRANSFER_PROTOCOL_SCP;	
	protected static final String SCRIPT_SSH_TFTP = CONTROL_PROTOCOL_SSH + C_PLUS_T + TRANSFER_PROTOCOL_TFTP;	
	public static final String VF_READ_CONFIG_SCRIPTS = "ccmReadConfigScripts";
	public static final String VF_WRITE_CONFIG_SCRIPTS = "ccmWriteConfigScripts";
	
	/**
	 * Column of VFT_COMMANDS_OUTPUT into which a file-transfer script must put its copy command's
	 * output; checkCopyOutput reads it under this name.
	 */
	protected static String V_COPY_OUTPUT = "COPY_OUTPUT";
	protected static String VF_COPY_OUTPUT = "copyOutput";
	
	/**
	 * Result format given to the transport for FTP, SCP and TFTP scripts; that result is only
	 * inspected by checkCopyOutput and is never returned to the caller.
	 */
	protected static TableFormat VFT_COMMANDS_OUTPUT = new TableFormat(1, 1);
	static {
		VFT_COMMANDS_OUTPUT.addField(FieldFormat.STRING_FIELD, V_COPY_OUTPUT, null);		
	}
	
	/**
	 * Name of the script variable holding the regex that marks a failed copy; checkCopyOutput
	 * fails when the variable is absent.
	 */
	protected static final String ERROR_LINE_REGEX = "errorLineRegex";
	
	/**
	 * Script variable names added for transfers: URI for every server transfer, SSH_PASSWORD only
	 * for SCP, whose URI carries no password.
	 */
	protected static final String V_SSH_PASSWORD = "SSH_PASSWORD";
	protected static final String V_URI = "URI";
	/**
	 * Used as the exact length of the random alphanumeric TFTP file name, not only as an upper
	 * bound.
	 */
	protected static final int TFTP_FILE_NAME_MAX_SIZE = 15;

	/**
	 * As a regex this matches a literal backslash followed by 'n', so makeScriptTableFromCmdString
	 * splits on that two-character sequence and a real newline character does not split commands.
	 */
	public static final String PARAMETERIZED_SCRIPT_COMMAND_DELIMITER = "\\\\n"; // escaped '\n'
	
	/**
	 * Backup types returned by getBackupConfigurationTypes: a single configurationType field
	 * defaulting to "default", with its selection values marked extendable.
	 */
	public static TableFormat FIFT_BACKUP_CONFIGURATION_DEFAULT = new TableFormat(1, 1);	
	
	static {
		FieldFormat ff = FieldFormat.create("configurationType", FieldFormat.STRING_FIELD, Lres.get().getString("ccmConfigurationType"), VF_CONFIGURATION_TYPE_DEFAULT);
		ff.addSelectionValue(VF_CONFIGURATION_TYPE_DEFAULT, Lres.get().getString("ccmConfigurationTypeDefault"));
		ff.setExtendableSelectionValues(true);
		FIFT_BACKUP_CONFIGURATION_DEFAULT.addField(ff);
	}	
	
	/**
	 * Type name given at construction and returned by getTypeName; it is also the key passed to
	 * the CCMContext when looking up reading and writing scripts.
	 */
	private String name;	
	/**
	 * These connection values are overwritten by updateConnectionSettings on every read, write or
	 * script run, so each operation uses the most recently passed settings.
	 */
	protected int connectTimeout;
	protected int readTimeout;
	private int telnetPort;
	protected int sshPort;
	protected CCMContext ccm;
	
	public CCMDeviceGeneric(CCMContext _ccm, String _name) {		
		init(_ccm, _name);
	}
	
	private void init(CCMContext _ccm, String _name) {
		name = _name;
		connectTimeout = 0; // no timeout by default
		readTimeout = 0; // no timeout by default
		// Ports start at 0 as well; real values arrive only when updateConnectionSettings finds
		// them in the settings.
		telnetPort = 0;
		sshPort = 0;
		
		ccm = _ccm;
	}
	
	protected CCMContext getCcm() {
		return ccm;
	}

	/**
	 * Replaces the context used for script lookup and file servers; operations after this call use
	 * the new one.
	 */
	public void setCcm(CCMContext _ccm) {
		ccm = _ccm;
	}

	@Override
	public String getTypeName() {
		return name;
	}

	/**
	 * Entry point for a backup: refreshes connection fields from settings, runs
	 * readConfigurationImpl with the FOFT_CONFIGURATION_DATA format, then writes configurationType
	 * into the returned table's record.
	 */
	@Override
	public DataTable readConfiguration(String requestedConfigurationType, String address, DataTable settings) throws DeviceException {
		updateConnectionSettings(settings);
		String configurationType = requestedConfigurationType.equals(VF_CONFIGURATION_TYPE_DEFAULT) ? VF_CONFIGURATION_TYPE_DEFAULT : requestedConfigurationType;
		DataTable result = readConfigurationImpl(configurationType, address, settings, CCMContext.FOFT_CONFIGURATION_DATA);
		
		// Set generic configuration type 'default' if a more specific type is not requested 
		DataRecord rec = result.rec();
		rec.setValue("configurationType", configurationType);
		
		return result;
	}
	
	private void updateConnectionSettings(DataTable settings) {
		// Settings without the nested connection table leave all four fields unchanged. Inside it,
		// the Telnet port is read only when its column exists, while the SSH port and both
		// timeouts are read without a check.
		if (!settings.rec().hasField(VF_CONNECTION_SETTINGS)) {
			return;
		}
		
		DataTable connectionSettings = settings.rec().getDataTable(VF_CONNECTION_SETTINGS);
		DataRecord rec = connectionSettings.rec();
		
		if (rec.hasField(VF_CONNECTION_SETTING_TELNET_PORT)) {
			telnetPort = rec.getInt(VF_CONNECTION_SETTING_TELNET_PORT);
		}
		sshPort = rec.getInt(VF_CONNECTION_SETTING_SSH_PORT);
		
		connectTimeout = rec.getInt(VF_CONNECTION_SETTING_CONNECT_TIMEOUT);
		// Negative timeouts are clamped to 0, the same value init uses for no timeout; for example
		// -5 becomes 0, while 0 and positive values pass through unchanged.
		if (connectTimeout < 0) connectTimeout = 0;
		
		readTimeout = rec.getInt(VF_CONNECTION_SETTINGS_READ_TIMEOUT);
		if (readTimeout < 0) readTimeout = 0;
	}
	
	/**
	 * Dispatches on the control/transfer pair taken from the settings record. SNMP goes to the
	 * three SNMP hooks, which throw in this class; Telnet and SSH need a reading script from the
	 * context and then choose Shell, FTP, SCP or TFTP. Every other case, including SNMP with
	 * Shell, a missing script or an unknown protocol name, reaches the exception at the end.
	 */
	protected DataTable readConfigurationImpl(String configurationType, String address, DataTable settings, TableFormat resultFormat) throws DeviceException {
		DataRecord settingsRec = settings.rec();
		
		String control = settingsRec.getString(VF_CONTROL_PROTOCOL);
		String transfer = settingsRec.getString(VF_TRANSFER_PROTOCOL);
		
		if (control.equals(CONTROL_PROTOCOL_SNMP)) {
			if (transfer.equals(TRANSFER_PROTOCOL_FTP)) {
				return readConfigurationSNMPViaFTP(configurationType, CCMContext.FOFT_CONFIGURATION_DATA);
			} else if (transfer.equals(TRANSFER_PROTOCOL_SCP)) {
				return readConfigurationSNMPViaSCP(configurationType, CCMContext.FOFT_CONFIGURATION_DATA);
			} else if (transfer.equals(TRANSFER_PROTOCOL_TFTP)) {
				return readConfigurationSNMPViaTFTP(configurationType, CCMContext.FOFT_CONFIGURATION_DATA);
			}
		} else {
			DataTable readScript = ccm.findReadingScript(getTypeName(), control, transfer);
			if (readScript != null) {
				// The configurationType row is appended before any transfer-specific rows, so the
				// script can refer to it on every path.
				DataTable variables = settingsRec.getDataTable("ccmScriptVariables");
				DataRecord rec = variables.addRecord();
				rec.setValue("scriptTableVariableName", "configurationType");
				rec.setValue("scriptTableVariableValue", configurationType);
				
				if (control.equals(CONTROL_PROTOCOL_TELNET)) {
					if (transfer.equals(TRANSFER_PROTOCOL_SHELL)) {		
						// Shell means the script itself fills resultFormat over the control
						// connection; no file server is involved.
						return new ScriptTableTelnet(telnetPort, connectTimeout, readTimeout).execute(address, readScript, variables, resultFormat);
					}  
					if (transfer.equals(TRANSFER_PROTOCOL_FTP)) {
						// For file transfers a new transport is built per call and handed to the
						// helper that prepares the server and runs the script.
						return readConfigurationViaFTP(new ScriptTableTelnet(telnetPort, connectTimeout, readTimeout), address, readScript, variables, resultFormat);
					} 
					if (transfer.equals(TRANSFER_PROTOCOL_SCP)) {
						return readConfigurationViaSCP(new ScriptTableTelnet(telnetPort, connectTimeout, readTimeout), address, readScript, variables, resultFormat);
					} 
					if (transfer.equals(TRANSFER_PROTOCOL_TFTP)) {
						return readConfigurationViaTFTP(new ScriptTableTelnet(telnetPort, connectTimeout, readTimeout), address, readScript, variables, resultFormat);
					}
				} else if (control.equals(CONTROL_PROTOCOL_SSH)) {
					if (transfer.equals(TRANSFER_PROTOCOL_SHELL)) {		
						return new ScriptTableSSH(sshPort, connectTimeout, readTimeout).execute(address, readScript, variables, resultFormat);
					}  
					if (transfer.equals(TRANSFER_PROTOCOL_FTP)) {
						return readConfigurationViaFTP(new ScriptTableSSH(sshPort, connectTimeout, readTimeout), address, readScript, variables, resultFormat);
					} 
					if (transfer.equals(TRANSFER_PROTOCOL_SCP)) {
						return readConfigurationViaSCP(new ScriptTableSSH(sshPort, connectTimeout, readTimeout), address, readScript, variables, resultFormat);
					} 
					if (transfer.equals(TRANSFER_PROTOCOL_TFTP)) {
						return readConfigurationViaTFTP(new ScriptTableSSH(sshPort, connectTimeout, readTimeout), address, readScript, variables, resultFormat);
					}
				}
			}
		}
		
		// The message names the type and the pair, for example control SSH with transfer Shell and
		// no script found ends with "SSH+Shell".
		throw new DeviceException(Lres.get().getString("ccmReadOperationOnConfigurationType") + " '" + configurationType + "' " + Lres.get().getString("ccmIsNotSupportedByProtocols") + " " + control + C_PLUS_T + transfer);
	}

	protected DataTable readConfigurationViaFTP(ScriptTableTransport transport, String address, DataTable readScript, DataTable variables, TableFormat resultFormat) throws DeviceException {
		FTPServer ftpServer = ccm.getFTPServer();		
		String fileName = "config";
		String userName = ftpServer.createRandomUser();
		String password = ftpServer.getUserPassword(userName);
		String ftpAddress = ftpServer.getLocalAddress();

		// A null or empty local address would give the device no host to reach, so the read stops
		// before any script runs.
		if (ftpAddress == null || ftpAddress.length() == 0) {
			throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));
		}
		
		String uri = "ftp://" + userName + ":" + password + "@" + ftpAddress + "/" + fileName;
		
		DataRecord rec = variables.addRecord();
		rec.setValue("scriptTableVariableName", V_URI);
		rec.setValue("scriptTableVariableValue", uri);	
		
		return readConfigurationViaServer(transport, address, readScript, variables, resultFormat, ftpServer, fileName, userName, true);
	}
	
	private DataTable readConfigurationViaSCP(ScriptTableTransport transport, String address, DataTable readScript, DataTable variables, TableFormat resultFormat) throws DeviceException {
		SSHServer sshServer = ccm.getSSHServer();	
		String fileName = "config";
		String userName = sshServer.createRandomUser();
		String password = sshServer.getUserPassword(userName);
		String sshServerAddress = sshServer.getLocalAddress();

		if (sshServerAddress == null || sshServerAddress.length() == 0) {
			throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));
		}		
		
		String uri = "scp://" + userName + "@" + sshServerAddress + "/" + fileName;
		
		DataRecord rec = variables.addRecord();
		rec.setValue("scriptTableVariableName", V_URI);
		rec.setValue("scriptTableVariableValue", uri);
		
		rec = variables.addRecord();
		rec.setValue("scriptTableVariableName", V_SSH_PASSWORD);
		rec.setValue("scriptTableVariableValue", password);
		
		return readConfigurationViaServer(transport, address, readScript, variables, resultFormat, sshServer, fileName, userName, true);
	}	

	/**
	 * TFTP uses no per-transfer user here: the fixed user name tftp is used and a 15-character
	 * random alphanumeric file name keeps this transfer's file apart, and deleteUser is false so
	 * cleanup removes only that file.
	 */
	protected DataTable readConfigurationViaTFTP(ScriptTableTransport transport, String address, DataTable readScript, DataTable variables, TableFormat resultFormat) throws DeviceException {
		TFTPServer tftpServer = ccm.getTFTPServer();		
		String fileName = RandomStringUtils.random(TFTP_FILE_NAME_MAX_SIZE, true, true);
		String userName = "tftp";
		String tftpAddress = tftpServer.getLocalAddress();

		if (tftpAddress == null || tftpAddress.length() == 0) {
			throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));
		}

		String uri = "tftp://" + tftpAddress + "/" + fileName;
		
		DataRecord rec = variables.addRecord();
		rec.setValue("scriptTableVariableName", V_URI);
		rec.setValue("scriptTableVariableValue", uri);
		
		return readConfigurationViaServer(transport, address, readScript, variables, resultFormat, tftpServer, fileName, userName, false);
	}	
	
	/**
	 * Runs the script with VFT_COMMANDS_OUTPUT and validates its COPY_OUTPUT. If either step
	 * throws, the temporary user or file is removed and the same exception is rethrown; on success
	 * getResultFileFromServer reads the file and removes it in its own finally block, so each path
	 * cleans up once.
	 */
	private DataTable readConfigurationViaServer(ScriptTableTransport transport, String address, DataTable readScript, DataTable variables, TableFormat resultFormat, AbstractFileServer server, String fileName, String userName, boolean deleteUser) throws DeviceException {

		try {
			checkCopyOutput(transport.execute(address, readScript, variables, VFT_COMMANDS_OUTPUT), variables);
		} catch (DeviceException | RuntimeException ex) {
			removeTransferred(server, userName, fileName, deleteUser);
			throw ex;
		}
		
		return getResultFileFromServer(server, userName, fileName, resultFormat, deleteUser);
	}
	
	/**
	 * The script must store the output of its copy command in COPY_OUTPUT of dt. errorLineRegex
	 * has to be supplied as a script variable even when the copy succeeds. A null or empty
	 * COPY_OUTPUT is an error. Any match of errorLineRegex anywhere in the output is also an
	 * error, and only the matched text is reported.
	 */
	private void checkCopyOutput(DataTable dt, DataTable variables) throws DeviceException {
		String errorLineRegex = ScriptTable.getVariableValue(variables, ERROR_LINE_REGEX);
		if (errorLineRegex == null) {
			throw new DeviceException(Lres.get().getString("ccmVariableNotFound") + " : " + ERROR_LINE_REGEX);
		}
		
		String copyOutput = dt.rec().getString(V_COPY_OUTPUT);
		if (copyOutput != null && copyOutput.length() > 0) {
			Pattern copyOutputError = Pattern.compile(errorLineRegex);
			Matcher coMatcher = copyOutputError.matcher(copyOutput);
			if (coMatcher.find()) {
				throw new DeviceException(Lres.get().getString("ccmReadConfigurationError") + " : " + copyOutput.substring(coMatcher.start(), coMatcher.end()));
			}
		} else {
			throw new DeviceException(Lres.get().getString("ccmScriptResultNotSet") + " : " + V_COPY_OUTPUT);
		}
	}
	
	/**
	 * FTP and SCP delete the whole random user; TFTP, whose user is shared, deletes only the file.
	 */
	private void removeTransferred(AbstractFileServer server, String userName, String fileName, boolean deleteUser) {
		if (deleteUser) {
			server.deleteUser(userName);
		} else {
			server.deleteFile(fileName, userName);
		}
	}

	/**
	 * Builds a one-record table in resultFormat and stores the uploaded file in its configuration
	 * column. A missing file or an encoding failure becomes a DeviceException, and the finally
	 * block removes the temporary user or file in every case, including after a successful read.
	 */
	protected DataTable getResultFileFromServer(AbstractFileServer server, String userName, String fileName, TableFormat resultFormat, boolean deleteUser)  throws DeviceException {
		DataTable result;
		
		result = new DataTable(resultFormat);
		DataRecord rec = result.addRecord();
			
		try {
			ByteArrayFile file = server.getFile(fileName, userName);
			if (file != null) {
				try {
					// ISO-8859-1 maps each byte to exactly one char, so the bytes the device sent
					// come through as text one-to-one, whatever encoding the device used.
					rec.setValue("configuration", file.toString("ISO-8859-1"));
				} catch (UnsupportedEncodingException ex) {
					throw new DeviceException(Lres.get().getString("ccmReadConfigurationError") + " : " + Lres.get().getString("ccmUnsupportedEncoding") + ex.getMessage());
				}
			} else {
				throw new DeviceException(Lres.get().getString("ccmReadConfigurationError") + " : " + Lres.get().getString("ccmFileNotFound") + ": \'" + fileName + "\'");
			}
		} finally {
			removeTransferred(server, userName, fileName, deleteUser);
		}
		
		return result;
	}

	/**
	 * Entry point for a restore: refreshes connection fields from settings, then returns whatever
	 * writeConfigurationImpl produces.
	 */
	@Override
	public DataTable writeConfiguration(DataTable configuration, String address, DataTable settings) throws DeviceException {
		updateConnectionSettings(settings);
		return writeConfigurationImpl(configuration, address, settings);
	}
	
	/**
	 * Same control/transfer dispatch as reading, with the configuration type and data taken from
	 * the configuration's record. SNMP goes to writeConfigurationSNMPFromServer with the matching
	 * server; Telnet and SSH need a writing script and a non-null ConfigWriterTransfer from the
	 * protocol hook. Both hooks return null in this class, so a script-based write reaches the
	 * final exception unless an override supplies a transfer.
	 */
	protected DataTable writeConfigurationImpl(DataTable configuration, String address, DataTable settings) throws DeviceException {
		DataRecord settingsRec = settings.rec();
		DataRecord configRec = configuration.rec();
		
		String control = settingsRec.getString(VF_CONTROL_PROTOCOL);
		String transfer = settingsRec.getString(VF_TRANSFER_PROTOCOL);
		String configurationType = configRec.getString("configurationType");
		
		if (control.equals(CONTROL_PROTOCOL_SNMP)) {		
				if (transfer.equals(TRANSFER_PROTOCOL_FTP)) {
					return writeConfigurationSNMPFromServer(getCcm().getFTPServer(), transfer, configurationType, configRec.getData("configuration"), CCMContext.FOFT_RESTORE_CONFIGURATION);
				}
				
				if (transfer.equals(TRANSFER_PROTOCOL_SCP)) {
					return writeConfigurationSNMPFromServer(getCcm().getSSHServer(), transfer, configurationType, configRec.getData("configuration"), CCMContext.FOFT_RESTORE_CONFIGURATION);
				}
				
				if (transfer.equals(TRANSFER_PROTOCOL_TFTP)) {
					return writeConfigurationSNMPFromServer(getCcm().getTFTPServer(), transfer, configurationType, configRec.getData("configuration"), CCMContext.FOFT_RESTORE_CONFIGURATION);
				}
		} else {
			DataTable writeScript = ccm.findWritingScript(getTypeName(), control, transfer);
			if (writeScript != null) {
				DataTable variables = settingsRec.getDataTable("ccmScriptVariables");
				DataRecord rec = variables.addRecord();
				rec.setValue("scriptTableVariableName", "configurationType");
				rec.setValue("scriptTableVariableValue", configurationType);
				
				if (control.equals(CONTROL_PROTOCOL_TELNET)) {
					ConfigWriterTransfer cwt = getWriterTransferTelnet(transfer);
					if (cwt != null) {
						return cwt.execute(telnetPort, connectTimeout, readTimeout, address, writeScript, variables, configRec.getData("configuration"), CCMContext.FOFT_RESTORE_CONFIGURATION);
					}	
				} else if (control.equals(CONTROL_PROTOCOL_SSH)) {
					ConfigWriterTransfer cwt = getWriterTransferSSH(transfer);
					if (cwt != null) {
						return cwt.execute(sshPort, connectTimeout, readTimeout, address, writeScript, variables, configRec.getData("configuration"), CCMContext.FOFT_RESTORE_CONFIGURATION);
					}	
				}
			} else {
				// Only the missing-script case is logged; it still falls through to the exception
				// below.
				Logger.getLogger("ag.device.ip").error("CCM Script not found: " + control + C_PLUS_T + transfer);
			}
		}
		
		throw new DeviceException(Lres.get().getString("ccmWriteOperationOnConfigurationType") + " '" + configurationType + "' " + Lres.get().getString("ccmIsNotSupportedByProtocols") + " " + control + C_PLUS_T + transfer);
	}

	/**
	 * Hook mapping a transfer name to a writer for Telnet; returning null, as here, makes
	 * writeConfigurationImpl report the pair as unsupported.
	 */
	protected ConfigWriterTransfer getWriterTransferTelnet(String transfer) {
		return null;
	}
	
	/**
	 * SSH counterpart of the Telnet hook, with the same null meaning.
	 */
	protected ConfigWriterTransfer getWriterTransferSSH(String transfer) {
		return null;
	}
	
	@Override
	public CCMDeviceDetector getDetector() {
		return new CCMDeviceDetectorGeneric();
	}
	
	/**
	 * Reverse of the FTP read: the address is checked first, a random user is created, the
	 * configuration bytes are stored as config under that user, and the script is expected to make
	 * the device download from the URI. writeConfigurationViaServer then checks COPY_OUTPUT and
	 * deletes the user.
	 */
	protected DataTable writeConfigurationViaFTP(ScriptTableTransport transport, String address, DataTable readScript, DataTable variables, Data configData, TableFormat resultFormat) throws DeviceException {
		FTPServer ftpServer = getCcm().getFTPServer();
		
		String ftpAddress = ftpServer.getLocalAddress();
		if (ftpAddress == null || ftpAddress.length() == 0) {
			throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));
		}
		
		String fileName = "config";
		String userName = ftpServer.createRandomUser();
		String password = ftpServer.getUserPassword(userName);
		String uri = "ftp://" + userName + ":" + password + "@" + ftpAddress + "/" + fileName;
		
		DataRecord rec = variables.addRecord();
		rec.setValue("scriptTableVariableName", V_URI);
		rec.setValue("scriptTableVariableValue", uri);

		try {
			// The file has to be on the server before the script runs, since the device fetches it
			// during the script; an IOException here is wrapped as a DeviceException.
			ftpServer.putFile(fileName, userName, configData.getData());
		} catch(IOException ex) {
			throw new DeviceException(ex);
		}
		
		return writeConfigurationViaServer(transport, address, readScript, variables, resultFormat, ftpServer, fileName, userName, true);
	}
	
	/**
	 * Same steps as the FTP write, with SSH_PASSWORD passed as its own variable because the scp
	 * URI holds no password.
	 */
	protected DataTable writeConfigurationViaSCP(ScriptTableTransport transport, String address, DataTable readScript, DataTable variables, Data configData, TableFormat resultFormat) throws DeviceException {
		SSHServer sshServer = ccm.getSSHServer();
		
		String sshServerAddress = sshServer.getLocalAddress();
		if (sshServerAddress == null || sshServerAddress.length() == 0) {
			throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));
		}

		String fileName = "config";
		String userName = sshServer.createRandomUser();
		String password = sshServer.getUserPassword(userName);
		
		String uri = "scp://" + userName + "@" + sshServerAddress + "/" + fileName;
		
		DataRecord rec = variables.addRecord();
		rec.setValue("scriptTableVariableName", V_URI);
		rec.setValue("scriptTableVariableValue", uri);
		
		rec = variables.addRecord();
		rec.setValue("scriptTableVariableName", V_SSH_PASSWORD);
		rec.setValue("scriptTableVariableValue", password);
		
		try {
			sshServer.putFile(fileName, userName, configData.getData());
		} catch(IOException ex) {
			throw new DeviceException(ex);
		}

		return writeConfigurationViaServer(transport, address, readScript, variables, resultFormat, sshServer, fileName, userName, true);
	}

	/**
	 * Registers the user name tftp through addUser and stores the file under the name addUser
	 * returns, using a random 15-character file name; cleanup removes only that file.
	 */
	protected DataTable writeConfigurationViaTFTP(ScriptTableTransport transport, String address, DataTable readScript, DataTable variables, Data configData, TableFormat resultFormat) throws DeviceException {
		TFTPServer tftpServer = getCcm().getTFTPServer();
		
		String tftpAddress = tftpServer.getLocalAddress();
		if (tftpAddress == null || tftpAddress.length() == 0) {
			throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));
		}
		
		String fileName = RandomStringUtils.random(TFTP_FILE_NAME_MAX_SIZE, true, true);		
		String password = "p";
		String userName = tftpServer.addUser("tftp", password);
		String uri = "tftp://" + tftpAddress + "/" + fileName;
		
		DataRecord rec = variables.addRecord();
		rec.setValue("scriptTableVariableName", V_URI);
		rec.setValue("scriptTableVariableValue", uri);

		try {
			tftpServer.putFile(fileName, userName, configData.getData());
		} catch(IOException ex) {
			throw new DeviceException(ex);
		}
		
		return writeConfigurationViaServer(transport, address, readScript, variables, resultFormat, tftpServer, fileName, userName, false);
	}
	
	/**
	 * Runs the write script and checks its COPY_OUTPUT; the finally block removes the temporary
	 * user or file whether the check passes or throws. The transport's output table is dropped,
	 * and on success a new table of resultFormat built with the true flag is returned.
	 */
	private DataTable writeConfigurationViaServer(ScriptTableTransport transport, String address, DataTable writeScript, DataTable variables, TableFormat resultFormat, AbstractFileServer server, String fileName, String userName, boolean deleteUser) throws DeviceException {
		DataTable commandsOutput;

		try {
			checkCopyOutput(transport.execute(address, writeScript, variables, VFT_COMMANDS_OUTPUT), variables);
		} finally {
			removeTransferred(server, userName, fileName, deleteUser);
		}
		commandsOutput = new DataTable(resultFormat, true);
		return commandsOutput;
	}

	/**
	 * Returns the shared static format itself rather than a new one, so changes a caller makes to
	 * it are seen by every instance.
	 */
	@Override
	public TableFormat getBackupConfigurationTypes() {
		return FIFT_BACKUP_CONFIGURATION_DEFAULT;
	}

	@Override
	public DataTable getRestoreConfigurationTypes() throws DeviceException {
		return null;
	}
	
	@Override
	public DataTable getDefaultConfigurationType() throws DeviceException {
		return new DataTable(CCMContext.FOFT_DEFAULT_CONFIG_TYPE, true);
	}	
	
	@Override
	public TableFormat getSettingsTableFormat() {
		// Builds a new format on each call holding the shared connection-settings field plus the
		// two hidden script-name fields; the control and transfer protocol fields are not added
		// here.
		TableFormat tf = new TableFormat(1, 1);
		tf.addField(FF_SETTINGS_CONNECTION_SETTINGS);
				
		addConfigurationReadWriteScriptsNames(tf);
		return tf;
	}	

	protected void addConfigurationReadWriteScriptsNames(TableFormat tf) {
		/*
		 * Hidden fields holding names of the configuration reading and writing scripts.
		 */
		FieldFormat ff = FieldFormat.create("ccmConfigurationReadingScript", FieldFormat.STRING_FIELD, Lres.get().getString("ccmConfigurationReadingScript"), null, true /* hidden */);
		tf.addField(ff);
		
		ff = FieldFormat.create("ccmConfigurationWritingScript", FieldFormat.STRING_FIELD, Lres.get().getString("ccmConfigurationWritingScript"), null, true /* hidden */);
		tf.addField(ff);
	}

	protected int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Values set through these setters last only until the next updateConnectionSettings call
	 * overwrites them.
	 */
	protected void setConnectTimeout(int _connectTimeout) {
		connectTimeout = _connectTimeout;
	}

	protected int getReadTimeout() {
		return readTimeout;
	}

	protected void setReadTimeout(int _readTimeout) {
		readTimeout = _readTimeout;
	}

	protected int getTelnetPort() {
		return telnetPort;
	}

	protected void setTelnetPort(int _telnetPort) {
		telnetPort = _telnetPort;
	}

	/**
	 * Default SNMP read hooks reject the request with a message naming the configuration type; in
	 * this class SNMP reads always fail.
	 */
	protected DataTable readConfigurationSNMPViaFTP(String configurationType, TableFormat resultFormat) throws DeviceException {
		throw new DeviceException(unsupportedReadOperation(configurationType));
	}	
	
	protected DataTable readConfigurationSNMPViaSCP(String configurationType, TableFormat resultFormat) throws DeviceException {
		throw new DeviceException(unsupportedReadOperation(configurationType));
	}	
	
	protected DataTable readConfigurationSNMPViaTFTP(String configurationType, TableFormat resultFormat) throws DeviceException {
		throw new DeviceException(unsupportedReadOperation(configurationType));
	}	

	private String unsupportedReadOperation(String configurationType) {
		return Lres.get().getString("ccmReadOperationOnConfigurationType") + " '" + configurationType + "' " + Lres.get().getString("ccmIsNotSupportedByThisDevice");
	}

	/**
	 * Default SNMP write hook rejects the request; writeConfigurationImpl still passes it the
	 * server matching the transfer name and the configuration data.
	 */
	protected DataTable writeConfigurationSNMPFromServer(AbstractFileServer server, String transfer, String configurationType, Data configData, TableFormat resultFormat) throws DeviceException {
		throw new DeviceException(Lres.get().getString("ccmWriteOperationOnConfigurationType") + " '" + configurationType + "' " + Lres.get().getString("ccmIsNotSupportedByThisDevice"));
	}	
	
	/**
	 * Copies each parameter record's name and value into the settings' variables table, then runs
	 * the caller's script table over the configured control protocol.
	 */
	@Override
	public DataTable runScriptTable(DataTable parameters, DataTable scriptTable, String deviceAddress, DataTable settings) throws DeviceException {
		
		DataRecord settingsRec = settings.rec();
		DataTable variables = settingsRec.getDataTable("ccmScriptVariables");
		
		appendScriptVariables(variables, parameters);
		
		return runScriptTableImpl(scriptTable, variables, deviceAddress, settings);
	}

	/**
	 * Refreshes connection fields, then runs over Telnet or SSH only, after passing the script
	 * through that protocol's makeScriptFor hook. Any other control protocol, SNMP and none
	 * included, is rejected; results use the FOFT_RUN_SCRIPT format.
	 */
	private DataTable runScriptTableImpl(DataTable scriptTable, DataTable variables, String deviceAddress, DataTable settings) throws DeviceException {

		updateConnectionSettings(settings);
		
		DataRecord settingsRec = settings.rec();
		String control = settingsRec.getString(VF_CONTROL_PROTOCOL);
		
		if (control.equals(CONTROL_PROTOCOL_TELNET)) {
			DataTable script = makeScriptForTelnet(scriptTable);
			return new ScriptTableTelnet(telnetPort, connectTimeout, readTimeout).execute(deviceAddress, script, variables, CCMContext.FOFT_RUN_SCRIPT);
		} else if (control.equals(CONTROL_PROTOCOL_SSH)) {
			DataTable script = makeScriptForSSH(scriptTable);
			return new ScriptTableSSH(sshPort, connectTimeout, readTimeout).execute(deviceAddress, script, variables, CCMContext.FOFT_RUN_SCRIPT);
		}
		
		throw new DeviceException(Lres.get().getString("ccmControlProtocolIsNotSupportedByThisDevice") + " : \'" + control + "\' ");
	}	

	/**
	 * Parses the parameterizer from XML, fills it from the first parameters record to produce one
	 * command string, splits that into a script table and runs it; unlike runScriptTable the
	 * parameters are not copied into the variables table. Parser and syntax errors are wrapped as
	 * DeviceException.
	 */
	@Override
	public DataTable runParameterizer(DataTable parameters, String parameterizer, String deviceAddress, DataTable settings) throws DeviceException {
		updateConnectionSettings(settings);
		
		DataRecord settingsRec = settings.rec();
		DataTable variables = settingsRec.getDataTable("ccmScriptVariables");
		
		String commands;
		
		try {
			Parameterizer par = ParameterizerFactory.fromXML(parameterizer);		
			commands = par.parameterize(parameters.rec());
		} catch (ParameterizerException ex) {
			throw new DeviceException(ex);
		} catch (SyntaxErrorException ex) {
			throw new DeviceException(ex);
		}

		/*
		 * Transform command string to a script table
		 */
		DataTable scriptTable = makeScriptTableFromCmdString(commands);
		
		return runScriptTableImpl(scriptTable, variables, deviceAddress, settings);
	}
	
	/**
	 * For example the text show run, backslash-n, two spaces, backslash-n, exit yields two
	 * records, 'show run' and 'exit', because the blank middle piece is empty after trimming. Each
	 * kept command goes into the scriptTableSend column.
	 */
	@Override
	public DataTable makeScriptTableFromCmdString(String commands) {
		DataTable dt = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		String[] cmdList = commands.split(PARAMETERIZED_SCRIPT_COMMAND_DELIMITER);

		for (String cmd : cmdList) {
			String trimmedCmd = cmd.trim();
			
			// Silently skip empty commands
			if (trimmedCmd.length() > 0) {
				DataRecord rec = dt.addRecord();
				rec.setValue("scriptTableSend", "\'" + trimmedCmd + "\'"); // enclose command in quotes to preserve white spaces
			}
		}
		
		return dt;
	}
	
	/**
	 * Appends after any existing rows, so a parameter with the same name as an existing variable
	 * becomes a second row rather than replacing the first.
	 */
	private void appendScriptVariables(DataTable variables, DataTable parameters) {
		/*
		 * Copy parameters to variables
		 */
		for (DataRecord prec : parameters) {
			DataRecord vrec = variables.addRecord();
			vrec.setValue("scriptTableVariableName", prec.getString("name"));
			vrec.setValue("scriptTableVariableValue", prec.getString("value"));			
		}		
	}

	/**
	 * Protocol-specific script transforms used only by runScriptTableImpl, not by configuration
	 * reads or writes.
	 */
	protected DataTable makeScriptForTelnet(DataTable scriptTable) {
		return scriptTable; // used unchanged
	}

	protected DataTable makeScriptForSSH(DataTable scriptTable) {
		return scriptTable; // used unchanged
	}

}

/*
 * Exposes HTTP monitoring as a device service with one readable variable, "http", and one callable
 * function, httpExecuteRequest. Reading the variable goes through connect, which runs a cached
 * HttpMonitor built from the service's settings variable and stores the result in reply;
 * hasConnection and getError then report on that stored reply. The function instead merges its
 * caller's settings into the stored ones and runs a fresh monitor, so it never touches the cache
 * or reply. Changing an access setting drops the cached monitor so the next read rebuilds it.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.ServiceFunction;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.ServiceWithStatus;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HttpService extends ServiceWithStatus
{
	
	protected static final String LOG = "ag.device.http";
	
	public static final String F_HTTP_EXECUTE_REQUEST = "httpExecuteRequest";
	
	/**
	 * Result of the last connect, read by hasConnection, getError and readVariableValue; it stays
	 * null until a connect succeeds in producing a result.
	 */
	private HttpMonitoringResult reply;
	/**
	 * Built once in the constructor; it is the single source for which functions are listed and
	 * can be run.
	 */
	private Map<String, ServiceFunction> functionsByName;
	/**
	 * Built lazily by getMonitor and cleared by accessSettingUpdated.
	 */
	private HttpMonitor monitor;
	
	public HttpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition, boolean isAlone)
	{
		super(aDeviceContext, aServiceDefinition, isAlone);
		// The map must be filled here, because the function listing and dispatch read it without
		// checking for null.
		initializeFunctions();
	}
	
	public static final TableFormat FIFT_HTTP_EXECUTE_REQUEST = HttpServiceDefinition.getHTTPExecuteRequestInputTable();
	
	protected void initializeFunctions()
	{
		functionsByName = new HashMap<String, ServiceFunction>();
		
		functionsByName.put(F_HTTP_EXECUTE_REQUEST, new ServiceFunction()
		{
			@Override
			public FunctionDefinition getFunctionDefinition()
			{
				return new FunctionDefinition(F_HTTP_EXECUTE_REQUEST, FIFT_HTTP_EXECUTE_REQUEST, HttpMonitoringResult.VFT_HTTP_RESULT,
						Lres.get().getString("httpExecuteRequest"));
			}
			
			@Override
			public DataTable execute(DataTable dt) throws DeviceException
			{
				return executeRequest(dt);
			}
		});
	}
	
	protected DataTable executeRequest(DataTable settings) throws DeviceException
	{
		String address = getAddress();
		
		DataRecord reqSettings = settings.rec();
		
		try
		{
			DataRecord connectionProperties = getDeviceContext().getVariable(getServiceVariableName(),
					getDeviceContext().getContextManager().getCallerController()).rec();
			
			// Fields from the request's first record overwrite the matching fields of the stored
			// settings record, so a caller can override, for example, the url or method for this
			// one call only.
			DataTableReplication.copyRecord(reqSettings, connectionProperties);
			
			// A monitor of its own: the cached one holds the settings, not this request's
			HttpMonitoringResult response = HttpMonitor.create(address, connectionProperties).execute();
			
			return response.asDataTable();
		}
		catch (ContextException ex)
		{
			throw new DeviceException(ex.getMessage(), ex);
		}
		
	}
	
	@Override
	public void accessSettingUpdated(String name)
	{
		super.accessSettingUpdated(name);
		monitor = null;
	}
	
	/**
	 * Only the first call's address and properties are used; later calls return the same monitor
	 * until accessSettingUpdated clears it.
	 */
	public HttpMonitor getMonitor(String address, DataRecord connectionProperties)
	{
		if (monitor == null)
		{
			monitor = HttpMonitor.create(address, connectionProperties);
		}
		
		return monitor;
	}
	
	public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assetDefinitions) throws ContextException, DeviceException,
			DisconnectionException
	{
		return readFunctionDefinitions();
	}
	
	public List<FunctionDefinition> readFunctionDefinitions()
	{
		// A disabled service lists no functions, and with no definitions offered, nothing can be
		// invoked through it.
		if (!isEnabled())
		{
			return Collections.emptyList();
		}
		
		List<FunctionDefinition> defs = new LinkedList<FunctionDefinition>();
		
		for (ServiceFunction eachFunction : functionsByName.values())
		{
			defs.add(eachFunction.getFunctionDefinition());
		}
		
		return defs;
	}
	
	public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws DeviceException
	{
		// Looks up the handler by the definition's name in the same map that
		// readFunctionDefinitions lists from.
		return functionsByName.get(aFunctionDefinition.getName()).execute(parametersDataTable);
	}
	
	public boolean canExecuteFunction(FunctionDefinition aFunctionDefinition)
	{
		return functionsByName.get(aFunctionDefinition.getName()) != null;
	}
	
	public void innerStartSynchronization()
	{
	}
	
	public void innerFinishSynchronization()
	{
	}
	
	public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
	{
		if (!isEnabled())
		{
			return Collections.emptyList();
		}
		// The variable is named "http" to match the name readVariableValue checks for, and it uses
		// the same result format as the function's output.
		VariableDefinition vd = new VariableDefinition("http", HttpMonitoringResult.VFT_HTTP_RESULT, true, false, Lres.get().getString("httpServer"),
				"remote");
		vd.setHelpId("ls_drivers_http");
		return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
	}
	
	public void connect() throws DeviceException
	{
		try
		{
			DataTable settings = getConnectionPropertiesTable();
			// The raw settings table is passed through HttpDiscoverableService, and the monitor is
			// built from the connection properties it returns.
			HttpDiscoverableService service = new HttpDiscoverableService(settings);
			
			String address = getAddress();
			DataRecord connectionProperties = service.getConnectionProperties().rec();
			
			// Uses the cached monitor, so settings changed without a call to accessSettingUpdated
			// are not picked up here.
			reply = getMonitor(address, connectionProperties).execute();
		}
		catch (ContextException ex)
		{
			throw new DeviceException(ex.getMessage(), ex);
		}
	}
	
	public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
	{
		if (!isEnabled())
		{
			return null;
		}
		if (!vd.getName().equals("http"))
		{
			return null;
		}
		
		status.startOperation("Reading value of " + vd.getName());
		
		try
		{
			try
			{
				// A failure while connecting is rewrapped as a DisconnectionException, so the
				// catch below handles it together with an unsuccessful reply.
				connect();
			}
			catch (DeviceException ex)
			{
				throw new DisconnectionException(Cres.get().getString("disconnected") + ": " + ex.getMessage(), ex);
			}
			
			if (!hasConnection())
			{
				throw new DisconnectionException(Cres.get().getString("disconnected"));
			}
		}
		catch (DisconnectionException ex)
		{
			String message = MessageFormat.format(Lres.get().getString("unableToReadVariableValue"), vd.toString()) + ": "
					+ Lres.get().getString("errorEstablishingConnection") + ": " + ex.getMessage();
			// Once the failure has been handled, the method goes on to build its return value from
			// reply, which may still hold a result from before.
			handleException(message, ex);
		}
		
		// With no reply at all, an error result stands in for it, so the caller always receives a
		// table in the result format.
		DataTable dt = (reply == null ? new HttpMonitoringResult(Lres.get().getString("httpErrorUnableToConnect"), null) : reply).asDataTable();
		// A failed request is both reported to the status and returned, so its error text also
		// appears in the value.
		if (!dt.rec().getBoolean("successful"))
		{
			String message = dt.rec().getString("error");
			status.reportError(message);
		}
		
		return dt;
	}
	
	public String getEnabledFieldName()
	{
		return "enabled";
	}
	
	public String getServiceVariableName()
	{
		return ((HttpServiceDefinition)definition).getSettingsVariableName();
	}
	
	protected String getLog()
	{
		return LOG;
	}
	
	public boolean hasConnection()
	{
		// Counts as connected only when the last request produced a result and that result reports
		// success.
		return reply != null && reply.isSuccess();
	}
	
	private DataTable getConnectionPropertiesTable() throws ContextException
	{
		return getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController());
	}
	
	public String getError()
	{
		return reply == null ? "Reply is null" : reply.getError();
	}
}

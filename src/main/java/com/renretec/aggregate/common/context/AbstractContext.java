/*
 * Implements the machinery that every context in the tree shares. A static block builds the
 * formats and definitions that all contexts get, and setup attaches a context to its manager and
 * installs them. The read, write, call and fire paths then work from per-context maps of
 * definitions and runtime data. Children live in a list guarded by its own monitor, with a name
 * index kept in step. Each definition map is guarded by its own monitor, while runtime data sits
 * in concurrent maps. Reflective accessor lookups are cached per class in ACCESSORS, so each name
 * is searched once.
 */
package com.renretec.aggregate.common.context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.validator.ValidationException;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.FireEventRequestController;
import com.renretec.aggregate.common.security.PermissionChecker;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.util.Util;

/**
 * Base of all contexts. It keeps the tree (parent, children in insertion or sorted order), the
 * variable, function and event definitions with their runtime data, the action definitions (by
 * name, listed in the hidden variable "actions"), and implements:
 * <ul>
 * <li>reading a variable: permission check, then the definition's VariableGetter, else a public
 * <code>DataTable getV&lt;name&gt;(VariableDefinition, CallerController, RequestController)</code>
 * method of the context class, else the getVariableImpl hook (whose base is the default getter);
 * the value is then brought to the definition's format;</li>
 * <li>writing a variable: permission check, conversion to the format and validation, then the
 * definition's VariableSetter, else a public <code>void setV&lt;name&gt;(VariableDefinition,
 * CallerController, RequestController, DataTable)</code> method, else the setVariableImpl hook (whose
 * base is the default setter); then the variableUpdated hook and the "updated" event;</li>
 * <li>calling a function: permission check, the definition's FunctionImplementation, else a public
 * <code>DataTable callF&lt;name&gt;(FunctionDefinition, CallerController, RequestController,
 * DataTable)</code> method; a non-concurrent function runs under its execution lock;</li>
 * <li>firing an event: the event is built, stored through the postEvent hook and delivered to the
 * listeners whose caller may see it, in the manager's event thread unless the definition is
 * synchronous.</li>
 * </ul>
 * Accessor methods are found by name (the entity name verbatim after the prefix) and number of
 * parameters. Calls made with a null caller, or a caller whose permission checking is disabled, are
 * not checked.
 */
public abstract class AbstractContext<C extends Context> implements Context<C>
{
	/**
	 * Splits nested groups: isInGroup treats "a|b" as lying inside group "a".
	 */
	static final String GROUP_SEPARATOR = "|";
	
	/**
	 * The entity name is appended verbatim to these prefixes. For example, variable "variables" is
	 * read by getVvariables and function "copy" is called through callFcopy.
	 */
	private static final String GETTER_PREFIX = "getV";
	private static final String SETTER_PREFIX = "setV";
	private static final String FUNCTION_PREFIX = "callF";
	
	static final String E_INFO = "info";
	static final String E_UPDATED = "updated";
	static final String E_DESTROYED = "destroyed";
	static final String E_CHANGE = "change";
	static final String E_VARIABLE_STATUS_CHANGED = "variableStatusChanged";
	
	static final String EF_UPDATED_VARIABLE = "variable";
	static final String EF_UPDATED_VALUE = "value";
	
	private static final String V_VARIABLES = "variables";
	private static final String V_FUNCTIONS = "functions";
	private static final String V_EVENTS = "events";
	private static final String V_ACTIONS = "actions";
	private static final String V_VARIABLE_STATUSES = "variableStatuses";
	
	private static final String F_COPY = "copy";
	private static final String F_GET_COPY_DATA = "getCopyData";
	private static final String F_COPY_TO_CHILDREN = "copyToChildren";
	
	/**
	 * Keys looked up in the caller's property map. Their presence alone suppresses the event,
	 * whatever value they map to.
	 */
	private static final String CALLER_NO_UPDATE_EVENTS = "no_update_events";
	private static final String CALLER_NO_CHANGE_EVENTS = "no_change_events";
	
	/**
	 * Status change events of contexts whose status is enabled without a period are kept a week.
	 */
	private static final long DEFAULT_STATUS_EVENT_EXPIRATION_PERIOD = 7L * 24 * 60 * 60 * 1000;
	
	/**
	 * Used both to encode formats into definition records and to decode them back. Both directions
	 * must use the same settings for a record to give back the same format.
	 */
	private static final ClassicEncodingSettings FORMAT_ENCODING = new ClassicEncodingSettings(false);
	
	public static final TableFormat VARIABLE_DEFINITION_FORMAT = new TableFormat();
	public static final TableFormat FUNCTION_DEFINITION_FORMAT = new TableFormat();
	public static final TableFormat EVENT_DEFINITION_FORMAT = new TableFormat();
	public static final TableFormat ACTION_DEF_FORMAT = new TableFormat();
	
	/**
	 * Input of "getCopyData": the variable group to copy (null for all) and the paths of the
	 * contexts the data is meant for.
	 */
	public static final TableFormat FIFT_GET_COPY_DATA = new TableFormat(1, 1);
	public static final TableFormat FIFT_GET_COPY_DATA_RECIPIENTS = new TableFormat();
	
	/**
	 * Output of "getCopyData" and input of "copy" and "copyToChildren": one record per variable,
	 * copied when "replicate" is set.
	 */
	private static final TableFormat FOFT_GET_COPY_DATA = new TableFormat();
	
	/**
	 * Output of "copy": one record per variable offered for copying.
	 */
	public static final TableFormat REPLICATE_OUTPUT_FORMAT = new TableFormat();
	
	private static final TableFormat FOFT_COPY_TO_CHILDREN = new TableFormat();
	
	private static final TableFormat EFT_INFO = new TableFormat(1, 1);
	private static final TableFormat EFT_UPDATED = new TableFormat(1, 1);
	private static final TableFormat EFT_CHANGE = new TableFormat(1, 1);
	private static final TableFormat EFT_VARIABLE_STATUS_CHANGED = new TableFormat(1, 1);
	private static final TableFormat VFT_VARIABLE_STATUSES = new TableFormat();
	
	private static final VariableDefinition VD_VARIABLES;
	private static final VariableDefinition VD_FUNCTIONS;
	private static final VariableDefinition VD_EVENTS;
	private static final VariableDefinition VD_ACTIONS;
	
	private static final FunctionDefinition FD_COPY;
	private static final FunctionDefinition FD_GET_COPY_DATA;
	private static final FunctionDefinition FD_COPY_TO_CHILDREN;
	
	private static final EventDefinition ED_INFO;
	private static final EventDefinition ED_UPDATED;
	private static final EventDefinition ED_DESTROYED;
	
	/**
	 * "change" event of variables that keep a history of values; contexts add a copy of it (see
	 * getChangeEventDefinition).
	 */
	public static final EventDefinition ED_CHANGE;
	
	/**
	 * Maps each context class to a map from accessor key (method name, "/", parameter count) to
	 * the Method found or NO_ACCESSOR. Both hits and misses are therefore cached.
	 */
	private static final Map<Class<?>, Map<String, Object>> ACCESSORS = new ConcurrentHashMap<Class<?>, Map<String, Object>>();
	
	/**
	 * Marker stored for a failed lookup, since ConcurrentHashMap cannot hold null values.
	 */
	private static final Object NO_ACCESSOR = new Object();
	
	/**
	 * Set while a task of executeTasks runs in the executor, so nested task lists run inline
	 * instead of waiting for threads of the same pool.
	 */
	private static final ThreadLocal<Boolean> IN_CONCURRENT_TASK = new ThreadLocal<Boolean>();
	
	/**
	 * Order matters here: each table must be filled before the definitions built from it further
	 * down. The field order also fixes the positions used by the record builders that add values
	 * one after another, such as callFgetCopyData and copyTo.
	 */
	static
	{
		VARIABLE_DEFINITION_FORMAT.addField("<name><S>");
		VARIABLE_DEFINITION_FORMAT.addField("<format><S><F=N>");
		VARIABLE_DEFINITION_FORMAT.addField("<description><S><F=N>");
		VARIABLE_DEFINITION_FORMAT.addField("<readable><B>");
		VARIABLE_DEFINITION_FORMAT.addField("<writable><B>");
		VARIABLE_DEFINITION_FORMAT.addField("<help><S><F=N>");
		VARIABLE_DEFINITION_FORMAT.addField("<group><S><F=N>");
		VARIABLE_DEFINITION_FORMAT.addField("<icon><S><F=N>");
		VARIABLE_DEFINITION_FORMAT.addField("<helpId><S><F=N>");
		VARIABLE_DEFINITION_FORMAT.addField("<hidden><B>");
		
		FUNCTION_DEFINITION_FORMAT.addField("<name><S>");
		FUNCTION_DEFINITION_FORMAT.addField("<inputFormat><S><F=N>");
		FUNCTION_DEFINITION_FORMAT.addField("<outputFormat><S><F=N>");
		FUNCTION_DEFINITION_FORMAT.addField("<description><S><F=N>");
		FUNCTION_DEFINITION_FORMAT.addField("<help><S><F=N>");
		FUNCTION_DEFINITION_FORMAT.addField("<group><S><F=N>");
		FUNCTION_DEFINITION_FORMAT.addField("<icon><S><F=N>");
		FUNCTION_DEFINITION_FORMAT.addField("<concurrent><B>");
		FUNCTION_DEFINITION_FORMAT.addField("<hidden><B>");
		
		EVENT_DEFINITION_FORMAT.addField("<name><S>");
		EVENT_DEFINITION_FORMAT.addField("<format><S><F=N>");
		EVENT_DEFINITION_FORMAT.addField("<description><S><F=N>");
		EVENT_DEFINITION_FORMAT.addField("<help><S><F=N>");
		EVENT_DEFINITION_FORMAT.addField("<level><I>");
		EVENT_DEFINITION_FORMAT.addField("<group><S><F=N>");
		EVENT_DEFINITION_FORMAT.addField("<icon><S><F=N>");
		EVENT_DEFINITION_FORMAT.addField("<hidden><B>");
		
		ACTION_DEF_FORMAT.addField("<name><S>");
		ACTION_DEF_FORMAT.addField("<description><S><F=N>");
		ACTION_DEF_FORMAT.addField("<help><S><F=N>");
		ACTION_DEF_FORMAT.addField("<group><S><F=N>");
		ACTION_DEF_FORMAT.addField("<icon><S><F=N>");
		ACTION_DEF_FORMAT.addField("<default><B>");
		ACTION_DEF_FORMAT.addField("<hidden><B>");
		ACTION_DEF_FORMAT.addField("<enabled><B><A=1>");
		
		FIFT_GET_COPY_DATA_RECIPIENTS.addField("<recipient><S>");
		
		FIFT_GET_COPY_DATA.addField("<group><S><F=N>");
		FIFT_GET_COPY_DATA.addField("<recipients><T><F=N>");
		
		// The field order (name, description, replicate, value) is relied on by callFgetCopyData,
		// which adds values by position.
		FOFT_GET_COPY_DATA.addField("<name><S><F=RH>");
		FOFT_GET_COPY_DATA.addField("<description><S><F=R><D=" + Cres.get().getString("property") + ">");
		FOFT_GET_COPY_DATA.addField("<replicate><B><D=" + Cres.get().getString("replicate") + ">");
		FOFT_GET_COPY_DATA.addField("<value><T><F=N><D=" + Cres.get().getString("value") + ">");
		
		REPLICATE_OUTPUT_FORMAT.addField("<variable><S><F=H>");
		REPLICATE_OUTPUT_FORMAT.addField("<description><S><F=N><D=" + Cres.get().getString("property") + ">");
		REPLICATE_OUTPUT_FORMAT.addField("<successful><B><D=" + Cres.get().getString("successful") + ">");
		REPLICATE_OUTPUT_FORMAT.addField("<errors><S><F=N><D=" + Cres.get().getString("errors") + ">");
		
		// The field order (context, variable, successful, errors) matches the positional adds in
		// copyTo.
		FOFT_COPY_TO_CHILDREN.addField("<context><S><D=" + Cres.get().getString("context") + ">");
		FOFT_COPY_TO_CHILDREN.addField("<variable><S><F=N><D=" + Cres.get().getString("property") + ">");
		FOFT_COPY_TO_CHILDREN.addField("<successful><B><D=" + Cres.get().getString("successful") + ">");
		FOFT_COPY_TO_CHILDREN.addField("<errors><S><F=N><D=" + Cres.get().getString("errors") + ">");
		
		EFT_INFO.addField("<info><S><F=N><D=" + Cres.get().getString("message") + ">");
		
		EFT_UPDATED.addField("<" + EF_UPDATED_VARIABLE + "><S><D=" + Cres.get().getString("variable") + ">");
		EFT_UPDATED.addField("<" + EF_UPDATED_VALUE + "><T><F=N><D=" + Cres.get().getString("value") + ">");
		EFT_UPDATED.addField("<user><S><F=N><D=" + Cres.get().getString("user") + ">");
		
		EFT_CHANGE.addField("<variable><S><D=" + Cres.get().getString("variable") + ">");
		EFT_CHANGE.addField("<value><T><F=N><D=" + Cres.get().getString("value") + ">");
		EFT_CHANGE.addField("<data><S><F=NH>");
		
		EFT_VARIABLE_STATUS_CHANGED.addField("<name><S>");
		EFT_VARIABLE_STATUS_CHANGED.addField("<status><S><F=N>");
		EFT_VARIABLE_STATUS_CHANGED.addField("<comment><S><F=N>");
		
		VFT_VARIABLE_STATUSES.addField("<name><S>");
		VFT_VARIABLE_STATUSES.addField("<status><S><F=N>");
		VFT_VARIABLE_STATUSES.addField("<comment><S><F=N>");
		
		// Readable but not writable, and never persisted. Its value is computed on each read by
		// the getVvariables accessor, so nothing is stored for it; the same holds for the next
		// three.
		VD_VARIABLES = new VariableDefinition(V_VARIABLES, VARIABLE_DEFINITION_FORMAT, true, false);
		VD_VARIABLES.setHidden(true);
		VD_VARIABLES.setPersistent(false);
		
		VD_FUNCTIONS = new VariableDefinition(V_FUNCTIONS, FUNCTION_DEFINITION_FORMAT, true, false);
		VD_FUNCTIONS.setHidden(true);
		VD_FUNCTIONS.setPersistent(false);
		
		VD_EVENTS = new VariableDefinition(V_EVENTS, EVENT_DEFINITION_FORMAT, true, false);
		VD_EVENTS.setHidden(true);
		VD_EVENTS.setPersistent(false);
		
		VD_ACTIONS = new VariableDefinition(V_ACTIONS, ACTION_DEF_FORMAT, true, false);
		VD_ACTIONS.setHidden(true);
		VD_ACTIONS.setPersistent(false);
		
		// copy takes the table that getCopyData returns, so the output of one call can be edited
		// and passed straight to the other.
		FD_COPY = new FunctionDefinition(F_COPY, FOFT_GET_COPY_DATA, REPLICATE_OUTPUT_FORMAT);
		FD_COPY.setHidden(true);
		
		FD_GET_COPY_DATA = new FunctionDefinition(F_GET_COPY_DATA, FIFT_GET_COPY_DATA, FOFT_GET_COPY_DATA);
		FD_GET_COPY_DATA.setHidden(true);
		// Only getCopyData is concurrent, because it only reads. copy and copyToChildren write
		// variables and run under their function's execution lock.
		FD_GET_COPY_DATA.setConcurrent(true);
		
		FD_COPY_TO_CHILDREN = new FunctionDefinition(F_COPY_TO_CHILDREN, FOFT_GET_COPY_DATA, FOFT_COPY_TO_CHILDREN);
		FD_COPY_TO_CHILDREN.setHidden(true);
		
		ED_INFO = new EventDefinition(E_INFO, EFT_INFO, Cres.get().getString("message"));
		
		ED_UPDATED = new EventDefinition(E_UPDATED, EFT_UPDATED);
		ED_UPDATED.setHidden(true);
		// With a period of 0, fireEvent sets no expiration time, so the base postEvent never keeps
		// these events.
		ED_UPDATED.setExpirationPeriod(0);
		
		ED_DESTROYED = new EventDefinition(E_DESTROYED, TableFormat.EMPTY_FORMAT);
		ED_DESTROYED.setHidden(true);
		ED_DESTROYED.setExpirationPeriod(0);
		
		ED_CHANGE = new EventDefinition(E_CHANGE, EFT_CHANGE);
		ED_CHANGE.setHidden(true);
		ED_CHANGE.setExpirationPeriod(0);
	}
	
	private String name;
	
	private String description;
	
	private String type;
	
	private String iconId;
	
	private String group;
	
	private Integer index;
	
	/**
	 * Volatile, so getPath and getRoot on other threads see a reparenting. It is written directly
	 * by addChild and removeChild of the parent.
	 */
	private volatile C parent;
	
	/**
	 * Display order of the children. The list is also the monitor guarding both child collections,
	 * which must always change together.
	 */
	private final List<C> children = new ArrayList<C>();
	
	/**
	 * Name index into children. addChild rejects a duplicate name, so each name maps to exactly
	 * one child.
	 */
	private final Map<String, C> childrenByName = new HashMap<String, C>();
	
	private volatile ContextManager contextManager;
	
	private volatile Permissions permissions;
	
	private volatile Permissions childrenViewPermissions;
	
	private volatile PermissionChecker permissionChecker;
	
	/**
	 * Insertion-ordered, so definition listings keep the order in which definitions were added.
	 * Guarded by synchronizing on the map itself.
	 */
	private final Map<String, VariableDefinition> variableDefinitions = new LinkedHashMap<String, VariableDefinition>();
	/**
	 * Runtime data per variable: the read/write lock and the get and set bookkeeping. It is a
	 * concurrent map, read without the definitions monitor.
	 */
	private final Map<String, VariableData> variableData = new ConcurrentHashMap<String, VariableData>();
	
	private final Map<String, FunctionDefinition> functionDefinitions = new LinkedHashMap<String, FunctionDefinition>();
	private final Map<String, FunctionData> functionData = new ConcurrentHashMap<String, FunctionData>();
	
	/**
	 * Definition, listeners and history of each event, all in one EventData keyed by event name.
	 * Guarded by its own monitor.
	 */
	private final Map<String, EventData> events = new LinkedHashMap<String, EventData>();
	
	private final Map<String, ActionDefinition> actionDefinitions = new LinkedHashMap<String, ActionDefinition>();
	
	/**
	 * Values kept by the base default setter.
	 */
	private final Map<String, DataTable> values = new ConcurrentHashMap<String, DataTable>();
	
	/**
	 * Bean forms of variable values (see getVariableObject), dropped when the value is written.
	 */
	private final Map<String, Object> valueObjects = new ConcurrentHashMap<String, Object>();
	
	private volatile ContextStatus status;
	
	/**
	 * Null until enableVariableStatuses runs. statusesOrFail relies on this to tell whether
	 * statuses are enabled.
	 */
	private volatile Map<String, VariableStatus> variableStatuses;
	
	/**
	 * Set at the end of setup. infoChanged and addChild use it to tell a context that is fully set
	 * up from one still being built.
	 */
	private volatile boolean setupComplete;
	
	private volatile boolean started;
	
	/**
	 * Cleared by destroy and read through isFireUpdateEvents.
	 */
	private volatile boolean fireUpdateEvents = true;
	
	private volatile boolean childrenSortingEnabled;
	
	private volatile boolean childrenConcurrencyEnabled;
	
	public AbstractContext(String name)
	{
		this.name = name;
	}
	
	// Setup and lifecycle
	
	/**
	 * Attaches the context to a manager and sets it up: setupPermissions, setupMyself (the
	 * definitions), the manager's contextAdded, then setupChildren. A failing step is thrown as
	 * ContextRuntimeException.
	 */
	public void setup(ContextManager contextManager)
	{
		// Set first, so the setup hooks and contextAdded already see the manager.
		this.contextManager = contextManager;
		
		try
		{
			setupPermissions();
			
			setupMyself();
			
			// A null manager is allowed: the context is then set up standalone and registered
			// nowhere.
			if (contextManager != null)
			{
				contextManager.contextAdded(this);
			}
			
			// Children are set up only after the manager knows this context, so the manager learns
			// of a parent before its children.
			setupChildren();
			
			// Stays false when a step throws, so a later addChild under a manager sets the context
			// up again.
			setupComplete = true;
		}
		catch (ContextException ex)
		{
			// The checked exception is wrapped because setup is also called from addChild, which
			// declares no checked exceptions.
			throw new ContextRuntimeException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Hook setting the permissions of the context; by default it requires none.
	 */
	public void setupPermissions()
	{
	}
	
	/**
	 * Adds the definitions every context has: variables "variables", "functions", "events" and "actions",
	 * functions "copy", "getCopyData" and "copyToChildren", events "info", "updated", "destroyed"
	 * and "change". Subclasses add their own after calling this.
	 */
	public void setupMyself() throws ContextException
	{
		// Replacing a definition keeps the existing runtime data, because addVariableDefinition
		// only creates it when missing. Running setup again therefore does not reset locks.
		addVariableDefinition(VD_VARIABLES);
		addVariableDefinition(VD_FUNCTIONS);
		addVariableDefinition(VD_EVENTS);
		addVariableDefinition(VD_ACTIONS);
		
		addFunctionDefinition(FD_COPY);
		addFunctionDefinition(FD_GET_COPY_DATA);
		addFunctionDefinition(FD_COPY_TO_CHILDREN);
		
		addEventDefinition(ED_INFO);
		addEventDefinition(ED_UPDATED);
		addEventDefinition(ED_DESTROYED);
		// Goes through the hook, so a subclass can give the change event a different definition.
		addEventDefinition(getChangeEventDefinition());
	}
	
	/**
	 * Sets up the children added before the context had a manager. Subclasses create their own
	 * children after calling this.
	 */
	public void setupChildren() throws ContextException
	{
		for (C child : getChildren())
		{
			// Skips children already set up with this manager, so a child that addChild has
			// already set up is not set up twice.
			if (child instanceof AbstractContext && ((AbstractContext) child).getContextManager() != contextManager)
			{
				((AbstractContext) child).setup(contextManager);
			}
		}
	}
	
	public boolean isSetupComplete()
	{
		return setupComplete;
	}
	
	/**
	 * False once the context is being destroyed: no more update notifications are wanted from it.
	 */
	public boolean isFireUpdateEvents()
	{
		return fireUpdateEvents;
	}
	
	/**
	 * Starts the context, then its children.
	 */
	@Override
	public void start()
	{
		// Returning early keeps a second start from starting the children again.
		if (started)
		{
			return;
		}
		
		// The flag is set before the children start, so a child that calls back sees its parent as
		// started.
		started = true;
		
		for (C child : getChildren())
		{
			child.start();
		}
	}
	
	/**
	 * Stops the children, then the context.
	 */
	@Override
	public void stop()
	{
		// Children stop before the flag is cleared, the reverse of start's order.
		for (C child : getChildren())
		{
			child.stop();
		}
		
		started = false;
	}
	
	@Override
	public boolean isStarted()
	{
		return started;
	}
	
	/**
	 * Destroys the children, tells the listeners ("destroyed") and detaches the context from its
	 * parent. A real destroy (not a move) stops a started context first.
	 */
	@Override
	public void destroy(boolean moving)
	{
		// A move keeps a started context running, since it is added back under its new parent.
		if (!moving && started)
		{
			stop();
		}
		
		// Children go first, so each child fires its destroyed event and detaches before its
		// parent fires its own.
		for (C child : getChildren())
		{
			child.destroy(moving);
		}
		
		// Guarded because a context that was never set up has no destroyed definition, and
		// definitionToFire would throw for it.
		if (getEventDefinition(E_DESTROYED) != null)
		{
			fireEvent(E_DESTROYED);
		}
		
		fireUpdateEvents = false;
		
		// Read once into a local, because the volatile parent field may be cleared by removeChild
		// during the call.
		C currentParent = parent;
		
		if (currentParent != null)
		{
			currentParent.removeChild(this);
		}
	}
	
	/**
	 * Destroys a child, which detaches it from this context.
	 */
	public void destroyChild(C child, boolean moving)
	{
		child.destroy(moving);
		
		// Removes the child only if it still names this context as parent after destroy. An
		// AbstractContext child has normally detached itself inside destroy already, which makes
		// this a no-op.
		if (child.getParent() == this)
		{
			removeChild(child);
		}
	}
	
	@Override
	public void accept(ContextVisitor visitor) throws ContextException
	{
		// Pre-order walk: the visitor sees a parent before its children, over a snapshot of the
		// children list. An exception from the visitor stops the walk.
		visitor.visit(this);
		
		for (C child : getChildren())
		{
			child.accept(visitor);
		}
	}
	
	// Identity
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public String getPath()
	{
		// Built recursively from the root on each call, so a rename or move shows at once. A
		// root's path is its bare name.
		C currentParent = parent;
		
		if (currentParent == null)
		{
			return name;
		}
		
		return ContextUtils.createName(currentParent.getPath(), name);
	}
	
	@Override
	public String getRemotePath()
	{
		return getPath();
	}
	
	@Override
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Tells the manager (contextInfoChanged) once the context is set up.
	 */
	public void setDescription(String description)
	{
		// Only a real change notifies the manager; setting the same text again does nothing.
		boolean changed = !Util.equals(this.description, description);
		
		this.description = description;
		
		if (changed)
		{
			infoChanged();
		}
	}
	
	@Override
	public String getIconId()
	{
		return iconId;
	}
	
	protected void setIconId(String iconId)
	{
		boolean changed = !Util.equals(this.iconId, iconId);
		
		this.iconId = iconId;
		
		if (changed)
		{
			infoChanged();
		}
	}
	
	private void infoChanged()
	{
		ContextManager cm = contextManager;
		
		// Changes made while the context is being set up are not reported, since the manager only
		// hears about the context through contextAdded.
		if (setupComplete && cm != null)
		{
			cm.contextInfoChanged(this);
		}
	}
	
	/**
	 * The type set with setType, else the one of the context class (ContextUtils.getTypeForClass).
	 */
	@Override
	public String getType()
	{
		return type != null ? type : ContextUtils.getTypeForClass(getClass());
	}
	
	protected void setType(String type)
	{
		this.type = type;
	}
	
	/**
	 * Group of the context among its siblings (for example "default").
	 */
	public void setGroup(String group)
	{
		this.group = group;
	}
	
	/**
	 * Position among siblings: a higher index comes first (null counts as 0).
	 */
	public Integer getIndex()
	{
		return index;
	}
	
	public void setIndex(Integer index)
	{
		this.index = index;
	}
	
	@Override
	public boolean isDistributed()
	{
		return false;
	}
	
	@Override
	public boolean isProxy()
	{
		return false;
	}
	
	/**
	 * True for a context whose visible children are contexts it maps from elsewhere in the tree.
	 */
	public boolean isMapped()
	{
		return false;
	}
	
	@Override
	public ContextManager getContextManager()
	{
		return contextManager;
	}
	
	/**
	 * Orders siblings: higher index first, then by name.
	 */
	@Override
	public int compareTo(Context other)
	{
		// For example, index 5 sorts before index 2 (the method returns -1), and two contexts with
		// equal index compare by name, so "a" comes before "b". String.valueOf keeps a null name
		// from throwing.
		int ownIndex = index != null ? index : 0;
		// A Context that is not an AbstractContext counts as index 0.
		int otherIndex = other instanceof AbstractContext && ((AbstractContext) other).index != null ? ((AbstractContext) other).index : 0;
		
		if (ownIndex != otherIndex)
		{
			return ownIndex > otherIndex ? -1 : 1;
		}
		
		return String.valueOf(name).compareTo(String.valueOf(other.getName()));
	}
	
	@Override
	public String toString()
	{
		return description != null ? description : getPath();
	}
	
	@Override
	public String toDetailedString()
	{
		return "'" + getPath() + "'" + (description != null ? " ('" + description + "')" : "") + " of type '" + getType() + "'" + (group != null ? ", group '" + group + "'" : "");
	}
	
	// Tree
	
	@Override
	public C getParent()
	{
		return parent;
	}
	
	/**
	 * True when the context is below the given one (at any depth).
	 */
	public boolean hasParent(Context ancestor)
	{
		// Starts at the parent, so a context is never its own ancestor.
		for (Context cur = parent; cur != null; cur = cur.getParent())
		{
			if (cur == ancestor)
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public C getRoot()
	{
		Context cur = this;
		
		while (cur.getParent() != null)
		{
			cur = cur.getParent();
		}
		
		return (C) cur;
	}
	
	@Override
	public C get(String path, CallerController caller)
	{
		if (path == null)
		{
			return null;
		}
		
		// Paths always resolve from the root, whichever context get is called on. An empty path
		// gives the root itself, subject to the visibility check.
		Context con = getRoot();
		
		if (path.length() > 0)
		{
			// The backslash makes split match the separator literally. The -1 limit keeps empty
			// parts, so a doubled or trailing separator looks up a child with an empty name and
			// fails instead of being skipped.
			for (String part : path.split("\\" + ContextUtils.CONTEXT_NAME_SEPARATOR, -1))
			{
				// Real children are tried first. A mapped child is looked up only when no real
				// child has that name.
				Context next = con instanceof AbstractContext ? ((AbstractContext) con).getChildByName(part) : con.getChild(part, null);
				
				con = next == null && con instanceof AbstractContext ? ((AbstractContext) con).getMappedChild(part, caller) : next;
				
				if (con == null)
				{
					return null;
				}
			}
		}
		
		// Only the final context is checked for visibility; the contexts on the way down are
		// traversed without a check.
		return isVisibleTo(con, caller) ? (C) con : null;
	}
	
	@Override
	public C get(String path)
	{
		return get(path, null);
	}
	
	@Override
	public C getChild(String name, CallerController caller)
	{
		C child = getChildByName(name);
		
		return child != null && isVisibleTo(child, caller) ? child : null;
	}
	
	/**
	 * A context reached by name under this one that is not one of its own children (an aggregation
	 * gives the child of the caller's own container); none by default.
	 */
	protected Context getMappedChild(String name, CallerController caller)
	{
		return null;
	}
	
	/**
	 * Takes the children monitor because childrenByName is a plain HashMap that is written under
	 * it.
	 */
	private C getChildByName(String name)
	{
		synchronized (children)
		{
			return childrenByName.get(name);
		}
	}
	
	/**
	 * A context is visible when the caller has the context's permissions on it, or holds
	 * permissions on something below it.
	 */
	private boolean isVisibleTo(Context con, CallerController caller)
	{
		if (caller == null || !caller.isPermissionCheckingEnabled())
		{
			return true;
		}
		
		if (checkPermissions(con.getPermissions(), caller, con))
		{
			return true;
		}
		
		PermissionChecker checker = permissionChecker;
		
		// Falls back to canSee, so a caller holding rights deeper in the tree can still reach the
		// contexts above them.
		return checker != null && checker.canSee(caller.getPermissions(), con.getPath(), contextManager);
	}
	
	@Override
	public List<C> getChildren()
	{
		// Returns a copy, so callers may iterate while children are added or removed.
		synchronized (children)
		{
			return new ArrayList<C>(children);
		}
	}
	
	/**
	 * The children the caller may see; when children view permissions are set, the caller must
	 * also have them on the child, unless it holds permissions below the child.
	 */
	@Override
	public List<C> getChildren(CallerController caller)
	{
		List<C> result = new ArrayList<C>();
		
		for (C child : getChildren())
		{
			if (caller == null || !caller.isPermissionCheckingEnabled())
			{
				result.add(child);
				continue;
			}
			
			boolean permitted = checkPermissions(child.getPermissions(), caller, child) && (childrenViewPermissions == null || checkPermissions(childrenViewPermissions, caller, child));
			
			if (permitted || (permissionChecker != null && permissionChecker.canSee(caller.getPermissions(), child.getPath(), contextManager)))
			{
				result.add(child);
			}
		}
		
		return result;
	}
	
	/**
	 * The children shown under the context; by default its own children.
	 */
	@Override
	public List<C> getVisibleChildren(CallerController caller)
	{
		return getChildren(caller);
	}
	
	/**
	 * The contexts the context maps: its visible children when it is mapped, otherwise its own
	 * children.
	 */
	@Override
	public List<C> getMappedChildren(CallerController caller)
	{
		return isMapped() ? getVisibleChildren(caller) : getChildren(caller);
	}
	
	/**
	 * Attaches the child (sorted in when children sorting is enabled). When this context has a
	 * manager, the child is set up with it (or, already set up, reported as added).
	 * 
	 * @throws ContextRuntimeException
	 *           if a child of the same name exists
	 */
	@Override
	public void addChild(C child)
	{
		synchronized (children)
		{
			// The duplicate check and the insertion happen under one lock, so two threads cannot
			// both add the same name.
			if (childrenByName.containsKey(child.getName()))
			{
				throw new ContextRuntimeException(MessageFormat.format(Cres.get().getString("conChildExists"), child.getName(), getPath()));
			}
			
			int position = children.size();
			
			// Linear scan for the first child that compares greater. Equal children stay ahead, so
			// a newcomer goes after them. For example, with children of index 5, 2 (named "b") and
			// 0, a new index-2 child named "c" lands at position 2.
			if (childrenSortingEnabled)
			{
				position = 0;
				
				while (position < children.size() && children.get(position).compareTo(child) <= 0)
				{
					position++;
				}
			}
			
			children.add(position, child);
			childrenByName.put(child.getName(), child);
		}
		
		// The parent is set before setup, so getPath is already correct during the child's setup
		// and in contextAdded.
		if (child instanceof AbstractContext)
		{
			((AbstractContext) child).parent = this;
		}
		
		ContextManager cm = contextManager;
		
		if (cm != null)
		{
			// A child that is new to this manager, or whose setup never finished, is set up, and
			// setup itself reports it to the manager. Otherwise the child is only reported, as for
			// a child moved back in.
			if (child instanceof AbstractContext && (((AbstractContext) child).getContextManager() != cm || !((AbstractContext) child).isSetupComplete()))
			{
				((AbstractContext) child).setup(cm);
			}
			else
			{
				cm.contextAdded(child);
			}
		}
		
		Log.CONTEXT_CHILDREN.debug("Added child '" + child.getName() + "' to context '" + getPath() + "'");
	}
	
	@Override
	public void removeChild(String name)
	{
		C child = getChildByName(name);
		
		if (child != null)
		{
			removeChild(child);
		}
	}
	
	/**
	 * Detaches the child after telling the manager (contextRemoved), while the child still has its
	 * path.
	 */
	@Override
	public void removeChild(C child)
	{
		synchronized (children)
		{
			// Compares identity, so a different context that merely shares the name is left alone.
			if (childrenByName.get(child.getName()) != child)
			{
				return;
			}
		}
		
		ContextManager cm = contextManager;
		
		if (cm != null)
		{
			// Runs outside the children monitor, so the manager's work here cannot block other
			// threads reading the children.
			cm.contextRemoved(child);
		}
		
		synchronized (children)
		{
			children.remove(child);
			childrenByName.remove(child.getName());
		}
		
		// Clears the parent only if it still points here, so a child already attached elsewhere
		// keeps its new parent.
		if (child instanceof AbstractContext && ((AbstractContext) child).parent == this)
		{
			((AbstractContext) child).parent = null;
		}
		
		Log.CONTEXT_CHILDREN.debug("Removed child '" + child.getName() + "' from context '" + getPath() + "'");
	}
	
	/**
	 * Moves a child to a position among the children.
	 */
	protected void reorderChild(C child, int index)
	{
		synchronized (children)
		{
			if (!children.remove(child))
			{
				return;
			}
			
			// The index is clamped against the list after removal. For example, with 4 children,
			// index 10 puts the child last (position 3) and -1 puts it first.
			children.add(Math.max(0, Math.min(index, children.size())), child);
		}
	}
	
	/**
	 * Relocates the context under a new parent with a new name: it is removed from its parent,
	 * renamed, its stored data is moved (moveInternal, for it and every descendant), it is added to
	 * the new parent and moveFinalize runs.
	 */
	public void move(C newParent, String newName) throws ContextException
	{
		// Paths are taken before anything changes, because after removal and renaming getPath
		// gives the new values.
		String oldPath = getPath();
		String oldName = name;
		String newPath = ContextUtils.createName(newParent.getPath(), newName);
		
		// Fails before touching anything when the target name is taken. The null caller sees every
		// child, so hidden children count too.
		if (newParent.getChild(newName, null) != null)
		{
			throw new ContextException(MessageFormat.format(Cres.get().getString("conChildExists"), newName, newParent.getPath()));
		}
		
		List<AbstractContext> subtree = new LinkedList<AbstractContext>();
		collectSubtree(this, subtree);
		
		// Old paths of the whole subtree are captured first, because removing the context from its
		// parent changes all of them.
		Map<AbstractContext, String> oldPaths = new LinkedHashMap<AbstractContext, String>();
		for (AbstractContext con : subtree)
		{
			oldPaths.put(con, con.getPath());
		}
		
		C currentParent = parent;
		
		if (currentParent != null)
		{
			currentParent.removeChild(this);
		}
		
		name = newName;
		
		for (Map.Entry<AbstractContext, String> entry : oldPaths.entrySet())
		{
			AbstractContext con = entry.getKey();
			String conOldPath = entry.getValue();
			// Each descendant keeps the part of its path that follows the moved context. An old
			// path of the old path plus suffix S becomes the new path plus S.
			String conNewPath = newPath + conOldPath.substring(oldPath.length());
			
			// Only the moved context itself changes name; descendants pass their unchanged name as
			// both old and new name.
			con.moveInternal(conOldPath, con == this ? oldName : con.getName(), conNewPath, con.getName());
		}
		
		// addChild sets the context up again if its manager differs, and otherwise reports it to
		// the manager as added.
		newParent.addChild(this);
		
		moveFinalize(oldPath, oldName, newPath, newName);
	}
	
	private static void collectSubtree(AbstractContext con, List<AbstractContext> result)
	{
		// Pre-order, so the moved context comes first and every parent comes before its children.
		result.add(con);
		
		for (Object child : con.getChildren())
		{
			if (child instanceof AbstractContext)
			{
				collectSubtree((AbstractContext) child, result);
			}
		}
	}
	
	/**
	 * Hook moving what is kept under the old path of a moved context (called for the context and
	 * each descendant, before it is added under its new path).
	 */
	protected void moveInternal(String oldPath, String oldName, String newPath, String newName) throws ContextException
	{
		Log.CONTEXT.debug("Context '" + oldPath + "' is moving to '" + newPath + "'");
	}
	
	/**
	 * Hook run once a move is complete.
	 */
	protected void moveFinalize(String oldPath, String oldName, String newPath, String newName) throws ContextException
	{
		Log.CONTEXT.debug("Context '" + oldPath + "' moved to '" + newPath + "'");
	}
	
	public boolean isChildrenSortingEnabled()
	{
		return childrenSortingEnabled;
	}
	
	/**
	 * Keeps the children sorted (see compareTo); enabling it sorts the current children.
	 */
	public void setChildrenSortingEnabled(boolean childrenSortingEnabled)
	{
		this.childrenSortingEnabled = childrenSortingEnabled;
		
		if (childrenSortingEnabled)
		{
			synchronized (children)
			{
				// Sorts in place using compareTo. Disabling keeps the current order, and addChild
				// then appends new children at the end.
				Collections.sort(children);
			}
		}
	}
	
	public boolean isChildrenConcurrencyEnabled()
	{
		return childrenConcurrencyEnabled;
	}
	
	/**
	 * Lets executeTasks run tasks (such as building children) in parallel on the manager's
	 * executor.
	 */
	public void setChildrenConcurrencyEnabled(boolean childrenConcurrencyEnabled)
	{
		this.childrenConcurrencyEnabled = childrenConcurrencyEnabled;
	}
	
	/**
	 * Runs the tasks and returns when all are done. With children concurrency enabled they run in
	 * parallel on the manager's executor; otherwise, and inside a task already running there, one
	 * after the other. A failing task is logged.
	 */
	protected void executeTasks(List<Callable<Object>> tasks)
	{
		ContextManager cm = contextManager;
		
		// Runs inline when concurrency is off, when there is no manager, or when this thread is
		// already running a pool task. The last case keeps a pool task from blocking in invokeAll
		// on tasks that need more threads of the same pool.
		if (!childrenConcurrencyEnabled || cm == null || Boolean.TRUE.equals(IN_CONCURRENT_TASK.get()))
		{
			for (Callable<Object> task : tasks)
			{
				// Each task has its own try, so one failure does not stop the rest.
				try
				{
					task.call();
				}
				catch (Exception ex)
				{
					Log.CONTEXT.error("Error executing task in context '" + getPath() + "': " + ex.getMessage(), ex);
				}
			}
			
			return;
		}
		
		List<Callable<Object>> wrapped = new ArrayList<Callable<Object>>(tasks.size());
		
		for (final Callable<Object> task : tasks)
		{
			wrapped.add(new Callable<Object>()
			{
				@Override
				public Object call() throws Exception
				{
					// Marks the worker thread for the task's duration. Removing the mark in
					// finally keeps pooled threads from carrying it into unrelated later tasks.
					IN_CONCURRENT_TASK.set(Boolean.TRUE);
					
					try
					{
						return task.call();
					}
					finally
					{
						IN_CONCURRENT_TASK.remove();
					}
				}
			});
		}
		
		try
		{
			// invokeAll returns only when every task has finished, so the get calls below never
			// wait.
			for (Future<Object> future : cm.getExecutorService().invokeAll(wrapped))
			{
				try
				{
					future.get();
				}
				catch (ExecutionException ex)
				{
					// ExecutionException wraps whatever the task threw, and its cause is what gets
					// logged.
					Log.CONTEXT.error("Error executing task in context '" + getPath() + "': " + ex.getCause().getMessage(), ex.getCause());
				}
			}
		}
		catch (InterruptedException ex)
		{
			// Restores the interrupt flag for the caller. invokeAll cancels the unfinished tasks,
			// and nothing is logged.
			Thread.currentThread().interrupt();
		}
	}
	
	// Permissions
	
	@Override
	public Permissions getPermissions()
	{
		return permissions;
	}
	
	public void setPermissions(Permissions permissions)
	{
		this.permissions = permissions;
	}
	
	/**
	 * Permissions a caller needs on a child to see it among the children.
	 */
	public void setChildrenViewPermissions(Permissions childrenViewPermissions)
	{
		this.childrenViewPermissions = childrenViewPermissions;
	}
	
	public PermissionChecker getPermissionChecker()
	{
		return permissionChecker;
	}
	
	/**
	 * Without a checker no permissions are checked.
	 */
	public void setPermissionChecker(PermissionChecker permissionChecker)
	{
		this.permissionChecker = permissionChecker;
	}
	
	/**
	 * @throws ContextSecurityException
	 *           when the caller lacks the permissions on this context
	 */
	public void checkPermissions(Permissions needed, CallerController caller) throws ContextSecurityException
	{
		if (!checkPermissions(needed, caller, this))
		{
			throw new ContextSecurityException(MessageFormat.format(Cres.get().getString("conAccessDenied"), getPath(), needed));
		}
	}
	
	/**
	 * Tells whether the caller has the permissions on the accessed context. A null caller, a caller
	 * without permission checking and a context without a permission checker pass.
	 */
	public boolean checkPermissions(Permissions needed, CallerController caller, Context accessed)
	{
		if (caller == null || !caller.isPermissionCheckingEnabled())
		{
			return true;
		}
		
		PermissionChecker checker = permissionChecker;
		
		// Reads the checker once into a local, so a concurrent setPermissionChecker cannot change
		// it between the null test and the call.
		return checker == null || checker.has(caller, needed, accessed);
	}
	
	private Permissions readPermissions(VariableDefinition def)
	{
		// A definition's own permissions take precedence; without them the context's permissions
		// apply, and those may be null as well. The helpers below follow the same rule for
		// functions, events and actions.
		return def.getReadPermissions() != null ? def.getReadPermissions() : permissions;
	}
	
	private Permissions writePermissions(VariableDefinition def)
	{
		return def.getWritePermissions() != null ? def.getWritePermissions() : permissions;
	}
	
	private Permissions permissions(FunctionDefinition def)
	{
		return def.getPermissions() != null ? def.getPermissions() : permissions;
	}
	
	private Permissions permissions(EventDefinition def)
	{
		return def.getPermissions() != null ? def.getPermissions() : permissions;
	}
	
	private Permissions permissions(ActionDefinition def)
	{
		return def.getPermissions() != null ? def.getPermissions() : permissions;
	}
	
	// Status
	
	@Override
	public ContextStatus getStatus()
	{
		return status;
	}
	
	protected void enableStatus() throws ContextException
	{
		enableStatus(DEFAULT_STATUS_EVENT_EXPIRATION_PERIOD);
	}
	
	/**
	 * Gives the context a status (see setStatus). The period is how long status change events are
	 * kept by subclasses that fire them.
	 */
	protected void enableStatus(long statusChangeEventExpirationPeriod) throws ContextException
	{
		// Only the first call creates the status; later calls keep the current one.
		if (status == null)
		{
			status = new ContextStatus();
		}
	}
	
	/**
	 * Changes the status; a change is passed to fireStatusChanged.
	 * 
	 * @throws IllegalStateException
	 *           if status is not enabled
	 */
	public void setStatus(int status, String comment)
	{
		// Local copy of the volatile field, used for both the null check and the lock.
		ContextStatus cs = this.status;
		
		if (cs == null)
		{
			throw new IllegalStateException("Status is not enabled in context: " + getPath());
		}
		
		int oldStatus;
		boolean changed;
		
		// Reading the old status and writing the new one under the status monitor makes the
		// comparison and the update one step. Two concurrent identical updates therefore report a
		// single change.
		synchronized (cs)
		{
			oldStatus = cs.getStatus();
			// For example, going from status 1 to status 1 with a new comment still counts as a
			// change.
			changed = oldStatus != status || !Util.equals(cs.getComment(), comment);
			cs.setStatus(status);
			cs.setComment(comment);
		}
		
		if (changed)
		{
			// Called outside the monitor, so whatever the hook triggers runs without holding the
			// status lock.
			fireStatusChanged(status, comment, oldStatus);
		}
	}
	
	/**
	 * Hook telling that the status changed; subclasses publish the change.
	 */
	protected void fireStatusChanged(int status, String comment, int oldStatus)
	{
		Log.CONTEXT.debug("Status of context '" + getPath() + "' changed from " + oldStatus + " to " + status + (comment != null ? " (" + comment + ")" : ""));
	}
	
	// Variable statuses
	
	/**
	 * Gives the variables statuses (see updateVariableStatus) kept in the hidden variable
	 * "variableStatuses" and announced by the "variableStatusChanged" event. Persistent statuses
	 * are loaded now (fetchVariableStatuses) and saved when updated with persistent set.
	 */
	public void enableVariableStatuses(boolean persistent)
	{
		// Readable and writable, unlike the hidden base variables.
		VariableDefinition vd = new VariableDefinition(V_VARIABLE_STATUSES, VFT_VARIABLE_STATUSES, true, true);
		vd.setHidden(true);
		vd.setPersistent(persistent);
		addVariableDefinition(vd);
		
		EventDefinition ed = new EventDefinition(E_VARIABLE_STATUS_CHANGED, EFT_VARIABLE_STATUS_CHANGED);
		ed.setHidden(true);
		ed.setExpirationPeriod(0);
		addEventDefinition(ed);
		
		// Insertion-ordered and synchronized. saveVariableStatuses locks it while copying the
		// entries.
		Map<String, VariableStatus> statuses = Collections.synchronizedMap(new LinkedHashMap<String, VariableStatus>());
		
		if (persistent)
		{
			try
			{
				// Loaded before the map is published, so readers never see a half-filled map.
				DataTable stored = fetchVariableStatuses();
				
				if (stored != null)
				{
					for (DataRecord rec : stored)
					{
						statuses.put(rec.getString("name"), new VariableStatus(rec.getString("status"), rec.getString("comment")));
					}
				}
			}
			catch (ContextException ex)
			{
				// A load failure is only logged. Statuses then start empty but are still enabled.
				Log.CONTEXT_VARIABLES.warn("Error loading variable statuses of context '" + getPath() + "'", ex);
			}
		}
		
		// Publishing through the volatile field is what enables statuses. Calling this again
		// replaces the map and drops the statuses held before.
		variableStatuses = statuses;
	}
	
	/**
	 * @return the status, or null when the variable has none
	 * @throws ContextException
	 *           if variable statuses are not enabled
	 */
	@Override
	public VariableStatus getVariableStatus(String name) throws ContextException
	{
		return statusesOrFail().get(name);
	}
	
	/**
	 * Sets a variable's status; a change fires "variableStatusChanged". With persistent set the
	 * statuses are saved.
	 */
	@Override
	public void updateVariableStatus(String name, VariableStatus status, boolean persistent) throws ContextException
	{
		// put returns the previous status, so the change test needs no separate read. Setting the
		// same status again fires nothing.
		VariableStatus old = statusesOrFail().put(name, status);
		
		// Tolerates a removed event definition, whereas firing a missing one would throw.
		if (!Util.equals(old, status) && getEventDefinition(E_VARIABLE_STATUS_CHANGED) != null)
		{
			// A null status stays in the map as an entry, and the event then carries null status
			// and comment.
			fireEvent(E_VARIABLE_STATUS_CHANGED, name, status != null ? status.getStatus() : null, status != null ? status.getComment() : null);
		}
		
		if (persistent)
		{
			saveVariableStatuses();
		}
	}
	
	public void clearVariableStatuses()
	{
		Map<String, VariableStatus> statuses = variableStatuses;
		
		if (statuses != null)
		{
			statuses.clear();
		}
	}
	
	/**
	 * Stores the current statuses (persistVariableStatuses); does nothing when they are not
	 * enabled.
	 */
	public void saveVariableStatuses() throws ContextException
	{
		Map<String, VariableStatus> statuses = variableStatuses;
		
		if (statuses == null)
		{
			return;
		}
		
		DataTable table = new DataTable(VFT_VARIABLE_STATUSES);
		
		synchronized (statuses)
		{
			for (Map.Entry<String, VariableStatus> entry : statuses.entrySet())
			{
				VariableStatus vs = entry.getValue();
				// Records follow the map's insertion order. A null entry writes null status and
				// comment fields.
				table.addRecord().addString(entry.getKey()).addString(vs != null ? vs.getStatus() : null).addString(vs != null ? vs.getComment() : null);
			}
		}
		
		persistVariableStatuses(table);
	}
	
	/**
	 * Hook reading the stored statuses; by default through the default getter.
	 */
	protected DataTable fetchVariableStatuses() throws ContextException
	{
		// Goes through the default getter, which falls back to the definition's default value when
		// nothing has been saved yet.
		return executeDefaultGetter(V_VARIABLE_STATUSES, null);
	}
	
	/**
	 * Hook storing the statuses; by default through the default setter.
	 */
	protected void persistVariableStatuses(DataTable statuses) throws ContextException
	{
		executeDefaultSetter(V_VARIABLE_STATUSES, null, statuses);
	}
	
	private Map<String, VariableStatus> statusesOrFail() throws ContextException
	{
		// Local copy of the volatile field, so the null check and the return use the same map.
		Map<String, VariableStatus> statuses = variableStatuses;
		
		if (statuses == null)
		{
			throw new ContextException("Variable statuses are not enabled in context: " + getPath());
		}
		
		return statuses;
	}
	
	// Variable definitions
	
	/**
	 * Adds the definition, replacing one of the same name.
	 */
	@Override
	public void addVariableDefinition(VariableDefinition def)
	{
		synchronized (variableDefinitions)
		{
			variableDefinitions.put(def.getName(), def);
		}
		
		// Existing runtime data is kept when a definition is replaced, so threads already holding
		// its lock keep working on the same lock.
		if (!variableData.containsKey(def.getName()))
		{
			variableData.put(def.getName(), new VariableData());
		}
	}
	
	@Override
	public void removeVariableDefinition(String name)
	{
		synchronized (variableDefinitions)
		{
			variableDefinitions.remove(name);
		}
		
		// Dropping the runtime data and the cached bean as well means a variable added again
		// starts fresh.
		variableData.remove(name);
		valueObjects.remove(name);
	}
	
	@Override
	public VariableDefinition getVariableDefinition(String name)
	{
		synchronized (variableDefinitions)
		{
			return variableDefinitions.get(name);
		}
	}
	
	/**
	 * The definition, or null when there is none or the caller lacks its read permissions.
	 */
	@Override
	public VariableDefinition getVariableDefinition(String name, CallerController caller)
	{
		VariableDefinition def = getVariableDefinition(name);
		
		// Only read permissions decide here; the readable flag is not consulted.
		return def != null && checkPermissions(readPermissions(def), caller, this) ? def : null;
	}
	
	@Override
	public List<VariableDefinition> getVariableDefinitions()
	{
		synchronized (variableDefinitions)
		{
			return new ArrayList<VariableDefinition>(variableDefinitions.values());
		}
	}
	
	/**
	 * The definitions (hidden ones included) whose read permissions the caller has.
	 */
	@Override
	public List<VariableDefinition> getVariableDefinitions(CallerController caller)
	{
		return getVariableDefinitions(caller, true);
	}
	
	/**
	 * The definitions the caller may read whose group is the given one or below it ("remote"
	 * selects "remote" and "remote|x").
	 */
	@Override
	public List<VariableDefinition> getVariableDefinitions(CallerController caller, String group)
	{
		List<VariableDefinition> result = new ArrayList<VariableDefinition>();
		
		for (VariableDefinition def : getVariableDefinitions(caller, true))
		{
			if (isInGroup(def.getGroup(), group))
			{
				result.add(def);
			}
		}
		
		return result;
	}
	
	@Override
	public List<VariableDefinition> getVariableDefinitions(CallerController caller, boolean includeHidden)
	{
		List<VariableDefinition> result = new ArrayList<VariableDefinition>();
		
		for (VariableDefinition def : getVariableDefinitions())
		{
			if ((includeHidden || !def.isHidden()) && checkPermissions(readPermissions(def), caller, this))
			{
				result.add(def);
			}
		}
		
		return result;
	}
	
	private static boolean isInGroup(String defGroup, String group)
	{
		// For example, with group "remote", the groups "remote" and "remote|x" match but "remoteX"
		// does not, because the separator is required. A null on either side matches nothing.
		return defGroup != null && group != null && (defGroup.equals(group) || defGroup.startsWith(group + GROUP_SEPARATOR));
	}
	
	@Override
	public VariableData getVariableData(String name)
	{
		return variableData.get(name);
	}
	
	// Reading variables
	
	@Override
	public DataTable getVariable(String name) throws ContextException
	{
		return getVariable(name, null, null);
	}
	
	@Override
	public DataTable getVariable(String name, CallerController caller) throws ContextException
	{
		return getVariable(name, caller, null);
	}
	
	@Override
	public DataTable getVariable(String name, CallerController caller, RequestController request) throws ContextException
	{
		VariableDefinition def = getVariableDefinition(name);
		
		if (def == null)
		{
			throw new ContextException(Cres.get().getString("conVarNotAvail") + name);
		}
		
		checkPermissions(readPermissions(def), caller);
		
		// A non-readable variable is refused only to checked callers. Calls with a null caller, or
		// a caller without permission checking, still read it.
		if (!def.isReadable() && caller != null && caller.isPermissionCheckingEnabled())
		{
			throw new ContextException(MessageFormat.format(Cres.get().getString("conVarNotReadable"), name, getPath()));
		}
		
		VariableData data = variableData.get(name);
		// The read lock lets many readers in at once but waits for a writer. A variable without
		// runtime data is read without any lock.
		Lock lock = data != null ? data.getReadWriteLock().readLock() : null;
		
		if (lock != null)
		{
			lock.lock();
		}
		
		try
		{
			DataTable value = readValue(def, caller, request);
			
			// Brings the getter's output to the current format, so a value produced under an older
			// format still comes back in the definition's shape. A null value becomes the default.
			value = fitToFormat(def, value);
			
			if (data != null)
			{
				// Only a successful read is counted.
				data.registerGet();
			}
			
			return value;
		}
		catch (ContextException ex)
		{
			throw ex;
		}
		catch (RuntimeException ex)
		{
			// Runtime failures from getters become ContextException, with the variable and path in
			// the message. ContextExceptions pass through unchanged in the clause above.
			throw new ContextException(MessageFormat.format(Cres.get().getString("conErrGettingVar"), name, getPath()) + ex.getMessage(), ex);
		}
		finally
		{
			if (lock != null)
			{
				lock.unlock();
			}
		}
	}
	
	private DataTable readValue(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		// Precedence is getter object, then getV method, then the hook. The first one present wins
		// even if it returns null, which fitToFormat then replaces with the default.
		if (def.getGetter() != null)
		{
			return def.getGetter().get(this, def, caller, request);
		}
		
		// For example, variable "foo" is looked up as a public method getVfoo with 3 parameters.
		Method getter = findAccessor(GETTER_PREFIX + def.getName(), 3);
		
		if (getter != null)
		{
			return (DataTable) invokeAccessor(getter, def, caller, request);
		}
		
		return getVariableImpl(def, caller, request);
	}
	
	/**
	 * Hook reading a variable that has neither a getter object nor a getV method; the base reads
	 * it with the default getter.
	 */
	protected DataTable getVariableImpl(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		return executeDefaultGetter(def.getName(), caller, false, true);
	}
	
	/**
	 * Stored value, or the definition's default when none is stored.
	 */
	public DataTable executeDefaultGetter(String name, CallerController caller) throws ContextException
	{
		return executeDefaultGetter(name, caller, false, true);
	}
	
	/**
	 * @param check
	 *          bring the stored value to the definition's current format
	 */
	public DataTable executeDefaultGetter(String name, CallerController caller, boolean check) throws ContextException
	{
		return executeDefaultGetter(name, caller, check, true);
	}
	
	/**
	 * @param check
	 *          bring the stored value to the definition's current format
	 * @param createDefault
	 *          give the definition's default value when none is stored (otherwise null)
	 */
	public DataTable executeDefaultGetter(String name, CallerController caller, boolean check, boolean createDefault) throws ContextException
	{
		VariableDefinition def = getVariableDefinition(name);
		
		if (def == null)
		{
			throw new ContextException(Cres.get().getString("conVarNotAvail") + name);
		}
		
		DataTable value = executeDefaultGetterImpl(def, caller);
		
		if (value == null)
		{
			if (!createDefault)
			{
				return null;
			}
			
			value = getDefaultValue(def);
		}
		
		// The getVariable path passes check as false because getVariable fits the value itself
		// afterwards.
		return check ? fitToFormat(def, value) : value;
	}
	
	/**
	 * Reads the stored value; the base keeps values in memory. Returns a copy, or null when none
	 * is stored.
	 */
	protected DataTable executeDefaultGetterImpl(VariableDefinition vd, CallerController caller) throws ContextException
	{
		DataTable value = values.get(vd.getName());
		
		// Returns a clone, so callers cannot change the stored table in place.
		return value != null ? value.clone() : null;
	}
	
	/**
	 * The definition's default value (a copy), else a table of its format with the minimum number
	 * of default records; null for a variable without a format.
	 */
	public DataTable getDefaultValue(VariableDefinition vd)
	{
		if (vd.getDefaultValue() != null)
		{
			return vd.getDefaultValue().clone();
		}
		
		return vd.getFormat() != null ? new DataTable(vd.getFormat(), true) : null;
	}
	
	/**
	 * The value of a variable converted to its definition's value class. With value caching
	 * enabled the object is kept until the variable is written.
	 * 
	 * @throws ContextRuntimeException
	 *           if the variable cannot be read or converted
	 */
	public Object getVariableObject(String name, CallerController caller)
	{
		VariableDefinition def = getVariableDefinition(name);
		
		if (def == null || def.getValueClass() == null)
		{
			throw new ContextRuntimeException("Variable '" + name + "' of context '" + getPath() + "' has no value class");
		}
		
		// Without caching, the value is read and converted on every call.
		Object cached = def.isValueCachingEnabled() ? valueObjects.get(name) : null;
		
		// Only non-null objects are ever cached, so null here means a miss or that caching is off.
		if (cached != null)
		{
			return cached;
		}
		
		try
		{
			DataTable value = getVariable(name, caller);
			
			Object object = DataTableConversion.beanFromTable(value, def.getValueClass(), def.getFormat(), true);
			
			if (def.isValueCachingEnabled() && object != null)
			{
				// The cached entry is removed whenever the variable is written, through
				// setVariable or executeDefaultSetter.
				valueObjects.put(name, object);
			}
			
			return object;
		}
		catch (Exception ex)
		{
			throw new ContextRuntimeException(MessageFormat.format(Cres.get().getString("conErrGettingVar"), name, getPath()) + ex.getMessage(), ex);
		}
	}
	
	/**
	 * A value whose fields (names and types) or record count do not fit the definition's format
	 * is copied into a table of that format; a fitting value is kept as it is.
	 */
	private DataTable fitToFormat(VariableDefinition def, DataTable value)
	{
		TableFormat format = def.getFormat();
		
		if (value == null)
		{
			// A missing value is answered with the definition's default rather than an empty
			// conversion.
			return getDefaultValue(def);
		}
		
		return format != null ? fitToFormat(format, value) : value;
	}
	
	private static DataTable fitToFormat(TableFormat format, DataTable value)
	{
		if (fits(format, value))
		{
			return value;
		}
		
		// Builds a fresh table of the target format and copies the value into it through
		// DataTableReplication. The original table is left unchanged.
		DataTable converted = new DataTable(format, true);
		DataTableReplication.copy(value, converted, true, true);
		converted.fixRecords();
		
		return converted;
	}
	
	private static boolean fits(TableFormat format, DataTable value)
	{
		TableFormat own = value.getFormat();
		
		// The record count is checked first, even for the same format object. For example, a
		// one-record value for a format that needs at least two records is converted.
		if (value.getRecordCount() < format.getMinRecords() || value.getRecordCount() > format.getMaxRecords())
		{
			return false;
		}
		
		// The same format object with a fitting record count needs no field comparison.
		if (own == format)
		{
			return true;
		}
		
		if (own.getFieldCount() != format.getFieldCount())
		{
			return false;
		}
		
		for (int i = 0; i < format.getFieldCount(); i++)
		{
			FieldFormat expected = format.getField(i);
			FieldFormat actual = own.getField(i);
			
			// Fields are compared by position, name and type only; other field properties may
			// differ and the value is still kept as it is. For example, fields a, b against b, a
			// do not fit and the value is converted.
			if (!expected.getName().equals(actual.getName()) || expected.getType() != actual.getType())
			{
				return false;
			}
		}
		
		return true;
	}
	
	// Writing variables
	
	@Override
	public void setVariable(String name, DataTable value) throws ContextException
	{
		setVariable(name, (CallerController) null, null, value);
	}
	
	@Override
	public void setVariable(String name, Object... value) throws ContextException
	{
		// The cast picks the caller overload below, which builds a one-record table from the
		// values.
		setVariable(name, (CallerController) null, value);
	}
	
	@Override
	public void setVariable(String name, CallerController caller, DataTable value) throws ContextException
	{
		setVariable(name, caller, null, value);
	}
	
	/**
	 * The values become the one record of the value.
	 */
	@Override
	public void setVariable(String name, CallerController caller, Object... value) throws ContextException
	{
		VariableDefinition def = getVariableDefinition(name);
		
		if (def == null)
		{
			throw new ContextException(Cres.get().getString("conVarNotAvail") + name);
		}
		
		if (def.getFormat() == null)
		{
			throw new ContextException("Variable '" + name + "' has no format to build a value from");
		}
		
		// For example, a format with fields a and b and the values 1 and "x" gives one record with
		// a = 1 and b = "x".
		setVariable(name, caller, null, new DataTable(def.getFormat(), value));
	}
	
	/**
	 * Changes one field of the first record of the value.
	 */
	@Override
	public void setVariableField(String name, String field, Object value, CallerController caller) throws ContextException
	{
		DataTable table = getVariable(name, caller);
		
		// An empty value gets a record first, so the field always lands in a record.
		if (table.getRecordCount() == 0)
		{
			table.addRecord();
		}
		
		table.rec().setValue(field, value);
		
		// Writing back goes through the full setVariable path: permissions, fitting, validation,
		// hooks and the updated event.
		setVariable(name, caller, table);
	}
	
	/**
	 * Changes one field of the record whose compare field holds the compare value; a value with no
	 * such record is written back unchanged.
	 */
	public void setVariableField(String name, String field, Object value, String compareField, Object compareValue, CallerController caller) throws ContextException
	{
		DataTable table = getVariable(name, caller);
		
		// When no record matches, the unchanged table is still written, and the updated event
		// still fires.
		DataRecord rec = table.select(compareField, compareValue);
		
		if (rec != null)
		{
			rec.setValue(field, value);
		}
		
		setVariable(name, caller, table);
	}
	
	/**
	 * Appends a copy of the record (brought to the value's format) to the value of a table
	 * variable. The read and the write happen under the variable's write lock.
	 */
	public void addVariableRecord(String name, CallerController caller, DataRecord record) throws ContextException
	{
		VariableData data = variableData.get(name);
		// Holding the write lock across the read and the write keeps other writers out in between.
		// The nested read lock of getVariable and the write lock of setVariable are taken again by
		// this same thread.
		Lock lock = data != null ? data.getReadWriteLock().writeLock() : null;
		
		if (lock != null)
		{
			lock.lock();
		}
		
		try
		{
			DataTable table = getVariable(name, caller);
			
			// copyRecord fills the new record from the given one, so the caller's record object
			// itself is not attached to the table.
			DataTableReplication.copyRecord(record, table.addRecord());
			
			setVariable(name, caller, table);
		}
		finally
		{
			if (lock != null)
			{
				lock.unlock();
			}
		}
	}
	
	@Override
	public void setVariable(String name, CallerController caller, RequestController request, DataTable value) throws ContextException
	{
		VariableDefinition def = getVariableDefinition(name);
		
		if (def == null)
		{
			throw new ContextException(Cres.get().getString("conVarNotAvail") + name);
		}
		
		checkPermissions(writePermissions(def), caller);
		
		// As with reading, a non-writable variable is refused only to checked callers.
		if (!def.isWritable() && caller != null && caller.isPermissionCheckingEnabled())
		{
			throw new ContextException(MessageFormat.format(Cres.get().getString("conVarNotWritable"), name, getPath()));
		}
		
		// Null is refused before fitting; an empty table is the way to write no records.
		if (value == null)
		{
			throw new ContextException(MessageFormat.format(Cres.get().getString("conErrSettingVar"), name, getPath()) + "null value");
		}
		
		if (def.getFormat() != null)
		{
			// Fitting comes before validation, so a value in another format is converted first,
			// and the converted table is what gets validated and stored.
			value = fitToFormat(def.getFormat(), value);
		}
		
		try
		{
			value.validate();
		}
		catch (ValidationException ex)
		{
			throw new ContextException(MessageFormat.format(Cres.get().getString("conErrSettingVar"), name, getPath()) + ex.getMessage(), ex);
		}
		
		// A thread that reads the variable may write it (a device read stores what it got): it
		// already holds the read lock, which cannot be raised to the write lock.
		VariableData data = variableData.get(name);
		Lock lock = data != null && data.getReadWriteLock().getReadHoldCount() == 0 ? data.getReadWriteLock().writeLock() : null;
		
		if (lock != null)
		{
			lock.lock();
		}
		
		try
		{
			// Storage happens under the lock. The hooks and the event below run after it is
			// released, so listeners can read the variable without blocking.
			writeValue(def, caller, request, value);
			
			// Drops the cached bean, so getVariableObject converts the new value.
			valueObjects.remove(name);
			
			if (data != null)
			{
				data.registerSet();
			}
		}
		catch (ContextException ex)
		{
			throw ex;
		}
		catch (RuntimeException ex)
		{
			throw new ContextException(MessageFormat.format(Cres.get().getString("conErrSettingVar"), name, getPath()) + ex.getMessage(), ex);
		}
		finally
		{
			if (lock != null)
			{
				lock.unlock();
			}
		}
		
		// variableUpdated runs before the updated event, so a change event is fired before the
		// update event of the same write. A ContextException from the hook propagates after the
		// value is already stored.
		variableUpdated(def, caller, value);
		
		fireUpdatedEvent(def, caller, request, value);
	}
	
	private void writeValue(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
	{
		// A setter object that returns false declines the value, and the search continues with the
		// setV method.
		if (def.getSetter() != null && def.getSetter().set(this, def, caller, request, value))
		{
			return;
		}
		
		// For example, "foo" is written by a public setVfoo method with four parameters.
		Method setter = findAccessor(SETTER_PREFIX + def.getName(), 4);
		
		if (setter != null)
		{
			invokeAccessor(setter, def, caller, request, value);
			return;
		}
		
		// A hook that returns false leaves storing to the default setter.
		if (!setVariableImpl(def, caller, request, value))
		{
			executeDefaultSetter(def, caller, value);
		}
	}
	
	/**
	 * Hook writing a variable that has neither a setter object nor a setV method; the base stores
	 * it with the default setter.
	 * 
	 * @return true when the value was stored; false lets the default setter store it
	 */
	protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
	{
		executeDefaultSetter(def, caller, value);
		return true;
	}
	
	public void executeDefaultSetter(String name, CallerController caller, DataTable value) throws ContextException
	{
		VariableDefinition def = getVariableDefinition(name);
		
		if (def == null)
		{
			throw new ContextException(Cres.get().getString("conVarNotAvail") + name);
		}
		
		executeDefaultSetter(def, caller, value);
	}
	
	/**
	 * Stores the value (executeDefaultSetterImpl).
	 */
	public void executeDefaultSetter(VariableDefinition def, CallerController caller, DataTable value) throws ContextException
	{
		executeDefaultSetterImpl(def, caller, value);
		
		// Clearing the cached bean here as well covers callers that call the default setter
		// directly, bypassing setVariable.
		valueObjects.remove(def.getName());
	}
	
	/**
	 * Stores a value; the base keeps a copy in memory.
	 */
	protected void executeDefaultSetterImpl(VariableDefinition vd, CallerController caller, DataTable value) throws ContextException
	{
		// Stores a clone, so later changes to the caller's table do not alter the stored value.
		values.put(vd.getName(), value.clone());
	}
	
	/**
	 * Hook run after a variable was written. The base fires the variable's "change" event when the
	 * definition keeps changes (a change events expiration period) and the caller does not
	 * suppress them (caller property "no_change_events").
	 */
	protected void variableUpdated(VariableDefinition def, CallerController caller, DataTable value) throws ContextException
	{
		// For example, a definition whose change events expiration period is 0 never fires change
		// events. A positive period keeps each change event for that long.
		if (def.getChangeEventsExpirationPeriod() <= 0 || (caller != null && caller.getProperties().containsKey(CALLER_NO_CHANGE_EVENTS)))
		{
			return;
		}
		
		EventDefinition changeDefinition = getEventDefinition(E_CHANGE);
		
		if (changeDefinition == null)
		{
			return;
		}
		
		// Works on a clone, so the per-variable period set here does not change the context's
		// shared change definition.
		EventDefinition ed = changeDefinition.clone();
		ed.setExpirationPeriod(def.getChangeEventsExpirationPeriod());
		
		DataTable data = new DataTable(ed.getFormat());
		DataRecord rec = data.addRecord();
		rec.setValue("variable", def.getName());
		rec.setValue("value", value);
		
		// The event's permissions are the variable's read permissions, so only callers allowed to
		// read the value see its changes.
		fireEvent(ed, data, ed.getLevel(), null, null, null, caller, null, readPermissions(def));
	}
	
	/**
	 * "updated" carries the variable, its new value and the caller's user name; the request's
	 * originator becomes the event's originator. It is not fired for definitions that disallow
	 * update events or callers with the "no_update_events" property.
	 */
	private void fireUpdatedEvent(VariableDefinition def, CallerController caller, RequestController request, DataTable value)
	{
		if (!def.isAllowUpdateEvents() || (caller != null && caller.getProperties().containsKey(CALLER_NO_UPDATE_EVENTS)))
		{
			return;
		}
		
		EventDefinition ed = getEventDefinition(E_UPDATED);
		
		if (ed == null)
		{
			return;
		}
		
		// Only a DefaultRequestController carries an originator; other request types give none.
		Object originator = request instanceof DefaultRequestController ? ((DefaultRequestController) request).getOriginator() : null;
		
		DataTable data = new DataTable(ed.getFormat(), def.getName(), value, caller != null ? caller.getUsername() : null);
		
		// As with change events, the variable's read permissions guard the event, and the writing
		// caller is passed on to postEvent.
		fireEvent(ed, data, ed.getLevel(), null, null, null, caller, new FireEventRequestController(originator, true), readPermissions(def));
	}
	
	/**
	 * Hook giving the definition of the "change" event added to the context: a copy of ED_CHANGE.
	 */
	protected EventDefinition getChangeEventDefinition()
	{
		// A clone per context, so a context that changes its definition affects neither ED_CHANGE
		// nor other contexts.
		return ED_CHANGE.clone();
	}
	
	// Functions
	
	@Override
	public void addFunctionDefinition(FunctionDefinition def)
	{
		synchronized (functionDefinitions)
		{
			functionDefinitions.put(def.getName(), def);
		}
		
		if (!functionData.containsKey(def.getName()))
		{
			// As with variables, existing runtime data, and with it the execution lock, survives a
			// replaced definition.
			functionData.put(def.getName(), new FunctionData());
		}
	}
	
	@Override
	public void removeFunctionDefinition(String name)
	{
		synchronized (functionDefinitions)
		{
			functionDefinitions.remove(name);
		}
		
		functionData.remove(name);
	}
	
	@Override
	public FunctionDefinition getFunctionDefinition(String name)
	{
		synchronized (functionDefinitions)
		{
			return functionDefinitions.get(name);
		}
	}
	
	/**
	 * The definitions (hidden ones included) whose permissions the caller has.
	 */
	@Override
	public List<FunctionDefinition> getFunctionDefinitions(CallerController caller)
	{
		return getFunctionDefinitions(caller, true);
	}
	
	@Override
	public List<FunctionDefinition> getFunctionDefinitions(CallerController caller, String group)
	{
		List<FunctionDefinition> result = new ArrayList<FunctionDefinition>();
		
		for (FunctionDefinition def : getFunctionDefinitions(caller, true))
		{
			if (isInGroup(def.getGroup(), group))
			{
				result.add(def);
			}
		}
		
		return result;
	}
	
	@Override
	public List<FunctionDefinition> getFunctionDefinitions(CallerController caller, boolean includeHidden)
	{
		List<FunctionDefinition> all;
		
		synchronized (functionDefinitions)
		{
			all = new ArrayList<FunctionDefinition>(functionDefinitions.values());
		}
		
		List<FunctionDefinition> result = new ArrayList<FunctionDefinition>();
		
		for (FunctionDefinition def : all)
		{
			if ((includeHidden || !def.isHidden()) && checkPermissions(permissions(def), caller, this))
			{
				result.add(def);
			}
		}
		
		return result;
	}
	
	@Override
	public FunctionData getFunctionData(String name)
	{
		return functionData.get(name);
	}
	
	@Override
	public DataTable callFunction(String name, DataTable parameters) throws ContextException
	{
		return callFunction(name, (CallerController) null, parameters);
	}
	
	@Override
	public DataTable callFunction(String name, Object... parameters) throws ContextException
	{
		return callFunction(name, (CallerController) null, parameters);
	}
	
	@Override
	public DataTable callFunction(String name, CallerController caller) throws ContextException
	{
		return callFunction(name, caller, (DataTable) null);
	}
	
	/**
	 * The values become the one record of the input.
	 */
	@Override
	public DataTable callFunction(String name, CallerController caller, Object... parameters) throws ContextException
	{
		FunctionDefinition def = getFunctionDefinition(name);
		
		if (def == null)
		{
			throw new ContextException(Cres.get().getString("conFuncNotAvail") + name);
		}
		
		// No values means no input table, and callFunctionImpl then builds a default one from the
		// input format.
		DataTable input = parameters == null || parameters.length == 0 ? null : new DataTable(def.getInputFormat(), parameters);
		
		return callFunction(name, caller, input);
	}
	
	@Override
	public DataTable callFunction(String name, CallerController caller, DataTable parameters) throws ContextException
	{
		return callFunctionImpl(name, caller, null, parameters);
	}
	
	/**
	 * Calls a function with a request controller (used when a function passes its request on, as
	 * copyTo does).
	 */
	DataTable callFunctionImpl(String name, CallerController caller, RequestController request, DataTable parameters) throws ContextException
	{
		FunctionDefinition def = getFunctionDefinition(name);
		
		if (def == null)
		{
			throw new ContextException(Cres.get().getString("conFuncNotAvail") + name);
		}
		
		// Functions have no readable or writable flag, so the permission check is the only access
		// rule.
		checkPermissions(permissions(def), caller);
		
		TableFormat inputFormat = def.getInputFormat();
		
		if (parameters == null)
		{
			// Missing parameters are replaced by a default table of the input format.
			parameters = new DataTable(inputFormat, true);
		}
		else if (inputFormat != null)
		{
			parameters = fitToFormat(inputFormat, parameters);
		}
		
		try
		{
			parameters.validate();
		}
		catch (ValidationException ex)
		{
			throw new ContextException(MessageFormat.format(Cres.get().getString("conErrCallingFunc"), name, getPath()) + ex.getMessage(), ex);
		}
		
		FunctionData data = functionData.get(name);
		// A non-concurrent function runs one call at a time per context. Concurrent ones, such as
		// getCopyData, take no lock.
		Lock lock = !def.isConcurrent() && data != null ? data.getExecutionLock() : null;
		
		if (lock != null)
		{
			lock.lock();
		}
		
		try
		{
			DataTable result;
			
			// An implementation object wins over a callF method. Unlike variables there is no
			// further fallback, so having neither is an error.
			if (def.getImplementation() != null)
			{
				result = def.getImplementation().execute(this, def, caller, request, parameters);
			}
			else
			{
				Method method = findAccessor(FUNCTION_PREFIX + name, 4);
				
				if (method == null)
				{
					throw new ContextException(MessageFormat.format(Cres.get().getString("conErrCallingFunc"), name, getPath()) + "no implementation");
				}
				
				result = (DataTable) invokeAccessor(method, def, caller, request, parameters);
			}
			
			if (data != null)
			{
				// Counted only after the implementation returns without throwing.
				data.registerExecution();
			}
			
			TableFormat outputFormat = def.getOutputFormat();
			
			if (result == null)
			{
				// A null result becomes a default table of the output format, so callers always
				// get a table when an output format exists.
				return outputFormat != null ? new DataTable(outputFormat, true) : null;
			}
			
			// A result with a different field layout or record count is copied into a table of the
			// output format.
			return outputFormat != null ? fitToFormat(outputFormat, result) : result;
		}
		catch (ContextException ex)
		{
			throw ex;
		}
		catch (RuntimeException ex)
		{
			throw new ContextException(MessageFormat.format(Cres.get().getString("conErrCallingFunc"), name, getPath()) + ex.getMessage(), ex);
		}
		finally
		{
			if (lock != null)
			{
				lock.unlock();
			}
		}
	}
	
	// Events
	
	/**
	 * Adds the definition; replacing one of the same name keeps its listeners.
	 */
	@Override
	public void addEventDefinition(EventDefinition def)
	{
		synchronized (events)
		{
			// The listeners of the old EventData are carried over, but its stored history is not,
			// since a new EventData is built.
			EventData old = events.get(def.getName());
			EventData data = new EventData(def);
			
			if (old != null)
			{
				for (ContextEventListener listener : old.getListeners())
				{
					data.addListener(listener);
				}
			}
			
			events.put(def.getName(), data);
		}
	}
	
	/**
	 * Removes the definition and its listeners.
	 */
	@Override
	public void removeEventDefinition(String name)
	{
		synchronized (events)
		{
			events.remove(name);
		}
	}
	
	@Override
	public EventDefinition getEventDefinition(String name)
	{
		EventData data = getEventData(name);
		
		return data != null ? data.getDefinition() : null;
	}
	
	/**
	 * The definition, or null when there is none or the caller lacks its permissions.
	 */
	@Override
	public EventDefinition getEventDefinition(String name, CallerController caller)
	{
		EventDefinition def = getEventDefinition(name);
		
		return def != null && checkPermissions(permissions(def), caller, this) ? def : null;
	}
	
	/**
	 * The definitions (hidden ones included) whose permissions the caller has.
	 */
	@Override
	public List<EventDefinition> getEventDefinitions(CallerController caller)
	{
		return getEventDefinitions(caller, true);
	}
	
	@Override
	public List<EventDefinition> getEventDefinitions(CallerController caller, String group)
	{
		List<EventDefinition> result = new ArrayList<EventDefinition>();
		
		for (EventDefinition def : getEventDefinitions(caller, true))
		{
			if (isInGroup(def.getGroup(), group))
			{
				result.add(def);
			}
		}
		
		return result;
	}
	
	@Override
	public List<EventDefinition> getEventDefinitions(CallerController caller, boolean includeHidden)
	{
		List<EventData> all;
		
		synchronized (events)
		{
			all = new ArrayList<EventData>(events.values());
		}
		
		List<EventDefinition> result = new ArrayList<EventDefinition>();
		
		for (EventData data : all)
		{
			EventDefinition def = data.getDefinition();
			
			if ((includeHidden || !def.isHidden()) && checkPermissions(permissions(def), caller, this))
			{
				result.add(def);
			}
		}
		
		return result;
	}
	
	@Override
	public EventData getEventData(String name)
	{
		synchronized (events)
		{
			return events.get(name);
		}
	}
	
	@Override
	public boolean addEventListener(String name, ContextEventListener listener)
	{
		return addEventListener(name, listener, false);
	}
	
	@Override
	public boolean addEventListener(String name, ContextEventListener listener, boolean weak)
	{
		EventData data = getEventData(name);
		
		if (data == null)
		{
			// An unknown event is logged at debug level and reported by returning false rather
			// than by throwing.
			Log.CONTEXT_EVENTS.debug("Cannot add listener of event '" + name + "' to context '" + getPath() + "': no such event");
			return false;
		}
		
		return weak ? data.addWeakListener(listener) : data.addListener(listener);
	}
	
	@Override
	public boolean removeEventListener(String name, ContextEventListener listener)
	{
		EventData data = getEventData(name);
		
		// False both for an unknown event and for a listener that was not registered.
		return data != null && data.removeListener(listener);
	}
	
	@Override
	public Event fireEvent(String name)
	{
		return fireEvent(name, (DataTable) null);
	}
	
	@Override
	public Event fireEvent(String name, DataTable data)
	{
		EventDefinition ed = definitionToFire(name);
		
		// The public fire methods pass no caller, request or permissions, so the event gets the
		// definition's or the context's permissions.
		return fireEvent(ed, data, ed.getLevel(), null, null, null, null, null, null);
	}
	
	@Override
	public Event fireEvent(String name, Object... data)
	{
		EventDefinition ed = definitionToFire(name);
		
		// The values fill one record of the event format.
		return fireEvent(ed, new DataTable(ed.getFormat(), data), ed.getLevel(), null, null, null, null, null, null);
	}
	
	@Override
	public Event fireEvent(String name, int level, DataTable data)
	{
		return fireEvent(definitionToFire(name), data, level, null, null, null, null, null, null);
	}
	
	@Override
	public Event fireEvent(String name, int level, CallerController caller, DataTable data)
	{
		return fireEvent(definitionToFire(name), data, level, null, null, null, caller, null, null);
	}
	
	private EventDefinition definitionToFire(String name)
	{
		EventDefinition ed = getEventDefinition(name);
		
		// Thrown unchecked, since the public fire methods declare no exceptions.
		if (ed == null)
		{
			throw new ContextRuntimeException(Cres.get().getString("conEvtNotAvail") + name + " (" + getPath() + ")");
		}
		
		return ed;
	}
	
	/**
	 * Fires an event: builds it (data brought to the definition's format, an expiration time when
	 * the definition keeps events, the request's originator, the given permissions or else those of
	 * the definition or context), processes its bindings, stores it (postEvent) and delivers it to
	 * the event's listeners, or only to the one with the given listener code. A storage failure the
	 * request does not ignore is thrown as ContextRuntimeException.
	 */
	protected Event fireEvent(EventDefinition ed, DataTable data, int level, Long id, Date creationtime, Integer listener, CallerController caller, FireEventRequestController request,
			Permissions permissions)
	{
		EventData eventData = getEventData(ed.getName());
		
		if (data == null)
		{
			// No data gives a default table of the event format.
			data = new DataTable(ed.getFormat(), true);
		}
		else if (ed.getFormat() != null)
		{
			data = fitToFormat(ed.getFormat(), data);
		}
		
		// The id may be null. The creation time is taken unless one is given, and the expiration
		// time below is derived from it.
		Event event = new Event(getPath(), ed.getName(), level, data, id);
		
		if (creationtime != null)
		{
			event.setCreationtime(creationtime);
		}
		
		if (ed.getExpirationPeriod() > 0)
		{
			// For example, a period of 60000 ms on an event created at time T gives an expiration
			// time of T + 60000 ms.
			event.setExpirationtime(new Date(event.getCreationtime().getTime() + ed.getExpirationPeriod()));
		}
		
		if (request != null)
		{
			event.setOriginator(request.getOriginator());
		}
		
		// Explicit permissions win; change and updated events pass the variable's read permissions
		// here.
		event.setPermissions(permissions != null ? permissions : permissions(ed));
		
		// Bindings run before storing and delivery, so both see the processed data.
		processBindings(event);
		
		if (eventData != null)
		{
			// Counted before storage, so a firing whose storage fails is still counted.
			eventData.registerFiring();
		}
		
		try
		{
			postEvent(event, ed, caller, request);
		}
		catch (ContextException ex)
		{
			// When postEvent throws, the event is delivered to no listener.
			throw new ContextRuntimeException(ex.getMessage(), ex);
		}
		
		if (eventData != null)
		{
			// An event without runtime data, such as one whose definition was never added, is
			// stored but not delivered.
			deliver(event, ed, eventData, listener);
		}
		
		return event;
	}
	
	/**
	 * Hook processing the bindings of the event data before it is stored and delivered; the base
	 * context has no expression evaluator and leaves the data as it is.
	 */
	protected void processBindings(Event event)
	{
	}
	
	/**
	 * Hook storing a fired event; the base keeps events that have an expiration time in the event's
	 * history (EventData.getHistory) until they expire.
	 */
	protected void postEvent(Event event, EventDefinition ed, CallerController caller, FireEventRequestController request) throws ContextException
	{
		// Events without an expiration time, that is with a period of 0, are not kept at all.
		if (event.getExpirationtime() != null)
		{
			EventData data = getEventData(ed.getName());
			
			if (data != null)
			{
				data.store(event);
			}
		}
	}
	
	/**
	 * The caller events of this context are processed with: the manager's system caller.
	 */
	protected CallerController getEventProcessingCallerController()
	{
		ContextManager cm = contextManager;
		
		return cm != null ? cm.getCallerController() : null;
	}
	
	private void deliver(final Event event, EventDefinition ed, EventData eventData, Integer listenerCode)
	{
		// Targets are chosen now, so a listener added after the firing does not get this event,
		// even when delivery is queued.
		final List<ContextEventListener> targets = new ArrayList<ContextEventListener>();
		
		for (ContextEventListener listener : eventData.getListeners())
		{
			// A listener code selects particular listeners, and null delivers to all of them. For
			// example, code 7 reaches only listeners whose getListenerCode equals 7.
			if (listenerCode == null || listenerCode.equals(listener.getListenerCode()))
			{
				targets.add(listener);
			}
		}
		
		// No task is created or queued when nobody is listening.
		if (targets.isEmpty())
		{
			return;
		}
		
		Runnable delivery = new Runnable()
		{
			@Override
			public void run()
			{
				for (ContextEventListener listener : targets)
				{
					deliver(event, listener);
				}
			}
		};
		
		ContextManager cm = contextManager;
		
		// Asynchronous delivery needs a DefaultContextManager in async mode. Any other manager, or
		// a synchronous definition, delivers on the firing thread before fireEvent returns.
		if (!ed.isSynchronous() && cm instanceof DefaultContextManager && ((DefaultContextManager) cm).isAsync())
		{
			((DefaultContextManager) cm).queue(delivery);
		}
		else
		{
			delivery.run();
		}
	}
	
	private void deliver(Event event, ContextEventListener listener)
	{
		try
		{
			CallerController caller = listener.getCallerController();
			
			// Uses the listener's own caller against the event's permissions. A listener without a
			// caller gets every event.
			if (caller != null && !checkPermissions(event.getPermissions(), caller, this))
			{
				return;
			}
			
			if (listener.shouldHandle(event))
			{
				listener.handle(event);
			}
		}
		catch (Throwable ex)
		{
			// Catching Throwable keeps one failing listener from stopping delivery to the others
			// or from ending the delivering thread.
			Log.CONTEXT_EVENTS.warn("Error handling event '" + event + "' by listener '" + listener + "': " + ex.getMessage(), ex);
		}
	}
	
	// Actions
	
	/**
	 * Adds the definition, replacing one of the same name.
	 */
	@Override
	public void addActionDefinition(ActionDefinition def)
	{
		synchronized (actionDefinitions)
		{
			// A replaced name keeps its original position, because LinkedHashMap keeps the
			// insertion order on re-put. Listings therefore show actions in the order in which
			// each name was first added.
			actionDefinitions.put(def.getName(), def);
		}
	}
	
	@Override
	public void removeActionDefinition(String name)
	{
		synchronized (actionDefinitions)
		{
			actionDefinitions.remove(name);
		}
	}
	
	@Override
	public ActionDefinition getActionDefinition(String name)
	{
		synchronized (actionDefinitions)
		{
			return actionDefinitions.get(name);
		}
	}
	
	/**
	 * The definitions (hidden ones included) whose permissions the caller has.
	 */
	@Override
	public List<ActionDefinition> getActionDefinitions(CallerController caller)
	{
		return getActionDefinitions(caller, true);
	}
	
	/**
	 * The definitions whose permissions (the context's when a definition has none) the caller
	 * has, in the order they were added.
	 */
	@Override
	public List<ActionDefinition> getActionDefinitions(CallerController caller, boolean includeHidden)
	{
		List<ActionDefinition> all;
		
		synchronized (actionDefinitions)
		{
			all = new ArrayList<ActionDefinition>(actionDefinitions.values());
		}
		
		List<ActionDefinition> result = new ArrayList<ActionDefinition>();
		
		for (ActionDefinition def : all)
		{
			if ((includeHidden || !def.isHidden()) && checkPermissions(permissions(def), caller, this))
			{
				result.add(def);
			}
		}
		
		return result;
	}
	
	// Definition records
	
	public DataRecord varDefToDataRecord(VariableDefinition vd)
	{
		// The field names must match VARIABLE_DEFINITION_FORMAT, and varDefFromDataRecord reads
		// the same names back.
		DataRecord rec = new DataRecord(VARIABLE_DEFINITION_FORMAT);
		rec.setValue("name", vd.getName());
		// Formats travel as encoded strings, null for a variable without a format.
		rec.setValue("format", encodeDefinitionFormat(vd.getFormat()));
		rec.setValue("description", vd.getDescription());
		rec.setValue("readable", vd.isReadable());
		rec.setValue("writable", vd.isWritable());
		rec.setValue("help", vd.getHelp());
		rec.setValue("group", vd.getGroup());
		rec.setValue("icon", vd.getIconId());
		rec.setValue("helpId", vd.getHelpId());
		rec.setValue("hidden", vd.isHidden());
		return rec;
	}
	
	public VariableDefinition varDefFromDataRecord(DataRecord rec)
	{
		// Boolean.TRUE.equals turns a missing flag into false, so a null readable or writable
		// field gives a non-readable or non-writable variable.
		VariableDefinition vd = new VariableDefinition(rec.getString("name"), decodeDefinitionFormat(rec.getString("format")), Boolean.TRUE.equals(rec.getBoolean("readable")),
				Boolean.TRUE.equals(rec.getBoolean("writable")), rec.getString("description"), rec.getString("group"));
		vd.setHelp(rec.getString("help"));
		vd.setIconId(rec.getString("icon"));
		vd.setHelpId(rec.getString("helpId"));
		vd.setHidden(Boolean.TRUE.equals(rec.getBoolean("hidden")));
		return vd;
	}
	
	public DataRecord funcDefToDataRecord(FunctionDefinition fd)
	{
		DataRecord rec = new DataRecord(FUNCTION_DEFINITION_FORMAT);
		rec.setValue("name", fd.getName());
		rec.setValue("inputFormat", encodeDefinitionFormat(fd.getInputFormat()));
		rec.setValue("outputFormat", encodeDefinitionFormat(fd.getOutputFormat()));
		rec.setValue("description", fd.getDescription());
		rec.setValue("help", fd.getHelp());
		rec.setValue("group", fd.getGroup());
		rec.setValue("icon", fd.getIconId());
		// concurrent and hidden round-trip through funcDefFromDataRecord; the permissions and the
		// implementation are not part of the record.
		rec.setValue("concurrent", fd.isConcurrent());
		rec.setValue("hidden", fd.isHidden());
		return rec;
	}
	
	public FunctionDefinition funcDefFromDataRecord(DataRecord rec)
	{
		FunctionDefinition fd = new FunctionDefinition(rec.getString("name"), decodeDefinitionFormat(rec.getString("inputFormat")), decodeDefinitionFormat(rec.getString("outputFormat")),
				rec.getString("description"), rec.getString("group"));
		fd.setHelp(rec.getString("help"));
		fd.setIconId(rec.getString("icon"));
		fd.setConcurrent(Boolean.TRUE.equals(rec.getBoolean("concurrent")));
		fd.setHidden(Boolean.TRUE.equals(rec.getBoolean("hidden")));
		return fd;
	}
	
	public DataRecord actDefToDataRecord(ActionDefinition ad)
	{
		DataRecord rec = new DataRecord(ACTION_DEF_FORMAT);
		rec.setValue("name", ad.getName());
		rec.setValue("description", ad.getDescription());
		rec.setValue("help", ad.getHelp());
		rec.setValue("group", ad.getGroup());
		rec.setValue("icon", ad.getIcon());
		rec.setValue("default", ad.isDefault());
		rec.setValue("hidden", ad.isHidden());
		rec.setValue("enabled", ad.isEnabled());
		return rec;
	}
	
	public DataRecord evtDefToDataRecord(EventDefinition ed)
	{
		DataRecord rec = new DataRecord(EVENT_DEFINITION_FORMAT);
		rec.setValue("name", ed.getName());
		rec.setValue("format", encodeDefinitionFormat(ed.getFormat()));
		rec.setValue("description", ed.getDescription());
		rec.setValue("help", ed.getHelp());
		rec.setValue("level", ed.getLevel());
		rec.setValue("group", ed.getGroup());
		rec.setValue("icon", ed.getIconId());
		rec.setValue("hidden", ed.isHidden());
		return rec;
	}
	
	public EventDefinition evtDefFromDataRecord(DataRecord rec)
	{
		EventDefinition ed = new EventDefinition(rec.getString("name"), decodeDefinitionFormat(rec.getString("format")), rec.getString("description"), rec.getString("group"));
		ed.setHelp(rec.getString("help"));
		// A missing level becomes 0.
		ed.setLevel(rec.getInt("level") != null ? rec.getInt("level") : 0);
		ed.setIconId(rec.getString("icon"));
		ed.setHidden(Boolean.TRUE.equals(rec.getBoolean("hidden")));
		return ed;
	}
	
	private static String encodeDefinitionFormat(TableFormat format)
	{
		return format != null ? format.encode(FORMAT_ENCODING) : null;
	}
	
	private static TableFormat decodeDefinitionFormat(String encoded)
	{
		return encoded != null ? new TableFormat(encoded, FORMAT_ENCODING) : null;
	}
	
	// Base variables and functions
	
	public DataTable getVvariables(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		// Lists only the definitions the caller may read, hidden ones included.
		DataTable res = new DataTable(def.getFormat());
		
		for (VariableDefinition vd : getVariableDefinitions(caller))
		{
			// Each definition becomes one record through varDefToDataRecord; the next three
			// accessors work the same way for functions, events and actions.
			res.addRecord(varDefToDataRecord(vd));
		}
		
		return res;
	}
	
	public DataTable getVfunctions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		DataTable res = new DataTable(def.getFormat());
		
		for (FunctionDefinition fd : getFunctionDefinitions(caller))
		{
			res.addRecord(funcDefToDataRecord(fd));
		}
		
		return res;
	}
	
	public DataTable getVevents(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		DataTable res = new DataTable(def.getFormat());
		
		for (EventDefinition ed : getEventDefinitions(caller))
		{
			res.addRecord(evtDefToDataRecord(ed));
		}
		
		return res;
	}
	
	public DataTable getVactions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		DataTable res = new DataTable(def.getFormat());
		
		for (ActionDefinition ad : getActionDefinitions(caller))
		{
			res.addRecord(actDefToDataRecord(ad));
		}
		
		return res;
	}
	
	/**
	 * One record per readable, writable and not hidden variable (of the group, when one is given)
	 * that every recipient the caller can reach has as a writable variable, holding the current
	 * value and "replicate" unset.
	 */
	public DataTable callFgetCopyData(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
	{
		// An input without records leaves both the group and the recipients null.
		DataRecord params = parameters.rec();
		String copyGroup = params != null ? params.getString("group") : null;
		DataTable recipientsTable = params != null ? params.getDataTable("recipients") : null;
		
		List<Context> recipients = new ArrayList<Context>();
		
		if (recipientsTable != null)
		{
			for (DataRecord rec : recipientsTable)
			{
				// Recipient paths are resolved with the caller, so a path the caller cannot see is
				// dropped from the list without an error.
				Context recipient = get(rec.getString(0), caller);
				
				if (recipient != null)
				{
					recipients.add(recipient);
				}
			}
		}
		
		DataTable res = new DataTable(def.getOutputFormat());
		
		// With a group, hidden definitions are among the candidates but are removed by the
		// isHidden check below.
		List<VariableDefinition> candidates = copyGroup != null ? getVariableDefinitions(caller, copyGroup) : getVariableDefinitions(caller, false);
		
		for (VariableDefinition vd : candidates)
		{
			if (!vd.isReadable() || !vd.isWritable() || vd.isHidden())
			{
				continue;
			}
			
			// A variable is offered only when every recipient has it as writable. For example,
			// with recipients A and B, a variable missing on B is skipped. With no recipients
			// every candidate passes.
			boolean everywhere = true;
			
			for (Context recipient : recipients)
			{
				VariableDefinition target = recipient.getVariableDefinition(vd.getName(), caller);
				
				if (target == null || !target.isWritable())
				{
					everywhere = false;
					break;
				}
			}
			
			if (!everywhere)
			{
				continue;
			}
			
			try
			{
				// Read with the caller, so a variable the caller cannot read is left out rather
				// than failing the whole call.
				DataTable value = getVariable(vd.getName(), caller);
				
				// Added by position: the name, the description (or the name when there is none),
				// replicate false, and the current value.
				res.addRecord().addString(vd.getName()).addString(vd.getDescription() != null ? vd.getDescription() : vd.getName()).addBoolean(false).addDataTable(value);
			}
			catch (ContextException ex)
			{
				Log.CONTEXT_VARIABLES.debug("Variable '" + vd.getName() + "' of context '" + getPath() + "' not offered for copying: " + ex.getMessage(), ex);
			}
		}
		
		return res;
	}
	
	/**
	 * Copies the values of the records with "replicate" set into the variables of the same name:
	 * replicated, not read-only fields are copied (see DataTableReplication). One result record
	 * per copied variable.
	 */
	public DataTable callFcopy(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
	{
		DataTable res = new DataTable(def.getOutputFormat());
		
		for (DataRecord rec : parameters)
		{
			// Only records with replicate set are copied; a null flag counts as unset.
			if (!Boolean.TRUE.equals(rec.getBoolean("replicate")))
			{
				continue;
			}
			
			String variable = rec.getString("name");
			String variableDescription = rec.getString("description");
			
			try
			{
				DataTable source = rec.getDataTable("value");
				
				if (source == null)
				{
					throw new ContextException("No value to copy");
				}
				
				// Copies into the current value instead of replacing it, so the current value of
				// this context is the starting point.
				DataTable target = getVariable(variable, caller);
				
				DataTableReplication.copy(source, target);
				
				// The request is passed on, so the resulting updated event keeps the request's
				// originator.
				setVariable(variable, caller, request, target);
				
				res.addRecord().addString(variable).addString(variableDescription).addBoolean(true).addString(null);
			}
			catch (Exception ex)
			{
				// A failure on one variable is reported in its own record, and the remaining
				// variables are still copied.
				Log.CONTEXT_VARIABLES.debug("Error copying variable '" + variable + "' to context '" + getPath() + "': " + ex.getMessage(), ex);
				
				res.addRecord().addString(variable).addString(variableDescription).addBoolean(false).addString(ex.getMessage());
			}
		}
		
		return res;
	}
	
	/**
	 * Copies to the children the caller can see.
	 */
	public DataTable callFcopyToChildren(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
	{
		return copyTo(def, caller, request, parameters, getChildren(caller));
	}
	
	/**
	 * Calls "copy" on each context with the request given, and lists the results per context and
	 * variable; a context that fails gets one unsuccessful record.
	 */
	public DataTable copyTo(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters, List<C> contexts) throws ContextException
	{
		// Falls back to the copyToChildren result format when the definition has no output format.
		DataTable res = new DataTable(def.getOutputFormat() != null ? def.getOutputFormat() : FOFT_COPY_TO_CHILDREN);
		
		for (C con : contexts)
		{
			// Contexts are named by their description, or by their path when they have none.
			String conDescription = con.getDescription() != null ? con.getDescription() : con.getPath();
			
			try
			{
				// AbstractContext targets are called with the request through callFunctionImpl;
				// others go through the public callFunction, which takes no request.
				DataTable result = con instanceof AbstractContext ? ((AbstractContext) con).callFunctionImpl(F_COPY, caller, request, parameters) : con.callFunction(F_COPY, caller, parameters);
				
				for (DataRecord rec : result)
				{
					res.addRecord().addString(conDescription).addString(rec.getString("description")).addBoolean(rec.getBoolean("successful")).addString(rec.getString("errors"));
				}
			}
			catch (ContextException ex)
			{
				// A failing context gets one record, and the loop goes on with the next context.
				res.addRecord().addString(conDescription).addString(null).addBoolean(false).addString(ex.getMessage());
			}
		}
		
		return res;
	}
	
	// Accessors found by reflection
	
	/**
	 * The public method of the context class with the name and number of parameters, or null.
	 */
	private Method findAccessor(String methodName, int parameterCount)
	{
		// Cached per class, so subclasses with different accessors keep separate caches.
		Map<String, Object> accessors = ACCESSORS.get(getClass());
		
		if (accessors == null)
		{
			accessors = new ConcurrentHashMap<String, Object>();
			ACCESSORS.put(getClass(), accessors);
		}
		
		String key = methodName + "/" + parameterCount;
		
		Object found = accessors.get(key);
		
		if (found == null)
		{
			found = NO_ACCESSOR;
			
			// getMethods covers public methods, inherited ones included. The first one with a
			// matching name and parameter count is taken without looking at the parameter types,
			// so overloads with the same count cannot be told apart.
			for (Method method : getClass().getMethods())
			{
				if (method.getName().equals(methodName) && method.getParameterTypes().length == parameterCount)
				{
					try
					{
						// A failure here is only logged, and the method is still used.
						method.setAccessible(true);
					}
					catch (RuntimeException ex)
					{
						Log.CONTEXT.debug("Cannot make accessor accessible: " + method, ex);
					}
					
					found = method;
					break;
				}
			}
			
			// Misses are cached as NO_ACCESSOR too, so a variable without a getV method is not
			// searched again on every read.
			accessors.put(key, found);
		}
		
		return found != NO_ACCESSOR ? (Method) found : null;
	}
	
	private Object invokeAccessor(Method method, Object... arguments) throws ContextException
	{
		try
		{
			return method.invoke(this, arguments);
		}
		catch (InvocationTargetException ex)
		{
			Throwable cause = ex.getCause();
			
			// A ContextException from the accessor surfaces unchanged, and an Error is rethrown as
			// it is. Anything else, runtime exceptions included, is wrapped.
			if (cause instanceof ContextException)
			{
				throw (ContextException) cause;
			}
			
			if (cause instanceof Error)
			{
				throw (Error) cause;
			}
			
			// Uses toString when the cause has no message, for example a NullPointerException
			// without one.
			throw new ContextException(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
		}
		catch (IllegalAccessException ex)
		{
			// Raised when the method cannot be called reflectively, for example after
			// setAccessible failed above.
			throw new ContextException("Cannot call " + method + ": " + ex.getMessage(), ex);
		}
	}
}

/*
 * Adds server-side behaviour to the generic context base: variable values stored through the DAO
 * layer and an in-memory cache, event persistence plus custom event writers, an explicit and
 * automatic list of visible children, action init/step functions, a permissions editor, statistics
 * and status support. setupMyself registers the shared static formats and definitions, and the
 * default getter and setter keep the per-context cache consistent with the property DAO.
 * Destroying or moving the context carries the change into DAO storage, group membership and
 * statistics. Group membership, alerts and the hidden flag are handed to a ServerContextDelegate,
 * and format encoding and decoding share one lock and the server format cache.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ProtocolHandler;
import com.renretec.aggregate.common.action.ResourceMask;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.TreeMask;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextSecurityException;
import com.renretec.aggregate.common.context.ContextStatus;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.field.DataTableFieldFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventProcessingRule;
import com.renretec.aggregate.common.event.FireEventRequestController;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.DefaultPermissionChecker;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.GroupContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextConstants;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerActionContext;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.ServerActionHelper;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.action.common.MonitorRelatedEventsAction;
import com.renretec.linkserver.action.common.ReplicateAction;
import com.renretec.linkserver.action.common.ShowHelpAction;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.dao.DaoFactory;
import com.renretec.linkserver.event.EventWriter;
import com.renretec.linkserver.spc.ChannelData;
import com.renretec.linkserver.spc.ChannelProperties;
import com.renretec.linkserver.spc.ContextStatistics;
import com.renretec.linkserver.spc.ContextStatisticsSetter;
import com.renretec.linkserver.spc.Statistics;
import com.renretec.linkserver.user.UserContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Base class that implements functions that are common for most contexts.
 */
public class BaseServerContext<C extends ServerContext> extends AbstractContext<C> implements ServerContext<C>, ServerContextConstants,
		PropertyChangeListener
{
	/**
	 * Used in getChangeEventDefinition as the binding key that maps the change event's "variable"
	 * field to a persistent column.
	 */
	public static final String KEY_CHANGE_VARIABLE = "variable";
	
	/**
	 * One string column holding a child path; getVvisibleChildren adds one record per visible
	 * child.
	 */
	private static final TableFormat VFT_VISIBLE_CHILDREN;
	
	/**
	 * Initialised at its declaration, before the static block runs, so the block can add its four
	 * fields; getVvisibleInfo fills them positionally in the same order.
	 */
	private static final TableFormat VFT_VISIBLE_INFO = new TableFormat(1, 1);
	
	/**
	 * Column layout of the activeAlerts variable; the location field offers selection values 0 and
	 * 1 with local and remote labels, and the type field offers 0 and 1 with the pending and
	 * active labels.
	 */
	public static final TableFormat VFT_ACTIVE_ALERTS;
	/**
	 * Column layout of the groupMembership variable: the same 0/1 location choice as the alerts
	 * table, followed by a group path.
	 */
	public static final TableFormat VFT_GROUP_MEMBERSHIP;
	/**
	 * Input and output layouts of initAction: the input carries the action name, initial
	 * parameters, input data and an integer execution mode, and the output is a single action ID
	 * string.
	 */
	private static final TableFormat FIFT_INIT_ACTION;
	private static final TableFormat FOFT_INIT_ACTION;
	/**
	 * Input and output layouts of stepAction: the input pairs an action ID with the client's
	 * response table, and the output wraps the next action command.
	 */
	private static final TableFormat FIFT_STEP_ACTION;
	private static final TableFormat FOFT_STEP_ACTION;
	/**
	 * Both event layouts carry only the affected child path; fireVisibleChildAdded and
	 * fireVisibleChildRemoved pass that path as the sole value.
	 */
	private static TableFormat EFT_VISIBLE_CHILD_ADDED;
	private static TableFormat EFT_VISIBLE_CHILD_REMOVED;
	/**
	 * Input of the "reorder" function that setChildrenReorderable adds: a child path and its
	 * target index, read by callFreorder.
	 */
	private static final TableFormat FIFT_REORDER;
	/**
	 * Value layout of the contextStatus variable, status code then comment, which is the order
	 * that getVcontextStatus and fireStatusChanged pass values in.
	 */
	private static final TableFormat VFT_CONTEXT_STATUS;
	private static final TableFormat EFT_CONTEXT_STATUS_CHANGED;
	
	/**
	 * Definitions shared by every instance; setupMyself registers them, and the two
	 * alert/membership ones only for non-root contexts.
	 */
	private static final VariableDefinition VD_VISIBLE_CHILDREN;
	private static final VariableDefinition VD_VISIBLE_INFO;
	private static final VariableDefinition VD_GROUP_MEMBERSHIP;
	private static final VariableDefinition VD_ACTIVE_ALERTS;
	private static final VariableDefinition VD_PERMS;
	
	/**
	 * Function definitions served by callFinitAction and callFstepAction; both are marked
	 * concurrent.
	 */
	private static final FunctionDefinition FD_INIT_ACTION;
	private static final FunctionDefinition FD_STEP_ACTION;
	
	/**
	 * Visible-tree events, readable under null permissions and created with an expiration period
	 * of 0.
	 */
	private static final EventDefinition ED_VISIBLE_INFO_CHANGED;
	private static final EventDefinition ED_VISIBLE_CHILD_ADDED;
	private static final EventDefinition ED_VISIBLE_CHILD_REMOVED;

	/**
	 * Joins the base icon ID and the status code in getCurrentIconId.
	 */
	private static final String ICON_STATUS_SEPARATOR = "_";
	
	/**
	 * Created in the base constructor, so every constructor path has one; it holds group
	 * membership, alerts and the hidden state.
	 */
	private final ServerContextDelegate delegate;
	
	/**
	 * Permissions passed to a constructor are held here until setupPermissions applies them; null
	 * there falls back to observer permissions.
	 */
	private Permissions tempPermissions;
	/**
	 * While true, every variable definition added also gets a null placeholder in variableCache;
	 * the parent's addChild resets it once this context is attached.
	 */
	private boolean creationInProgress;
	/**
	 * Variable name to cached value. A key mapped to null is still a hit: executeDefaultGetterImpl
	 * then returns null without asking the DAO.
	 */
	private final Map<String, DataTable> variableCache = new HashMap<String, DataTable>();
	/**
	 * Children listed explicitly with addVisibleChild, held weakly and kept sorted by context
	 * order; cleared references are pruned when getVisibleChildrenImpl walks the list.
	 */
	private final List<WeakReference<Context>> visibleChildren = new LinkedList<WeakReference<Context>>();
	/**
	 * When true, every non-hidden real child counts as visible in addition to the explicit list,
	 * and adding or removing any child fires the visible-child events.
	 */
	private boolean visibleChildrenAutoManagement;
	/**
	 * These three flags are reported through visibleInfo; their setters fire visibleInfoChanged
	 * only when the value actually changes.
	 */
	private boolean dynamic;
	private boolean childrenReorderable;
	private boolean expanded;
	/**
	 * Stays null until enableContextStatistics runs; every statistics method here checks for that
	 * and returns null or does nothing.
	 */
	private ContextStatistics contextStatistics;
	/**
	 * Serialises encodeFormat and decodeFormat, so format-cache lookups and additions and updates
	 * to a caller's known-ID map do not interleave.
	 */
	private final ReentrantLock formatEncodingLock = new ReentrantLock();
	
	/**
	 * Builds the formats first and the definitions after, because each definition takes a format
	 * object that must already hold its fields.
	 */
	static
	{
		VFT_VISIBLE_CHILDREN = new TableFormat();
		
		VFT_VISIBLE_CHILDREN.addField("<path><S>");
		
		VFT_VISIBLE_INFO.addField("<dynamic><B>");
		VFT_VISIBLE_INFO.addField("<childrenReorderable><B>");
		VFT_VISIBLE_INFO.addField("<expanded><B>");
		VFT_VISIBLE_INFO.addField("<owner><S><F=N>");
		
		VFT_ACTIVE_ALERTS = new TableFormat();
		
		// Alert location is an integer choice restricted to 0 and 1.
		FieldFormat ff = FieldFormat.create("<location><I><D=" + Cres.get().getString("location") + ">");
		ff.addSelectionValue(Integer.valueOf(0), Cres.get().getString("local"));
		ff.addSelectionValue(Integer.valueOf(1), Cres.get().getString("remote"));
		VFT_ACTIVE_ALERTS.addField(ff);
		// Field types and editor hints come from the format strings; the event column is hidden
		// and the data column holds a nested table.
		VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<event><L><F=H><D=" + Cres.get().getString("event") + ">"));
		VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<alert><S><D=" + Cres.get().getString("alert") + "><E=" + "context" + ">"));
		ff = FieldFormat.create("<type><I><A=0><D=" + Cres.get().getString("type") + ">");
		ff.addSelectionValue(Integer.valueOf(0), Lsres.get().getString("alTypePending"));
		ff.addSelectionValue(Integer.valueOf(1), Lsres.get().getString("alTypeActive"));
		
		VFT_ACTIVE_ALERTS.addField(ff);
		VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<time><D><D=" + Cres.get().getString("time") + ">"));
		VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<level><I><D=" + Cres.get().getString("level") + "><E=" + "eventLevel" + ">"));
		VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<message><S><F=N><D=" + Cres.get().getString("message") + ">"));
		VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<trigger><S><F=N><D=" + Cres.get().getString("trigger") + ">"));
		VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<cause><S><D=" + Cres.get().getString("cause") + "><E=" + "textarea" + "><O=40>"));
		VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<data><T><F=N><D=" + Cres.get().getString("data") + "><O=" +
				DataTableFieldFormat.encodeEditorOptions(false) + ">"));
		
		// A separate FieldFormat instance with the same location choices as the alerts table.
		VFT_GROUP_MEMBERSHIP = new TableFormat();
		FieldFormat locationFormat = FieldFormat.create("<location><I><D=" + Cres.get().getString("location") + ">");
		locationFormat.addSelectionValue(Integer.valueOf(0), Cres.get().getString("local"));
		locationFormat.addSelectionValue(Integer.valueOf(1), Cres.get().getString("remote"));
		VFT_GROUP_MEMBERSHIP.addField(locationFormat);
		VFT_GROUP_MEMBERSHIP.addField("<group><S><D=" + Cres.get().getString("group") + "><E=" + "context" + ">");
		
		// Input formats built with (1, 1) hold a single record, which the call handlers read
		// through rec().
		FIFT_INIT_ACTION = new TableFormat(1, 1);
		FIFT_INIT_ACTION.addField("<actionName><S><F=N>");
		FIFT_INIT_ACTION.addField("<initialParameters><T><F=N>");
		FIFT_INIT_ACTION.addField("<inputData><T><F=N>");
		FIFT_INIT_ACTION.addField("<executionMode><I>");
		
		// FOFT_INIT_ACTION has the same single-record layout, with one field for the action ID.
		FOFT_INIT_ACTION = new TableFormat(1, 1, "<actionId><S>");
		
		// stepAction input pairs the action ID with a nested table holding the client's reply to
		// the previous command.
		FIFT_STEP_ACTION = new TableFormat(1, 1);
		FIFT_STEP_ACTION.addField("<actionId><S>");
		FIFT_STEP_ACTION.addField("<actionResponse><T>");
		
		// callFstepAction builds its result from the definition's output format and sets this one
		// field.
		FOFT_STEP_ACTION = new TableFormat(1, 1, "<actionCommand><T>");
		
		// Both visible-child event formats describe a single record with only a path field.
		EFT_VISIBLE_CHILD_ADDED = new TableFormat(1, 1);
		EFT_VISIBLE_CHILD_ADDED.addField("<path><S>");
		
		EFT_VISIBLE_CHILD_REMOVED = new TableFormat(1, 1);
		EFT_VISIBLE_CHILD_REMOVED.addField("<path><S>");
		
		// The child is a full path resolved from the root, and the index is passed to reorderChild
		// unchanged.
		FIFT_REORDER = new TableFormat(1, 1);
		FIFT_REORDER.addField("<child><S>");
		FIFT_REORDER.addField("<index><I>");
		
		// Status and comment fields may be null, because getVcontextStatus fills them with null
		// when no status is set.
		VFT_CONTEXT_STATUS = new TableFormat(1, 1);
		VFT_CONTEXT_STATUS.addField("<status><I><F=N><D=" + Cres.get().getString("status") + ">");
		VFT_CONTEXT_STATUS.addField("<comment><S><F=N><D=" + Cres.get().getString("comment") + ">");
		
		// The status-change event carries the previous status as a hidden third field.
		EFT_CONTEXT_STATUS_CHANGED = new TableFormat(1, 1);
		EFT_CONTEXT_STATUS_CHANGED.addField("<status><I><D=" + Cres.get().getString("status") + ">");
		EFT_CONTEXT_STATUS_CHANGED.addField("<comment><S><F=N><D=" + Cres.get().getString("comment") + ">");
		EFT_CONTEXT_STATUS_CHANGED.addField("<oldStatus><I><F=H>");
		
		// visibleChildren can be read under null permissions, so any caller may list the tree
		// structure.
		VD_VISIBLE_CHILDREN = new VariableDefinition("visibleChildren", VFT_VISIBLE_CHILDREN, true, false);
		VD_VISIBLE_CHILDREN.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
		VD_VISIBLE_INFO = new VariableDefinition("visibleInfo", VFT_VISIBLE_INFO, true, false);
		VD_VISIBLE_INFO.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
		// Marked non-persistent, so a default getter builds an empty table from the format instead
		// of reading the DAO.
		VD_VISIBLE_INFO.setPersistent(false);
		
		// Membership and alert variables are reported in the "status" group with their own icons.
		VD_GROUP_MEMBERSHIP = new VariableDefinition("groupMembership", VFT_GROUP_MEMBERSHIP, true, false, Lsres.get().getString("ecGroupMembership"), "status");
		VD_GROUP_MEMBERSHIP.setIconId("st_group");
		
		VD_ACTIVE_ALERTS = new VariableDefinition("activeAlerts", VFT_ACTIVE_ALERTS, true, false, Lsres.get().getString("sqlActiveAlerts"), "status");
		VD_ACTIVE_ALERTS.setIconId("st_alert");
		
		// Created with a null format; getVperms builds the table format on every read. Reading and
		// writing require admin permissions.
		VD_PERMS = new VariableDefinition("perms", null, true, true, Lsres.get().getString("conContextPermissions"));
		VD_PERMS.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		VD_PERMS.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
		VD_PERMS.setHelpId("ls_actions_editperms");
		
		// Marked concurrent, so init and step calls may run in parallel.
		FD_INIT_ACTION = new FunctionDefinition("initAction", FIFT_INIT_ACTION, FOFT_INIT_ACTION);
		FD_INIT_ACTION.setConcurrent(true);
		FD_STEP_ACTION = new FunctionDefinition("stepAction", FIFT_STEP_ACTION, FOFT_STEP_ACTION);
		FD_STEP_ACTION.setConcurrent(true);
		
		// The three visible-tree events use an empty or path-only format and expiration period 0.
		ED_VISIBLE_INFO_CHANGED = new EventDefinition("visibleInfoChanged", TableFormat.EMPTY_FORMAT);
		ED_VISIBLE_INFO_CHANGED.setPermissions(DefaultPermissionChecker.getNullPermissions());
		ED_VISIBLE_INFO_CHANGED.setExpirationPeriod(0);
		
		ED_VISIBLE_CHILD_ADDED = new EventDefinition("visibleChildAdded", EFT_VISIBLE_CHILD_ADDED);
		ED_VISIBLE_CHILD_ADDED.setPermissions(DefaultPermissionChecker.getNullPermissions());
		ED_VISIBLE_CHILD_ADDED.setExpirationPeriod(0);
		
		ED_VISIBLE_CHILD_REMOVED = new EventDefinition("visibleChildRemoved", EFT_VISIBLE_CHILD_REMOVED);
		ED_VISIBLE_CHILD_REMOVED.setPermissions(DefaultPermissionChecker.getNullPermissions());
		ED_VISIBLE_CHILD_REMOVED.setExpirationPeriod(0);
	}
	
	/**
	 * Every other constructor chains here, so the delegate always exists before any other field is
	 * used.
	 */
	public BaseServerContext(String name)
	{
		super(name);
		
		this.delegate = new ServerContextDelegate(this);
	}
	
	/**
	 * Property definitions are added right away, before setupMyself; the permissions are only
	 * stored until setupPermissions applies them.
	 */
	public BaseServerContext(String name, Permissions permissions, VariableDefinition... properties)
	{
		this(name);
		
		this.tempPermissions = permissions;
		
		for (VariableDefinition pd : properties)
		{
			addVariableDefinition(pd);
		}
	}
	
	/**
	 * Same as the full constructor with no explicit permissions, so observer permissions apply
	 * later.
	 */
	public BaseServerContext(String name, VariableDefinition... properties)
	{
		this(name, null, properties);
	}
	
	/**
	 * Same as the full constructor with no extra property definitions.
	 */
	public BaseServerContext(String name, Permissions permissions)
	{
		this(name, permissions, new VariableDefinition[0]);
	}
	
	/**
	 * Falls back to observer permissions when the constructor got none; children are always
	 * viewable under null permissions.
	 */
	public void setupPermissions()
	{
		setPermissions(tempPermissions != null ? tempPermissions : ServerPermissionChecker.getObserverPermissions());
		setChildrenViewPermissions(DefaultPermissionChecker.getNullPermissions());
	}
	
	/**
	 * Reports the sub-status, runs the base setup, then registers with the security director and
	 * sets the group and permission checker before adding its own definitions and actions.
	 */
	@Override
	public void setupMyself() throws ContextException
	{
		Server.setStartupSubStatus(getPath());
		
		super.setupMyself();
		
		Server.getSecurityDirector().registerContext(this);
		
		setGroup("default");
		
		setPermissionChecker(Server.getPermissionChecker());
		
		addVariableDefinition(VD_VISIBLE_CHILDREN);
		addVariableDefinition(VD_VISIBLE_INFO);
		addVariableDefinition(VD_PERMS);
		
		// Skips membership and alert variables for the context whose path is empty, which is the
		// root.
		if (!"".equals(getPath()))
		{
			addVariableDefinition(VD_GROUP_MEMBERSHIP);
			addVariableDefinition(VD_ACTIVE_ALERTS);
		}
		
		addFunctionDefinition(FD_INIT_ACTION);
		addFunctionDefinition(FD_STEP_ACTION);
		
		addEventDefinition(ED_VISIBLE_INFO_CHANGED);
		addEventDefinition(ED_VISIBLE_CHILD_ADDED);
		addEventDefinition(ED_VISIBLE_CHILD_REMOVED);
		
		// Standard actions
		EditPropertiesAction editPerms = new EditPropertiesAction("perms",
				Lsres.get().getString("conContextPermissions"),
				Lsres.get().getString("conEditContextPermissions"),
				this,
				Collections.singletonList("perms"));
		// Permission editing edits the "perms" variable, is admin-only and is placed at index
		// -300.
		editPerms.setIcon("cm_permissions");
		editPerms.setPermissions(ServerPermissionChecker.getAdminPermissions());
		editPerms.setIndex(-300);
		addActionDefinition(editPerms);
		
		// Custom properties open read-only for observers, in a dockable, dynamic, multi-window
		// editor, at the same index -300.
		EditPropertiesAction ac = new EditPropertiesAction("editCustomProperties",
				Lsres.get().getString("cdataCustomProperties"),
				Lsres.get().getString("cdataEditCustomProperties"),
				this, "custom");
		ac.setIcon("cm_custom_properties");
		ac.setIndex(-300);
		ac.setPermissions(ServerPermissionChecker.getObserverPermissions());
		ac.setReadOnly(true);
		ac.setSingleWindowMode(false);
		ac.setDynamic(true);
		ac.setUseDockableFrame(true);
		addActionDefinition(ac);
		
		// Every context also gets the related-events monitor action.
		addActionDefinition(new MonitorRelatedEventsAction());
	}
	
	/**
	 * During creation each new variable gets a null cache entry. Example: a persistent variable
	 * added then, and read before any set, returns null without a DAO query; the first set writes
	 * it, and then either caches the value or removes the placeholder.
	 */
	@Override
	public void addVariableDefinition(VariableDefinition def)
	{
		super.addVariableDefinition(def);
		
		if (creationInProgress)
		{
			variableCache.put(def.getName(), null);
		}
		
		if (def.isValueCachingEnabled() && def.getValueClass() != null)
		{
			Log.CONTEXT_VARIABLES.debug("Two-level caching is enabled for variable '" + def.toDetailedString() + "' in context: " + toDetailedString());
		}
	}
	
	/**
	 * A dedicated table is prepared only when the definition's persistence options prefer one. If
	 * the DAO factory is not yet available this is skipped, and any failure is logged rather than
	 * thrown, so defining the event never fails here.
	 */
	@Override
	public void addEventDefinition(EventDefinition def)
	{
		super.addEventDefinition(def);
		
		try
		{
			if (def.getPersistenceOptions().isDedicatedTablePreferred())
			{
				DaoFactory daoFactory = Server.getDaoFactory();
				
				if (daoFactory != null)
				{
					daoFactory.getEventDao().prepareDedicatedStorage(this, def);
				}
				else
				{
					Log.DATABASE.info("Skipping dedicated storage creation since DAO factory was not initialized");
				}
			}
		}
		catch (Exception ex)
		{
			Log.DATABASE.error("Error creating dedicated event tables for " + getPath() + ":" + def.getName(), ex);
		}
	}
	
	/**
	 * Only adds a debug log line for "info" events; everything else is passed to the base
	 * implementation unchanged.
	 */
	@Override
	protected Event fireEvent(EventDefinition ed, DataTable data, int level, Long id, Date creationtime,
							  Integer listener, CallerController caller, FireEventRequestController request, Permissions permissions)
	{
		if (ed.getName().equals("info"))
		{
			Log.CONTEXT_INFO.debug("Info event in context '" + getPath() + "': " + data.rec().getString("info"));
		}
		
		return super.fireEvent(ed, data, level, id, creationtime, listener, caller, request, permissions);
	}
	
	/**
	 * Works in two stages: the DAO stores only events that have an expiration time, then each
	 * configured event writer gets a chance. With no request, or a request that ignores storage
	 * errors, failures are logged; otherwise the first failure throws and the remaining writers
	 * are skipped.
	 */
	protected void postEvent(Event event, EventDefinition ed, CallerController caller, FireEventRequestController request) throws ContextException
	{
		try
		{
			if (event.getExpirationtime() != null)
			{
				Server.getDaoFactory().getEventDao().postEvent(ed, event);
			}
		}
		catch (Exception ex)
		{
			String message = "Error saving event '" + event + "': " + ex.getMessage();
			
			if (request == null || request.isIgnoreStorageErrors())
			{
				Log.CONTEXT_EVENTS.error(message, ex);
			}
			else
			{
				throw new ContextException(message, ex);
			}
		}
		
		// Iterates over a copy of the writer list taken from the runtime configuration.
		List<EventWriter> writers = new LinkedList<EventWriter>(Server.getRuntimeConfig().getEventWriters());
		
		if (writers.size() > 0)
		{
			for (EventWriter writer : writers)
			{
				try
				{
					if (writer.shouldWrite(event))
					{
						// Writers receive only events that have an ID. A ContextException thrown
						// below for an ID-less event is caught by the surrounding catch and
						// rethrown with the custom-storage message.
						if (event.getId() != null)
						{
							writer.write(event);
						}
						else
						{
							String message = "Cannot save event '" + event + "' to custom storage as is it not persistent according to its definition";
							
							if (request == null || request.isIgnoreStorageErrors())
							{
								Log.CONTEXT_EVENTS.warn(message);
							}
							else
							{
								throw new ContextException(message);
							}
						}
					}
				}
				catch (Exception ex)
				{
					String message = "Error saving event to custom storage '" + writer + "': " + ex.getMessage();
					
					if (request == null || request.isIgnoreStorageErrors())
					{
						Log.CONTEXT_EVENTS.warn(message, ex);
					}
					else
					{
						throw new ContextException(message, ex);
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors the first stage of postEvent: only events with an expiration time are updated in the
	 * DAO, and the request decides whether errors are logged or thrown.
	 */
	protected void updateEvent(Event event, EventDefinition ed, CallerController caller, FireEventRequestController request) throws ContextException
	{
		try
		{
			if (event.getExpirationtime() != null)
			{
				Server.getDaoFactory().getEventDao().updateEvent(event, ed);
			}
		}
		catch (Exception ex)
		{
			String message = "Error updating event '" + event + "': " + ex.getMessage();
			
			if (request == null || request.isIgnoreStorageErrors())
			{
				Log.CONTEXT_EVENTS.error(message, ex);
			}
			else
			{
				throw new ContextException(message, ex);
			}
		}
	}
	
	/**
	 * Returns the first configured rule whose event name matches and whose mask is null or matches
	 * the event's context, so the order of the rule list decides ties; null when none matches.
	 */
	protected EventProcessingRule getEventProcessingRule(Event event)
	{
		for (EventProcessingRule rule : Server.getRuntimeConfig().getEventProcessingRules())
		{
			if (rule.getEvent().equals(event.getName()))
			{
				if (rule.getMask() == null || ContextUtils.matchesToMask(rule.getMask(), event.getContext()))
				{
					return rule;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Reports this context's path as the startup sub-status before the base start runs.
	 */
	@Override
	public void start()
	{
		Server.setStartupSubStatus(getPath());
		
		super.start();
	}
	
	/**
	 * Property DAO rows are keyed by context path plus variable name, which is why moveInternal
	 * must move them when the path changes.
	 */
	private EntityReference createVariableKey(String name)
	{
		return new EntityReference(getPath(), name);
	}
	
	/**
	 * Checks the cache first, then loads persistent values from the DAO or builds an empty table
	 * from a fixed format. It caches when caching is enabled or when nothing was found, so a
	 * missing persistent value is not queried again. Every failure is wrapped with the variable's
	 * name.
	 */
	protected DataTable executeDefaultGetterImpl(VariableDefinition vd, CallerController caller) throws ContextException
	{
		try
		{
			DataTable data;
			
			boolean hasCached = variableCache.containsKey(vd.getName());
			
			// Any key hit counts, including a null placeholder; the cached table is cloned so
			// callers never modify the cached instance.
			if (hasCached)
			{
				DataTable cached = variableCache.get(vd.getName());
				
				if (cached != null)
				{
					makeDataBlockIdsAvailableForController(cached, caller);
				}
				
				return cached != null ? cached.clone() : null;
			}
			
			EntityReference key = createVariableKey(vd.getName());
			
			if (vd.isPersistent())
			{
				data = Server.getDaoFactory().getPropertyDao().getDataTable(key);
				
				// If the stored table's format equals the definition's format, the definition's
				// instance replaces it, so values share one format object.
				if (data != null && Util.equals(vd.getFormat(), data.getFormat()))
				{
					Log.CONTEXT_VARIABLES.debug("Substituting persistent value format by definition's instance for: " + key);
					
					// Replacing format in table received from database with cached instance
					data.setFormat(vd.getFormat());
				}
			}
			else
			{
				TableFormat rf = vd.getFormat();
				
				if (rf != null)
				{
					data = new DataTable(rf);
				}
				else
				{
					// A non-persistent variable whose format is null cannot be created empty.
					throw new ContextException("Unable to instantiate variable with dynamic format");
				}
			}
			
			// Example: a persistent variable with no stored row yields null, is cached as null,
			// and later reads return null until a setter stores a value.
			if (vd.isValueCachingEnabled() || data == null)
			{
				variableCache.put(vd.getName(), data != null ? data.clone() : null);
			}
			
			if (data != null)
			{
				makeDataBlockIdsAvailableForController(data, caller);
			}
			
			return data;
		}
		catch (Exception ex)
		{
			throw new ContextException(MessageFormat.format(Lsres.get().getString("conErrGettingPersistentProperty"), vd.getName()) + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Skips the write when caching is on and the cached value equals the new one. It saves
	 * persistent values to the DAO, and caches a clone when caching is enabled or drops any stale
	 * entry otherwise. A variable that is neither persistent nor cached is rejected.
	 */
	protected void executeDefaultSetterImpl(VariableDefinition vd, CallerController caller, DataTable value) throws ContextException
	{
		try
		{
			DataTable currentValue = vd.isValueCachingEnabled() ? variableCache.get(vd.getName()) : null;
			
			// The equality short-cut needs caching, because without it currentValue is always
			// null.
			if (currentValue != null && Util.equals(currentValue, value))
			{
				return;
			}
			
			boolean stored = false;
			
			if (vd.isPersistent())
			{
				EntityReference key = createVariableKey(vd.getName());
				Server.getDaoFactory().getPropertyDao().saveDataTable(key, value);
				stored = true;
			}
			
			if (vd.isValueCachingEnabled())
			{
				variableCache.put(vd.getName(), value.clone());
				stored = true;
			}
			else
			{
				// Remove stale cached value
				
				variableCache.remove(vd.getName());
			}
			
			if (!stored)
			{
				throw new ContextException("Unable to store value: variable is not persistent and value caching is disabled");
			}
			
			// Runs only after the value has been stored.
			makeDataBlockIdsAvailableForController(value, caller);
		}
		catch (Exception ex)
		{
			throw new ContextException(MessageFormat.format(Lsres.get().getString("conErrSettingPersistentProperty"), vd.getName()) + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Drops the cached value and passes it, possibly null, to the DAO removal. Failures are thrown
	 * as unchecked ContextRuntimeException.
	 */
	public void removeVariableValue(String name)
	{
		try
		{
			DataTable existing = variableCache.remove(name);
			EntityReference key = createVariableKey(name);
			Server.getDaoFactory().getPropertyDao().removeDataTable(key, existing);
		}
		catch (Exception ex)
		{
			throw new ContextRuntimeException(MessageFormat.format(Lsres.get().getString("conErrRemovingPersistentProperty"), name) + ex.getMessage(), ex);
		}
	}
	
	/**
	 * A move only runs the base destroy. A real destroy unregisters from security and leaves every
	 * group first, then clears the cache and deletes stored properties, events, event storages and
	 * statistics. Each cleanup step logs its own failure so the later steps still run.
	 */
	@Override
	public void destroy(boolean moving)
	{
		if (!moving)
		{
			Server.getSecurityDirector().unregisterContext(this);
			
			// Loops over a copy of the group set so that it can change during the loop.
			for (GroupContext gc : new LinkedList<GroupContext>(getGroups()))
			{
				try
				{
					gc.removeMember(getPath(), false);
				}
				catch (ContextException ex)
				{
					Log.CONTEXT_VARIABLES.warn("Error removing context '" + getPath() + "' from group '" + gc.getPath() + "'", ex);
				}
			}
		}
		
		// The path is captured before the base destroy and used as the key for every DAO cleanup
		// below.
		String fullNameBackup = getPath();
		
		super.destroy(moving);
		
		if (!moving)
		{
			variableCache.clear();
			
			try
			{
				Server.getDaoFactory().getPropertyDao().deleteDataTables(fullNameBackup);
			}
			catch (Exception ex)
			{
				Log.CONTEXT_VARIABLES.warn("Error removing persistent properties from context '" + getPath() + "'", ex);
			}
			
			try
			{
				Server.getDaoFactory().getEventDao().deleteEvents(fullNameBackup);
			}
			catch (Exception ex)
			{
				Log.CONTEXT_EVENTS.warn("Error removing persistent events from context '" + getPath() + "'", ex);
			}
			
			try
			{
				Server.getDaoFactory().getEventDao().removeStorages(fullNameBackup);
			}
			catch (Exception ex)
			{
				Log.CONTEXT_EVENTS.warn("Error cleaning up event storages for context '" + getPath() + "'", ex);
			}
			
			if (contextStatistics != null)
			{
				contextStatistics.destroy();
			}
		}
	}
	
	/**
	 * Without fields, caller or caller data, returns the full encoding. Otherwise it gives the
	 * format an ID in the server cache. A caller whose known-ID map holds true for that ID gets
	 * only the ID; any other caller gets the ID followed by the full encoding, and the ID is
	 * recorded as false.
	 */
	protected String encodeFormat(TableFormat format, CallerController caller)
	{
		try
		{
			formatEncodingLock.lock();
			
			if (format == null)
			{
				return null;
			}
			
			if (!(format.getFieldCount() > 0 && caller != null && caller.getCallerData() != null))
			{
				return format.encode(false);
			}
			
			// Caller data must be a ServerCallerData here, or the cast fails.
			ServerCallerData cd = (ServerCallerData)caller.getCallerData();
			
			Integer formatId = Server.getFormatCache().getId(format);
			if (formatId == null)
			{
				formatId = Server.getFormatCache().add(format);
			}
			
			Logger logger = Log.PROTOCOL_CACHING;
			if (cd.getKnownTableFormatIds().containsKey(formatId) && cd.getKnownTableFormatIds().get(formatId))
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Using format ID " + formatId + " instead of format: " + format.encode(true));
				}
				
				return String.valueOf(formatId);
			}
			
			if (logger.isDebugEnabled())
			{
				logger.debug("Learning format with ID '" + formatId + "': " + format.encode(true));
			}
			
			
			// Example: a format with ID 17 that the caller has not confirmed is sent as "17" plus
			// its encoding. This method never sets the entry to true, so the full form keeps being
			// sent until something else does.
			String res = formatId + format.encode(false);
			
			cd.getKnownTableFormatIds().put(formatId, false);
			
			return res;
		}
		finally
		{
			formatEncodingLock.unlock();
		}
	}
	
	/**
	 * Parses the source with classic encoding settings and consults the format cache. When the
	 * cache hands back the very object just parsed, it is made immutable and added; otherwise the
	 * cached instance is returned in its place. A null source gives null.
	 */
	protected TableFormat decodeFormat(String source, CallerController caller)
	{
		try
		{
			formatEncodingLock.lock();
			
			TableFormat format = source != null ? new TableFormat(source, new ClassicEncodingSettings(false)) : null;
			
			TableFormat cached = format != null ? Server.getFormatCache().getCachedVersion(format) : null;
			
			if (format != null && cached == format)
			{
				format.makeImmutable(null);
				Server.getFormatCache().add(format);
			}
			
			return cached != null ? cached : format;
		}
		finally
		{
			formatEncodingLock.unlock();
		}
	}
	
	/**
	 * Nothing is recorded for a missing caller, for the server's own caller, or for a caller
	 * without caller data. Only top-level records are scanned; nested tables are not walked.
	 */
	private void makeDataBlockIdsAvailableForController(DataTable table, CallerController<ServerCallerData> caller)
	{
		if (caller == null || caller == Server.getCallerController() || caller.getCallerData() == null)
		{
			return;
		}
		
		for (DataRecord rec : table)
		{
			for (FieldFormat ff : rec.getFormat())
			{
				// For every field of type 'A' holding a data block with an ID, that ID is added to
				// the caller's available data IDs.
				if (ff.getType() == 'A')
				{
					Data db = rec.getData(ff.getName());
					
					if (db != null && db.getId() != null)
					{
						caller.getCallerData().getAvailableDataIds().add(db.getId());
					}
				}
			}
		}
	}
	
	/**
	 * Bindings are evaluated with this context as default context and the event data as default
	 * table, under the event-processing caller controller.
	 */
	protected void processBindings(Event event)
	{
		Evaluator evaluator = new Evaluator(getContextManager(), this, event.getData(), getEventProcessingCallerController());
		DataTableUtils.processBindings(event.getData(), evaluator);
	}
	
	/**
	 * Clones the shared change-event definition so adding the binding does not alter ED_CHANGE;
	 * the binding maps the "variable" string field to column s1 under KEY_CHANGE_VARIABLE.
	 */
	protected EventDefinition getChangeEventDefinition()
	{
		EventDefinition ed = ED_CHANGE.clone();
		
		ed.getPersistenceOptions().addPersistenceBinding(PersistentEvent.createPersistenceBinding("variable", "string", "s1", KEY_CHANGE_VARIABLE));
		
		return ed;
	}
	
	/**
	 * Every action definition must be a ServerActionDefinition; otherwise the cast fails after the
	 * base class has already added it. The listener routes its property changes to propertyChange.
	 */
	@Override
	public void addActionDefinition(ActionDefinition def)
	{
		super.addActionDefinition(def);
		
		((ServerActionDefinition)def).addPropertyChangeListener(this);
	}
	
	/**
	 * The hidden contextStatistics variable must be defined before createContextStatistics, which
	 * reads its current value.
	 */
	protected void enableContextStatistics(String group, TableFormat statisticsPropertiesFormat) throws ContextException
	{
		VariableDefinition vd = new VariableDefinition("contextStatistics", ContextStatistics.FORMAT, true, true);
		vd.setHidden(true);
		vd.setSetter(new ContextStatisticsSetter());
		addVariableDefinition(vd);
		
		contextStatistics = createContextStatistics(statisticsPropertiesFormat);
	}
	
	public ContextStatistics getContextStatistics()
	{
		return contextStatistics;
	}
	
	/**
	 * Seeds the statistics from the stored variable, read with the context manager's caller
	 * controller.
	 */
	protected ContextStatistics createContextStatistics(TableFormat statisticsPropertiesFormat) throws ContextException
	{
		return new ContextStatistics(getPath(), statisticsPropertiesFormat, getVariable("contextStatistics", getContextManager().getCallerController()));
	}
	
	/**
	 * Returns null when statistics are disabled or the channel does not exist.
	 */
	public ChannelProperties getStatisticsChannelProperties(String channel) throws ContextException
	{
		Statistics channelStatistics = contextStatistics != null ? contextStatistics.getStatisticsChannel(channel) : null;
		
		return channelStatistics != null ? channelStatistics.getProperties() : null;
	}
	
	/**
	 * Returns null when statistics are disabled; any failure is rethrown as ContextException with
	 * the same message.
	 */
	public Map<Date, Number> getStatistics(String channel, String key, Expression expression,
			Evaluator evaluator, Date fromDate, int grouping, int aggregation, int changeType)
			throws ContextException
	{
		try
		{
			return contextStatistics != null ? contextStatistics.getStatistics(channel, key, expression, evaluator, fromDate, grouping, aggregation, changeType) : null;
		}
		catch (Exception ex)
		{
			throw new ContextException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Writes the current statistics through the default setter with the server caller; does
	 * nothing when statistics are disabled.
	 */
	public void saveStatistics() throws ContextException
	{
		if (getContextStatistics() != null)
		{
			executeDefaultSetter("contextStatistics", Server.getCallerController(), getContextStatistics().toDataTable());
		}
	}
	
	/**
	 * Adds one channel per enabled channel definition registered for this variable's name. If
	 * statistics are not enabled it logs an error with a fresh exception for the stack trace and
	 * adds nothing.
	 */
	public void createDefaultStatisticsChannels(VariableDefinition vd)
	{
		Map<String, ChannelData> statisticsChannels = Server.getStatisticsManager().getStatisticsChannels(vd.getName());
		
		if (statisticsChannels != null)
		{
			ContextStatistics statistics = getContextStatistics();
			
			if (statistics == null)
			{
				Log.STATISTICS.error("Statistics is not enabled for context: " + toDetailedString(), new Exception());
				return;
			}
			
			for (Map.Entry<String, ChannelData> entry : statisticsChannels.entrySet())
			{
				if (entry.getValue().getDefinition().isEnabled())
				{
					statistics.addStatisticsChannel(entry.getKey(), vd.getName(), entry.getValue().getProperties());
				}
			}
		}
	}
	
	/**
	 * Only action definitions are handled. The actionStateChanged event fires once setup is
	 * complete and update events are enabled, and only if this context defines that event.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		Object source = evt.getSource();
		
		if (!(source instanceof ActionDefinition))
		{
			return;
		}
		
		ActionDefinition aDef = (ActionDefinition)source;
		
		// we don't fire events during initialization
		if (super.isSetupComplete() && super.isFireUpdateEvents())
		{
			EventDefinition ed = getEventDefinition("actionStateChanged");
			
			if (ed != null)
			{
				fireEvent(ed.getName(), new DataTable(actDefToDataRecord(aDef)));
			}
		}
	}
	
	/**
	 * Builds the table format on every call: a key user column whose choices are all user contexts
	 * (name to description), and a permission-level column. A row is kept only for a local user
	 * who is neither admin nor the caller, has a non-empty level on this path, and over whom the
	 * caller holds admin level.
	 */
	public DataTable getVperms(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		TableFormat rf = new TableFormat();
		rf.addTableValidator(new TableKeyFieldsValidator());
		
		FieldFormat ff;
		
		ff = FieldFormat.create("<user><S><D=" + Cres.get().getString("user") + ">");
		Map<Object, String> userSelVals = new LinkedHashMap<Object, String>();
		List<ServerContext> userContexts = ((ServerContext)Server.getContextManager().get("users", caller)).getChildren(caller);
		
		for (Iterator userIterator = userContexts.iterator(); userIterator.hasNext(); )
		{
			Context con = (ServerContext)userIterator.next();
			
			userSelVals.put(con.getName(), con.getDescription());
		}
		
		ff.setSelectionValues(userSelVals);
		ff.setKeyField(true);
		rf.addField(ff);
		
		ff = FieldFormat.create("<type><S><D=" + Lsres.get().getString("userPermissions") + ">");
		ff.setSelectionValues(Server.getPermissionChecker().getPermissionLevels());
		
		rf.addField(ff);
		
		DataTable result = new DataTable(rf);
		
		for (Iterator userIterator = userContexts.iterator(); userIterator.hasNext(); )
		{
			Context con = (ServerContext)userIterator.next();
			
			// Distributed user contexts are skipped without touching the selection map; the cast
			// below needs a local UserContext.
			if (con.isDistributed())
			{
				continue;
			}
			
			UserContext uc = (UserContext)con;
			
			if (uc.getName().equals("admin"))
			{
				// Admin, the caller and users the caller cannot administer are removed from the
				// selection map as well as from the rows.
				userSelVals.remove(uc.getName());
				continue;
			}
			
			if (uc.getName().equals(caller.getUsername()))
			{
				userSelVals.remove(uc.getName());
				continue;
			}
			
			String type = Server.getPermissionChecker().getLevel(uc.getUserPermissions(), getPath(), getContextManager());
			
			if (type.equals(""))
			{
				continue;
			}
			
			String accessToPermsTableType = Server.getPermissionChecker().getLevel(caller.getPermissions(), uc.getPath(), getContextManager());
			if (!accessToPermsTableType.equals("admin"))
			{
				userSelVals.remove(uc.getName());
				continue;
			}
			
			result.addRecord(new DataRecord(rf).addString(uc.getName()).addString(type));
		}
		
		return result;
	}
	
	/**
	 * For each record, resolves the user's context and, unless it is the caller or the level is
	 * unchanged, rewrites the user's permissions table. A missing user throws, and records handled
	 * before it stay applied.
	 */
	public void setVperms(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
	{
		for (DataRecord rec : value)
		{
			String user = rec.getString("user");
			String type = rec.getString("type");
			
			String userContextName = ContextUtils.userContextPath(user);
			UserContext uc = (UserContext)Server.getContextManager().get(userContextName, caller);
			
			if (uc == null)
			{
				throw new ContextException(Cres.get().getString("conNotAvail") + userContextName);
			}
			
			if (uc.getName().equals(caller.getUsername()))
			{
				continue;
			}
			
			String curType = Server.getPermissionChecker().getLevel(uc.getUserPermissions(), getPath(), getContextManager());
			
			if (curType.equals(type))
			{
				continue;
			}
			
			DataTable permsTable = uc.getVariable("permissions", caller);
			
			boolean found = false;
			
			// Every record whose mask equals this path gets the new level. Example: masks "a.b"
			// and "a.b" both change if this path is "a.b".
			for (DataRecord ptrec : permsTable)
			{
				String mask = ptrec.getString("mask");
				
				if (mask.equals(getPath()))
				{
					ptrec.setValue("type", type);
					found = true;
				}
			}
			
			// With no matching mask, a record is inserted at position 0 with this path and the
			// level, filled positionally as mask then type.
			if (!found)
			{
				DataRecord newPtRec = new DataRecord(permsTable.getFormat())
						.addString(getPath())
						.addString(type);
				permsTable.addRecord(0, newPtRec);
			}
			
			uc.setVariable("permissions", caller, permsTable);
		}
	}
	
	/**
	 * Fails unless reordering is enabled. The child path is resolved from the root, and only a
	 * direct child of this context is moved; any other path does nothing. Always returns null.
	 */
	public DataTable callFreorder(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
	{
		if (!isChildrenReorderable())
		{
			throw new ContextException("Children reordering not allowed");
		}
		
		String child = parameters.rec().getString("child");
		int index = parameters.rec().getInt("index");
		
		C con = (C)((ServerContext)getRoot()).get(child, caller);
		
		if (con != null && con.getParent() == this)
		{
			reorderChild(con, index);
		}
		
		return null;
	}
	
	/**
	 * Unpacks the single input record, starts the action through ServerActionHelper, and returns
	 * the new action ID as a table.
	 */
	public DataTable callFinitAction(FunctionDefinition def, CallerController<ServerCallerData> caller, RequestController request, DataTable parameters) throws ContextException
	{
		DataRecord rec = parameters.rec();
		
		String actionName = rec.getString("actionName");
		DataTable initialParameters = rec.getDataTable("initialParameters");
		DataTable inputData = rec.getDataTable("inputData");
		ActionExecutionMode mode = new ActionExecutionMode(rec.getInt("executionMode"));
		
		ActionIdentifier actionId = ServerActionHelper.initAction(this, actionName, caller, initialParameters, inputData, mode);
		
		return ProtocolHandler.actionIdToDataTable(actionId);
	}
	
	public DataTable callFstepAction(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
	{
		ActionIdentifier actionId = ProtocolHandler.actionIdFromDataTable(parameters);
		
		// A parameter table without an action ID is rejected with an unchecked exception.
		if (actionId == null)
		{
			throw new IllegalArgumentException("Action ID is null");
		}
		
		GenericActionResponse actionResponse = null;
		
		// With no records an empty response is stepped; otherwise the nested response table is
		// decoded.
		if (parameters.getRecordCount() > 0)
		{
			actionResponse = ProtocolHandler.actionResponseFromDataTable(parameters.rec().getDataTable("actionResponse"));
		}
		else
		{
			actionResponse = new GenericActionResponse(null);
		}
		
		GenericActionCommand actionCommand = stepAction(actionId, actionResponse, caller);
		
		DataTable result = new DataTable(def.getOutputFormat());
		result.addRecord().setValue("actionCommand", ProtocolHandler.actionCommandToDataTable(actionCommand));
		
		return result;
	}
	
	/**
	 * Checks the action's own permissions, or the context's when it has none, and wraps a security
	 * failure with the action and context names. The caller's action manager then registers the
	 * new action context, so the caller needs caller data.
	 */
	public ActionIdentifier initAction(ActionDefinition def, ServerActionInput actionInput, ActionExecutionMode mode, CallerController<ServerCallerData> caller)
			throws ContextException
	{
		Permissions perms = def.getPermissions();
		
		try
		{
			checkPermissions(perms != null ? perms : getPermissions(), caller);
		}
		catch (ContextSecurityException ex)
		{
			throw new ContextException(MessageFormat.format(Lsres.get().getString("conErrExecutingAction"), def.toString(), toString()) + ex.getMessage(), ex);
		}
		
		Log.CONTEXT_ACTIONS.debug("Trying to init action '" + def.getName() + "' of context '" + getPath() + "'");
		
		ActionManager actionManager = caller.getCallerData().getActionManager();
		
		ServerActionContext actionContext = createActionContext(def, caller);
		
		return actionManager.initAction(actionContext, actionInput, mode);
	}
	
	/**
	 * Hook for subclasses that need a specialised action context.
	 */
	protected ServerActionContext createActionContext(ActionDefinition def, CallerController<ServerCallerData> caller) throws ContextException
	{
		return new ServerActionContext(def, this, caller);
	}
	
	/**
	 * Returns null when the caller's action manager has no context for the ID. Permissions are
	 * checked again on every step before the manager services the response and yields the next
	 * command.
	 */
	public GenericActionCommand stepAction(ActionIdentifier actionId, GenericActionResponse response, CallerController<ServerCallerData> caller) throws ContextException
	{
		ActionManager actionManager = caller.getCallerData().getActionManager();
		
		ServerActionContext actionContext = (ServerActionContext)actionManager.getActionContext(actionId);
		
		if (actionContext == null)
		{
			return null;
		}
		
		ActionDefinition def = actionContext.getActionDefinition();
		
		try
		{
			checkPermissions(def.getPermissions() != null ? def.getPermissions() : getPermissions(), caller);
		}
		catch (ContextSecurityException ex)
		{
			throw new ContextException(MessageFormat.format(Lsres.get().getString("conErrExecutingAction"), def.toString(), toString()) + ex.getMessage(), ex);
		}
		
		Log.CONTEXT_ACTIONS.debug("Trying to step action '" + actionId + "'");
		
		ActionCommand cmd = actionManager.service(actionId, response);
		
		return (GenericActionCommand)cmd;
	}
	
	/**
	 * Builds a replicate action labelled by direction, accepting drops from a tree mask per given
	 * context type; it needs manager permissions and sits at index -200.
	 */
	protected void addReplicateAction(boolean toChildren, String... contextTypes)
	{
		ReplicateAction replicateAction = new ReplicateAction("replicate", toChildren ? Lsres.get().getString("conReplicateToChildren") : Cres.get().getString("replicate"), toChildren);
		List<ResourceMask> dropSources = new LinkedList<ResourceMask>();
		
		for (String contextType : contextTypes)
		{
			dropSources.add(new TreeMask(contextType));
		}
		
		replicateAction.setDropSources(dropSources);
		replicateAction.setIndex(-200);
		replicateAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
		addActionDefinition(replicateAction);
	}
	
	/**
	 * The visible-child event fires after the base add when children are auto-managed or the child
	 * is listed explicitly.
	 */
	@Override
	public void addChild(C child)
	{
		super.addChild(child);
		
		if (isVisibleChildrenAutoManagement() || hasVisibleChild(child.getPath()))
		{
			fireVisibleChildAdded(child.getPath());
		}
		
		// The child's creationInProgress flag is reset only after it was added to its parent
		
		if (child instanceof BaseServerContext)
		{
			((BaseServerContext)child).setCreationInProgress(false);
		}
	}
	
	/**
	 * The removal event fires before the base removal.
	 */
	@Override
	public void removeChild(C child)
	{
		if (isVisibleChildrenAutoManagement() || hasVisibleChild(child.getPath()))
		{
			fireVisibleChildRemoved(child.getPath());
		}
		
		super.removeChild(child);
	}
	
	/**
	 * One record per visible child path, as filtered by getVisibleChildren for this caller.
	 */
	public DataTable getVvisibleChildren(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		DataTable res = new DataTable(def.getFormat());
		
		for (Iterator childIterator = getVisibleChildren(caller).iterator(); childIterator.hasNext(); )
		{
			Context con = (ServerContext)childIterator.next();
			
			res.addRecord().addString(con.getPath());
		}
		
		return res;
	}
	
	/**
	 * Values are added positionally to match VFT_VISIBLE_INFO; the owner is null unless getOwner
	 * is overridden.
	 */
	public DataTable getVvisibleInfo(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		DataRecord rec = new DataRecord(def.getFormat());
		rec.addBoolean(dynamic);
		rec.addBoolean(childrenReorderable);
		rec.addBoolean(expanded);
		rec.addString(getOwner() != null ? getOwner().getName() : null);
		
		return rec.wrap();
	}

	/**
	 * Returns list of context's visible children.
	 */
	@Override
	public List<C> getVisibleChildren(CallerController caller)
	{
		List<C> children = new LinkedList<C>();
		
		for (String child : getVisibleChildrenImpl(caller))
		{
			C cur = get(child, caller);
			
			if (cur != null && (checkPermissions(cur.getPermissions(), caller, cur) ||
				caller != null && getPermissionChecker().canSee(caller.getPermissions(), child, getContextManager())))
			{
				children.add(cur);
			}
		}
		
		return children;
	}
	
	/**
	 * Checks only the explicit list, not auto-managed children; cleared references are skipped
	 * here without pruning.
	 */
	private boolean hasVisibleChild(String path)
	{
		for (WeakReference<Context> ref : visibleChildren)
		{
			Context context = ref.get();
			
			if (context != null && context.getPath().equals(path))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Explicit children come first, in their sorted order, and any dead reference met is pruned.
	 * With auto-management, non-hidden real children follow; the linked set drops duplicates and
	 * keeps this order.
	 */
	protected Collection<String> getVisibleChildrenImpl(CallerController caller)
	{
		Collection<String> children = new LinkedHashSet<String>();
		
		Iterator<WeakReference<Context>> iterator = visibleChildren.iterator();
		
		while (iterator.hasNext())
		{
			WeakReference<Context> ref = iterator.next();
			
			Context context = ref.get();
			
			if (context != null)
			{
				children.add(context.getPath());
			}
			else
			{
				iterator.remove();
			}
		}
		
		if (isVisibleChildrenAutoManagement())
		{
			for (Iterator childIterator = getChildren(caller).iterator(); childIterator.hasNext(); )
			{
				Context con = (ServerContext)childIterator.next();
				
				if (con instanceof ServerContext)
				{
					if (!((ServerContext)con).shouldBeHidden())
					{
						children.add(con.getPath());
					}
				}
			}
		}
		
		return children;
	}
	
	/**
	 * Treats the argument as a full path.
	 */
	public void addVisibleChild(String path)
	{
		addVisibleChild(path, true);
	}
	
	/**
	 * A relative name is joined to this context's path. The path is resolved from the root with
	 * the server caller and must exist. A context already listed is ignored with no event;
	 * otherwise it is added, the list is re-sorted and an event fires.
	 */
	public void addVisibleChild(String name, boolean isFull)
	{
		String path = isFull ? name : ContextUtils.createName(getPath(), name);
		
		Context context = ((ServerContext)getRoot()).get(path, Server.getCallerController());
		
		if (context == null)
		{
			throw new IllegalStateException(Cres.get().getString("conNotAvail") + path);
		}
		
		for (WeakReference<Context> ref : visibleChildren)
		{
			Context cur = ref.get();
			
			if (cur != null && Util.equals(cur, context))
			{
				return;
			}
		}
		
		visibleChildren.add(new WeakReference<Context>(context));
		
		Collections.sort(visibleChildren, new Comparator<WeakReference<Context>>()
		{
			@Override
			public int compare(WeakReference<Context> r1, WeakReference<Context> r2)
			{
				Context c1 = r1.get();
				Context c2 = r2.get();
				
				// References whose context has been collected compare as equal to anything.
				return c1 != null && c2 != null ? c1.compareTo(c2) : 0;
			}
		});
		
		fireVisibleChildAdded(path);
	}
	
	/**
	 * Events fire only after setup is complete and while update events are enabled; otherwise the
	 * change is silent.
	 */
	public void fireVisibleChildAdded(String path)
	{
		if (isSetupComplete() && isFireUpdateEvents())
		{
			fireEvent("visibleChildAdded", new Object[]{path});
		}
	}
	
	public void removeVisibleChild(String path)
	{
		removeVisibleChild(path, true);
	}
	
	/**
	 * Removes every live entry with the path and fires one event per entry removed; an unknown
	 * path changes nothing.
	 */
	public void removeVisibleChild(String name, boolean isFull)
	{
		String path = isFull ? name : ContextUtils.createName(getPath(), name);
		
		Iterator<WeakReference<Context>> iterator = visibleChildren.iterator();
		
		while (iterator.hasNext())
		{
			WeakReference<Context> ref = iterator.next();
			
			Context context = ref.get();
			
			if (context != null)
			{
				if (context.getPath().equals(path))
				{
					iterator.remove();
					
					fireVisibleChildRemoved(path);
				}
			}
		}
	}
	
	/**
	 * Subject to the same setup and update-event conditions as fireVisibleChildAdded.
	 */
	public void fireVisibleChildRemoved(String path)
	{
		if (isSetupComplete() && isFireUpdateEvents())
		{
			fireEvent("visibleChildRemoved", new Object[]{path});
		}
	}
	
	/**
	 * visibleInfoChanged fires on every call, even when the icon is unchanged.
	 */
	@Override
	protected void setIconId(String iconId)
	{
		super.setIconId(iconId);
		
		fireEvent("visibleInfoChanged");
	}
	
	protected void addHelpAction(String helpId) throws ContextException
	{
		addActionDefinition(new ShowHelpAction(helpId));
	}
	
	/**
	 * Fires visibleInfoChanged only when the flag actually changes.
	 */
	protected void setDynamic(boolean dynamic) throws ContextException
	{
		boolean old = this.dynamic;
		
		this.dynamic = dynamic;
		
		if (old != dynamic)
		{
			fireEvent("visibleInfoChanged");
		}
	}
	
	/**
	 * Fires visibleInfoChanged only when the flag actually changes.
	 */
	public void setExpanded(boolean expanded) throws ContextException
	{
		boolean old = this.expanded;
		
		this.expanded = expanded;
		
		if (old != expanded)
		{
			fireEvent("visibleInfoChanged");
		}
	}
	
	/**
	 * Reordering cannot be combined with child sorting or child concurrency, and those checks run
	 * before any state changes. Enabling adds the "reorder" function served by callFreorder if it
	 * is missing, and disabling removes it.
	 */
	protected void setChildrenReorderable(boolean childrenReorderable) throws ContextException
	{
		if (childrenReorderable && isChildrenSortingEnabled())
		{
			throw new IllegalStateException("Cannot enable children reordering if children sorting enabled");
		}
		
		if (childrenReorderable && isChildrenConcurrencyEnabled())
		{
			throw new IllegalStateException("Cannot enable children reordering is children concurrency enabled");
		}
		
		boolean old = this.childrenReorderable;
		
		this.childrenReorderable = childrenReorderable;
		
		if (old != childrenReorderable)
		{
			fireEvent("visibleInfoChanged");
		}
		
		if (childrenReorderable)
		{
			if (getFunctionDefinition("reorder") == null)
			{
				addFunctionDefinition(new FunctionDefinition("reorder", FIFT_REORDER, TableFormat.EMPTY_FORMAT));
			}
		}
		else
		{
			if (getFunctionDefinition("reorder") != null)
			{
				removeFunctionDefinition("reorder");
			}
		}
	}
	
	protected boolean isChildrenReorderable() throws ContextException
	{
		return childrenReorderable;
	}
	
	/**
	 * Called with false by the parent's addChild.
	 */
	protected void setCreationInProgress(boolean creationInProgress)
	{
		this.creationInProgress = creationInProgress;
	}
	
	/**
	 * Adds the contextStatus variable read by getVcontextStatus, and a NOTICE-level
	 * contextStatusChanged event that expires after the given period.
	 */
	@Override
	protected void enableStatus(long statusChangeEventExpirationPeriod) throws ContextException
	{
		super.enableStatus(statusChangeEventExpirationPeriod);
		
		VariableDefinition vd = new VariableDefinition("contextStatus", VFT_CONTEXT_STATUS, true, false, Lsres.get().getString("conContextStatus"), "system");
		vd.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
		addVariableDefinition(vd);
		
		EventDefinition ed = new EventDefinition("contextStatusChanged", EFT_CONTEXT_STATUS_CHANGED, Lsres.get().getString("conStatusChanged"), "default");
		ed.setLevel(EventLevel.NOTICE);
		ed.setExpirationPeriod(statusChangeEventExpirationPeriod);
		ed.setPermissions(DefaultPermissionChecker.getNullPermissions());
		addEventDefinition(ed);
	}
	
	/**
	 * Both fields are null when no status has been set.
	 */
	public DataTable getVcontextStatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		ContextStatus status = getStatus();
		
		return new DataTable(def.getFormat(), status != null ? status.getStatus() : null, status != null ? status.getComment() : null);
	}
	
	/**
	 * Fires two events in order: an "updated" event carrying the new contextStatus value, then
	 * contextStatusChanged with the new status, comment and previous status.
	 */
	protected void fireStatusChanged(int status, String comment, int oldStatus)
	{
		DataTable statusVariableValue = new DataTable(VFT_CONTEXT_STATUS, status, comment);
		
		fireEvent("updated", new Object[]{"contextStatus", statusVariableValue});
		fireEvent("contextStatusChanged", new Object[]{status, comment, oldStatus});
	}
	
	/**
	 * Reads through the default getter with the server caller, while persistVariableStatuses
	 * writes through the full setVariable path.
	 */
	protected DataTable fetchVariableStatuses() throws ContextException
	{
		return executeDefaultGetter("variableStatuses", Server.getCallerController());
	}
	
	protected void persistVariableStatuses(DataTable statuses) throws ContextException
	{
		setVariable("variableStatuses", Server.getCallerController(), statuses);
	}
	
	/**
	 * Default owner is null, which visibleInfo reports as a null owner name.
	 */
	protected User getOwner()
	{
		return null;
	}
	
	/**
	 * The old and new paths are computed before the base move, then each group renames its member
	 * entry, using a copy of the group set.
	 */
	@Override
	public void move(C newParent, String newName) throws ContextException
	{
		String oldPath = getPath();
		String newPath = ContextUtils.createName(newParent.getPath(), newName);
		
		super.move(newParent, newName);
		
		for (GroupContext gc : new LinkedList<GroupContext>(getGroups()))
		{
			gc.renameMember(oldPath, newPath);
		}
	}
	
	/**
	 * After the base move, stored properties and events move to the new path, with DAO failures
	 * wrapped as ContextException, and statistics follow when they are enabled.
	 */
	@Override
	protected void moveInternal(String oldPath, String oldName, String newPath, String newName) throws ContextException
	{
		super.moveInternal(oldPath, oldName, newPath, newName);
		
		try
		{
			Server.getDaoFactory().getPropertyDao().moveDataTables(oldPath, newPath);
			Server.getDaoFactory().getEventDao().moveEvents(oldPath, newPath);
		}
		catch (DaoException ex)
		{
			throw new ContextException(ex);
		}
		
		if (contextStatistics != null)
		{
			contextStatistics.moveTo(newPath);
		}
	}
	
	/**
	 * The root fires contextRelocated with the old and new paths, only if the root defines that
	 * event.
	 */
	protected void moveFinalize(String oldPath, String oldName, String newPath, String newName) throws ContextException
	{
		if (((ServerContext)getRoot()).getEventDefinition("contextRelocated") != null)
		{
			((ServerContext)getRoot()).fireEvent("contextRelocated", new Object[]{oldPath, newPath});
		}
	}
	
	/**
	 * A plain context counts as a group of itself; includeSubgroups makes no difference.
	 */
	@Override
	public Collection<String> getMembers(boolean includeSubgroups)
	{
		return Collections.singleton(getPath());
	}
	
	public DataTable getVgroupMembership(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		return delegate.getGroupMembershipTable();
	}
	
	public DataTable getVactiveAlerts(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		return delegate.getActiveAlertsTable();
	}
	
	/**
	 * Example: icon "device" with status 2 gives "device_2"; without a status the plain icon ID is
	 * returned.
	 */
	public String getCurrentIconId() throws ContextException
	{
		ContextStatus cs = getStatus();
		
		return cs == null ? getIconId() : getIconId() + ICON_STATUS_SEPARATOR + cs.getStatus();
	}
	
	protected void setVisibleChildrenAutoManagement(boolean visibleChildrenAutoManagement)
	{
		this.visibleChildrenAutoManagement = visibleChildrenAutoManagement;
	}
	
	public boolean isVisibleChildrenAutoManagement()
	{
		return visibleChildrenAutoManagement;
	}
	
	/**
	 * Hidden state, group membership and alert tracking below all live in the delegate.
	 */
	@Override
	public boolean shouldBeHidden()
	{
		return delegate.shouldBeHidden();
	}
	
	@Override
	public void addedToGroup(GroupContext groupContext)
	{
		delegate.addedToGroup(groupContext);
	}
	
	@Override
	public void removedFromGroup(GroupContext groupContext)
	{
		delegate.removedFromGroup(groupContext);
	}
	
	@Override
	public Set<GroupContext> getGroups()
	{
		return delegate.getGroups();
	}
	
	public void alertActivated(Event alert, Integer type)
	{
		delegate.alertActivated(alert, type);
	}
	
	public void alertDeactivated(Event alert)
	{
		delegate.alertDeactivated(alert);
	}
}

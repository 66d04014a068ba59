/*
 * Declares the operations every context offers: lifecycle, tree navigation, and four kinds of
 * members. Variables are read and written as data tables, functions are called with data-table
 * parameters, and events are fired with data and delivered to listeners; actions are the fourth
 * kind. Each member kind has definitions that are added, removed and looked up by name, plus lists
 * filtered per caller, group or hidden flag. Path lookups go from the root, and ContextUtils
 * builds and expands those paths and masks. Most overloads differ only in whether a caller, a
 * request controller, or raw values instead of a table are passed.
 */
package com.renretec.aggregate.common.context;

import java.util.List;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.security.Permissions;

/**
 * A node of the context tree. A context has a name, a path (the names from the root down, joined
 * by "."; the root is named "" and is not part of the paths), children, and variables, functions
 * and events declared by definitions with table formats, and actions declared by action
 * definitions. Reads, writes and calls made with a
 * caller controller are checked against the caller's permissions; calls without one (null) are
 * not.
 */
public interface Context<C extends Context> extends Comparable<Context>
{
	/**
	 * ContextUtils.isValidContextMask accepts a name only as a run of letters, digits and
	 * underscores.
	 */
	String getName();
	
	/**
	 * A child of the root has its bare name as path, because ContextUtils.createName drops the
	 * root's empty path; a context "admin" under "users" has path "users.admin".
	 */
	String getPath();
	
	/**
	 * Path of the context on the server it comes from; for a local context its own path.
	 */
	String getRemotePath();
	
	String getDescription();
	
	String getIconId();
	
	/**
	 * Compared by ContextUtils.isDerivedFrom and matchesToType, so a type "device.virtual" matches
	 * a filter for "device".
	 */
	String getType();
	
	Permissions getPermissions();
	
	/**
	 * The manager whose get resolves absolute paths; ContextUtils expands masks through it and
	 * fetches the root as get("", caller).
	 */
	ContextManager getContextManager();
	
	ContextStatus getStatus();
	
	/**
	 * True for a context that stands for a context of another server.
	 */
	boolean isDistributed();
	
	/**
	 * True for a client-side stand-in of a server context.
	 */
	boolean isProxy();
	
	boolean isStarted();
	
	void start();
	
	void stop();
	
	/**
	 * Detaches the context from its parent after telling its listeners ("destroyed"). With moving
	 * set the context is only being relocated and keeps its stored data.
	 */
	void destroy(boolean moving);
	
	/**
	 * Visits this context and then all its descendants.
	 */
	void accept(ContextVisitor visitor) throws ContextException;
	
	String toDetailedString();
	
	// Tree
	
	C getParent();
	
	C getRoot();
	
	/**
	 * The context at an absolute path (resolved from the root), or null when there is none or the
	 * caller may not see it.
	 */
	C get(String path, CallerController caller);
	
	C get(String path);
	
	C getChild(String name, CallerController caller);
	
	List<C> getChildren();
	
	/**
	 * What a "*" in a mask expands to in ContextUtils.expandMaskToContexts by default.
	 */
	List<C> getChildren(CallerController caller);
	
	/**
	 * Used instead of getChildren by ContextUtils.expandMaskToContexts when useVisibleChildren is
	 * set.
	 */
	List<C> getVisibleChildren(CallerController caller);
	
	List<C> getMappedChildren(CallerController caller);
	
	void addChild(C child);
	
	void removeChild(C child);
	
	void removeChild(String name);
	
	// Variables
	
	void addVariableDefinition(VariableDefinition def);
	
	void removeVariableDefinition(String name);
	
	VariableDefinition getVariableDefinition(String name);
	
	VariableDefinition getVariableDefinition(String name, CallerController caller);
	
	List<VariableDefinition> getVariableDefinitions();
	
	List<VariableDefinition> getVariableDefinitions(CallerController caller);
	
	List<VariableDefinition> getVariableDefinitions(CallerController caller, String group);
	
	/**
	 * With includeHidden false, definitions whose hidden flag is set through
	 * AbstractEntityDefinition.setHidden are left out.
	 */
	List<VariableDefinition> getVariableDefinitions(CallerController caller, boolean includeHidden);
	
	VariableData getVariableData(String name);
	
	DataTable getVariable(String name) throws ContextException;
	
	/**
	 * ContextSecurityException extends ContextException, so a permission failure of that type fits
	 * this throws clause.
	 */
	DataTable getVariable(String name, CallerController caller) throws ContextException;
	
	DataTable getVariable(String name, CallerController caller, RequestController request) throws ContextException;
	
	void setVariable(String name, DataTable value) throws ContextException;
	
	void setVariable(String name, Object... value) throws ContextException;
	
	void setVariable(String name, CallerController caller, DataTable value) throws ContextException;
	
	void setVariable(String name, CallerController caller, Object... value) throws ContextException;
	
	void setVariable(String name, CallerController caller, RequestController request, DataTable value) throws ContextException;
	
	void setVariableField(String name, String field, Object value, CallerController caller) throws ContextException;
	
	VariableStatus getVariableStatus(String name) throws ContextException;
	
	void updateVariableStatus(String name, VariableStatus status, boolean persistent) throws ContextException;
	
	// Functions
	
	void addFunctionDefinition(FunctionDefinition def);
	
	void removeFunctionDefinition(String name);
	
	FunctionDefinition getFunctionDefinition(String name);
	
	List<FunctionDefinition> getFunctionDefinitions(CallerController caller);
	
	List<FunctionDefinition> getFunctionDefinitions(CallerController caller, String group);
	
	List<FunctionDefinition> getFunctionDefinitions(CallerController caller, boolean includeHidden);
	
	FunctionData getFunctionData(String name);
	
	DataTable callFunction(String name, DataTable parameters) throws ContextException;
	
	DataTable callFunction(String name, Object... parameters) throws ContextException;
	
	DataTable callFunction(String name, CallerController caller) throws ContextException;
	
	DataTable callFunction(String name, CallerController caller, DataTable parameters) throws ContextException;
	
	DataTable callFunction(String name, CallerController caller, Object... parameters) throws ContextException;
	
	// Actions
	
	/**
	 * Adds an action definition, replacing one of the same name.
	 */
	void addActionDefinition(ActionDefinition def);
	
	void removeActionDefinition(String name);
	
	ActionDefinition getActionDefinition(String name);
	
	/**
	 * The action definitions, hidden ones included, the caller may see.
	 */
	List<ActionDefinition> getActionDefinitions(CallerController caller);
	
	/**
	 * Unlike the one-argument overload, this one can leave hidden definitions out.
	 */
	List<ActionDefinition> getActionDefinitions(CallerController caller, boolean includeHidden);
	
	// Events
	
	void addEventDefinition(EventDefinition def);
	
	void removeEventDefinition(String name);
	
	EventDefinition getEventDefinition(String name);
	
	EventDefinition getEventDefinition(String name, CallerController caller);
	
	List<EventDefinition> getEventDefinitions(CallerController caller);
	
	List<EventDefinition> getEventDefinitions(CallerController caller, String group);
	
	List<EventDefinition> getEventDefinitions(CallerController caller, boolean includeHidden);
	
	EventData getEventData(String name);
	
	/**
	 * @return false when the context has no such event or the listener was already added
	 */
	boolean addEventListener(String name, ContextEventListener listener);
	
	/**
	 * With weak set, the context holds the listener only weakly, so adding it does not keep it
	 * (and what it refers to) alive.
	 */
	boolean addEventListener(String name, ContextEventListener listener, boolean weak);
	
	boolean removeEventListener(String name, ContextEventListener listener);
	
	Event fireEvent(String name);
	
	Event fireEvent(String name, DataTable data);
	
	/**
	 * The values become the one record of the event data.
	 */
	Event fireEvent(String name, Object... data);
	
	Event fireEvent(String name, int level, DataTable data);
	
	/**
	 * The only overload taking both a level and a caller; the others leave one or both out.
	 */
	Event fireEvent(String name, int level, CallerController caller, DataTable data);
}

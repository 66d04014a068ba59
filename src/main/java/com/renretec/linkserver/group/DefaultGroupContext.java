/*
 * Keeps a group of server contexts. Static members are paths stored in the hidden "members" table
 * variable, and dynamic members arrive through install and uninstall. Every membership change goes
 * through addToGroup or removeFromGroup. These notify each nested member and this group's parent
 * groups, refresh the auto-replication options and then recompute the group status. Each leaf
 * member's status comes from an expression configured in groupStatus and is cached in
 * memberStatusCache; updateStatus picks the entry with the lowest priority number as the group's
 * own status. Auto-replication copies a changed replicated variable from one member, or from a
 * common table, to the other members. setupMyself must run before start, because start reads the
 * groupStatus and childInfo variables that setupMyself defines.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultRequestController;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.GroupContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.SearchFilterAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.MappedChildrenContext;
import com.renretec.linkserver.context.NonInteractiveCallerController;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.context.ServerVariableUpdateListener;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.CommonDataUtils;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@SuppressWarnings("rawtypes")
public class DefaultGroupContext<C extends ServerContext> extends MappedChildrenContext<C> implements GroupContext<C> {

    /**
     * One row per static member; the single string field is read back everywhere as
     * getString("path"), and row order is the order of the visible children.
     */
    private static final TableFormat VFT_MEMBERS = FieldFormat.create("<path><S>").wrap();

    /**
     * One row per replicable variable, converted into VariableReplicationOptions beans by
     * updateReplicationOptions; getVreplication fills rows in this field order: variable,
     * description, replicate, useMaster, master.
     */
    private static final TableFormat VFT_REPLICATION = new TableFormat();

    static {
        VFT_REPLICATION.addField("<variable><S><F=RK><D=" + Cres.get().getString("property") + ">");
        VFT_REPLICATION.addField("<description><S><F=R><D=" + Cres.get().getString("description") + ">");
        VFT_REPLICATION.addField("<replicate><B><D=" + Lsres.get().getString("grpAutoReplication") + ">");
        VFT_REPLICATION.addField("<useMaster><B><D=" + Lsres.get().getString("grpUseMaster") + ">");
        VFT_REPLICATION.addField("<master><S><F=R><D=" + Lsres.get().getString("grpMasterValue") + ">");

        // Ties the enabled state of the useMaster field to the expression. It is enabled only when
        // auto-copy is off and a master description is present; getVreplication writes '' into
        // master when no common table is found.
        String ref = "useMaster#enabled";
        String exp = "{replicate} == false && {master} != ''";

        VFT_REPLICATION.addBinding(ref, exp);
    }

    private static final TableFormat VFT_GROUP_INFO;

    static {
        // Built with (1, 1) and filled as one record by getVgroupInfo, carrying only the member
        // type string.
        VFT_GROUP_INFO = new TableFormat(1, 1);
        VFT_GROUP_INFO.addField("<memberType><S>");
    }

    /**
     * Public and not final; its single "context" field uses the "context" editor and is filled by
     * getVstaticMembers.
     */
    public static TableFormat VFT_STATIC_MEMBERS;

    static {
        VFT_STATIC_MEMBERS = new TableFormat();
        VFT_STATIC_MEMBERS.addField(FieldFormat.create("context", 'S').setEditor("context"));
    }

    /**
     * Rows pair a member path with the description of its cached status entry; the status field
     * may be null while a member's evaluation is pending.
     */
    private static final TableFormat VFT_MEMBER_STATUS;

    static {
        VFT_MEMBER_STATUS = new TableFormat();
        VFT_MEMBER_STATUS.addField("<member><S><D=" + Cres.get().getString("context") + "><E=" + "context" + ">");
        VFT_MEMBER_STATUS.addField("<status><S><F=N><D=" + Cres.get().getString("status") + ">");
    }

    /**
     * Holds the status string of the active entry, or null; a distributed member group is read
     * through this variable in evaluateMemberStatus and GroupStatusUpdateListener.
     */
    private static final TableFormat VFT_GROUP_STATUS_VALUE;

    static {
        VFT_GROUP_STATUS_VALUE = new TableFormat(1, 1);
        VFT_GROUP_STATUS_VALUE.addField("<status><S><F=N>");
    }

    /**
     * Input of the add function: the path of the context to add, read as "context".
     */
    private static final TableFormat FIFT_ADD = new TableFormat(1, 1, "<context><S>");

    /**
     * Input of the remove function: the path of the member to remove, read as "context".
     */
    private static final TableFormat FIFT_REMOVE = new TableFormat(1, 1, "<context><S>");

    /**
     * Input of the call function: the function name and the parameter table that are forwarded
     * unchanged to every leaf member.
     */
    private static final TableFormat FIFT_CALL;

    static {
        FIFT_CALL = new TableFormat(1, 1);
        FIFT_CALL.addField("<function><S>");
        FIFT_CALL.addField("<parameters><T>");
    }

    /**
     * Output of the call function, one row per leaf member; the column order matches the
     * addString/addBoolean/addString/addDataTable chains in callFcall.
     */
    private static final TableFormat FOFT_CALL;

    static {
        FOFT_CALL = new TableFormat();
        FOFT_CALL.addField("<context><S><D=" + Cres.get().getString("context") + ">");
        FOFT_CALL.addField("<successful><B><D=" + Cres.get().getString("successful") + ">");
        FOFT_CALL.addField("<error><S><F=N><D=" + Cres.get().getString("error") + ">");
        FOFT_CALL.addField("<return><T><F=N><D=" + Lsres.get().getString("conRetVal") + ">");
    }

    /**
     * Status code used when no member status entry is active, and when group status is disabled
     * without auto-replication.
     */
    public static final int STATUS_NORMAL = 0;

    /**
     * Status code used by updateStatus when group status is disabled but auto-replication is on.
     */
    public static final int STATUS_AUTO_COPY = 1;

    /**
     * Checked in the constructor. It forms this group's type in getType and limits which contexts
     * addMember and install accept.
     */
    private final String memberType;

    /**
     * Rebuilt completely on each updateReplicationOptions call. Its elements compare equal by
     * variable name only, and lookups by name go through getReplicationOptions.
     */
    private final Set<VariableReplicationOptions> replicationOptions = Collections.synchronizedSet(new HashSet<VariableReplicationOptions>());

    /**
     * Bound to this group; it accompanies replicated writes in replicateFromMember when no event
     * originator is passed, and it replaces the request in callFcopyToChildren.
     */
    private final RequestController requestController = new DefaultRequestController(this);

    /**
     * Names of variables currently being copied from a member. replicateFromMember skips a name
     * already present, so update events raised by its own writes do not start a nested copy of the
     * same variable.
     */
    private final List<String> variablesUnderCopy = new LinkedList<String>();

    /**
     * Assigned in setupMyself and used for every lookup and write made during replication and by
     * the listeners.
     */
    private CallerController callerController;

    /**
     * Attached to each member whose status is evaluated; it re-evaluates that member when the
     * status variable changes.
     */
    private final ContextEventListener groupStatusUpdateListener = new GroupStatusUpdateListener();

    /**
     * Attached to members for "updated" events; it drives auto-copying from the changed member to
     * the others.
     */
    private final ContextEventListener updateListener = new AutoReplicationUpdateListener();

    /**
     * Attached to common tables used as master, so their updates are pushed to the members.
     */
    private final ContextEventListener commonTableUpdateListener = new CommonTableUpdateListener();

    /**
     * A TreeSet, so members are kept in their natural order and the ServerContext implementations
     * must be comparable; access is guarded by dynamicMembersLock.
     */
    private final Set<ServerContext> dynamicMembers = new TreeSet<ServerContext>();

    private final ReentrantReadWriteLock dynamicMembersLock = new ReentrantReadWriteLock();

    /**
     * Maps member path to its evaluated status entry, with null meaning not yet evaluated. The
     * separate lock keeps whole-map iterations consistent with puts and removals.
     */
    private final Map<String, GroupStatusEntry> memberStatusCache = Collections.synchronizedMap(new HashMap<String, GroupStatusEntry>());

    private final ReentrantReadWriteLock memberStatusCacheLock = new ReentrantReadWriteLock();

    /**
     * Fallback status definition returned by getVgroupStatus when no stored value exists.
     */
    private final GroupStatus defaultStatus;

    private final EditableChildrenContext container;
    /**
     * Last active status string; updateStatus compares it with the new value to decide whether to
     * fire an update event.
     */
    private String groupStatusValue;

    /**
     * The container decides in setupMyself whether the create-and-add action is offered; an
     * invalid member type is rejected after the fields are set.
     */
    public DefaultGroupContext(UserContext userContext, String name, String memberType, EditableChildrenContext container, GroupStatus defaultStatus) {
        super(userContext, name, Log.GROUPS);
        this.memberType = memberType;
        this.container = container;
        this.defaultStatus = defaultStatus;

        if (!ContextUtils.isValidContextType(memberType)) {
            throw new IllegalArgumentException("Illegal memberType: " + memberType);
        }
    }

    /**
     * Declares all variables, functions and actions of the group and picks callerController; the
     * variable definitions must exist before start or getGroupObject is called.
     */
    @Override
    public void setupMyself() throws ContextException {
        super.setupMyself();

        // One week in milliseconds
        enableStatus(604800000L);

        // With a user context, internal lookups run as that user through a non-interactive
        // controller; without one, an unchecked controller is used.
        callerController = getUserContext() != null ? new NonInteractiveCallerController(getUserContext()) : new UncheckedCallerController();
        callerController.getProperties().put("no_update_events", null);

        // childInfo holds the Group bean that getGroupObject reads for validity, hiding and
        // auto-replication settings.
        addChildInfoVariable(Group.FORMAT, false, Group.class, "ls_groups_properties");

        // Its value converts to GroupStatus through getGroupStatus; writing it triggers
        // setVgroupStatus, which re-evaluates every member.
        VariableDefinition groupStatus = new VariableDefinition("groupStatus", GroupStatus.FORMAT, true, true, Lsres.get().getString("grpGroupStatus"), "default");
        groupStatus.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        groupStatus.setValueClass(GroupStatus.class);
        groupStatus.setHelpId("ls_groups_status");
        addVariableDefinition(groupStatus);

        VariableDefinition replicate = new VariableDefinition("replication", VFT_REPLICATION, true, true, Lsres.get().getString("grpReplicationOptions"), "default");
        replicate.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        replicate.setHelpId("ls_groups_replication_options");
        addVariableDefinition(replicate);

        // Hidden backing store for static membership; writes need operator permissions, like the
        // add and remove functions.
        VariableDefinition vd = new VariableDefinition("members", VFT_MEMBERS, true, false);
        vd.setHidden(true);
        vd.setWritePermissions(ServerPermissionChecker.getOperatorPermissions());
        addVariableDefinition(vd);

        VariableDefinition groupInfo = new VariableDefinition("groupInfo", VFT_GROUP_INFO, true, true, Lsres.get().getString("grpGroupInfo"));
        groupInfo.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(groupInfo);

        vd = new VariableDefinition("staticMembers", VFT_STATIC_MEMBERS, true, false, Lsres.get().getString("grpStaticMembers"), "status");
        addVariableDefinition(vd);

        vd = new VariableDefinition("memberStatus", VFT_MEMBER_STATUS, true, false, Lsres.get().getString("grpMemberStatus"), "status");
        addVariableDefinition(vd);

        vd = new VariableDefinition("groupStatusValue", VFT_GROUP_STATUS_VALUE, true, false);
        addVariableDefinition(vd);

        FunctionDefinition fd = new FunctionDefinition("add", FIFT_ADD, TableFormat.EMPTY_FORMAT, Lsres.get().getString("grpAddMember"), "default");
        fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addFunctionDefinition(fd);

        fd = new FunctionDefinition("remove", FIFT_REMOVE, TableFormat.EMPTY_FORMAT, Lsres.get().getString("grpRemoveMember"), "default");
        fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addFunctionDefinition(fd);

        fd = new FunctionDefinition("call", FIFT_CALL, FOFT_CALL, Lsres.get().getString("grpCallFunctionForMembers"), "default");
        fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addFunctionDefinition(fd);

        // Creating from the group is possible only when a container exists and offers a "create"
        // action; in that case the configure action is added with false and create-and-add becomes
        // the default action.
        boolean canCreateInGroup = container != null && container.getActionDefinition("create") != null;
        addConfigureAction(!canCreateInGroup);
        addDeleteAction();

        if (canCreateInGroup) {
            ServerActionDefinition createAndAdd = new CreateAndAddToGroupAction(container);
            createAndAdd.setDefault(true);
            addActionDefinition(createAndAdd);
        }

        // Accepts either the member type or this group's own type, matching the nested-group check
        // in addMember.
        ReplicateOrAddToGroupAction replicateOrAdd = new ReplicateOrAddToGroupAction("replicateOrAdd", Lsres.get().getString("grpReplicateOrAdd"), true);
        replicateOrAdd.setAcceptedContextTypes(memberType, getType());
        replicateOrAdd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addActionDefinition(replicateOrAdd);

        ServerActionDefinition filter = new ServerActionDefinition("filter", SearchFilterAction.class);
        filter.setIcon("cm_system_tree");
        filter.setDescription(Lsres.get().getString("ecSearchFilter"));
        filter.setIndex(-300);
        addActionDefinition(filter);

        ServerActionDefinition convertToStatic = new ServerActionDefinition("convertToStatic", ConvertGroupToStatic.class);
        convertToStatic.setDescription(Lsres.get().getString("grpConvertToStatic"));
        convertToStatic.setPermissions(ServerPermissionChecker.getEngineerPermissions());
        // Only groups with a non-empty validity expression can be converted; setVchildInfo
        // re-evaluates this flag after each settings change.
        convertToStatic.setEnabled(getGroupObject().getValidityExpression().length() > 0);
        addActionDefinition(convertToStatic);

        // Bound to the Delete key with no modifiers and propagated to children, so a member can be
        // removed from this group while it is selected.
        RemoveFromGroupAction removeOp = new RemoveFromGroupAction("proRemoveFromGroup", Lsres.get().getString("grpRemoveFromGroup"), this);
        removeOp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        removeOp.setIcon("cm_remove_from_group");
        removeOp.setHidden(true);
        removeOp.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addPropagatedActionDefinition(removeOp);

        ((ServerContext) getRoot()).addEventListener("contextAdded", contextAddedListener);
        ((ServerContext) getRoot()).addEventListener("contextRemoved", contextRemovedListener);

        // Sorting is off so the visible order follows the members table; callFreorder changes that
        // order, and install turns reordering off while dynamic members exist.
        setChildrenSortingEnabled(false);
        setChildrenReorderable(true);
        setIconId("st_group");
        addHelpAction("ls_conref_group");

    }

    /**
     * The status cache is filled before updateStatus reads it, replication options are refreshed
     * when auto-replication is on, and then every member, subgroups included, is told it belongs
     * to this group.
     */
    @Override
    public void start() {
        super.start();
        try {
            evaluateCustomStatuses();

            if (getGroupObject().isAutoReplication()) {
                updateReplicationOptions(null);
            }

            updateStatus();

        } catch (ContextException ex) {
            // A failure here is only logged, so member notification below still runs.
            Log.GROUPS.error("Error starting group '" + this.toString() + "'", ex);
        }

        for (String member : getMembers(true)) {
            ServerContext mc = Server.getContextManager().get(member, getContextManager().getCallerController());
            if (mc != null) {
                mc.addedToGroup(this);
            } else {
                Log.GROUPS.debug("Member context not available during group initialization: " + member);
            }
        }
    }

    /**
     * The type string combines the GroupContext class with the member type, so groups of different
     * member types have different types.
     */
    @Override
    public String getType() {
        return ContextUtils.createType(GroupContext.class, memberType);
    }

    /**
     * Moves the row for "child" to "index" in the members table and saves it; a path that is not a
     * static member leaves the table unchanged, and both branches return null.
     */
    @Override
    public DataTable callFreorder(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        String member = parameters.rec().getString("child");
        int index = parameters.rec().getInt("index");

        try {
            DataTable childList = getVariable("members", getContextManager().getCallerController());
            DataRecord record = childList.select("path", member);

            if (record == null) {
                return null;
            }

            childList.reorderRecord(record, index);
            setVariable("members", getContextManager().getCallerController(), childList);

            return null;
        } catch (ContextException ex) {
            // Errors reading or writing the members table surface as unchecked exceptions.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The hidden state of each member is captured before the new settings are stored, because
     * storing them can change shouldBeHidden. The before and after states are then compared so the
     * parent's tree gets exactly one visible add or remove per changed member.
     */
    @Override
    public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        Group oldGroup = getGroupObject();

        Group newGroup = DataTableConversion.beanFromTable(value, Group.class, Group.FORMAT, true);

        Map<String, Boolean> hide = new LinkedHashMap<String, Boolean>();
        for (String member : getMembers(true)) {
            ServerContext mc = Server.getContextManager().get(member, getContextManager().getCallerController());
            if (mc != null) {
                hide.put(mc.getPath(), mc.shouldBeHidden());
            } else {
                Log.GROUPS.warn("Member not available: " + member);
            }
        }

        super.setVchildInfo(def, caller, request, value);

        // An empty validity expression is passed as null, for both the new and the old value.
        String newValidityExpression = newGroup.getValidityExpression().length() > 0 ? newGroup.getValidityExpression() : null;
        String oldValidityExpression = oldGroup.getValidityExpression().length() > 0 ? oldGroup.getValidityExpression() : null;
        updateValidityExpression(newValidityExpression, oldValidityExpression);

        updateValidityListeners(newGroup.getValidityListeners(), oldGroup.getValidityListeners());

        for (String member : getMembers(true)) {
            ServerContext mc = Server.getContextManager().get(member, getContextManager().getCallerController());
            if (mc == null) {
                Log.GROUPS.error("Member not available: " + member);
                continue;
            }

            // Example: hideMembers switched on, so a member recorded as visible (false) now
            // reports hidden and is removed from its parent's visible children.
            if (mc.shouldBeHidden() && hide.containsKey(mc.getPath()) && !hide.get(mc.getPath())) {
                ((BaseServerContext) mc.getParent()).fireVisibleChildRemoved(member);
            }

            // The reverse case: a member recorded as hidden that is now visible is added back to
            // its parent's visible children.
            if (!mc.shouldBeHidden() && hide.containsKey(mc.getPath()) && hide.get(mc.getPath())) {
                ((BaseServerContext) mc.getParent()).fireVisibleChildAdded(member);
            }
        }

        if (newGroup.isAutoReplication()) {
            updateReplicationOptions(null);
        }

        updateStatus();

        // Keeps convertToStatic in step with the new validity expression, as it was set up in
        // setupMyself.
        getActionDefinition("convertToStatic").setEnabled(newGroup.getValidityExpression().length() > 0);
    }

    public DataTable getVgroupInfo(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable value = new DataTable(VFT_GROUP_INFO, 1);
        value.rec().setValue("memberType", memberType);
        return value;
    }

    /**
     * Refreshes the options from the stored value, then lists every writable, grouped and
     * replicated variable of the visible children. A name seen on several children gets one row,
     * taken from the first child.
     */
    public DataTable getVreplication(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        updateReplicationOptions(executeDefaultGetter("replication", caller));

        DataTable res = new DataTable(def.getFormat().clone());

        for (Iterator iterator = getVisibleChildren(callerController).iterator(); iterator.hasNext();) {
            Context con = (ServerContext) iterator.next();
            List<VariableDefinition> variableDefinitions = con.getVariableDefinitions(callerController);
            for (VariableDefinition vd : variableDefinitions) {
                if (vd.getGroup() == null) {
                    continue;
                }

                if (!vd.isWritable()) {
                    continue;
                }

                // A variable whose format is null is kept; only a format that is present and not
                // replicated excludes it.
                if (vd.getFormat() != null && !vd.getFormat().isReplicated()) {
                    continue;
                }

                VariableReplicationOptions vro = getReplicationOptions(vd.getName());
                if (res.select("variable", vd.getName()) == null) {
                    Context cdata = CommonDataUtils.findCommonTable(this, vd.getName());
                    // useMaster is shown as true only when the stored option asked for it and the
                    // common table found now has the stored master path.
                    boolean useMaster = vro != null ? vro.isUseMaster() && cdata != null && cdata.getPath().equals(vro.getMaster()) : false;
                    // The master column holds a readable description in the form 'table' in
                    // 'parent', or an empty string, which also disables the useMaster field
                    // through the binding.
                    String master = cdata != null ? "'" + cdata.getDescription() + "' " + Cres.get().getString("in") + " '" + cdata.getParent().getDescription() + "'" : "";
                    res.addRecord().addString(vd.getName()).addString(vd.getDescription()).addBoolean(vro != null ? vro.isReplicate() : false).addBoolean(useMaster).addString(master);
                }
            }
        }

        // Finalizes the records after all rows are appended with the add chain.
        res.fixRecords();

        return res;
    }

    /**
     * Synchronized on this, the same monitor updateReplicationOptions holds, so lookups never see
     * the set half rebuilt; returns null when the variable has no option row.
     */
    private synchronized VariableReplicationOptions getReplicationOptions(String variable) {
        for (VariableReplicationOptions vro : replicationOptions) {
            if (vro.getVariable().equals(variable)) {
                return vro;
            }
        }
        return null;
    }

    /**
     * The options are applied before the value is stored, so an exception while applying them
     * leaves the stored value unchanged.
     */
    public void setVreplication(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        updateReplicationOptions(value);
        executeDefaultSetter(def, caller, value);
    }

    /**
     * Returns the stored status definition, or defaultStatus converted to a table when the getter
     * yields null.
     */
    public DataTable getVgroupStatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable value = executeDefaultGetter(def.getName(), caller, true, defaultStatus == null);

        return (value != null ? value : defaultStatus.toDataTable());
    }

    /**
     * A new status definition invalidates every cached member status, so the cache is rebuilt and
     * the group status recomputed.
     */
    public void setVgroupStatus(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        executeDefaultSetter(def, caller, value);

        evaluateCustomStatuses();
        updateStatus();
    }

    /**
     * The members table is read with the server's caller controller, but each path is kept only if
     * the requesting caller can resolve it, so different users may see different lists.
     */
    public DataTable getVstaticMembers(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable res = new DataTable(def.getFormat().clone());
        for (DataRecord mr : getVariable("members", Server.getCallerController())) {
            String member = mr.getString("path");
            if (get(member, caller) == null) {
                continue;
            }
            DataRecord rec = res.addRecord();
            rec.addString(member);
        }
        return res;
    }

    /**
     * Copies the cache under the read lock so the rows form a consistent snapshot.
     */
    public DataTable getVmemberStatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable res = new DataTable(def.getFormat());

        memberStatusCacheLock.readLock().lock();
        try {
            for (Map.Entry<String, GroupStatusEntry> entry : memberStatusCache.entrySet()) {
                DataRecord rec = res.addRecord();
                rec.addString(entry.getKey());
                rec.addString(entry.getValue() != null ? entry.getValue().getDescription() : null);
            }
        } finally {
            memberStatusCacheLock.readLock().unlock();
        }

        return res;
    }

    public DataTable getVgroupStatusValue(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        return new DataTable(def.getFormat(), new Object[]{groupStatusValue});
    }

    /**
     * Passing null reloads the stored replication table. The previous options are kept for
     * comparison before the set is rebuilt from the table.
     */
    private synchronized void updateReplicationOptions(DataTable value) throws ContextException, DataTableException {
        if (value == null) {
            value = getVariable("replication", getContextManager().getCallerController());
        }

        Set<VariableReplicationOptions> oldOptions = new HashSet<VariableReplicationOptions>(replicationOptions);

        replicationOptions.clear();
        replicationOptions.addAll(DataTableConversion.beansFromTable(value, VariableReplicationOptions.class, VFT_REPLICATION, true));

        // Options whose variable has no common table are skipped entirely; for the others,
        // useMaster decides whether the group follows that table.
        for (VariableReplicationOptions vro : replicationOptions) {
            Context cdata = CommonDataUtils.findCommonTable(this, vro.getVariable());
            if (cdata == null) {
                continue;
            }

            if (vro.isUseMaster()) {
                // Overwrites the master value loaded from the table with the common table's path.
                vro.setMaster(cdata != null ? cdata.getPath() : null);

                VariableReplicationOptions oldVro = getReplicationOptions(oldOptions, vro.getVariable());

                if (cdata != null) {
                    boolean tablePathChanged = !Util.equals(cdata.getPath(), vro.getMaster());
                    boolean wasNotUsingMaster = oldVro != null ? !oldVro.isUseMaster() : false;

                    if (oldVro == null || tablePathChanged || wasNotUsingMaster) {
                        // Pushes the table's current value to every leaf member and listens for
                        // later changes of the table.
                        replicateFromCommonTable(cdata, getMembers(false));
                        addCommonDataListener(cdata);
                    }
                }

            } else {
                // The group stops following a common table once its option no longer uses the
                // master.
                removeCommonDataListener(cdata);
            }
        }

        // Registers the replication listener by mask for every leaf member, including members
        // reached through nested groups.
        for (String member : getMembers(false)) {
            getContextManager().addMaskEventListener(member, "updated", updateListener);
        }

    }

    /**
     * Same name lookup as above, but over the snapshot taken in updateReplicationOptions, which
     * already holds the monitor.
     */
    private VariableReplicationOptions getReplicationOptions(Set<VariableReplicationOptions> set, String variable) {
        for (VariableReplicationOptions vro : set) {
            if (vro.getVariable().equals(variable)) {
                return vro;
            }
        }
        return null;
    }

    /**
     * Null-tolerant so callers can pass the result of findCommonTable directly.
     */
    private void addCommonDataListener(Context cdata) {
        if (cdata != null) {
            cdata.addEventListener("updated", commonTableUpdateListener);
        }
    }

    private void removeCommonDataListener(Context cdata) {
        if (cdata != null) {
            cdata.removeEventListener("updated", commonTableUpdateListener);
        }
    }

    /**
     * Expands static paths in table order, then dynamic members, through getMembersRecursive; the
     * LinkedHashSet drops duplicates and keeps first-seen order. Example: members [A, G], where
     * group G holds B; with subgroups included this gives A, G, B, plus whatever A.getMembers
     * returns.
     */
    @Override
    public Collection<String> getMembers(boolean includeSubgroups) {
        try {
            Set<String> members = new LinkedHashSet<String>();
            for (DataRecord mr : getVariable("members", getContextManager().getCallerController())) {
                String path = mr.getString("path");
                members.addAll(getMembersRecursive(path, includeSubgroups));
            }
            dynamicMembersLock.readLock().lock();
            try {
                for (ServerContext member : dynamicMembers) {
                    members.addAll(getMembersRecursive(member.getPath(), includeSubgroups));
                }
            } finally {
                dynamicMembersLock.readLock().unlock();
            }
            return members;
        } catch (ContextException ex) {
            // A failure reading the members table is turned into an unchecked exception, since
            // this method declares none.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * A resolvable path contributes itself only when subgroups are included, plus whatever its own
     * getMembers returns; an unresolvable path is kept as it is, so offline members still count.
     */
    private Set<String> getMembersRecursive(String path, boolean includeSubgroups) {
        Set<String> members = new LinkedHashSet<String>();

        ServerContext<ServerContext> con = Server.getContextManager().get(path, getContextManager().getCallerController());
        if (con != null) {
            if (includeSubgroups) {
                members.add(con.getPath());
            }
            for (String member : con.getMembers(includeSubgroups)) {
                members.add(member);
            }
        } else {
            members.add(path);
        }

        return members;
    }

    /**
     * Adds the path given in "context"; the function's output is empty.
     */
    public DataTable callFadd(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        String path = parameters.rec().getString("context");
        addMember(path);
        return null;
    }

    /**
     * The member is looked up with this group's caller controller, so an inaccessible path is
     * reported as no access. Its type must derive from the member type or from this group's type,
     * which allows nested groups. Adding the group itself or any of its ancestor groups is
     * refused, and a path that is already listed is silently ignored.
     */
    public void addMember(String path) throws ContextException, DataTableException {
        ServerContext member = Server.getContextManager().get(path, callerController);

        if (member == null) {
            throw new ContextException(Lsres.get().getString("grpNoAccessToMember") + path);
        }

        if (!ContextUtils.isDerivedFrom(member.getType(), memberType) && !ContextUtils.isDerivedFrom(member.getType(), getType())) {
            throw new ContextException(Lsres.get().getString("grpInvalidMemberType") + member.getType());
        }

        if (member.getPath().equals(getPath()) || loopedNestingDetected(path)) {
            throw new ContextException(Lsres.get().getString("grpLoopedNesting"));
        }

        DataTable members = getVariable("members", getContextManager().getCallerController());
        if (members.select("path", path) != null) {
            return; // Member already added to group
        }

        // The member is persisted before addToGroup runs, so a later failure still leaves the path
        // in the table.
        members.addRecord().addString(path);
        setVariable("members", getContextManager().getCallerController(), members);

        addToGroup(member);
    }

    /**
     * Notifies the member and shows it in the tree. Then every nested member, subgroups included,
     * is told it joined this group and each parent group. Then each leaf member gets memberAdded
     * on this group and its parents, and finally replication and status are refreshed.
     */
    private void addToGroup(ServerContext member) throws ContextException, DataTableException {
        member.addedToGroup(this);
        fireVisibleChildAdded(member.getPath());

        // Nested lookups run as the group's user when one exists, otherwise with the context
        // manager's controller.
        CallerController caller = getUserContext() != null ? getUserContext().getCallerController() : getContextManager().getCallerController();

        // With subgroups included, the nested groups themselves also learn their new ancestors.
        Collection<String> members = member.getMembers(true);

        for (String recursiveMemberPath : members) {
            ServerContext recursiveMember = Server.getContextManager().get(recursiveMemberPath, caller);

            if (recursiveMember == null) {
                continue;
            }

            recursiveMember.addedToGroup(this);
            for (GroupContext gc : getGroups()) {
                recursiveMember.addedToGroup(gc);
            }
        }

        // Only leaf members take part in status evaluation and replication, so the subgroups are
        // excluded here.
        members = member.getMembers(false);

        for (String recursiveMemberPath : members) {
            ServerContext recursiveMember = Server.getContextManager().get(recursiveMemberPath, caller);

            if (recursiveMember == null) {
                continue;
            }

            memberAdded(recursiveMember);

            for (GroupContext gc : getGroups()) {
                gc.memberAdded(recursiveMember);
            }
        }

        if (getGroupObject().isAutoReplication()) {
            updateReplicationOptions(null);
            // Copies the replicated values, and the master tables' values, into the newly added
            // member.
            replicateToNewMember(member.getPath());
        }

        updateStatus();
    }

    /**
     * Subscribes to the member's updates for auto-copying and evaluates its status, which also
     * recomputes the group status.
     */
    @Override
    public void memberAdded(ServerContext recursiveMember) throws ContextException {
        recursiveMember.addEventListener("updated", updateListener);
        evaluateMemberStatus(recursiveMember, null, null, null, null, null, true);
    }

    /**
     * Removing through the function refuses dynamic members, which can only leave when uninstall
     * runs.
     */
    public DataTable callFremove(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        String path = parameters.rec().getString("context");
        removeMember(path, true);
        return null;
    }

    /**
     * An unresolvable path only logs a warning, and its table row stays. Every other failure,
     * including the refusal of a dynamic member, is rethrown as ContextRuntimeException.
     */
    @Override
    public void removeMember(String path, boolean failIfDynamic) throws ContextException {
        try {
            ServerContext member = Server.getContextManager().get(path, getContextManager().getCallerController());
            if (member == null) {
                Log.GROUPS.warn("Member not available for removal: " + path);
                return;
            }

            dynamicMembersLock.readLock().lock();
            try {
                if (failIfDynamic && dynamicMembers.contains(member)) {
                    throw new ContextException(Lsres.get().getString("grpCannotRemoveDynamic"));
                }
            } finally {
                dynamicMembersLock.readLock().unlock();
            }

            DataTable members = getVariable("members", getContextManager().getCallerController());
            DataRecord memberPath = members.select("path", path);

            if (memberPath != null) {
                members.removeRecords(memberPath);
                setVariable("members", getContextManager().getCallerController(), members);
            }

            // Detaches the auto-copy listener before the removal is propagated.
            member.removeEventListener("updated", updateListener);

            // Runs even when the path was not a table row, so a dynamic member removed with
            // failIfDynamic false is still detached.
            removeFromGroup(member);
        } catch (Exception ex) {
            throw new ContextRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Rewrites the static row to the new path and moves the cached status entry to the new key.
     * The member is then detached and re-attached so its group data is rebuilt under the new path.
     */
    @Override
    public void renameMember(String oldPath, String newPath) throws ContextException {
        DataTable members = getVariable("members", getContextManager().getCallerController());
        DataRecord memberPath = members.select("path", oldPath);
        if (memberPath != null) {
            memberPath.setValue("path", newPath);
            setVariable("members", getContextManager().getCallerController(), members);
            fireVisibleChildAdded(newPath);
        }

        memberStatusCacheLock.writeLock().lock();
        try {
            if (memberStatusCache.containsKey(oldPath)) {
                memberStatusCache.put(newPath, memberStatusCache.remove(oldPath));
            }
        } finally {
            memberStatusCacheLock.writeLock().unlock();
        }

        ServerContext memberContext = (ServerContext) getContextManager().get(newPath, getContextManager().getCallerController());
        // remove group from old member to clean come caches, hash maps etc,
        memberContext.removedFromGroup(this);
        // and add to recompute
        memberContext.addedToGroup(this);

    }

    /**
     * Mirrors addToGroup in reverse order: leaf members are removed from status tracking here and
     * in the parent groups, then all nested members, subgroups included, are told they left, then
     * the member itself, followed by the replication and status refresh.
     */
    private void removeFromGroup(ServerContext member) throws ContextException, DataTableException {

        CallerController caller = getUserContext() != null ? getUserContext().getCallerController() : getContextManager().getCallerController();

        Collection<String> members = member.getMembers(false);

        for (String recursiveMemberPath : members) {
            ServerContext recursiveMember = Server.getContextManager().get(recursiveMemberPath, caller);

            if (recursiveMember == null) {
                continue;
            }

            memberRemoved(recursiveMember);

            for (GroupContext gc : getGroups()) {
                gc.memberRemoved(recursiveMember);
            }
        }

        members = member.getMembers(true);

        for (String recursiveMemberPath : members) {
            ServerContext recursiveMember = Server.getContextManager().get(recursiveMemberPath, caller);

            if (recursiveMember == null) {
                continue;
            }

            recursiveMember.removedFromGroup(this);

            for (GroupContext gc : getGroups()) {
                recursiveMember.removedFromGroup(gc);
            }
        }

        member.removedFromGroup(this);
        fireVisibleChildRemoved(member.getPath());

        if (getGroupObject().isAutoReplication()) {
            updateReplicationOptions(null);
        }

        updateStatus();

    }

    /**
     * A member still reachable through another static path or subgroup stays tracked. Example: B
     * is listed directly and also through subgroup G; removing G leaves B's cache entry and
     * listener in place.
     */
    @Override
    public void memberRemoved(ServerContext recursiveMember) throws ContextException {
        if (getMembers(false).contains(recursiveMember.getPath())) {
            return;
        }

        memberStatusCacheLock.writeLock().lock();
        try {
            memberStatusCache.remove(recursiveMember.getPath());
        } finally {
            memberStatusCacheLock.writeLock().unlock();
        }

        recursiveMember.removeEventListener("updated", groupStatusUpdateListener);

        updateStatus();
    }

    /**
     * Calls the named function on every leaf member with the caller's own permissions and always
     * returns one row per member instead of throwing. An unresolvable member is reported by path,
     * and otherwise the description, or the path when the description is null, names the row.
     */
    public DataTable callFcall(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        DataRecord params = parameters.rec();

        DataTable res = new DataTable(def.getOutputFormat());
        for (String member : getMembers(false)) {
            Context con = ((ServerContext) getRoot()).get(member, caller);
            if (con == null) {
                res.addRecord().addString(member).addBoolean(false).addString(Cres.get().getString("conNotAvail"));
                continue;
            }

            String memberContextDesc = (con.getDescription() != null ? con.getDescription() : con.getPath());
            FunctionDefinition fd = con.getFunctionDefinition(params.getString("function"));
            if (fd == null) {
                res.addRecord().addString(memberContextDesc).addBoolean(false).addString(Cres.get().getString("conFuncNotAvail"));
                continue;
            }

            try {
                DataTable ret = con.callFunction(fd.getName(), caller, params.getDataTable("parameters"));
                res.addRecord().addString(memberContextDesc).addBoolean(true).addString(null).addDataTable(ret);
            } catch (Exception ex) {
                res.addRecord().addString(memberContextDesc).addBoolean(false).addString(ex.getMessage());
            }
        }

        return res;
    }

    /**
     * Delegates to the parent implementation, substituting this group's requestController for the
     * incoming request.
     */
    @Override
    public DataTable callFcopyToChildren(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        return super.callFcopyToChildren(def, caller, requestController, parameters);
    }

    /**
     * With status disabled, the group shows the normal or auto-copy code. Otherwise it takes the
     * cached entry with the smallest priority number; example: entries with priorities 2 and 5
     * give the entry with priority 2. An update event fires only when the resulting status string
     * changes.
     */
    private void updateStatus() throws ContextException {
        GroupStatus gs = getGroupStatus();

        if (!gs.isEnabled()) {
            setStatus(getGroupObject().isAutoReplication() ? STATUS_AUTO_COPY : STATUS_NORMAL, null);
            return;
        }

        final GroupStatusEntry active;
        GroupStatusEntry activeValue = null;

        CallerController caller = getUserContext() != null ? getUserContext().getCallerController() : getContextManager().getCallerController();

        memberStatusCacheLock.readLock().lock();
        try {
            Iterator<Map.Entry<String, GroupStatusEntry>> iterator = memberStatusCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, GroupStatusEntry> entry = iterator.next();

                Context con = get(entry.getKey(), caller);
                if (con == null) {
                    iterator.remove();
                }

                if (entry.getValue() != null && (activeValue == null || entry.getValue().getPriority() < activeValue.getPriority())) {
                    activeValue = entry.getValue();
                }
            }
        } finally {
            memberStatusCacheLock.readLock().unlock();
        }
        active = activeValue;

        // Parent groups watching this group read groupStatusValue from the event, so it is fired
        // only on a real change.
        String oldGroupStatusValue = groupStatusValue;
        if (active != null) {
            setStatus(active.getColor(), active.getDescription());
            groupStatusValue = active.getStatus();
        } else {
            setStatus(STATUS_NORMAL, null);
            groupStatusValue = null;
        }

        if (!Util.equals(groupStatusValue, oldGroupStatusValue)) {
            fireEvent("updated", new Object[]{"groupStatusValue", getVariable("groupStatusValue", getContextManager().getCallerController())});
        }
    }

    /**
     * Lists direct members only, static paths first and then dynamic ones, without expanding
     * subgroups, unlike getMembers.
     */
    @Override
    protected Collection<String> getVisibleChildrenImpl(CallerController caller) {
        try {
            Set<String> members = new LinkedHashSet<String>();
            for (DataRecord mr : getVariable("members", getContextManager().getCallerController())) {
                String path = mr.getString("path");
                members.add(path);
            }
            dynamicMembersLock.readLock().lock();
            try {
                for (ServerContext member : dynamicMembers) {
                    members.add(member.getPath());
                }
            } finally {
                dynamicMembersLock.readLock().unlock();
            }

            return members;
        } catch (ContextException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * True only when the path is a row of the members table, dynamic membership aside; errors are
     * rethrown unchecked.
     */
    private boolean isStaticMember(String path) {
        try {
            return getVariable("members", getContextManager().getCallerController()).select("path", path) != null;
        } catch (Exception ex) {
            throw new ContextRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Cleanup runs only when the group is really destroyed. A move keeps every listener and
     * membership and goes straight to the parent implementation.
     */
    @Override
    public void destroy(boolean moving) {
        if (!moving) {
            ((ServerContext) getRoot()).removeEventListener("contextAdded", contextAddedListener);
            ((ServerContext) getRoot()).removeEventListener("contextRemoved", contextRemovedListener);

            CallerController caller = getUserContext() != null ? getUserContext().getCallerController() : getContextManager().getCallerController();

            memberStatusCacheLock.readLock().lock();
            try {
                for (Map.Entry<String, GroupStatusEntry> entry : memberStatusCache.entrySet()) {
                    Context con = get(entry.getKey(), caller);
                    if (con != null) {
                        con.removeEventListener("updated", groupStatusUpdateListener);
                    }
                }
            } finally {
                memberStatusCacheLock.readLock().unlock();
            }

            // Holds the monitor that updateReplicationOptions uses, so the option set is not
            // rebuilt while master listeners are being removed.
            synchronized (this) {
                for (VariableReplicationOptions vro : replicationOptions) {
                    if (vro.isUseMaster()) {
                        Context cdata = CommonDataUtils.findCommonTable(this, vro.getVariable());
                        removeCommonDataListener(cdata);
                    }
                }
            }

            for (String member : getMembers(false)) {
                getContextManager().removeMaskEventListener(member, "updated", updateListener);
            }

            for (String member : getMembers(true)) {
                ServerContext mc = Server.getContextManager().get(member, getContextManager().getCallerController());
                if (mc != null) {
                    mc.removedFromGroup(this);
                }
            }
        }
        super.destroy(moving);

    }

    /**
     * For each option: auto-copy takes the value from the first mapped child, which
     * replicateFromMember skips if it is the new member itself; master mode copies from the common
     * table; an option with neither does nothing.
     */
    private void replicateToNewMember(String member) throws ContextException {
        for (VariableReplicationOptions vro : replicationOptions) {

            if (vro.isReplicate()) {
                List<C> members = getMappedChildren(callerController);
                Context firstMember = members.size() > 0 ? members.get(0) : null;

                if (firstMember != null) {
                    replicateFromMember(firstMember, vro.getVariable(), Collections.singletonList(member), null);
                }
            } else if (vro.isUseMaster()) {
                Context cdata = CommonDataUtils.findCommonTable(this, vro.getVariable());

                if (cdata == null) {
                    continue;
                }

                replicateFromCommonTable(cdata, Collections.singletonList(member));
            }

        }
    }

    /**
     * The common table's context name is taken as the variable name. Copying happens only when the
     * option uses the master and auto-copy is off. The table's view function, called with this
     * group's path, supplies the source data.
     */
    private void replicateFromCommonTable(Context source, Collection<String> targets) throws ContextException {
        String variable = source.getName();
        VariableReplicationOptions vro = getReplicationOptions(variable);

        if (vro != null && vro.isUseMaster() && !vro.isReplicate()) {
            Log.GROUPS.info("Copying value of variable '" + variable + "' from common table '" + source.getPath() + "' to group members");

            DataTable view = source.callFunction("view", callerController, new Object[]{getPath()});

            for (String member : targets) {
                Context con = ((ServerContext) getRoot()).get(member, callerController);
                if (con == null) {
                    continue;
                }

                // Targets lacking the variable or unable to write it are skipped without a notice
                // event.
                VariableDefinition rvd = con.getVariableDefinition(variable);
                if (rvd == null || !rvd.isWritable()) {
                    continue;
                }

                EventHelper.fireInfoEvent(this, EventLevel.NOTICE, MessageFormat.format(Lsres.get().getString("grpGroupCopyingFromMaster"), rvd.toString(), source.toString(), con.toString()));
                Log.GROUPS.info("Group '" + getPath() + "' is copying value of variable '" + variable + "' from master table '" + source.getPath() + "' to '" + con.getPath() + "'");

                DataTable target = con.getVariable(variable, callerController);

                // Copies the view into the target's current value, then writes that merged table
                // back to the member.
                DataTableReplication.copy(view, target);

                con.setVariable(rvd.getName(), callerController, target);
            }
        }

    }

    /**
     * The name is registered before the try block, so a call skipped here never reaches the
     * finally block and never removes another call's registration. Any exception ends the loop for
     * the remaining targets and is only logged.
     */
    private void replicateFromMember(Context source, String variable, Collection<String> targets, Object originator) {
        synchronized (variablesUnderCopy) {
            if (variablesUnderCopy.contains(variable)) {
                Log.GROUPS.info("Group context '" + getPath() + "' skipped auto-copying value of variable '" + variable + "': variable is already under copy");
                return;
            } else {
                variablesUnderCopy.add(variable);
            }
        }

        try {
            VariableDefinition svd = source.getVariableDefinition(variable);

            // Variables whose format is not replicated are never copied; the finally block still
            // releases the name.
            if (svd == null || !svd.getFormat().isReplicated()) {
                return;
            }

            Log.GROUPS.info("Group context '" + getPath() + "' started to auto-copy value of variable '" + variable + "' from '" + source.getPath() + "' to other group members");

            for (String member : targets) {
                Context con = ((ServerContext) getRoot()).get(member, callerController);
                if (con == null || con == source) {
                    continue;
                }

                VariableDefinition rvd = con.getVariableDefinition(variable);

                if (rvd == null || !rvd.isWritable()) {
                    continue;
                }

                EventHelper.fireInfoEvent(this, EventLevel.NOTICE, MessageFormat.format(Lsres.get().getString("grpGroupAutoreplicating"), rvd.toString(), source.toString(), con.toString()));
                Log.GROUPS.info("Group '" + getPath() + "' is auto-copying value of variable '" + variable + "' from '" + source.getPath() + "' to '" + con.getPath() + "'");

                // The source value is read again for each target, so every copy uses the source's
                // current value.
                DataTable sv = source.getVariable(variable, callerController);
                DataTable rv = con.getVariable(variable, callerController);

                DataTableReplication.copy(sv, rv);

                // The write carries the event's originator when one is given, otherwise this
                // group's request controller.
                con.setVariable(rvd.getName(), callerController, originator != null ? new DefaultRequestController(originator) : requestController, rv);
            }
        } catch (Exception ex) {
            Log.GROUPS.warn("Error copying value variable '" + variable + "' to group members", ex);
        } finally {
            variablesUnderCopy.remove(variable);
        }

    }

    /**
     * Reads the childInfo variable as a Group bean with the context manager's controller.
     */
    public Group getGroupObject() {
        return (Group) getVariableObject("childInfo", getContextManager().getCallerController());
    }

    /**
     * Reads the groupStatus variable as a GroupStatus bean with the context manager's controller.
     */
    public GroupStatus getGroupStatus() {
        return (GroupStatus) getVariableObject("groupStatus", getContextManager().getCallerController());
    }

    @Override
    public boolean isHidesMembers() {
        return getGroupObject().isHideMembers();
    }

    @Override
    protected String getCurrentValidityExpression() {
        return getGroupObject().getValidityExpression();
    }

    @Override
    protected List<ValidityListenerInfo> getCurrentValidityListeners() {
        return getGroupObject().getValidityListeners();
    }

    /**
     * Dynamic members must derive from the member type; unlike addMember, a group type is not
     * accepted. A context that would close a nesting loop is only logged. The first dynamic member
     * turns reordering off, and a context that is already static is not added a second time.
     */
    @Override
    protected void install(ServerContext context) throws ContextException {
        if (!ContextUtils.isDerivedFrom(context.getType(), memberType)) {
            return;
        }

        if (loopedNestingDetected(context.getPath())) {
            Log.GROUPS.warn("Looped nesting detected while trying to add dynamic member '" + context.toDetailedString() + "' to group: " + toDetailedString());
            return;
        }

        dynamicMembersLock.writeLock().lock();
        try {
            if (dynamicMembers.size() == 0) {
                setChildrenReorderable(false);
            }
            dynamicMembers.add(context);
        } finally {
            dynamicMembersLock.writeLock().unlock();
        }

        if (!isStaticMember(context.getPath())) {
            addToGroup(context);
        }
    }

    /**
     * Example: this group G1 is in G2, which is in G3; adding G2 or G3 to G1 is detected here.
     */
    private boolean loopedNestingDetected(String path) {
        Set<String> parents = getParentGroups(this, new HashSet<String>());
        return parents.contains(path);
    }

    /**
     * Walks up through getGroups, collecting every ancestor group path into the shared storage
     * set.
     */
    private static Set<String> getParentGroups(ServerContext<? extends Context> group, Set<String> storage) {
        for (GroupContext parent : group.getGroups()) {
            storage.add(parent.getPath());
            storage.addAll(getParentGroups(parent, storage));
        }

        return storage;
    }

    /**
     * Removing the last dynamic member turns reordering back on, and a context that is also static
     * keeps its membership.
     */
    @Override
    protected void uninstall(ServerContext context, boolean onDestroy) throws ContextException {
        dynamicMembersLock.writeLock().lock();
        try {
            dynamicMembers.remove(context);
            if (dynamicMembers.size() == 0) {
                setChildrenReorderable(true);
            }
        } finally {
            dynamicMembersLock.writeLock().unlock();
        }

        if (!isStaticMember(context.getPath())) {
            removeFromGroup(context);
        }
    }

    /**
     * Clears the whole cache, then evaluates each leaf member without recomputing the group status
     * after each one. The write lock is held throughout; being reentrant, it lets
     * updateMemberStatusCache lock again on the same thread.
     */
    private void evaluateCustomStatuses() {
        memberStatusCacheLock.writeLock().lock();
        try {
            memberStatusCache.clear();

            GroupStatus gs = getGroupStatus();
            if (!gs.isEnabled()) {
                return;
            }

            Expression expression = createMemberStatusExpression(gs);
            if (expression == null) {
                return;
            }

            // Evaluation runs as the group's user, or with a null caller when there is none.
            CallerController caller = getUserContext() != null ? getUserContext().getCallerController() : null;

            Evaluator evaluator = new Evaluator(getContextManager(), null, null, caller);

            for (String mc : getMembers(false)) {
                Context member = getContextManager().get(mc, caller);
                if (member == null) {
                    continue;
                }

                evaluateMemberStatus(member, null, null, gs, expression, evaluator, false);
            }
        } finally {
            memberStatusCacheLock.writeLock().unlock();
        }
    }

    /**
     * Any null argument is computed here. A null placeholder is cached and the status listener
     * attached before evaluation. A given status string is used as it is. A local member's status
     * variable is evaluated with the expression, while a distributed member's groupStatusValue is
     * read.
     */
    private void evaluateMemberStatus(Context member, DataTable value, String status, GroupStatus gs, Expression expression, Evaluator evaluator, boolean updateGroupStatus) {
        try {
            if (gs == null) {
                gs = getGroupStatus();
            }

            if (!gs.isEnabled()) {
                return;
            }

            if (expression == null) {
                expression = createMemberStatusExpression(gs);
            }

            if (expression == null) {
                return;
            }

            updateMemberStatusCache(member.getPath(), null);

            member.addEventListener("updated", groupStatusUpdateListener);

            if (status == null) {
                // For a local member the expression is evaluated with the member as default
                // context and its status variable value as default table.
                if (!member.isDistributed()) {
                    CallerController caller = getUserContext() != null ? getUserContext().getCallerController() : null;

                    if (evaluator == null) {
                        evaluator = new Evaluator(getContextManager(), null, null, caller);
                    }

                    if (member.getVariableDefinition(gs.getVariable(), caller) == null) {
                        // Each failure caches a STATUS_NORMAL entry with an explanatory
                        // description instead of leaving the placeholder.
                        updateMemberStatusCache(member.getPath(), new GroupStatusEntry(null, STATUS_NORMAL, Cres.get().getString("conVarNotAvail") + gs.getVariable()));
                        return;
                    }

                    if (value == null) {
                        try {
                            value = member.getVariable(gs.getVariable(), caller);
                        } catch (Exception ex) {
                            String message = MessageFormat.format(Cres.get().getString("conErrGettingVar"), gs.getVariable(), member.getPath()) + ex.getMessage();
                            updateMemberStatusCache(member.getPath(), new GroupStatusEntry(null, STATUS_NORMAL, message));
                            Log.GROUPS.warn(message, ex);
                            return;
                        }
                    }

                    evaluator.getDefaultResolver().setDefaultContext(member);
                    evaluator.getDefaultResolver().setDefaultTable(value);
                    try {
                        status = evaluator.evaluateToString(expression);
                    } catch (Exception ex) {
                        String message = Lsres.get().getString("grpErrEvaluatingStatusExpr") + ex.getMessage();
                        updateMemberStatusCache(member.getPath(), new GroupStatusEntry(null, STATUS_NORMAL, message));
                        Log.GROUPS.warn(message, ex);
                        return;
                    }
                } else {
                    try {
                        status = member.getVariableDefinition("groupStatusValue") != null ? member.getVariable("groupStatusValue").rec().getString("status") : null;
                    } catch (Exception ex) {
                        String message = Lsres.get().getString("grpErrEvaluatingStatusExpr") + ex.getMessage();
                        updateMemberStatusCache(member.getPath(), new GroupStatusEntry(null, STATUS_NORMAL, message));
                        Log.GROUPS.warn(message, ex);
                        return;
                    }
                }
            }

            // Maps the status string to its configured entry; example: "alarm" with an entry of
            // priority 1 caches that entry, and an unknown string caches a normal entry with an
            // error text.
            GroupStatusEntry gse = gs.findEntry(status);
            if (gse == null) {
                String message = Lsres.get().getString("grpErrNoStatusEntry") + status;
                Log.GROUPS.warn(message + " (" + this.toDetailedString() + ")");
                updateMemberStatusCache(member.getPath(), new GroupStatusEntry(null, STATUS_NORMAL, message));
                return;
            }
            updateMemberStatusCache(member.getPath(), gse);
        } finally {
            // Runs even after an early return, so the group status reflects the placeholder or
            // error entry just cached.
            if (updateGroupStatus) {
                try {
                    updateStatus();
                } catch (ContextException ex) {
                    throw new ContextRuntimeException(ex);
                }
            }
        }
    }

    /**
     * Stores null values too, as pending placeholders.
     */
    private void updateMemberStatusCache(String memberPath, GroupStatusEntry entry) {
        memberStatusCacheLock.writeLock().lock();
        try {
            memberStatusCache.put(memberPath, entry);
        } finally {
            memberStatusCacheLock.writeLock().unlock();
        }
    }

    /**
     * Returns null when the expression fails syntax validation, which callers treat as status
     * evaluation being off.
     */
    private Expression createMemberStatusExpression(GroupStatus gs) {
        try {
            Expression expression = new Expression(gs.getExpression());
            ExpressionUtils.validateSyntax(expression, true);
            return expression;
        } catch (SyntaxErrorException ex) {
            Log.GROUPS.error("Error parsing member status expression: " + ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * A distributed member reacts only to its groupStatusValue, taking the status string from the
     * event. A local member reacts only to the configured status variable, taking the new value
     * table from the event. In both cases the member must also resolve with this group's caller
     * controller.
     */
    private class GroupStatusUpdateListener extends ServerEventListener {

        @Override
        public void handle(Event ev) {
            Context member = getContextManager().get(ev.getContext(), getContextManager().getCallerController());

            if (member == null) {
                return;
            }

            DataRecord rec = ev.getData().rec();
            String variable = rec.getString("variable");

            if (member.isDistributed()) {
                if (!variable.equals("groupStatusValue")) {
                    return;
                }

                if (getContextManager().get(ev.getContext(), callerController) == null) {
                    return;
                }

                String status = rec.getDataTable("value").rec().getString("status");
                evaluateMemberStatus(member, null, status, null, null, null, true);
            } else {
                if (!variable.equals(getGroupStatus().getVariable())) {
                    return;
                }

                if (getContextManager().get(ev.getContext(), callerController) == null) {
                    return;
                }

                DataTable value = rec.getDataTable("value");
                evaluateMemberStatus(member, value, null, null, null, null, true);
            }

        }
    }

    /**
     * Events whose originator is this group are ignored. Otherwise a variable marked for auto-copy
     * is copied from the updated context to every leaf member.
     */
    private class AutoReplicationUpdateListener extends ServerEventListener {

        @Override
        public void handle(Event ev) {
            String variable = ev.getData().rec().getString("variable");

            if (ev.getOriginator() == DefaultGroupContext.this) {
                Log.GROUPS.debug("Group context '" + getPath() + "' skipped auto-copying value of variable '" + variable + "': update event was originated by this group");
                return;
            }

            VariableReplicationOptions vro = getReplicationOptions(variable);

            if (vro == null || !vro.isReplicate()) {
                return;
            }

            Context source = ((ServerContext) getRoot()).get(ev.getContext(), callerController);

            if (source != null) {
                replicateFromMember(source, variable, getMembers(false), ev.getOriginator());
            }

        }
    }

    /**
     * Registered on common tables under the name "value"; each update pushes the table to every
     * leaf member, and errors are only logged.
     */
    private class CommonTableUpdateListener extends ServerVariableUpdateListener {

        public CommonTableUpdateListener() {
            super("value");
        }

        @Override
        public void handleUpdate(Event ev, DataTable variableValue) {
            try {
                Context cdata = getContextManager().get(ev.getContext(), callerController);
                if (cdata != null) {
                    replicateFromCommonTable(cdata, getMembers(false));
                }
            } catch (Exception ex) {
                Log.GROUPS.warn("Error handling common table update event", ex);
            }
        }
    }

    /**
     * When a context appears in the tree under a path that is still a static member, the full
     * addToGroup sequence runs again for it.
     */
    private final ServerEventListener contextAddedListener = new ServerEventListener() {
        @Override
        public void handle(Event ev) {
            String path = ev.getData().rec().getString("context");

            ServerContext con = (ServerContext) get(path, callerController);

            if (con != null && isStaticMember(con.getPath())) {
                try {
                    addToGroup(con);
                } catch (Exception ex) {
                    Log.GROUPS.error("Error processing re-addition of a static member context to context tree", ex);
                }
            }
        }
    };

    /**
     * A static member leaving the tree keeps its table row; only its visible entry and cached
     * status are dropped before the status is recomputed.
     */
    private final ServerEventListener contextRemovedListener = new ServerEventListener() {
        @Override
        public void handle(Event ev) {
            String path = ev.getData().rec().getString("context");

            if (isStaticMember(path)) {
                fireVisibleChildRemoved(path);
                memberStatusCacheLock.writeLock().lock();
                try {
                    memberStatusCache.remove(path);
                } finally {
                    memberStatusCacheLock.writeLock().unlock();
                }
                try {
                    updateStatus();
                } catch (ContextException ex) {
                    Log.GROUPS.info("Error updating status of group: " + DefaultGroupContext.this.toDetailedString(), ex);
                }
            }
        }
    };

    /**
     * Bean built from the replication table; two options are equal when their variable names are
     * equal.
     */
    public static class VariableReplicationOptions {

        private String variable;
        private boolean replicate;
        private boolean useMaster;
        /**
         * Loaded from the table's master column; replaced with the common table path in
         * updateReplicationOptions when useMaster is set and a table is found.
         */
        private String master;

        public String getMaster() {
            return master;
        }

        public void setMaster(String master) {
            this.master = master;
        }

        public void setVariable(String variable) {
            this.variable = variable;
        }

        public void setReplicate(boolean replicate) {
            this.replicate = replicate;
        }

        public void setUseMaster(boolean useMaster) {
            this.useMaster = useMaster;
        }

        public boolean isReplicate() {
            return replicate;
        }

        public String getVariable() {
            return variable;
        }

        public boolean isUseMaster() {
            return useMaster;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof VariableReplicationOptions) {
                return Util.equals(getVariable(), ((VariableReplicationOptions) o).getVariable());
            }
            return false;
        }
    }
}

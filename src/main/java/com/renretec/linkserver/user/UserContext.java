package com.renretec.linkserver.user;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.plugin.AggreGatePlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.UserContextConstants;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.ServerActionDirectory;
import com.renretec.linkserver.action.ServerActionManager;
import com.renretec.linkserver.commondata.CommonDataContext;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.NonInteractiveCallerController;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.group.GroupStatus;
import com.renretec.linkserver.group.GroupStatusEntry;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.PluginsUserConfigContext;
import com.renretec.linkserver.security.DefaultPermission;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class UserContext extends EditableChildContext implements UserContextConstants
{
    /**
     * Returned instead of the real password to callers without admin rights. When setVchildInfo
     * receives this string back, it keeps the stored password.
     */
    private static final String HIDDEN_PASSWORD = "*******";
    
    private static final TableFormat VFT_SETTINGS = new TableFormat(1, 1);

    /**
     * One row per per-user resource pattern, holding its description and an availability flag.
     * Rows are produced by getVresources and applied by setVresources.
     */
    public static final TableFormat VFT_RESOURCES = new TableFormat();

    private static final TableFormat VFT_PHOTO = new TableFormat(1, 1,
        "<photo><A><D=" + Lsres.get().getString("userUserPhoto") + "><V=<L=200000>>" +
        "<E=image>");
    
    private static final TableFormat VFT_STATUS = new TableFormat(1, 1);

    /**
     * Rows of context mask and permission level. setVpermissions accepts a table only if its last
     * row has the mask "*".
     */
    public static final TableFormat VFT_PERMISSIONS = new TableFormat(true);
    
    /**
     * The permission level field offers the permission checker's levels as selection values. The
     * block also registers a mask that covers every user context under this class's context type.
     */
    static
    {
        VFT_SETTINGS.addField("<enabled><B><A=1><D=" + Lsres.get().getString("userAccountEnabled") + ">");
        VFT_SETTINGS.addField("<activationTime><D><F=N><D=" + Lsres.get().getString("userActivationTime") + ">");
        VFT_SETTINGS.addField("<expirationTime><D><F=N><D=" + Lsres.get().getString("userExpirationTime") + ">");

        VFT_RESOURCES.addField("<pattern><S><F=RH>");
        VFT_RESOURCES.addField("<description><S><F=R><D=" + Cres.get().getString("description") + ">");
        VFT_RESOURCES.addField("<available><B><A=1><D=" + Cres.get().getString("available") + ">");

        VFT_STATUS.addField("<creationtime><D><D=" + Lsres.get().getString("userAccountCreationTime") + ">");
        VFT_STATUS.addField("<updatetime><D><D=" + Lsres.get().getString("userLastAccountUpdateTime") + ">");
        VFT_STATUS.addField("<logintime><D><F=N><D=" + Lsres.get().getString("userLastLoginTime") + ">");

        VFT_PERMISSIONS.addField(FieldFormat.create("<mask><S><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>"));
        FieldFormat ff = FieldFormat.create("<type><S><D=" + Lsres.get().getString("userPermissions") + ">");
        ff.setSelectionValues(Server.getPermissionChecker().getPermissionLevels());
        VFT_PERMISSIONS.addField(ff);
        
        String type = ContextUtils.getTypeForClass(UserContext.class);

        Server.getMaskRepository().registerMask(type, ContextUtils.userContextPath("*"), Lsres.get().getString("conMaskAllResources"));
    }
    
    /**
     * Stays null until setupMyself runs, so getCallerController and getUserPermissions need setup
     * to have happened first.
     */
    private CallerController<ServerCallerData> callerController;
    
    /**
     * Kept in registration order; getContainerBuilder searches it by pattern so setVresources can
     * reach builders that were unavailable when registered.
     */
    private final List<ResourceContainerBuilder> builders = new LinkedList<ResourceContainerBuilder>();

    /**
     * The name is also the user name; setupMyself and setVpermissions treat the name "admin"
     * specially.
     */
    public UserContext(String username) throws ContextException
    {
        super(username, false);
    }
    
    @Override
    public void setupPermissions()
    {
        super.setupPermissions();
        // Replaces whatever the parent set with observer-level permissions.
        setPermissions(ServerPermissionChecker.getObserverPermissions());
    }

    @Override
    public void setupMyself() throws ContextException
    {
        // Read-only record of creation, last update and last login times; setVchildInfo refreshes
        // updatetime.
        VariableDefinition vd = new VariableDefinition("status", VFT_STATUS, true, false, Lsres.get().getString("userUserStatus"), "status");
        vd.setIconId("cm_status");
        addVariableDefinition(vd);
        
        super.setupMyself();
        
        // Child info variable holding the user properties

        vd = addChildInfoVariable(UserUtils.FORMAT, false, User.class);
        // Anyone may read the user properties, but writing needs admin permissions; getVchildInfo
        // also masks the password for non-admins.
        vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
        vd.setIconId("var_properties");

        boolean isAdmin = "admin".equals(getName());

        // The settings, resources and permissions definitions pass !isAdmin as the fourth
        // argument, so they differ only for the account named "admin".
        vd = new VariableDefinition("settings", VFT_SETTINGS, true, !isAdmin, Lsres.get().getString("userAccountSettings"), "default");
        
        vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());

        addVariableDefinition(vd);
        
        vd = new VariableDefinition("resources", VFT_RESOURCES, true, !isAdmin, Cres.get().getString("resources"), "default");
        
        vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());

        addVariableDefinition(vd);
        
        vd = new VariableDefinition("permissions", VFT_PERMISSIONS, true, !isAdmin, Lsres.get().getString("userPermissions"), "default");
        
        vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
        vd.setIconId("cm_permissions");
        
        addVariableDefinition(vd);
        
        vd = new VariableDefinition("photo", VFT_PHOTO, true, true, Lsres.get().getString("userUserPhoto"), "default");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        
        addVariableDefinition(vd);

        // Reads through the system caller controller, so this works before any user is logged in.
        // An empty table yields the "*"/"admin" fallback from buildPermissionsFromTable.
        Permissions perms = buildPermissionsFromTable(getVariable("permissions", getContextManager().getCallerController()));
        
        // The action directory is bound to this user's controller, and the resulting manager is
        // stored back in the controller's caller data.
        callerController = new NonInteractiveCallerController(getName(), perms);
        ActionManager actionManager = new ServerActionManager(new ServerActionDirectory(callerController, Server.getContextManager()));
        callerController.getCallerData().setActionManager(actionManager);
        
        addConfigureAction(true, Lsres.get().getString("userEditUserProps"), Lsres.get().getString("userUserProps"));
                
        // Only admins may delete the account; the messages below are shown before the deletion and
        // when it fails.
        CallFunctionAction deleteOp = addDeleteAction(Lsres.get().getString("userDeleteAccount"), ServerPermissionChecker.getAdminPermissions());

        deleteOp.setConfirmationMessage(Lsres.get().getString("userSureToRemoveUser"));
        deleteOp.setErrorMessageHeader(Lsres.get().getString("userErrDeletingAccount"));
        addReplicateAction(false, getType());

        setIconId("st_user");
        addHelpAction("ls_conref_user");

        setDynamic(true);
    }

    @Override
    protected String getPersistentDescription()
    {
        // Returns null until the childInfo definition exists, and also when the user's string form
        // is empty, rather than an empty description.
        if (getVariableDefinition("childInfo") != null)
        {
            String str = getUser().toString();
            return str.length() > 0 ? str : null;
        }
        else
        {
            return null;
        }
    }
    

    @Override
    public void setupChildren() throws ContextException
    {
        // Each builder below is built immediately if available, as registerContainerBuilder does.
        super.setupChildren();

        // Build order is: add child, make it visible, then start plugins. Dismantling reverses
        // this, so plugins are deinitialized before their container disappears.
        registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.pluginsUserConfigContextPath("%"))
        {
            @Override
            public void buildImpl(UserContext uc) throws ContextException
            {
                uc.addChild(new PluginsUserConfigContext());
                uc.addVisibleChild("plugins", false);
                uc.startPlugins();
            }
            
            @Override
            public void dismantleImpl(UserContext uc) throws ContextException
            {
                uc.stopPlugins();
                uc.removeVisibleChild("plugins", false);
                uc.removeChild("plugins");
            }
        });

        registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.devicesContextPath("%"))
        {
            @Override
            public void buildImpl(UserContext uc) throws ContextException
            {
                uc.addChild(new DevicesContext(UserContext.this));
                uc.addVisibleChild("devices", false);
            }
            
            @Override
            public void dismantleImpl(UserContext uc) throws ContextException
            {                                
                uc.removeVisibleChild("devices", false);
                uc.removeChild("devices");
            }
        });

        // Must be registered after the devices builder: it is available only when this user's
        // devices context exists, and the check runs at registration time.
        registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.deviceGroupsContextPath("%"))
        {
            @Override
            public boolean available(UserContext uc)
            {
                // Looks up the devices context under the user's name with the system caller
                // controller.
                return super.available(uc) && UserContext.this.get(ContextUtils.devicesContextPath(uc.getName()), UserContext.this.getContextManager().getCallerController()) != null;
            }
            
            @Override
            public void buildImpl(UserContext uc) throws ContextException
            {
                uc.addDeviceGroups((DevicesContext) UserContext.this.get(ContextUtils.devicesContextPath(uc.getName()), UserContext.this.getContextManager().getCallerController()));
                uc.addVisibleChild("devgroups", false);
            }
            
            @Override
            public void dismantleImpl(UserContext uc) throws ContextException
            {
                uc.removeVisibleChild("devgroups", false);
                uc.removeChild("devgroups");
            }
        });

        registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.commonDataContextPath("%"))
        {
            @Override
            public void buildImpl(UserContext uc) throws ContextException
            {
                uc.addChild(new CommonDataContext());
                uc.addVisibleChild(CommonDataContext.CTX_COMMON, false);
            }
            
            @Override
            public void dismantleImpl(UserContext uc) throws ContextException
            {
                uc.removeVisibleChild(CommonDataContext.CTX_COMMON, false);
                uc.removeChild(CommonDataContext.CTX_COMMON);
            }
        });
    }
    
    /**
     * The builder is stored even when it is unavailable, so a later change to the resources
     * variable can still build it.
     */
    public void registerContainerBuilder(ResourceContainerBuilder builder) throws ContextException
    {
        builders.add(builder);
                
        if (builder.available(this))
        {
            builder.build(this);
        }
    }

    /**
     * Creates the "devgroups" container for device contexts with a default group status. That
     * status is computed from each device's {status} value.
     */
    private void addDeviceGroups(DevicesContext devicesContext) throws ContextException
    {
        final int error = 1;
        final int offline = 2;
        final int normal = 3;

        GroupsContext devGroups = new GroupsContext(this, "devgroups", Lsres.get().getString("grpDevGroups"), devicesContext, ContextUtils.getTypeForClass(DeviceContext.class));

        String isNotSuspended = "{status} % 10 != 2";
        String isOnlineOrSuspended = "{status} % 10 == 1 || {status} % 10 == 2";
        // Error needs a last digit other than 2 and a tens part of exactly 40. For example, status
        // 41 gives 41 % 10 = 1 and 41 - 1 = 40, so it is an error; status 42 is excluded by its
        // last digit.
        String isError = "{status} % 10 != 2 && ({status} - {status} % 10) == 40";
        
        // For non-error statuses, a last digit of 1 or 2 gives normal (3), and anything else gives
        // offline (2). For example, 31 gives 3 and 30 gives 2.
        String offlineOrNormal = "(" + isOnlineOrSuspended + " ? " + normal + " : " + offline + ")";

        // Maps the device status to the group status: error, offline or normal
        String statusExpression = "(" + isError + " ? " + error + " : " + offlineOrNormal + ")";
        
        GroupStatus gs = new GroupStatus("contextStatus", statusExpression);

        // One entry for each value the expression can yield (1, 2, 3), each with its localized
        // label.
        gs.addStatus(new GroupStatusEntry(String.valueOf(error), 103, Cres.get().getString("error")));
        gs.addStatus(new GroupStatusEntry(String.valueOf(offline), 102, Cres.get().getString("offline")));
        gs.addStatus(new GroupStatusEntry(String.valueOf(normal), 101, Cres.get().getString("normal")));
        
        devGroups.setDefaultStatus(gs);
                    
        addChild(devGroups);

        // Expanded only after the groups context has been added as a child.
        devGroups.setExpanded(true);
    }

    /**
     * Calls userInit on every registered plugin, in the order the plugin director returns them.
     * The first PluginException stops the loop, so the remaining plugins are not initialized.
     */
    void startPlugins() throws ContextException
    {
        List<AggreGatePlugin> plugins = (List) Server.getPluginDirector().getPlugins(AggreGatePlugin.class);
        
        for (AggreGatePlugin plugin : plugins)
        {
            try
            {
                plugin.userInit(this);
            }
            catch (PluginException ex)
            {
                throw new ContextException("Error initializing plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Plugins are deinitialized before the parent stop runs.
     */
    @Override
    public void stop()
    {
        stopPlugins();
        
        super.stop();
    }
    
    /**
     * Unlike startPlugins, failures are only logged, so every plugin still receives userDeinit.
     */
    void stopPlugins()
    {
        List<AggreGatePlugin> plugins = (List) Server.getPluginDirector().getPlugins(AggreGatePlugin.class);
        
        for (AggreGatePlugin plugin : plugins)
        {
            try
            {
                plugin.userDeinit(this);
            }
            catch (PluginException ex)
            {
                Log.PLUGINS.error("Error deinitializing plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * The password is masked unless the caller holds admin permissions on this context or is the
     * context manager's own caller controller. Other fields are returned as stored.
     */
    public DataTable getVchildInfo(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
        DataTable res = executeDefaultGetter(def.getName(), caller);
        
        // Checking whether user has 'modify users' rights.

        boolean haveAdminPerms = Server.getPermissionChecker().has(caller, ServerPermissionChecker.getAdminPermissions(), this);
        
        boolean isSystemController = caller == getContextManager().getCallerController();
        
        // Hiding the password

        if (!haveAdminPerms && !isSystemController)
        {
            res.rec().setValue("password", HIDDEN_PASSWORD, false);
        }
        
        return res;
    }
    
    /**
     * Builds one row per server default permission whose pattern contains "%", the per-user
     * placeholder also used by the container builders. Availability is taken from the stored row,
     * else the global "defaultPermissions" table of the "config" context, else the permission's
     * own default. Stored rows with no matching default permission are dropped, and the result is
     * sorted by description.
     */
    public DataTable getVresources(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
        DataTable table = executeDefaultGetter(def.getName(), caller, true);
        
        DataTable res = new DataTable(def.getFormat());
        
        for (DefaultPermission permission : Server.getSecurityDirector().getDefaultPermissions())
        {
            if (!permission.getPattern().contains("%"))
            {
                continue;
            }
            
            DataRecord cur = table.select("pattern", permission.getPattern());
            
            DataRecord rec = res.addRecord();
            
            rec.addString(permission.getPattern());
            rec.addString(permission.getDescription());

            boolean available;
            
            if (cur != null)
            {
                available = cur.getBoolean("available");
            }
            else
            {
                // Consulted only when this user has no stored row for the pattern.
                DataTable global = get("config", getContextManager().getCallerController()).getVariable("defaultPermissions", getContextManager().getCallerController());
                
                DataRecord globalRec = global.select("pattern", permission.getPattern());
                
                available = globalRec != null ? globalRec.getBoolean("available") : permission.isAvailable();
            }

            rec.addBoolean(available);
        }
        
        res.sort("description", true);
        
        return res;
    }

    @Override
    public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
    {
        // An empty value or the hidden placeholder means "unchanged", so the stored password is
        // written back into the table before saving.
        String newPassword = value.rec().getString("password");

        if (HIDDEN_PASSWORD.equals(newPassword) || "".equals(newPassword))
        {
            value.rec().setValue("password", getUser().getPassword());
        }
        
        // Receives the submitted string; a non-null result is the error message, and the update is
        // rejected.
        String err = UserUtils.checkPassword(newPassword);
        
        if (err != null)
        {
            throw new ContextException(err);
        }
        
        // The bean is built only to validate the date and time patterns. A SimpleDateFormat
        // constructor throws on a malformed or null pattern, which is reported here as a
        // ContextException.
        User user = DataTableConversion.beanFromTable(value, User.class, UserUtils.FORMAT, false);

        try
        {
            new SimpleDateFormat(user.getDatepattern());
        }
        catch (Exception ex)
        {
            throw new ContextException(Lsres.get().getString("userDatePattern") + ": " + ex.getMessage(), ex);
        }
        
        try
        {
            new SimpleDateFormat(user.getTimepattern());
        }
        catch (Exception ex)
        {
            throw new ContextException(Lsres.get().getString("userTimePattern") + ": " + ex.getMessage(), ex);
        }

        // Stored only after all checks pass, and updatetime is then set to the current time.
        super.setVchildInfo(def, caller, request, value);
        
        setVariableField("status", "updatetime", new Date(), getContextManager().getCallerController());
    }
    
    /**
     * Saves the table first, then builds or dismantles each container so that it matches its row.
     * Rows that already match are left alone. For example, available=false while devices exist
     * removes the visible child and then the devices child. Unknown patterns are logged and
     * skipped.
     */
    public void setVresources(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
    {
        executeDefaultSetter(def.getName(), caller, value);
        
        for (DataRecord rec : value)
        {
            String pattern = rec.getString("pattern");
            
            ResourceContainerBuilder builder = getContainerBuilder(pattern);
            
            if (builder == null)
            {
                Log.USERS.error("No container builder for pattern: " + pattern);
                continue;
            }
            
            boolean available = rec.getBoolean("available");
            
            if (available && !builder.exists(this))
            {
                builder.build(this);
            }
            else if (!available && builder.exists(this))
            {
                builder.dismantle(this);
            }
        }
    }
    
    /**
     * Rules: only the system controller may change the "admin" account. Nobody may change their
     * own permissions. The table must be non-empty and end with a "*" mask, so an empty table is
     * also rejected. Every row's level and mask must be valid. If the caller checks permissions,
     * canActivate must return null, meaning the caller may grant these permissions.
     */
    public void setVpermissions(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
    {
        User user = getUser();
        
        if (user.getName().equals("admin") && caller != getContextManager().getCallerController())
        {
            throw new ContextException(Lsres.get().getString("userCantChangeDefaultAdminPerms"));
        }
        
        if (user.getName().equals(caller.getUsername()))
        {
            throw new ContextException(Lsres.get().getString("userCantChangeOwnPerms"));
        }

        if (value.getRecordCount() != 0 && value.getRecord(value.getRecordCount() - 1).getString("mask").equals("*"))
        {
            Permissions perms = new Permissions();

            for (DataRecord rec : value)
            {
                String type = rec.getString("type");
                
                if (!getPermissionChecker().isValid(type))
                {
                    throw new ContextException(Lsres.get().getString("userInvalidPerms") + type);
                }
                
                String mask = rec.getString("mask");
                
                if (!ContextUtils.isValidContextMask(mask))
                {
                    throw new ContextException(Lsres.get().getString("userInvalidPerms") + mask);
                }

                Permission perm = new Permission(mask, type);
                
                perms.add(perm);
            }
            
            if (caller.isPermissionCheckingEnabled())
            {
                String canActivateResult = getPermissionChecker().canActivate(caller.getPermissions(), perms, getContextManager());

                if (canActivateResult != null)
                {
                    throw new ContextException(canActivateResult);
                }
            }

            // Stored only after every row and the activation check have passed.
            executeDefaultSetter("permissions", caller, value);
            
            if (caller != getContextManager().getCallerController())
            {
                // The message receives this context's string, the permissions of this context's
                // caller controller, and the new permissions.
                EventHelper.fireInfoEvent("administration", EventLevel.INFO,
                                            MessageFormat.format(Lsres.get().getString("userPermsChanged"), toString(), callerController.getPermissions(), perms)
                                          );
            }

            // Every logged-in controller for this user name is logged in again, so active sessions
            // switch to the new permissions at once.
            for (CallerController cc : AbstractCallerController.getControllers())
            {
                if (cc.isLoggedIn() && getName().equals(cc.getUsername()))
                {
                    Log.USERS.debug("Updating runtime permissions of " + cc.toString() + " to " + perms);
                    cc.login(getName(), perms);
                }
            }
        }
        else
        {
            throw new ContextException(Lsres.get().getString("userPermsInvalidLastRecord"));
        }
    }
    
    /**
     * Rows are copied without validation. An empty table becomes a single "*" mask with level
     * "admin".
     */
    private Permissions buildPermissionsFromTable(DataTable table) throws ContextException
    {
        Permissions perms = new Permissions();

        for (DataRecord rec : table)
        {
            perms.add(new Permission(rec.getString("mask"), rec.getString("type")));
        }
        
        if (perms.size() == 0)
        {
            perms.add(new Permission("*", "admin"));
        }
        
        return perms;
    }
    
    public User getUser()
    {
        // Read through the system caller controller, so the stored password is returned unmasked;
        // setVchildInfo relies on this to keep it.
        return (User)getVariableObject("childInfo", getContextManager().getCallerController());
    }
    
    private ResourceContainerBuilder getContainerBuilder(String pattern)
    {
        // Linear search in registration order; the first matching pattern wins, and null means
        // none matched.
        for (ResourceContainerBuilder builder : builders)
        {
            if (builder.getPattern().equals(pattern))
            {
                return builder;
            }
        }
    
        return null;
    }
    
    public CallerController<ServerCallerData> getCallerController()
    {
        return callerController;
    }
    
    public Permissions getUserPermissions()
    {
        return callerController.getPermissions();
    }
}

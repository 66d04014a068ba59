/*
 * Tests ServerPermissionChecker and the server's context lookup against permission strings. The
 * first tests compare permission levels directly through getPermissionLevels, has and isValid. The
 * integration tests log several caller controllers in with different permission sets and check
 * which paths ContextManager.get returns and which it hides as null. Each integration test first
 * creates a virtual device under the admin user, and a device group in the group test, and deletes
 * them at its end. setUp gives every test a fresh checker, and tearDown drops it before the base
 * teardown runs.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Map;

public class TestServerPermissionChecker extends ServerTestCase {
    
    /**
     * Used as the name of both the virtual device and the device group, so their paths end in the
     * same segment.
     */
    private static final String TEST_RESOURCE_NAME = "permtest";
    private static final String USERNAME = "test";
    private static final String PASSWORD = "test";
    
    private ServerPermissionChecker checker = null;
    
    public TestServerPermissionChecker() {
        super(SetupType.NORMAL);
    }
    
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        checker = new ServerPermissionChecker();
    }
    
    @Override
    protected void tearDown() throws Exception {
        checker = null;
        super.tearDown();
    }
    
    public void testGetPermissions() {
        // Only the values are checked, each looked up by resource key through Cres, so the test
        // passes whatever the keys are as long as all four localized level names appear.
        Map perms = checker.getPermissionLevels();
        assertTrue(perms.containsValue(Cres.get().getString("secNoPerms")));
        assertTrue(perms.containsValue(Cres.get().getString("secObserverPerms")));
        assertTrue(perms.containsValue(Cres.get().getString("secManagerPerms")));
        assertTrue(perms.containsValue(Cres.get().getString("secAdminPerms")));
    }
    
    public void testHave() throws Exception {
        
        // A caller without caller data is enough for these level-only comparisons; each login
        // replaces the caller's permissions, and the assertions depend on that.
        CallerController caller = new DefaultCallerController(null);
        caller.login("test", new Permissions("manager"));
        
        // The pairs below expect that a lower level never satisfies a higher one, that a higher
        // level satisfies a lower one, and that the empty level sits below admin.
        assertFalse(checker.has(caller, new Permissions("admin"), null));
        caller.login("test", new Permissions("admin"));
        assertTrue(checker.has(caller, new Permissions("manager"), null));
        
        caller.login("test", new Permissions(""));
        assertFalse(checker.has(caller, new Permissions("admin"), null));
        caller.login("test", new Permissions("admin"));
        assertTrue(checker.has(caller, new Permissions(""), null));
        
        // A grant on the bare filters path is expected to cover the deeper path filters.allevents
        // at the lower manager level, so a parent grant reaches its descendants.
        caller.login("test", new Permissions("filters:admin"));
        assertTrue(checker.has(caller, new Permissions("filters.allevents:manager"), null));
    }
    
    /**
     * Only accepted levels are checked; no rejected value is tried.
     */
    public void testIsValid(){
        assertTrue(checker.isValid("manager"));
        assertTrue(checker.isValid("admin"));
    }
    
    public void testBasicPermissions() throws Exception {
        // The device belongs to admin, so it can later show that a non-admin caller cannot reach
        // another user's device.
        DefaultDeviceContext deviceContext = createVirtualDevice("admin", TEST_RESOURCE_NAME);
        
        CallerController cc = Server.getCallerController();
        ServerContext server = Server.getContextManager().get("", cc);
        // Registers the user test through the root context's register function, called with the
        // server's caller controller, so that the per-user contexts queried below exist.
        server.callFunction("register", cc, new Object[]{"test", "test", PASSWORD});
        
        DefaultCallerController nullCc = new DefaultCallerController(new ServerCallerData());
        // A logged-out caller holds no permissions, and only the root context is expected to be
        // visible to it.
        nullCc.logout();
        
        DefaultCallerController testCc = new DefaultCallerController(new ServerCallerData());
        // Grants manager on the user's own subtree, an empty level on users itself and manager on
        // every other path through the wildcard; the assertions below show that this still leaves
        // plugins, config and admin's contexts hidden, while users and events are visible.
        testCc.login(USERNAME, new Permissions("users." + USERNAME + ":manager,users:,*:manager", new ServerPermissionChecker()));
        
        DefaultCallerController adminCc = new DefaultCallerController(new ServerCallerData());
        // With the wildcard at admin level every context checked below is expected to be visible.
        adminCc.login("admin", new Permissions("*:admin", new ServerPermissionChecker()));
        
        ContextManager cm = Server.getContextManager();
        Context ctx = null;
        
        ctx = cm.get("", nullCc);
        assertNotNull(ctx);
        
        ctx = cm.get("users", nullCc);
        assertNull(ctx);
        ctx = cm.get("plugins", nullCc);
        assertNull(ctx);
        ctx = cm.get("events", nullCc);
        assertNull(ctx);
        ctx = cm.get("config", nullCc);
        assertNull(ctx);
        ctx = cm.get(ContextUtils.userContextPath(USERNAME), nullCc);
        assertNull(ctx);
        ctx = cm.get(ContextUtils.deviceServersContextPath(USERNAME), nullCc);
        assertNull(ctx);
        
        // users stays visible despite its empty level, which contrasts with the logged-out caller
        // above.
        ctx = cm.get("users", testCc);
        assertNotNull(ctx);
        ctx = cm.get("plugins", testCc);
        assertNull(ctx);
        ctx = cm.get("config", testCc);
        assertNull(ctx);
        ctx = cm.get("events", testCc);
        assertNotNull(ctx);
        ctx = cm.get(ContextUtils.userContextPath(USERNAME), testCc);
        assertNotNull(ctx);
        ctx = cm.get(ContextUtils.devicesContextPath(USERNAME), testCc);
        assertNotNull(ctx);
        ctx = cm.get(ContextUtils.userContextPath("admin"), testCc);
        assertNull(ctx);
        ctx = cm.get(ContextUtils.devicesContextPath("admin"), testCc);
        assertNull(ctx);
        ctx = cm.get(ContextUtils.deviceContextPath("admin", TEST_RESOURCE_NAME), testCc);
        assertNull(ctx);
        
        ctx = cm.get("users", adminCc);
        assertNotNull(ctx);
        ctx = cm.get("plugins", adminCc);
        assertNotNull(ctx);
        ctx = cm.get("config", adminCc);
        assertNotNull(ctx);
        ctx = cm.get("events", adminCc);
        assertNotNull(ctx);
        ctx = cm.get(ContextUtils.userContextPath(USERNAME), adminCc);
        assertNotNull(ctx);
        ctx = cm.get(ContextUtils.devicesContextPath(USERNAME), adminCc);
        assertNotNull(ctx);
        ctx = cm.get(ContextUtils.userContextPath("admin"), adminCc);
        assertNotNull(ctx);
        ctx = cm.get(ContextUtils.devicesContextPath("admin"), adminCc);
        assertNotNull(ctx);
        ctx = cm.get(ContextUtils.deviceContextPath("admin", TEST_RESOURCE_NAME), adminCc);
        assertNotNull(ctx);
        
        // Permissions, specified for resource specify permissions for its main functional context only
        
        DefaultCallerController customCc = new DefaultCallerController(new ServerCallerData());
        // The same grants as testCc, built one Permission at a time, plus manager on admin's
        // device; that extra entry is what makes the device visible, where testCc got null.
        Permissions perms = new Permissions();
        perms.add(new Permission(ContextUtils.deviceContextPath("admin", TEST_RESOURCE_NAME), "manager"));
        perms.add(new Permission(ContextUtils.userContextPath(USERNAME), "manager"));
        perms.add(new Permission("users", ""));
        perms.add(new Permission("*", "manager"));
        customCc.login(USERNAME, perms);
        
        ctx = cm.get(ContextUtils.deviceContextPath("admin", TEST_RESOURCE_NAME), customCc);
        assertNotNull(ctx);
        
        deleteVirtualDevice(deviceContext);
    }
    
    public void testGroupPermissions() throws Exception {
        DefaultDeviceContext deviceContext = createVirtualDevice("admin", TEST_RESOURCE_NAME);
        
        Group group = new Group(TEST_RESOURCE_NAME, "perm test", false);
        // The admin's groups context is fetched with the server's caller controller and cast so
        // GroupManager can create the group in it.
        GroupsContext groupsContext = (GroupsContext) Server.getContextManager().get(ContextUtils.deviceGroupsContextPath("admin"), Server.getCallerController());
        DefaultGroupContext groupContext = GroupManager.get().create(groupsContext, group);
        
        // Adds the device to the group by its path, so member permissions can be checked
        // separately from the group's own.
        GroupManager.get().addMember(groupContext, deviceContext.getPath());
        
        ContextManager cm = Server.getContextManager();
        Context ctx = null;
        
        DefaultCallerController groupCc = new DefaultCallerController(new ServerCallerData());
        // Observer on the group path itself shows the group but not its member device, so a grant
        // on a group does not extend to its members.
        groupCc.login(USERNAME, new Permissions("users." + "admin" + ".devgroups." + TEST_RESOURCE_NAME + ":observer,users." + USERNAME + ":manager,users:,*:manager", new ServerPermissionChecker()));
        ctx = cm.get(groupContext.getPath(), groupCc);
        assertNotNull(ctx);
        
        ctx = cm.get(deviceContext.getPath(), groupCc);
        assertNull(ctx);
        
        DefaultCallerController groupMembersCc = new DefaultCallerController(new ServerCallerData());
        // With the .* suffix the grant covers the members, making the device visible, but no
        // longer the group context itself.
        groupMembersCc.login(USERNAME, new Permissions("users." + "admin" + ".devgroups." + TEST_RESOURCE_NAME + ".*:observer,users." + USERNAME + ":manager,users:,*:manager", new ServerPermissionChecker()));
        ctx = cm.get(groupContext.getPath(), groupMembersCc);
        assertNull(ctx);
        
        ctx = cm.get(deviceContext.getPath(), groupMembersCc);
        assertNotNull(ctx);
        
        // The group is deleted before the device that is its member.
        GroupManager.get().delete(groupContext);
        
        deleteVirtualDevice(deviceContext);
    }
}

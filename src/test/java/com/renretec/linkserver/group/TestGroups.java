/*
 * Integration tests for device groups on a server started with SetupType.NORMAL. The first test
 * creates a group and deletes it, then checks that its path no longer resolves. The second test
 * adds three virtual devices to a group and removes one. It then turns on hideMembers and checks
 * that a member disappears from the admin devices context. Finally it turns on replication of
 * genericProperties and waits on a latch for the change written to one member to reach another.
 * createTestDeviceGroup builds the group under admin's device groups context.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerVariableUpdateListener;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestGroups extends ServerTestCase
{
    private static final String MEMBER1 = "member1";
    private static final String MEMBER2 = "member2";
    private static final String MEMBER3 = "member3";
    
    protected final static String GROUP_NAME = "test";
    
    public TestGroups() throws Exception
    {
        super(SetupType.NORMAL);
    }
    
    public void testCreationAndDestruction() throws Exception
    {
        // Builds a group named GROUP_NAME ("test") under the admin device groups context.
        DefaultGroupContext c = createTestDeviceGroup();
        
        assertNotNull(c);
        
        // The path is saved before delete, because it is the only handle left for checking the
        // lookup afterwards.
        String fullName = c.getPath();
        
        GroupManager.get().delete(c);
        
        // Deletion is confirmed by the server context lookup returning null for the saved path.
        assertNull(getServerContext(fullName));
    }
    
    public void testMembers() throws Exception
    {
        // groupManager, devicesContext and group are all tied to user "admin", the same user the
        // three virtual devices are created for.
        GroupManager groupManager = GroupManager.get();
        DevicesContext devicesContext = Server.getDeviceManager().getDevicesContext("admin");
        
        DefaultGroupContext group = createTestDeviceGroup();
        Context member1 = createVirtualDevice("admin", MEMBER1);
        Context member2 = createVirtualDevice("admin", MEMBER2);
        Context member3 = createVirtualDevice("admin", MEMBER3);
        
        // Members are added by path, not by context object, in the same way as the "add" function
        // used by the group action.
        groupManager.addMember(group, member1.getPath());
        groupManager.addMember(group, member2.getPath());
        groupManager.addMember(group, member3.getPath());
        
        // Test that all members were added.
        
        assertEquals(3, group.getVisibleChildren(getCaller()).size());
        
        // Test that removing members works properly.
        
        groupManager.removeMember(group, member1.getPath());
        
        // Three members were added and one removed, so two visible children (member2, member3) are
        // expected.
        assertEquals(2, group.getVisibleChildren(getCaller()).size());
        
        // Test the hideMembers flag.
        
        assertTrue(devicesContext.getVisibleChildren(getCaller()).contains(member2));
        
        // hideMembers removes current members from the devices context, which is why member2,
        // still a member, is checked; member1 was removed and is not affected.
        group.setVariableField("childInfo", "hideMembers", true, getCaller());
        // autoReplication is switched on before the replication table is set, so the write to
        // member2 further down can spread to the other member.
        group.setVariableField("childInfo", "autoReplication", true, getCaller());
        
        assertFalse(devicesContext.getVisibleChildren(getCaller()).contains(member2));
        
        // Test that replication works.
        
        group.setVariableField("replication", "replicate", true, "variable", "genericProperties", getCaller());
        
        // The latch has a count of one, so the first "updated" event for genericProperties on
        // member3 releases it.
        final CountDownLatch latch = new CountDownLatch(1);
        
        // The listener is registered before member2 is written, so an update that arrives quickly
        // is not missed.
        member3.addEventListener("updated", new ServerVariableUpdateListener("genericProperties")
        {
            
            @Override
            public void handleUpdate(Event event, DataTable variableValue) throws EventHandlingException
            {
                latch.countDown();
            }
        });
        
        String testValue = "testValue";
        // Only member2 is written; member3 gets the same field value only through the group's
        // replication of genericProperties.
        member2.setVariableField("genericProperties", "dependency", testValue, getCaller());
        
        // The boolean result of await is not checked, so a timeout shows up as a failure of the
        // assertEquals below, not here.
        latch.await(10, TimeUnit.SECONDS);
        
        assertEquals(testValue, member3.getVariable("genericProperties", getCaller()).rec().getString("dependency"));
        
        // Clean up.
        
        groupManager.delete(group);
    }
    
    /**
     * This helper is public and static and takes no test state, so it can be called without an
     * instance of this test.
     */
    public static DefaultGroupContext createTestDeviceGroup() throws ContextException
    {
        GroupManager groupManager = GroupManager.get();
        
        Group group = new Group(GROUP_NAME, "Test Group", false);
        
        // The groups context is looked up with the server's caller controller and cast to
        // GroupsContext, the type GroupManager.create takes.
        GroupsContext groupsContext = (GroupsContext) Server.getContextManager().get(ContextUtils.deviceGroupsContextPath("admin"), Server.getCallerController());
        
        return groupManager.create(groupsContext, group);
    }
}

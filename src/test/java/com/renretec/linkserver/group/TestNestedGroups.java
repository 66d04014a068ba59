/*
 * Integration tests for nested device groups. setUp creates five virtual devices and four groups
 * before each test, and tearDown deletes them all after it. Each group gets a status rule over the
 * member variable "int", and the assertions expect values 0, 1 and 2 to give status codes 111, 112
 * and 113. Tests chain top → nested → double_nested → triple_nested, place devices at each level,
 * change values, membership and hideMembers, and poll the results. awaitContextStatus and
 * awaitVisibleChild do that polling through TestUtils.wait instead of reading once. A separate
 * test checks that adding a group to itself is rejected.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestNestedGroups extends ServerTestCase
{
    private static final String MEMBER1 = "nestedGroup1";
    private static final String MEMBER2 = "nestedGroup2";
    private static final String MEMBER3 = "nestedGroup3";
    private static final String MEMBER4 = "nestedGroup4";
    private static final String MEMBER5 = "nestedGroup5";
    
    protected final static String GROUP_NAME = "test";
    
    /**
     * Rebuilt in every setUp, so each test starts with fresh devices that belong to no group.
     */
    private DefaultDeviceContext d1, d2, d3, d4, d5;
    /**
     * Each group starts empty; the tests themselves link them into one chain with addMember.
     */
    private DefaultGroupContext top, nested, double_nested, triple_nested;
    
    public TestNestedGroups() throws Exception
    {
        super(SetupType.NORMAL);
    }
    
    @Override
    public void setUp() throws Exception
    {
        super.setUp();
        
        d1 = createVirtualDevice(MEMBER1);
        d2 = createVirtualDevice(MEMBER2);
        d3 = createVirtualDevice(MEMBER3);
        d4 = createVirtualDevice(MEMBER4);
        d5 = createVirtualDevice(MEMBER5);
        
        top = createGroup("top");
        nested = createGroup("nested");
        double_nested = createGroup("double_nested");
        triple_nested = createGroup("triple_nested");
    }
    
    @Override
    public void tearDown() throws Exception
    {
        // Devices are deleted before the groups that may still list them as members.
        deleteVirtualDevice(d1);
        deleteVirtualDevice(d2);
        deleteVirtualDevice(d3);
        deleteVirtualDevice(d4);
        deleteVirtualDevice(d5);
        
        GroupManager.get().delete(top);
        GroupManager.get().delete(nested);
        GroupManager.get().delete(double_nested);
        GroupManager.get().delete(triple_nested);
        
        // super.tearDown runs last, after everything this class created has been deleted.
        super.tearDown();
    }
    
    public DefaultGroupContext createGroup(String name) throws ContextException
    {
        GroupManager groupManager = GroupManager.get();
        
        // The same string is used as both name and description of the group.
        Group group = new Group(name, name, false);
        
        GroupsContext groupsContext = (GroupsContext) getServer().getContextManager().get(ContextUtils.deviceGroupsContextPath("admin"), Server.getCallerController());
        
        DefaultGroupContext gc = groupManager.create(groupsContext, group);
        
        // The status rule evaluates the expression "{int}" against each member's "int" variable
        // and maps the result through the entries below.
        GroupStatus gs = new GroupStatus();
        gs.setEnabled(true);
        gs.setVariable("int");
        gs.setExpression("{int}");
        
        // Entries are added from highest to lowest code: "2" → 113 red, "1" → 112 yellow, "0" →
        // 111 green. The tests below expect exactly these codes.
        gs.addStatus(new GroupStatusEntry("2", 113, "red"));
        gs.addStatus(new GroupStatusEntry("1", 112, "yellow"));
        gs.addStatus(new GroupStatusEntry("0", 111, "green"));
        
        // The rule only takes effect once it is written into the group's groupStatus variable as a
        // data table.
        gc.setVariable("groupStatus", Server.getCallerController(), gs.toDataTable());
        
        return gc;
    }
    
    public void testSubgroupStatus() throws Exception
    {
        
        // Check initial group status
        awaitContextStatus(0, top);
        
        // Group in group
        
        GroupManager.get().addMember(top, nested.getPath());
        // A group whose only members are empty subgroups keeps status 0, the same as a new empty
        // group.
        awaitContextStatus(0, top);
        
        GroupManager.get().addMember(nested, double_nested.getPath());
        awaitContextStatus(0, top);
        awaitContextStatus(0, nested);
        
        GroupManager.get().addMember(double_nested, triple_nested.getPath());
        awaitContextStatus(0, top);
        awaitContextStatus(0, nested);
        awaitContextStatus(0, double_nested);
        awaitContextStatus(0, triple_nested);
        
        // Groups and devices
        
        GroupManager.get().addMember(top, d1.getPath());
        // Adding d1 gives top status 111; the test expects a new device's "int" to map through the
        // "0" entry.
        awaitContextStatus(111, top);
        
        GroupManager.get().addMember(nested, d2.getPath());
        // d2 sits in nested, and top still reads 111; with every value at 0, adding devices deeper
        // down changes no level's status.
        awaitContextStatus(111, top);
        awaitContextStatus(111, nested);
        
        GroupManager.get().addMember(double_nested, d3.getPath());
        awaitContextStatus(111, top);
        awaitContextStatus(111, nested);
        awaitContextStatus(111, double_nested);
        
        GroupManager.get().addMember(triple_nested, d4.getPath());
        GroupManager.get().addMember(triple_nested, d5.getPath());
        awaitContextStatus(111, top);
        awaitContextStatus(111, nested);
        awaitContextStatus(111, double_nested);
        awaitContextStatus(111, triple_nested);
        
        // Test status change of different levels device
        
        d1.setVariableField("int", "int", 1, Server.getCallerController());
        
        // d1 is a direct member of top only, so only top moves to 112 and the groups below keep
        // 111. Status spreads upward only, never down.
        awaitContextStatus(112, top);
        awaitContextStatus(111, nested);
        awaitContextStatus(111, double_nested);
        awaitContextStatus(111, triple_nested);
        
        // Setting d1 back to 0 returns top to 111, so a group's status is recomputed from current
        // values and does not keep its highest past value.
        d1.setVariableField("int", "int", 0, Server.getCallerController());
        
        awaitContextStatus(111, top);
        awaitContextStatus(111, nested);
        awaitContextStatus(111, double_nested);
        awaitContextStatus(111, triple_nested);
        
        d4.setVariableField("int", "int", 1, Server.getCallerController());
        
        // d4 is in triple_nested, so 112 spreads up through double_nested and nested to top.
        awaitContextStatus(112, top);
        awaitContextStatus(112, nested);
        awaitContextStatus(112, double_nested);
        awaitContextStatus(112, triple_nested);
        
        d3.setVariableField("int", "int", 2, Server.getCallerController());
        
        // d3 at 2 gives 113 to double_nested and every group above it. triple_nested keeps 112
        // from d4, so the highest code among a group's members and nested members is expected to
        // win.
        awaitContextStatus(113, top);
        awaitContextStatus(113, nested);
        awaitContextStatus(113, double_nested);
        awaitContextStatus(112, triple_nested);
        
        d5.setVariableField("int", "int", 2, Server.getCallerController());
        
        // d5 at 2 now raises triple_nested to 113 as well.
        awaitContextStatus(113, top);
        awaitContextStatus(113, nested);
        awaitContextStatus(113, double_nested);
        awaitContextStatus(113, triple_nested);
        
        // Test status after remove device from middle groups
        
        GroupManager.get().removeMember(triple_nested, d5.getPath());
        
        // Removing d5 drops triple_nested back to 112 from d4. The groups above stay 113 because
        // d3 is still in double_nested.
        awaitContextStatus(113, top);
        awaitContextStatus(113, nested);
        awaitContextStatus(113, double_nested);
        awaitContextStatus(112, triple_nested);
        
        GroupManager.get().removeMember(double_nested, d3.getPath());
        GroupManager.get().removeMember(nested, d2.getPath());
        GroupManager.get().removeMember(top, d1.getPath());

        // With d3, d2 and d1 gone, d4 at 1 is the only device left, so every level reads 112.
        awaitContextStatus(112, top);
        awaitContextStatus(112, nested);
        awaitContextStatus(112, double_nested);
        awaitContextStatus(112, triple_nested);
        
        // Test status after remove last member device
        
        d4.setVariableField("int", "int", 0, Server.getCallerController());
        
        // d4 back at 0 brings every level to 111.
        awaitContextStatus(111, top);
        awaitContextStatus(111, nested);
        awaitContextStatus(111, double_nested);
        awaitContextStatus(111, triple_nested);
        
        GroupManager.get().removeMember(triple_nested, d4.getPath());
        
        // After the last device is removed, the groups are expected to stay at 111 and not go back
        // to the 0 that the new empty groups showed at the start.
        awaitContextStatus(111, top);
        awaitContextStatus(111, nested);
        awaitContextStatus(111, double_nested);
        awaitContextStatus(111, triple_nested);
    }
    
    /**
     * The same polling helper serves every level, so each expected code is waited for instead of
     * read once right after the change.
     */
    private void awaitContextStatus(final int status, final Context context) throws Exception
    {
        TestUtils.wait(500, 10, new Condition()
        {
            @Override
            public boolean check()
            {
                // Compares the integer code from the context's status with the expected one; 0 and
                // 111–113 are the values the tests use.
                return status == context.getStatus().getStatus();
            }
        });
    }
    
    public void testGroupCannotContainItself() throws Exception
    {
        try
        {
            // addMember is expected to throw ContextException. fail() throws an assertion error
            // that the catch below does not handle, so a successful self-add ends the test as
            // failed.
            GroupManager.get().addMember(top, top.getPath());
            fail("A group was added to itself");
        }
        catch (ContextException ex)
        {
        }
        // The empty member list shows that the rejected call left no membership behind.
        assertTrue(top.getMembers(true).isEmpty());
    }
    
    public void testHidingFromPrimaryLocation() throws Exception
    {
        // Builds the same chain as the status test, with one or two devices on each level, before
        // any group hides its members.
        GroupManager.get().addMember(top, nested.getPath());
        GroupManager.get().addMember(nested, double_nested.getPath());
        GroupManager.get().addMember(double_nested, triple_nested.getPath());
        
        GroupManager.get().addMember(top, d1.getPath());
        GroupManager.get().addMember(nested, d2.getPath());
        GroupManager.get().addMember(double_nested, d3.getPath());
        GroupManager.get().addMember(triple_nested, d4.getPath());
        GroupManager.get().addMember(triple_nested, d5.getPath());
        
        Context devicesContext = getServer().getContextManager().get(ContextUtils.devicesContextPath("admin"), Server.getCallerController());
        
        GroupsContext groupsContext = (GroupsContext) getServer().getContextManager().get(ContextUtils.deviceGroupsContextPath("admin"), Server.getCallerController());
        
        // With no hiding, every device is visible under admin's devices context and every group
        // under the groups context.
        awaitVisibleChild(devicesContext, d1, true);
        awaitVisibleChild(devicesContext, d2, true);
        awaitVisibleChild(devicesContext, d3, true);
        awaitVisibleChild(devicesContext, d4, true);
        awaitVisibleChild(devicesContext, d5, true);
        awaitVisibleChild(groupsContext, top, true);
        awaitVisibleChild(groupsContext, nested, true);
        awaitVisibleChild(groupsContext, double_nested, true);
        awaitVisibleChild(groupsContext, triple_nested, true);
        
        // Hiding triple_nested's members removes only d4 and d5. triple_nested itself stays in the
        // groups context because its parent double_nested does not hide.
        triple_nested.setVariableField("childInfo", "hideMembers", true, Server.getCallerController());
        
        awaitVisibleChild(devicesContext, d1, true);
        awaitVisibleChild(devicesContext, d2, true);
        awaitVisibleChild(devicesContext, d3, true);
        awaitVisibleChild(devicesContext, d4, false);
        awaitVisibleChild(devicesContext, d5, false);
        awaitVisibleChild(groupsContext, top, true);
        awaitVisibleChild(groupsContext, nested, true);
        awaitVisibleChild(groupsContext, double_nested, true);
        awaitVisibleChild(groupsContext, triple_nested, true);
        
        // Hiding nested removes d2 and also everything below it: d3 through double_nested, and the
        // subgroups double_nested and triple_nested. Hiding reaches members of subgroups at any
        // depth. d1, in top only, stays visible.
        nested.setVariableField("childInfo", "hideMembers", true, Server.getCallerController());
        
        awaitVisibleChild(devicesContext, d1, true);
        awaitVisibleChild(devicesContext, d2, false);
        awaitVisibleChild(devicesContext, d3, false);
        awaitVisibleChild(devicesContext, d4, false);
        awaitVisibleChild(devicesContext, d5, false);
        awaitVisibleChild(groupsContext, top, true);
        awaitVisibleChild(groupsContext, nested, true);
        awaitVisibleChild(groupsContext, double_nested, false);
        awaitVisibleChild(groupsContext, triple_nested, false);
        
        // Once top hides, every device and subgroup below it disappears. top itself stays visible
        // because no group contains it.
        top.setVariableField("childInfo", "hideMembers", true, Server.getCallerController());
        
        awaitVisibleChild(devicesContext, d1, false);
        awaitVisibleChild(devicesContext, d2, false);
        awaitVisibleChild(devicesContext, d3, false);
        awaitVisibleChild(devicesContext, d4, false);
        awaitVisibleChild(devicesContext, d5, false);
        awaitVisibleChild(groupsContext, top, true);
        awaitVisibleChild(groupsContext, nested, false);
        awaitVisibleChild(groupsContext, double_nested, false);
        awaitVisibleChild(groupsContext, triple_nested, false);
        
        // Clearing nested's flag changes nothing while top still hides, because any hiding group
        // above an item is enough to keep it hidden.
        nested.setVariableField("childInfo", "hideMembers", false, Server.getCallerController());
        
        awaitVisibleChild(devicesContext, d1, false);
        awaitVisibleChild(devicesContext, d2, false);
        awaitVisibleChild(devicesContext, d3, false);
        awaitVisibleChild(devicesContext, d4, false);
        awaitVisibleChild(devicesContext, d5, false);
        awaitVisibleChild(groupsContext, top, true);
        awaitVisibleChild(groupsContext, nested, false);
        awaitVisibleChild(groupsContext, double_nested, false);
        awaitVisibleChild(groupsContext, triple_nested, false);
        
        // Clearing top's flag brings back everything except d4 and d5, which triple_nested still
        // hides.
        top.setVariableField("childInfo", "hideMembers", false, Server.getCallerController());
        
        awaitVisibleChild(devicesContext, d1, true);
        awaitVisibleChild(devicesContext, d2, true);
        awaitVisibleChild(devicesContext, d3, true);
        awaitVisibleChild(devicesContext, d4, false);
        awaitVisibleChild(devicesContext, d5, false);
        awaitVisibleChild(groupsContext, top, true);
        awaitVisibleChild(groupsContext, nested, true);
        awaitVisibleChild(groupsContext, double_nested, true);
        awaitVisibleChild(groupsContext, triple_nested, true);
        
        // With all three flags cleared, visibility is back to the starting state.
        triple_nested.setVariableField("childInfo", "hideMembers", false, Server.getCallerController());
        
        awaitVisibleChild(devicesContext, d1, true);
        awaitVisibleChild(devicesContext, d2, true);
        awaitVisibleChild(devicesContext, d3, true);
        awaitVisibleChild(devicesContext, d4, true);
        awaitVisibleChild(devicesContext, d5, true);
        awaitVisibleChild(groupsContext, top, true);
        awaitVisibleChild(groupsContext, nested, true);
        awaitVisibleChild(groupsContext, double_nested, true);
        awaitVisibleChild(groupsContext, triple_nested, true);
    }
    
    /**
     * The visible argument chooses whether the child's presence or its absence is waited for.
     */
    private void awaitVisibleChild(final Context context, final Context child, final boolean visible) throws Exception
    {
        TestUtils.wait(500, 10, new Condition()
        {
            @Override
            public boolean check()
            {
                boolean visibility = context.getVisibleChildren(Server.getCallerController()).contains(child);
                
                // Same result as visibility == visible: the check passes when the child's presence
                // matches the expectation.
                return visible ? visibility: !visibility;
            }
        });
    }
}

/*
 * Shared base for the NetFlow widget resources. Subclasses add the time range and direction panel
 * with addTopButtonsPanelAndBindings, and call a netflow top function through the expression from
 * makeAndFillCallFunctionString. They put the built widget into their group with addToGroup. The
 * expression reads the panel's components by name, so the panel and the expression must stay in
 * step.
 */
package com.renretec.linkserver.plugin.context.netflow.builders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.component.WDateTimePicker;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.functions.NetFlowFunctionDefinition;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;

/**
 * Base of the NetFlow widgets, built in each user's widgets: a panel of the time range and direction with an update
 * button ("buttonUpdate"), above the result of a top function of the netflow context called with them.
 */
public abstract class NetFlowWidgetBuilder extends DefaultResourceBuilder
{
  /**
   * Names of the panel components. The call expression refers to them as form/<name>, so renaming
   * one here changes both sides together.
   */
  public static final String START_TIME = "startTime";
  public static final String END_TIME = "endTime";
  public static final String DIRECTION = "direction";
  public static final String BUTTON_UPDATE = "buttonUpdate";
  
  /**
   * May be null, in which case addToGroup does nothing.
   */
  private final Group group;
  
  public NetFlowWidgetBuilder(String name, String description, Group group)
  {
    // The widgets context path with % in place of the user name, the pattern shared by all users'
    // widgets contexts.
    super(ContextUtils.widgetsContextPath("%"), name, Lres.get().getString("netflowWidget"), Cres.get().getString("rcNM"), Lres.get().getString("netflow"),
        description, true);
    this.group = group;
  }
  
  /**
   * Adds the panel of the time range (empty: no limit), the direction and the update button.
   */
  protected void addTopButtonsPanelAndBindings(WidgetTemplate template, WConstraints constraints)
  {
    WPanel panel = new WPanel("topButtonsPanel");
    
    WLabel label = new WLabel("labelStartTime");
    label.setText(Lres.get().getString("startTime"));
    panel.add(label, new WGridConstraints(0, 0));
    panel.add(createTimePicker(START_TIME), new WGridConstraints(1, 0, true, false));
    
    label = new WLabel("labelEndTime");
    label.setText(Lres.get().getString("endTime"));
    panel.add(label, new WGridConstraints(2, 0));
    panel.add(createTimePicker(END_TIME), new WGridConstraints(3, 0, true, false));
    
    label = new WLabel("labelDirection");
    label.setText(Lres.get().getString("direction"));
    panel.add(label, new WGridConstraints(4, 0));
    WComboBox direction = new WComboBox(DIRECTION);
    direction.setOptions(NetFlowFunctionDefinition.getDirections());
    // Starts on the inbound direction, so a first update made without changes asks for inbound
    // traffic.
    direction.setSelectedItem(NetFlowFunctionDefinition.DIRECTION_IN);
    panel.add(direction, new WGridConstraints(5, 0));
    
    WButton update = new WButton(BUTTON_UPDATE);
    update.setText(Lres.get().getString("update"));
    panel.add(update, new WGridConstraints(6, 0));
    
    template.getRootPanel().add(panel, constraints);
  }
  
  /**
   * A time picker left empty: no limit of the time range until a time is picked.
   */
  private static WDateTimePicker createTimePicker(String name)
  {
    WDateTimePicker picker = new WDateTimePicker(name);
    picker.setDate(null);
    return picker;
  }
  
  /**
   * The expression calling the function of the netflow context for the given number of rows, with the time range
   * and direction of the buttons panel.
   */
  protected String makeAndFillCallFunctionString(int maxResults, String function)
  {
    // Example: (10, "x") gives {netflow:x(10, {form/startTime:date}, {form/endTime:date},
    // {form/direction:selectedItem})}. The two picker dates and the selected direction are read
    // when the expression is evaluated, not when it is built.
    return "{" + NetFlowContextPlugin.CTX_NETFLOW + ":" + function + "(" + maxResults + ", {form/" + START_TIME + ":date}, {form/" + END_TIME + ":date}, {form/"
        + DIRECTION + ":selectedItem})}";
  }
  
  /**
   * Adds the built widget to the builder's group of the user's widgets, creating the group if needed.
   */
  protected void addToGroup(WidgetsContext widgetsContext, String path) throws ContextException
  {
    if (group == null)
    {
      return;
    }
    
    GroupManager groupManager = GroupManager.get();
    GroupsContext groupsContext = groupManager.getGroupsContext(widgetsContext);
    // A user's widgets that have no groups context are left ungrouped, without an error.
    if (groupsContext == null)
    {
      return;
    }
    
    DefaultGroupContext groupContext = groupManager.getGroupContext(groupsContext, group.getName());
    if (groupContext == null)
    {
      // The group is created for the first widget that needs it; later widgets join the existing
      // group, found by name.
      groupContext = groupManager.create(groupsContext, group);
    }
    groupManager.addMember(groupContext, path);
  }
}

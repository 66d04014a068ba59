/*
 * Builds the per-user network device dashboard. buildContext creates a two-column Dashboard
 * limited to IP device contexts, registers it through DashboardManager, then adds a fixed sequence
 * of widgets and data tables, each built for the same username. Most elements carry a validity
 * expression tying them to the context variables they read, such as ping, SNMP, interface or Cisco
 * environment tables. Data tables either take a ready expression through DataTableElementBuilder
 * or are anonymous AbstractDataTableElementBuilder subclasses that compose the expression per
 * user. The dashboard must be created first, because every element is attached to the
 * DashboardContext that creation returns.
 */
package com.renretec.linkserver.plugin.context.netmanagement.dashboard;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.command.EditProperties;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.context.dashboards.AbstractDataTableElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.DashboardManager;
import com.renretec.linkserver.plugin.context.dashboards.DataTableElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.DefaultDashboardElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.WidgetElementBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.voip.VoipHelper;
import com.renretec.linkserver.plugin.device.ip.services.ServiceDefinitionRepository;

import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

public class NetworkDeviceDashboardBuilder
  extends NetworkManagementGroupResourceBuilder
{
  /**
   * Name of the computed availability column. It is used both when the column is added and when it
   * is kept in the final subtable, so one constant keeps the two in step.
   */
  private static final String FIELD_AVAILABILITY = "availability";
  
  /**
   * Produces startsWith({.:#type}, "<type>"), where type is what ContextUtils.createType builds
   * for DeviceContext and "ip". The escaped quotes are needed because the type is spliced into the
   * expression as a string literal.
   */
  public static String createDeviceIpValidityExpression()
  {
    String type = ContextUtils.createType(DeviceContext.class, "ip");
    return "startsWith({.:#type}, \"" + type + "\")";
  }
  
  public NetworkDeviceDashboardBuilder()
  {
    // The context pattern is the dashboards path built with "%" in place of a user name. The
    // trailing true is passed to the parent as autoCreate.
    super(ContextUtils.dashboardsContextPath("%"), "networkDevice", Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString("networkDeviceOverview"), true);
  }
  
  /**
   * Creates the dashboard for the given user, attaches every element in order, and returns the
   * DashboardContext from DashboardManager.create. A ContextException from any of these calls
   * propagates to the caller.
   */
  public EditableChildContext buildContext(String username) throws ContextException
  {
    DashboardManager dashboardManager = DashboardManager.get();
    Dashboard dashboard = new Dashboard(getName(), getDescription());
    // The title is the expression string "{.#description}" rather than literal text, so it is
    // resolved against the context the dashboard is shown for.
    dashboard.setTitle("{.#description}");
    dashboard.setLayout(1);
    dashboard.setColumns(2);
    dashboard.setType(0);

    // The same expression is public and static, so other code can apply the identical IP device
    // check.
    String validityExpression = createDeviceIpValidityExpression();
    dashboard.setValidityExpression(validityExpression);
    // Must come before any addElement call, since each element below is attached to this context.
    DashboardContext dashboardContext = dashboardManager.create(username, dashboard);

    // All shared sizes are 600 wide and differ only in height: 200, 300, 400 and 600. The host
    // info widget below uses its own 600 by 500 size.
    Dimension small = new Dimension(600, 200);
    Dimension medium = new Dimension(600, 300);
    Dimension large = new Dimension(600, 400);
    Dimension xlarge = new Dimension(600, 600);
    
    
    // builder is reassigned before each element and built at once with the username and a
    // WindowLocation. A validity expression set on one builder therefore never applies to the next
    // element.
    DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString("ipHostInfo"), "hostInfo");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        new Dimension(600, 500))));
    
    builder = new WidgetElementBuilder(Lres.get().getString("pingPacketLossRate"), "pingPacketLoss");
    // The three ping widgets share one condition: each requires a 'ping' variable on the context.
    builder.setValidityExpression("hasVariable({.:}, 'ping')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        medium)));
    
    builder = new WidgetElementBuilder(Lres.get().getString("pingTime"), "pingTime");
    builder.setValidityExpression("hasVariable({.:}, 'ping')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        medium)));

    builder = new WidgetElementBuilder(Lres.get().getString("chartDeviceAvailability"), "deviceAvailability");
    builder.setValidityExpression("hasVariable({.:}, 'ping')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        small)));
    
    // An anonymous subclass is used so the expression can embed the per-user script path. It
    // yields "{<deviceInfo script path>:execute({.:})}", calling that script's execute with the
    // current context reference.
    builder = new AbstractDataTableElementBuilder(Lres.get().getString("deviceInfo"), "st_device")
    {
      @Override
      protected String constructExpression(String username)
      {
        return "{" + ContextUtils.scriptContextPath(username, "deviceInfo") + ":" + "execute" +
            "({.:})}";
      }
    };
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        large)));

    // Derives device availability as a percentage from the statistics variable. Unlike the other
    // data tables, it passes null as its second constructor argument.
    builder = new AbstractDataTableElementBuilder(Lres.get().getString("dataDeviceAvailability"), null)
    {
      @Override
      protected String constructExpression(String username)
      {
        // The final expression nests as subtable(addColumns(subtable(select(...), 'period',
        // 'average'), format, '{average} * 100'), 'period', 'availability'). Rows are selected,
        // narrowed to period and average, extended with the computed column, then narrowed again
        // to period and availability.
        String sourceTable = "select({.:statistics}, \"statistics\", \"name\", \"successful\")";
        String usefulTable = "subtable(" + sourceTable + ", " +
            "'period', 'average')";
        // The column format is the field name in angle brackets, followed by <F> and a <D=...>
        // description. The description text is the localized pattern with the percent unit filled
        // in by MessageFormat.
        String availabilityFieldFormat = "<" + FIELD_AVAILABILITY+"> " + "<F><D=" +
            MessageFormat.format(Lres.get().getString("dataDeviceAvailabilityAvailabilityField"), 
                Lres.get().getString("unitsPercents")) + ">";

        // The added column's value is average times 100, so a row with average 0.97 shows 97 as
        // its availability.
        String extendedTable = "addColumns(" + usefulTable + ", '" + availabilityFieldFormat + "'" + ", '{" + "average" + "}" + " * 100" + "'" + ")";
        return "subtable(" + extendedTable + ", " +
           "'" + "period" + "'" + ", " +
           "'" + FIELD_AVAILABILITY + "'" + ")";
      }
    };
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        small)));
    
    
    
    // The SNMP-based widgets require both their data variable and an 'snmp' variable on the
    // context.
    builder = new WidgetElementBuilder(Lres.get().getString("cpuLoad"), "cpuLoad");
    builder.setValidityExpression("hasVariable({.:}, 'cpuLoad') && hasVariable({.:}, 'snmp')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, 
        medium)));
    
    builder = new WidgetElementBuilder(Lres.get().getString("memoryUtilization"), "memoryUtilization");
    builder.setValidityExpression("hasVariable({.:}, 'physicalMemory') && hasVariable({.:}, 'snmp')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, 
        medium)));
    
    builder = new WidgetElementBuilder(Lres.get().getString("diskUtilization"), "diskUtilization");
    // The disk elements also require the 'disk' cell of diskStatistics to be non-null, so a disk
    // table with no value in that cell gets neither the widget nor the volumes table.
    builder.setValidityExpression("hasVariable({.:}, 'diskStatistics') && hasVariable({.:}, 'snmp') && cell({.:diskStatistics}, 'disk') != null");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, 
        medium)));
    

    // Shows diskStatistics without its warning and critical threshold columns. The expression
    // variable is reassigned later for the Cisco tables.
    String expression = "removeColumns({.:diskStatistics}," + "'warningThreshold'" +
        "," + "'criticalThreshold'" + ")";
    builder = new DataTableElementBuilder(expression, Lres.get().getString("storageVolumes"), "volumes");
    builder.setValidityExpression("hasVariable({.:}, 'diskStatistics') && hasVariable({.:}, 'snmp') && cell({.:diskStatistics}, 'disk') != null");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, 
        medium)));
    
    builder = new WidgetElementBuilder(Lres.get().getString("interfaceTraffic"), "interfaceTraffic");
    builder.setValidityExpression("hasVariable({.:}, 'ifTable') && hasVariable({.:}, 'snmp')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, 
        xlarge)));
    
    builder = new WidgetElementBuilder(Lres.get().getString("interfaceUtilization"), "interfaceUtilization");
    builder.setValidityExpression("hasVariable({.:}, 'ifTable') && hasVariable({.:}, 'snmp')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, 
        xlarge)));

    builder = new WidgetElementBuilder(Lres.get().getString("interfaceErrors"), "interfaceErrors");
    builder.setValidityExpression("hasVariable({.:}, 'ifTable') && hasVariable({.:}, 'snmp')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        xlarge)));
    
    builder = new WidgetElementBuilder(Lres.get().getString("interfaceDiscards"), "interfaceDiscards");
    builder.setValidityExpression("hasVariable({.:}, 'ifTable') && hasVariable({.:}, 'snmp')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        xlarge)));
    
    // Runs the per-user deviceInterfaces query with the current context as its argument, and
    // carries the same ifTable and snmp condition as the interface widgets.
    builder = new AbstractDataTableElementBuilder(Lres.get().getString("networkInterfaces"), "nm_network_interface")
    {
      @Override
      protected String constructExpression(String username)
      {
        return "{" + ContextUtils.queryContextPath(username, "deviceInterfaces") + ":" + "execute" +
            "({.:})}";
          }
    };
    builder.setValidityExpression("hasVariable({.:}, 'ifTable') && hasVariable({.:}, 'snmp')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, 
        medium)));
    
    // Collects the result variable name of each service definition in repository order, skipping
    // definitions that return null. Only services that define a result variable therefore appear
    // in the properties element.
    List<String> properties = new LinkedList<String>();
    for (ServiceDefinition<Service> serviceDefinition : ServiceDefinitionRepository.getServiceDefinitions())
    {
      String resultVariableName = serviceDefinition.getResultVariableName();
      if (resultVariableName != null)
        properties.add(resultVariableName);
    }
    // EditProperties targets "." with the collected names. If the list is empty, the element is
    // still added, because no validity expression is set on this builder.
    EditProperties viewProperties = new EditProperties(Lres.get().getString("services"), ".", properties);
    builder = new DefaultDashboardElementBuilder(viewProperties);
    
    dashboardManager.addElement(dashboardContext,builder.build(username,new WindowLocation(1,small)));

    // The activeAlerts query is called with true and the current context. No validity expression
    // is set here, neither for this element nor for the two VoIP widgets that follow.
    builder = new AbstractDataTableElementBuilder(Lsres.get().getString("sqlActiveAlerts"), "st_alert")
    {
      @Override
      protected String constructExpression(String username)
      {
        return "{" + ContextUtils.queryContextPath(username, "activeAlerts") + ":" + "execute" +
            "(true, {.:})}";
          }
    };
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, 
        small)));
    
    // The VoIP test widgets come prebuilt from VoipHelper and are placed here with the medium
    // size.
    builder = VoipHelper.createIncomingTestsWidget();
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0,
        medium)));
    builder = VoipHelper.createOutgoingTestsWidget();
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0,
        medium)));
    
    builder = new AbstractDataTableElementBuilder(Lres.get().getString("policyViolations"), "st_compliance_policy")
    {
      @Override
      protected String constructExpression(String username)
      {
        return "getVariable({.:}, 'policyViolations')";
      }
    };
    // Requires the policyViolations table to hold at least one record, so a device whose table is
    // empty gets no violations element.
    builder.setValidityExpression("hasVariable({.:}, 'policyViolations') && records(getVariable({.:}, 'policyViolations')) > 0");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, 
        xlarge)));
    
    builder = new WidgetElementBuilder(Lres.get().getString("postfixQueueLength"), "postfixQueueLength");
    builder.setValidityExpression("hasVariable({.:}, 'extTable')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        medium)));
    
    builder = new WidgetElementBuilder(Lres.get().getString("hpUxJobs"), "hpUxJobs");
    // All three computerSystemAvgJobs variables, 1, 5 and 15, must be present for this widget.
    builder.setValidityExpression("hasVariable({.:}, 'computerSystemAvgJobs1') && hasVariable({.:}, 'computerSystemAvgJobs5') && " +
        "hasVariable({.:}, 'computerSystemAvgJobs15')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        medium)));
    
    
    // describe takes the table followed by pairs of field name and localized label. Each append
    // adds one field and label with a trailing "', '" to open the next pair, and the last append
    // closes with "')" instead.
    expression = "describe({.:ciscoEnvMonVoltageStatusTable}, '";
    expression+="ciscoEnvMonVoltageStatusIndex" + "', '" + Lres.get().getString
      ("ciscoEnvMonVoltageStatusIndex") + "', '";
    expression+="ciscoEnvMonVoltageStatusDescr" + "', '" + Lres.get().getString
      ("ciscoEnvMonVoltageStatusDescr") + "', '";
    expression+="ciscoEnvMonVoltageStatusValue" + "', '" + Lres.get().getString
      ("ciscoEnvMonVoltageStatusValue") + "', '";
    expression+="ciscoEnvMonVoltageThresholdLow" + "', '" + Lres.get().getString
      ("ciscoEnvMonVoltageThresholdLow") + "', '";
    expression+="ciscoEnvMonVoltageThresholdHigh" + "', '" + Lres.get().getString
      ("ciscoEnvMonVoltageThresholdHigh") + "', '";
    expression+="ciscoEnvMonVoltageLastShutdown" + "', '" + Lres.get().getString
      ("ciscoEnvMonVoltageLastShutdown") + "', '";
    expression+="ciscoEnvMonVoltageState" + "', '" + Lres.get().getString
      ("ciscoEnvMonVoltageState") + "')";
    
    // Each Cisco environment table element requires its own table variable on the context.
    builder = new DataTableElementBuilder(expression, 
        Lres.get().getString("ciscoEnvMonVoltageStatusTable"), "ciscoEnvMonVoltageStatusTable");
    builder.setValidityExpression("hasVariable({.:}, 'ciscoEnvMonVoltageStatusTable')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        medium)));
    
    expression = "describe({.:ciscoEnvMonTemperatureStatusTable}, '";
    expression+="ciscoEnvMonTemperatureStatusIndex" + "', '" + Lres.get().getString
      ("ciscoEnvMonTemperatureStatusIndex") + "', '";
    expression+="ciscoEnvMonTemperatureStatusDescr" + "', '" + Lres.get().getString
      ("ciscoEnvMonTemperatureStatusDescr") + "', '";
    expression+="ciscoEnvMonTemperatureStatusValue" + "', '" + Lres.get().getString
      ("ciscoEnvMonTemperatureStatusValue") + "', '";
    expression+="ciscoEnvMonTemperatureThreshold" + "', '" + Lres.get().getString
      ("ciscoEnvMonTemperatureThreshold") + "', '";
    expression+="ciscoEnvMonTemperatureLastShutdown" + "', '" + Lres.get().getString
      ("ciscoEnvMonTemperatureLastShutdown") + "', '";
    expression+="ciscoEnvMonTemperatureState" + "', '" + Lres.get().getString
      ("ciscoEnvMonTemperatureState") + "')";
    
    builder = new DataTableElementBuilder(expression, 
        Lres.get().getString("ciscoEnvMonTemperatureStatusTable"), "ciscoEnvMonTemperatureStatusTable");
    builder.setValidityExpression("hasVariable({.:}, 'ciscoEnvMonTemperatureStatusTable')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        medium)));
        
    // With three pairs the result is describe({.:ciscoEnvMonFanStatusTable},
    // 'ciscoEnvMonFanStatusIndex', '<label>', 'ciscoEnvMonFanStatusDescr', '<label>',
    // 'ciscoEnvMonFanState', '<label>').
    expression = "describe({.:ciscoEnvMonFanStatusTable}, '";
    expression+="ciscoEnvMonFanStatusIndex" + "', '" + Lres.get().getString
      ("ciscoEnvMonFanStatusIndex") + "', '";
    expression+="ciscoEnvMonFanStatusDescr" + "', '" + Lres.get().getString
      ("ciscoEnvMonFanStatusDescr") + "', '";
    expression+="ciscoEnvMonFanState" + "', '" + Lres.get().getString
      ("ciscoEnvMonFanState") + "')";
    
    builder = new DataTableElementBuilder(expression, 
        Lres.get().getString("ciscoEnvMonFanStatusTable"), "ciscoEnvMonFanStatusTable");
    builder.setValidityExpression("hasVariable({.:}, 'ciscoEnvMonFanStatusTable')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        medium)));
    
    // The supply table follows the same pair pattern, with four fields.
    expression = "describe({.:ciscoEnvMonSupplyStatusTable}, '";
    expression+="ciscoEnvMonSupplyStatusIndex" + "', '" + Lres.get().getString
      ("ciscoEnvMonTemperatureStatusIndex") + "', '";
    expression+="ciscoEnvMonSupplyStatusDescr" + "', '" + Lres.get().getString
      ("ciscoEnvMonTemperatureStatusDescr") + "', '";
    expression+="ciscoEnvMonSupplyState" + "', '" + Lres.get().getString
      ("ciscoEnvMonTemperatureStatusValue") + "', '";
    expression+="ciscoEnvMonSupplySource" + "', '" + Lres.get().getString
      ("ciscoEnvMonTemperatureThreshold") + "')";
    
    builder = new DataTableElementBuilder(expression, 
        Lres.get().getString("ciscoEnvMonSupplyStatusTable"), "ciscoEnvMonSupplyStatusTable");
    builder.setValidityExpression("hasVariable({.:}, 'ciscoEnvMonSupplyStatusTable')");
    dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, 
        medium)));
    
    // The caller receives the same context created at the start, now with every element attached.
    return dashboardContext;
  }
}

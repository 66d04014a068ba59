/*
 * Plugin that adds alerts to the server at three points. initialize registers a default permission
 * on the alerts path pattern. install(ServerContext) gives every user context a builder that adds
 * an AlertsContext child, makes it visible and defines the alertsConfig variable; the matching
 * dismantle removes these in reverse order. install(ContextManager) creates the aggregation
 * contexts under the root, shows "alerts" there, and registers the two create-alert actions for
 * variables and events. Both install overloads call the base implementation after their own work.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.AlertConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

/**
 * Alerts plugin class. Installs contexts of {@link AlertsContext} class into user contexts.
 */
public class AlertsContextPlugin extends AbstractContextPlugin implements ContextPlugin, AlertConstants
{
	public static final String ID = "com.renretec.linkserver.plugin.context.alerts";
	
	/**
	 * Format of each user's alertsConfig variable: a single integer field "mode" chosen from a
	 * list.
	 */
	public static final TableFormat VFT_ALERTS_CONFIG = new TableFormat(1, 1);
	static
	{
		FieldFormat ff = FieldFormat.create("<" + "mode" + "><I><A=0><D=" + Lsres.get().getString("alPopupMode") + "><E=" + "list" + ">");
		// Value 0 selects the "own" popup mode and value 1 selects "all".
		ff.addSelectionValue(0, Lsres.get().getString("alPopupModeOwn"));
		ff.addSelectionValue(1, Lsres.get().getString("alPopupModeAll"));
		VFT_ALERTS_CONFIG.addField(ff);
	}
	/**
	 * Instantiates a new alerts context plugin.
	 */
	public AlertsContextPlugin()
	{
		super(Cres.get().getString("alerts"));
	}

	/**
	 * Initialize
	 * 
	 * @throws PluginException the plugin exception
	 */
	@Override
	public void initialize() throws PluginException
	{
		super.initialize();

		Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.alertsContextPath("%"), Cres.get().getString("alerts"), true, false));
	}
	
	/**
	 * Install.
	 * 
	 * @param context the context
	 * 
	 * @throws ContextException the context exception
	 * @throws PluginException the plugin exception
	 */
	@Override
	public void install(ServerContext context) throws ContextException, PluginException
	{
		// Contexts that are not user contexts get no alerts builder but still reach the base
		// install below.
		if (context instanceof UserContext)
		{
			UserContext uc = (UserContext) context;
			uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.alertsContextPath("%"))
			{
				@Override
				public void buildImpl(UserContext uc) throws ContextException
				{
					// Child, visibility and variable are added in this order; dismantleImpl
					// removes them in the reverse order.
					uc.addChild(new AlertsContext(uc));
					uc.addVisibleChild(ContextUtils.alertsContextPath(uc.getName()));
					
					// The variable takes its format from VFT_ALERTS_CONFIG, so its single record
					// holds the popup mode.
					VariableDefinition vd = new VariableDefinition("alertsConfig", VFT_ALERTS_CONFIG, true, true, Cres.get().getString("alerts"), "default");
					vd.setIconId("st_alert");
					uc.addVariableDefinition(vd);
				}
				
				@Override
				public void dismantleImpl(UserContext uc) throws ContextException
				{
					uc.removeVariableDefinition("alertsConfig");
					uc.removeVisibleChild("alerts", false);
					uc.removeChild("alerts");
				}
			});
		}
		
		super.install(context);
	}
	
	@Override
	public void install(ContextManager cm) throws ContextException, PluginException
	{
		// Builds the root-level "alerts" aggregation contexts with the alerts icon, help id and
		// group name, and no extra entries.
		ServerContextUtils.createAggregationContexts(cm.getRoot(), "alerts", Cres.get().getString("alerts"), 200, "st_alerts", "ls_conref_alerts", Lsres.get().getString("alAlertGroups"), new String[0]);

		RootContext root = (RootContext) cm.getRoot();
		root.addVisibleChild("alerts");

		// Adding & registering default actions

		EntityRelatedActionDescriptor ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.alertsContextPath("%"), "createForVariable",
				Lsres.get().getString("alCreateAlert"), "st_alert");
		// Offers "createForVariable" on variables; the user's alerts context runs it with
		// AlertForVariableAction.
		Server.getContextManager().addVariableAction(ac);

		ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.alertsContextPath("%"), "createForEvent",
				Lsres.get().getString("alCreateAlert"), "st_alert");
		// Offers "createForEvent" on events; the user's alerts context runs it with
		// AlertForEventAction.
		Server.getContextManager().addEventAction(ac);
		
		super.install(cm);
	}
}

/*
 * Per-user container of alert contexts, plus two ready-made alerts offered through the resource
 * repository. The static block registers builders for a device-offline alert with a variable
 * trigger and a failover alert with an event trigger. The constructor binds the container to one
 * user context, and buildChild gives every child alert that same user context. setupMyself adds a
 * create action, two hidden manager-only actions for making an alert from a variable or an event,
 * grouping, an icon and help.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.AlertsContextConstants;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.user.UserContext;

/**
 * The Class AlertsContext.
 */
public class AlertsContext extends EditableChildrenContext implements AlertsContextConstants
{
	/**
	 * User context handed to every AlertContext made by buildChild.
	 */
	private final UserContext userContext;
	static
	{
		// Path built with "%" in the user-name position, used as the pattern for both builders.
		String pattern = ContextUtils.alertsContextPath("%");
		RepositoryManager.get().add(new DefaultResourceBuilder(pattern, "deviceOffline", Cres.get().getString("alert"), Cres.get().getString("rcCore"), Lsres.get().getString("alDeviceOffline"), true)
		{
			@Override
			public void build(String username) throws ContextException
			{
				AlertManager alertManager = AlertManager.get();
				Alert alert = new Alert(getName(), getDescription());
				// The message is an expression that joins the device's description field with a
				// literal text.
				alert.setMessage("{info$description} + ' is offline'");
				
				AlertContext ac = alertManager.create(username, alert);
				// Mask built from "users", "*", "devices", "*", so the trigger targets device
				// contexts under users rather than a single path.
				String mask = ContextUtils.createName(new String[]{"users", "*", "devices", "*"});
				alertManager.addVariableTrigger(ac, createOfflineTrigger(mask));
			}
		});
		
		// Recomputes the same pattern value as above.
		pattern = ContextUtils.alertsContextPath("%");
		RepositoryManager.get().add(new DefaultResourceBuilder(pattern, "failover", Cres.get().getString("alert"), Cres.get().getString("rcCore"), Lsres.get().getString("alFailover"), true)
		{
			@Override
			public void build(String username) throws ContextException
			{
				AlertManager alertManager = AlertManager.get();
				Alert alert = new Alert(getName(), getDescription());
				// Wraps the localized text in single quotes so the message expression yields it as
				// a string literal.
				alert.setMessage("'" + Lsres.get().getString("alFailoverMessage") + "'");
				
				AlertContext ac = alertManager.create(username, alert);
				EventTrigger trigger = new EventTrigger();
				trigger.setMask("administration");
				trigger.setEvent("failover");
				// DirectEventListener raises the alert at the trigger's level whenever it is not
				// -1, so this alert is always raised as FATAL.
				trigger.setLevel(EventLevel.FATAL);
				alertManager.addEventTrigger(ac, trigger);
				// Mail to the owner is enabled only after the alert exists, by writing the
				// mailToOwner field of its notifications variable.
				ac.setVariableField("notifications", "mailToOwner", true, Server.getCallerController());
			}
		});
	}
	/**
	 * Instantiates a new alerts context.
	 * 
	 * @param userContext the user context
	 */
	public AlertsContext(UserContext userContext)
	{
		// Children are AlertContext instances described by Alert.FORMAT, the same format
		// AlertManager.create uses for the table passed to the "create" function.
		super("alerts", Cres.get().getString("alert"), AlertContext.class, Alert.FORMAT);

		this.userContext = userContext;
	}

	/**
	 * Setup
	 * 
	 * 
	 * @throws ContextException the context exception
	 */
	@Override
	public void setupMyself() throws ContextException
	{
		// Base setup runs first so the actions and settings below are added to an initialized
		// context.
		super.setupMyself();

		setDescription(Cres.get().getString("alerts"));

		addCreateAction(true, Lsres.get().getString("alCreateAlert"), "ls_alerts_properties");

		// These action names match the descriptors registered in AlertsContextPlugin.install,
		// which offer them on variables and events.
		ServerActionDefinition afv = new ServerActionDefinition("createForVariable", AlertForVariableAction.class);
		afv.setHidden(true);
		afv.setPermissions(ServerPermissionChecker.getManagerPermissions());
		addActionDefinition(afv);

		ServerActionDefinition afe = new ServerActionDefinition("createForEvent", AlertForEventAction.class);
		afe.setHidden(true);
		afe.setPermissions(ServerPermissionChecker.getManagerPermissions());
		addActionDefinition(afe);

		allowGrouping(Lsres.get().getString("alAlertGroups"));

		setIconId("st_alerts");
		addHelpAction("ls_conref_alerts");
	}

	private static VariableTrigger createOfflineTrigger(String mask)
	{
		VariableTrigger trigger = new VariableTrigger();
		trigger.setMask(mask);
		// The period is 30000 ms, i.e. every 30 seconds.
		trigger.setPeriod(30000L);
		trigger.setDelay(600000L); // 10 minutes
		trigger.setLevel(EventLevel.WARNING);
		trigger.setVariable("status");
		
		Reference enabled = new Reference(null, "genericProperties", 1, "offlineAlert");
		// The expression is true only when connectionStatus equals 0 and the referenced
		// offlineAlert field of genericProperties is true, so the check depends on each device's
		// own setting.
		trigger.setExpression("{connectionStatus} == 0 && {" + enabled.toString() + "}");
		
		return trigger;
	}
	/**
	 * Builds the child.
	 * 
	 * @param cname the cname
	 * @param readOnly the read only
	 * @param type the type
	 * 
	 * @return the editable child context
	 * 
	 * @throws ContextException the context exception
	 */
	@Override
	protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
	{
		// Only the child name is used; readOnly and type do not affect the AlertContext built.
		return new AlertContext(userContext, cname);
	}
}

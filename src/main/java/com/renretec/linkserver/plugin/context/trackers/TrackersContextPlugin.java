/*
 * Plugs trackers into the server. initialize grants a default permission on every user's trackers
 * path. install(ServerContext) gives each user context a builder that adds or removes its
 * TrackersContext, and gives non-distributed group contexts a createStatusTracker action, which
 * deinstall removes again. install(ContextManager) creates the root-level trackers aggregation
 * contexts, shows them under the root and registers a variable action that leads to the hidden
 * trackerForVariable action of TrackersContext.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

public class TrackersContextPlugin extends AbstractContextPlugin implements ContextPlugin {

  public static final String ID = "com.renretec.linkserver.plugin.context.trackers";
  private static final String A_CREATE_STATUS_TRACKER = "createStatusTracker";

  public TrackersContextPlugin() {
    super(Cres.get().getString("trackers"));
  }

  @Override
  public void initialize() throws PluginException {
    super.initialize();

    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.trackersContextPath("%"), Cres.get().getString("trackers"), true, false));
  }

  @Override
  public void install(ServerContext context) throws ContextException, PluginException {
    if (context instanceof UserContext) {
      UserContext uc = (UserContext) context;

      // The builder is keyed by the trackers path pattern of any user, matching the pattern used
      // for the default trackers and the permission.
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.trackersContextPath("%")) {

        @Override
        public void buildImpl(UserContext context) throws ContextException {
          // The added child is named "trackers" by the TrackersContext constructor, and
          // dismantleImpl removes it by that name.
          context.addChild(new TrackersContext<>(context));
          context.addVisibleChild(ContextUtils.trackersContextPath(context.getName()));
        }

        @Override
        public void dismantleImpl(UserContext context) throws ContextException {
          // The visible child goes first, which is the reverse of the order buildImpl used.
          context.removeVisibleChild("trackers", false);
          context.removeChild("trackers");
        }
      });
    }

    // Only non-distributed contexts whose base type is "group" get the create-status-tracker
    // action.
    if (!context.isDistributed() && Util.equals(ContextUtils.getBaseType(context.getType()), "group")) {
      ServerActionDefinition createStatusTracker = new ServerActionDefinition(A_CREATE_STATUS_TRACKER, CreateStatusTrackerAction.class);
      createStatusTracker.setDescription(Lsres.get().getString("grpCreateStatusTracker"));
      createStatusTracker.setIcon("st_tracker");
      createStatusTracker.setPermissions(ServerPermissionChecker.getManagerPermissions());

      context.addActionDefinition(createStatusTracker);
    }
    super.install(context);
  }

  @Override
  public void deinstall(ServerContext context) throws ContextException, PluginException {

    // The check is needed because install adds this action only to non-distributed group contexts,
    // so other contexts lack it.
    if (context.getActionDefinition(A_CREATE_STATUS_TRACKER) != null) {
      context.removeActionDefinition(A_CREATE_STATUS_TRACKER);
    }
    super.deinstall(context);
  }

  @Override
  public void install(ContextManager cm) throws ContextException, PluginException {
    // Root-level aggregation contexts reuse the icon, help id and group label that TrackersContext
    // sets on each user container.
    ServerContextUtils.createAggregationContexts(cm.getRoot(), "trackers", Cres.get().getString("trackers"), -100, "st_trackers", "ls_conref_trackers", Lsres.get().getString("trkTrackerGroups"), new String[0]);

    RootContext root = (RootContext) cm.getRoot();
    root.addVisibleChild("trackers");

    // Offers "create tracker" on variables and targets the trackerForVariable action on any user's
    // trackers path.
    EntityRelatedActionDescriptor ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.trackersContextPath("%"), "trackerForVariable", Lsres.get().getString("trkCreateTracker"), "st_tracker");
    Server.getContextManager().addVariableAction(ac);

    super.install(cm);
  }
}

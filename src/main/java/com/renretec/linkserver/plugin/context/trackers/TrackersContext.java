/*
 * Keeps one user's container of tracker child contexts and registers six default trackers that can
 * be built into any user's container. The static block adds repository builders. Each builder
 * makes a Tracker from an expression through TrackerManager.create, and two of them also attach a
 * colored status that applies once the tracker's value crosses a threshold. The constructor binds
 * the container to one UserContext, and setupMyself declares the trackers function, the track
 * event and the create, build and hidden trackerForVariable actions. buildChild makes a
 * TrackerContext for each child, and callFtrackers answers the function by reporting each child's
 * path, value, hidden flag and status.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.TrackersContextConstants;
import com.renretec.aggregate.common.server.TrackersTableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.user.UserContext;

import java.awt.Color;
import java.util.concurrent.locks.Lock;

public class TrackersContext<C extends ServerContext> extends EditableChildrenContext<C> implements TrackersContextConstants {

  /**
   * Background colors for the statuses added by the offline-device and memory-usage builders;
   * callFtrackers reports them in the color field.
   */
  private static final Color INSUFFICIENT_MEMORY_COLOR = new Color(0xff, 0xe1, 0xe1);
  private static final Color OFFLINE_DEVICES_COLOR = new Color(0xff, 0xf5, 0xf5);

  /**
   * Names under which the default tracker builders are registered in the repository.
   */
  private static final String TRACKER_USER_COUNT = "userCount";
  private static final String TRACKER_DEVICE_COUNT = "deviceCount";
  private static final String TRACKER_ONLINE_DEVICE_COUNT = "onlineDeviceCount";
  private static final String TRACKER_OFFLINE_DEVICE_COUNT = "offlineDeviceCount";
  private static final String TRACKER_SUSPENDED_DEVICE_COUNT = "suspendedDeviceCount";
  private static final String TRACKER_SERVER_MEMORY_USAGE = "serverMemoryUsage";

  /**
   * Input of the trackers function: zero or one record whose nullable name limits the result to
   * the tracker with that name.
   */
  private static final TableFormat FIFT_TRACKERS = new TableFormat(0, 1, "<name><S><F=N>");

  /**
   * The track event always carries exactly one record with a tracker's name, description, hidden
   * flag, value, status and nullable color.
   */
  private static final TableFormat EFT_TRACK = new TableFormat(1, 1);

  static {
    EFT_TRACK.addField("<name><S>");
    EFT_TRACK.addField("<description><S>");
    EFT_TRACK.addField("<hidden><B>");
    EFT_TRACK.addField("<value><S>");
    EFT_TRACK.addField("<status><S>");
    EFT_TRACK.addField("<color><C><F=N>");

    // The "%" pattern makes each builder available for the trackers container of any user, and
    // build creates the tracker in the given user's container.
    String pathPattern = ContextUtils.trackersContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pathPattern, TRACKER_USER_COUNT, Cres.get().getString("tracker"), Cres.get().getString("rcCore"), Lsres.get().getString("trkTotalUsers"), true) {

      public void build(String user) throws ContextException {
        // Folds over every user context, starting at 0 and adding 1 per user, so three users give
        // 3.
        String expression = "aggregate(\"users.*\", \"{env/previous} + 1\", 0)";
        Tracker tracker = new Tracker(getName(), getDescription(), expression);
        TrackerManager.create(user, tracker);
      }

    });

    pathPattern = ContextUtils.trackersContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pathPattern, TRACKER_DEVICE_COUNT, Cres.get().getString("tracker"), Cres.get().getString("rcCore"), Lsres.get().getString("trkTotalDevices"), true) {

      public void build(String user) throws ContextException {
        // Same fold, but over the devices of all users, so two users with 2 and 3 devices give 5.
        String expression = "aggregate(\"users.*.devices.*\", \"{env/previous} + 1\", 0)";
        Tracker tracker = new Tracker(getName(), getDescription(), expression);
        TrackerManager.create(user, tracker);
      }

    });

    pathPattern = ContextUtils.trackersContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pathPattern, TRACKER_ONLINE_DEVICE_COUNT, Cres.get().getString("tracker"), Cres.get().getString("rcCore"), Lsres.get().getString("trkOnlineDevices"), true) {

      public void build(String user) throws ContextException {
        // Adds 1 only for devices whose connectionStatus is 1, so statuses 1, 0, 1 give 2.
        String expression = "aggregate(\"users.*.devices.*\", \"{env/previous} + ({.:status$connectionStatus} == 1 ? 1 : 0)\", 0)";
        Tracker tracker = new Tracker(getName(), getDescription(), expression);
        TrackerManager.create(user, tracker);
      }

    });

    pathPattern = ContextUtils.trackersContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pathPattern, TRACKER_OFFLINE_DEVICE_COUNT, Cres.get().getString("tracker"), Cres.get().getString("rcCore"), Lsres.get().getString("trkOfflineDevices"), true) {

      public void build(String user) throws ContextException {
        // Counts devices with connectionStatus 0, so statuses 1, 0, 0 give 2.
        String expression = "aggregate(\"users.*.devices.*\", \"{env/previous} + ({.:status$connectionStatus} == 0 ? 1 : 0)\", 0)";
        Tracker tracker = new Tracker(getName(), getDescription(), expression);
        TrackerContext trackerContext = TrackerManager.create(user, tracker);

        // The status applies whenever the tracker's value is above 0, meaning at least one device
        // counts as offline.
        TrackerManager.addStatus(trackerContext, new TrackerStatus(Lsres.get().getString("trkOfflineDevicesDetected"), "{tracker/} > 0", OFFLINE_DEVICES_COLOR));
      }

    });

    pathPattern = ContextUtils.trackersContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pathPattern, TRACKER_SUSPENDED_DEVICE_COUNT, Cres.get().getString("tracker"), Cres.get().getString("rcCore"), Lsres.get().getString("trkSuspendedDevices"), true) {

      public void build(String user) throws ContextException {
        // Counts devices with connectionStatus 2.
        String expression = "aggregate(\"users.*.devices.*\", \"{env/previous} + ({.:status$connectionStatus} == 2 ? 1 : 0)\", 0)";
        Tracker tracker = new Tracker(getName(), getDescription(), expression);
        TrackerManager.create(user, tracker);
      }

    });

    pathPattern = ContextUtils.trackersContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pathPattern, TRACKER_SERVER_MEMORY_USAGE, Cres.get().getString("tracker"), Cres.get().getString("rcCore"), Lsres.get().getString("trkServerMemoryUsage"), true) {

      public void build(String user) throws ContextException {
        // Share of maximum memory in use, as a percentage: total 600, free 150 and max 1000 give
        // round(450 * 100 / 1000) = 45.
        String expression = "round(({:status$totalMemory} - {:status$freeMemory}) * 100 / {:status$maxMemory})";
        Tracker tracker = new Tracker(getName(), getDescription(), expression);
        TrackerContext trackerContext = TrackerManager.create(user, tracker);

        // The status applies above 90, so 91 triggers it but 90 does not.
        TrackerManager.addStatus(trackerContext, new TrackerStatus(Lsres.get().getString("trkInsufficientMemoryAvailable"), "{tracker/} > 90", INSUFFICIENT_MEMORY_COLOR));
      }

    });
  }

  /**
   * Owning user, handed to every TrackerContext that buildChild creates.
   */
  private final UserContext userContext;

  public TrackersContext(UserContext userContext) {
    super("trackers", Cres.get().getString("tracker"), TrackerContext.class, Tracker.FORMAT);

    setChildrenConcurrencyEnabled(false);

    this.userContext = userContext;

    setDescription(Cres.get().getString("trackers"));
  }

  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();

    addFunctionDefinition(new FunctionDefinition("trackers", FIFT_TRACKERS, TrackersTableFormat.TRACKERS_FORMAT, Cres.get().getString("trackers")));

    EventDefinition ed = new EventDefinition("track", EFT_TRACK);
    ed.setExpirationPeriod(0);
    addEventDefinition(ed);

    addCreateAction(true, Lsres.get().getString("trkCreateTracker"), "ls_trackers_properties");

    ServerActionDefinition build = new ServerActionDefinition("build", Lsres.get().getString("trkBuildTracker"), BuildTrackerAction.class);
    // The "*" type list lets the build action apply to contexts of any type.
    build.setAcceptedContextTypes(new String[] { "*" });
    build.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(build);

    // Hidden from menus; TrackersContextPlugin reaches it through a variable action registered for
    // every user's trackers path.
    ServerActionDefinition ac = new ServerActionDefinition("trackerForVariable", TrackerForVariableAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ac);

    allowGrouping(Lsres.get().getString("trkTrackerGroups"));

    setIconId("st_trackers");

    addHelpAction("ls_conref_trackers");

    // Sorting is off and reordering is on, so children keep the order users arrange.
    setChildrenSortingEnabled(false);
    setChildrenReorderable(true);
  }

  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException {
    return new TrackerContext(userContext, cname);
  }

  /**
   * Adds one record per child that getChildren returns for the caller and that matches the
   * optional name. A disabled tracker's record gets only its path, description and hidden set to
   * true.
   */
  public DataTable callFtrackers(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    // An empty parameter table means no filter, so all children are listed.
    String name = parameters.getRecordCount() > 0 ? parameters.rec().getString("name") : null;

    DataTable res = new DataTable(def.getOutputFormat());
    for (ServerContext con : getChildren(caller)) {
      if (name != null && !con.getName().equals(name)) {
        continue;
      }

      TrackerContext trackerContext = (TrackerContext) con;

      // Takes the execution lock of the create function, so reading a tracker does not overlap
      // with a create call on this context.
      Lock lock = getFunctionData("create").getExecutionLock();

      lock.lock();
      try {
        DataRecord rec = res.addRecord();

        Tracker tracker = trackerContext.getTracker();

        rec.setValue("path", trackerContext.getPath());
        rec.setValue("description", trackerContext.toString());

        if (!tracker.isEnabled()) {
          rec.setValue("hidden", true);
          // The continue still runs the finally block, so the lock is released before the next
          // child.
          continue;
        }

        Object value = trackerContext.getValue();
        TrackerStatus status = trackerContext.getTrackerStatus();

        rec.setValue("value", TrackerContext.valueToString(value));
        // An enabled tracker can still be hidden, depending on shouldBeHidden applied to the
        // tracker and its current status.
        rec.setValue("hidden", trackerContext.shouldBeHidden(tracker, status));

        // With no status, the status and color fields stay unset.
        if (status != null) {
          rec.setValue("status", status.getDescription());
          rec.setValue("color", status.getColor());
        }
      } finally {
        lock.unlock();
      }
    }

    return res;
  }
}

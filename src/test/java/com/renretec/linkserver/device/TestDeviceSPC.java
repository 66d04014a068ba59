/*
 * JUnit 4 tests for per-device statistics, also exposed to JUnit 3 runners through suite().
 * Class-level hooks from BaseTestStats run once around all tests. setUp builds a virtual-driver
 * device context directly, starts and requests synchronization, waits for it, configures minutely
 * statistics for the "sine" channel, and feeds it 60 minute-spaced samples. The test stores those
 * statistics through the device's setter, builds a fresh context, and expects identical minutely
 * data to be loaded.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.spc.BaseTestStats;
import com.renretec.linkserver.spc.ChannelProperties;
import com.renretec.linkserver.spc.ContextStatistics;
import com.renretec.linkserver.spc.StatsRate;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;

import java.io.IOException;
import java.util.Date;

import junit.framework.JUnit4TestAdapter;

import org.apache.commons.lang.time.DateUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestDeviceSPC extends DriverTestCase {

  private static final String SINE = "sine";
  private static final String VALUE = "value";

  private DefaultDeviceContext device;

  @BeforeClass
  public static void beforeClass() {
    BaseTestStats.beforeClass();
  }

  @AfterClass
  public static void afterClass() throws IOException {
    BaseTestStats.afterClass();
  }

  @Before
  @Override
  public void setUp() throws Exception {
    super.setUp();

    device = setUpDriver("com.renretec.linkserver.plugin.device.virtual");
    try {
      // A connection failure is turned into a test failure that includes the exception text.
      startSync(true);
    } catch (Exception ex) {
      fail("Can't connect: " + ex.toString());
    }

    device.getSynchronizationManager().requestSynchronization(new SynchronizationParameters());
    ServerTestCase.waitForSync(device, 2);
    // Channel properties are written before samples are fed in, so collectStatistics updates the
    // channel configured here.
    enableLastHourStats();
    collectStatistics();
  }

  /**
   * Test.None is JUnit's default marker, meaning no exception is expected.
   */
  @Test(expected = Test.None.class)
  public void deviceLoadsStatisticsOnCreation() throws DeviceException, ContextException, DisconnectionException, InterruptedException {
    // Writes the current statistics back through the default setter, so the new context created
    // below has stored data to load.
    device.executeDefaultSetter("contextStatistics", getCaller(), device.getContextStatistics().toDataTable());
    DataTable hourlyStatistics = device.getContextStatistics().getStatisticsChannel(SINE).getRawStats(StatsRate.MINUTELY);
    // More than one minutely record is required, so the comparison below cannot pass trivially on
    // an empty table.
    MatcherAssert.assertThat("No statistics collected", hourlyStatistics.getRecordCount(), Matchers.greaterThan(1));
    // Replaces the device with a new context for the same plugin; the minutely table it loads must
    // equal the one captured above.
    device = setUpDriver("com.renretec.linkserver.plugin.device.virtual");
    MatcherAssert.assertThat("Statistics was not loaded", device.getContextStatistics().getStatisticsChannel(SINE).getRawStats(StatsRate.MINUTELY), Matchers.equalTo(hourlyStatistics));
  }

  protected DefaultDeviceContext setUpDriver(String id) {
    DeviceDriver driver = (DeviceDriver) Server.getPluginDirector().createNewPlugin(id);
    UserContext userContext;
    try {
      // Anonymous subclass whose getUser returns a new User. If the constructor throws
      // ContextException, the context is built with a null user context instead.
      userContext = new UserContext("admin") {
        @Override
        public User getUser() {
          return new User();
        }
      };
    } catch (ContextException e) {
      userContext = null;
    }
    // Also assigns the inherited context field and registers it with the context manager; both
    // setUp and the test rely on this.
    context = new DefaultDeviceContext<>(driver, userContext, "test");
    setUpContextManager(context);
    return context;
  }

  private void collectStatistics() throws ContextException {
    Date date = new Date();
    // Sixty samples dated now, now plus 1 minute, up to now plus 59 minutes, each reading the
    // current "sine" value.
    for (int i = 0; i < 60; i++) {
      device.getContextStatistics().update(SINE, device.getVariable(SINE, getCaller()), getCaller(), DateUtils.addMinutes(date, i));
    }
  }

  private void enableLastHourStats() throws ContextException {
    ChannelProperties props = new ChannelProperties();
    // Passes DateUtils.MILLIS_PER_DAY, which is 86,400,000 milliseconds.
    props.setMinutelyStats(DateUtils.MILLIS_PER_DAY);
    props.setStorage(1);
    props.setExpression(new Expression(new Reference(null, 1, VALUE)).getText());

    DataTable dtProperties = new DataTable(ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);
    // One row configures the "sine" channel, with its name in both of the first two columns and
    // the serialized properties in the third.
    dtProperties.addRecord(new Object[]{SINE, SINE, props.toDataTable()});
    device.setVariable("statisticsProperties", getCaller(), dtProperties);
  }

  public static junit.framework.Test suite() {
    return new JUnit4TestAdapter(TestDeviceSPC.class);
  }


}

/*
 * Shared JUnit 4 base for statistics tests. Once per class it adds console logging if none is set
 * up, points the server's statistics folder at testStatsDir under the working directory, and
 * removes the statistics directory afterwards. Before each test it builds a fresh Statistics for
 * ID with hourly, daily and monthly retention, and destroys it after the test. fillStatsTenDaysBy
 * loads ten days of seeded random samples.
 */
package com.renretec.linkserver.spc;

import com.renretec.linkserver.Server;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

public class BaseTestStats {

    /**
     * Fixed instants, the second exactly one minute after the first, both far past the current
     * clock.
     */
    public static final Date SOME_MINUTE_IN_FUTURE = new GregorianCalendar(2222, 0, 2).getTime();
    public static final Date NEXT_MINUTE_IN_FUTURE = DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 1);

    public static final String ID = "some.context.variable.id";
    public static final String KEY = "key";

    protected ChannelProperties prop;
    protected Statistics stats;

    public static void fillStatsTenDaysBy(int calendarField, Statistics stats) {
        Calendar start = Calendar.getInstance();

        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 10);
        // Seed 0 gives the same sequence of values from 0 to 99 on every run.
        final Random rnd = new Random(0);
        for (final Calendar i = (Calendar) start.clone(); i.before(end); ) {
            // Steps before updating, so the first sample falls one unit after now and the last on
            // or past end; by DAY_OF_MONTH that is ten samples, the tenth exactly at end.
            i.add(calendarField, 1);
            stats.update(Integer.valueOf(rnd.nextInt(100)), i.getTime());
        }
    }

    @BeforeClass
    public static void beforeClass() {
        Logger r = Logger.getRootLogger();
        // Adds the appender only when the root logger has none, so output is not doubled when
        // logging is already configured.
        if (!r.getAllAppenders().hasMoreElements()) {
            r.setLevel(Level.INFO);
            r.addAppender(new ConsoleAppender(new PatternLayout("%d{HH:mm:ss,SSS} %-5p %-25c %m     -     -     -     -     -     -     -     -     -     -     [%t] %C.%M (%F:%L)%n")));
        }
        Server.getConfig().setStatisticsFolder(FilenameUtils.concat(System.getProperty("user.dir"), "testStatsDir"));
    }

    @AfterClass
    public static void afterClass() throws IOException {
        Statistics.deleteStatsDirectory();
    }

    @Before
    public void setUp() {
        prop = new ChannelProperties();
        // Retention periods are in milliseconds: one hour for minutely, one day for hourly and
        // thirty days for daily statistics.
        prop.setMinutelyStats(60L * 1000 * 60); // hour
        prop.setHourlyStats(60L * 60 * 1000 * 24); // day
        prop.setDailyStats(60L * 60 * 1000 * 24 * 30); // month
        prop.setStorage(1);

        stats = new Statistics(ID, prop);
    }

    @After
    public void tearDown() {
        stats.destroy();
    }

}

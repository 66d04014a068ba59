/*
 * Groups the SPC statistics test classes, including a device-level test, so that JUnit runs them
 * together as one suite.
 */
package com.renretec.linkserver.spc;

import com.renretec.linkserver.device.TestDeviceSPC;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(value = Suite.class)
@Suite.SuiteClasses(value = {TestStatistics.class, TestFindBaseRate.class, TestStatsConverting.class,
		TestStatsModifying.class, TestStatsPreprocessing.class, TestStatsResults.class, TestStatsAggregation.class, TestDeviceSPC.class} )
public class SPCTestSuite {
}

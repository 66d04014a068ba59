/*
 * Collects per-configuration violation batches during a compliance check so
 * PolicyViolations.updatePolicyViolations can save them afterwards; iteration returns them in the
 * order they were added.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class PolicyViolationsUpdater implements Iterable<ConfigurationViolations> {

    LinkedList<ConfigurationViolations> violationsList;

    public PolicyViolationsUpdater() {
	violationsList = new LinkedList<ConfigurationViolations>();
    }

    public void addViolations(Date timestamp, String type, String label, DataTable violations) {
	ConfigurationViolations cv = new ConfigurationViolations(timestamp, type, label, violations);
	violationsList.add(cv);
    }

    @Override
    public Iterator<ConfigurationViolations> iterator() {
	return violationsList.iterator();
    }

}

/*
 * Immutable holder pairing a configuration's timestamp, type and label with the table of its
 * policy violations. The table reference is stored as given, so its contents stay changeable
 * through that table.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Date;

public class ConfigurationViolations {

  private final Date timestamp;
  private final String type;
  private final String label;
  private final DataTable violations;

  public ConfigurationViolations(Date _timestamp, String _type, String _label, DataTable _violations) {
    timestamp = _timestamp;
    type = _type;
    label = _label;
    violations = _violations;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public String getType() {
    return type;
  }

  public DataTable getViolations() {
    return violations;
  }

  public String getLabel() {
    return label;
  }

}

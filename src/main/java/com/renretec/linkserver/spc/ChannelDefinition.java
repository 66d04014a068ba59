/*
 * Value object naming a statistics channel, built either directly or from a record of a statistics
 * table. FORMAT describes the two shared columns read by the record constructor, which also
 * accepts records carrying an enabled field. equals and hashCode use the same two fields, so
 * definitions differing only in enabled collide in hash sets and maps.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;

/**
 * Identity of a statistics channel: its name and the variable it collects. Two definitions are
 * equal when name and variable are; the enabled flag is not part of the identity.
 */
public class ChannelDefinition {
  
  /**
   * The channel columns of statistics tables, in this order: name, variable.
   */
  public static final TableFormat FORMAT = new TableFormat();
  
  static {
    FORMAT.addField("<" + ContextStatistics.F_NAME + "><S><D=" + Lsres.get().getString("spcChannelName") + ">");
    FORMAT.addField("<" + ContextStatistics.F_VARIABLE + "><S><D=" + Cres.get().getString("variable") + ">");
  }
  
  private final boolean enabled;
  private final String name;
  private final String variable;
  
  public ChannelDefinition(boolean enabled, String name, String variable) {
    this.enabled = enabled;
    this.name = name;
    this.variable = variable;
  }
  
  /**
   * Reads name and variable; enabled is read when the record has that field, otherwise true.
   */
  public ChannelDefinition(DataRecord rec) {
    // A record of FORMAT itself has no enabled field, so a definition read from it is always
    // enabled.
    this(rec.hasField(ContextStatistics.F_ENABLED) ? rec.getBoolean(ContextStatistics.F_ENABLED) : true, rec.getString(ContextStatistics.F_NAME), rec.getString(ContextStatistics.F_VARIABLE));
  }
  
  public boolean isEnabled() {
    return enabled;
  }
  
  public String getName() {
    return name;
  }
  
  public String getVariable() {
    return variable;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ChannelDefinition)) {
      return false;
    }
    ChannelDefinition other = (ChannelDefinition) obj;
    // Example: (true, "cpu", "load") equals (false, "cpu", "load").
    return Util.equals(name, other.name) && Util.equals(variable, other.variable);
  }
  
  @Override
  public int hashCode() {
    // Starts at 17 and mixes in each field with factor 31; a null field counts as 0.
    int result = 17;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (variable != null ? variable.hashCode() : 0);
    return result;
  }
  
  @Override
  public String toString() {
    // For example "cpu (load, disabled)", or "cpu (load)" when enabled.
    return name + " (" + variable + (enabled ? "" : ", disabled") + ")";
  }
}

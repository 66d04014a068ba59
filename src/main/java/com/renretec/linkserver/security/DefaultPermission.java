/*
 * Holds one default permission entry, a pattern with its description, availability and enabled
 * flag, as a bean described by the static FORMAT table format. Entries are built either from
 * values or from a DataRecord laid out in FORMAT.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Keeps the default permission settings: the initial set of permissions a
 * user or group will receive right after its creation.
 */

public class DefaultPermission extends AggreGateBean {
  public static final String FIELD_PATTERN = "pattern"; // Permission pattern
  public static final String FIELD_DESCRIPTION = "description"; // Description text to be displayed on user-friendly interfaces
  public static final String FIELD_AVAILABLE = "available"; // Availability flag
  public static final String FIELD_ENABLED = "enabled"; // Flag which determines whether this permission is enabled by default
  
  public static final TableFormat FORMAT = new TableFormat();
  
  static {
    FORMAT.addField("<" + FIELD_PATTERN + "><S><F=RH>");
    // Field labels come from Cres resource strings when the class is first initialized.
    FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString("description") + ">");
    FORMAT.addField("<" + FIELD_AVAILABLE + "><B><A=1><D=" + Cres.get().getString("available") + ">");
    FORMAT.addField("<" + FIELD_ENABLED + "><B><D=" + Cres.get().getString("enabled") + ">");
  }
  
  private String pattern;
  private String description;
  private boolean available;
  private boolean enabled;
  
  /**
   * Leaves pattern and description null and both flags false until they are set.
   */
  public DefaultPermission() {
    super(FORMAT);
  }
  
  public DefaultPermission(String pattern, String description, boolean enabled) {
    this();
    
    // This constructor takes no availability and leaves it false, so patterns containing "%" are
    // refused with IllegalArgumentException; a pattern such as "users.%" must use the
    // four-argument constructor.
    if (pattern.contains("%"))
      throw new IllegalArgumentException("User-level default permissions must explicitly declare default availability of this resource type");
    
    this.pattern = pattern;
    this.description = description;
    this.enabled = enabled;
  }
  
  /**
   * Accepts any pattern, including ones with "%", since availability is given explicitly.
   */
  public DefaultPermission(String pattern, String description, boolean available, boolean enabled) {
    this();
    
    this.pattern = pattern;
    this.description = description;
    this.available = available;
    this.enabled = enabled;
  }
  
  /**
   * Reads the entry through the superclass from a record laid out in FORMAT.
   */
  public DefaultPermission(DataRecord data) {
    super(FORMAT, data);
  }
  
  public String getPattern() {
    return pattern;
  }
  
  public void setPattern(String pattern) {
    this.pattern = pattern;
  }
  
  public String getDescription() {
    return description;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }
  
  public boolean isAvailable() {
    return available;
  }
  
  public void setAvailable(boolean available) {
    this.available = available;
  }
  
  public boolean isEnabled() {
    return enabled;
  }
  
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  
}

/*
 * Holds a variable trigger's flapping settings as a single-record bean, with its fields and limits
 * declared in the static format. VariableTriggerStatus.detectFlapping reads isEnabled, getSamples
 * and both thresholds to decide when a context starts and stops flapping.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

/**
 * Flapping detection settings of a variable trigger. A context flaps while the share of state
 * changes among its last samples (in percent) reaches the activation threshold, and stops flapping
 * once it falls to the deactivation threshold.
 */
public class Flapping extends AggreGateBean
{
  public static final String FIELD_ENABLED = "enabled";
  public static final String FIELD_ACTIVATION_THRESHOLD = "activationThreshold";
  public static final String FIELD_DEACTIVATION_THRESHOLD = "deactivationThreshold";
  public static final String FIELD_SAMPLES = "samples";
  
  private static final int DEFAULT_SAMPLES = 21;
  
  /**
   * One record exactly, because a trigger has a single set of flapping settings.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FORMAT.addField("<" + FIELD_ENABLED + "><B><D=" + Cres.get().getString("enabled") + ">");
    // Thresholds are percentages from 0 to 100 with defaults of 50 and 25. A lower deactivation
    // threshold keeps a context flapping until changes drop well below the point where flapping
    // started.
    FORMAT.addField("<" + FIELD_ACTIVATION_THRESHOLD + "><F><A=50><D=" + Lsres.get().getString("alActivationThreshold") + "><V=<L=0 100>>");
    FORMAT.addField("<" + FIELD_DEACTIVATION_THRESHOLD + "><F><A=25><D=" + Lsres.get().getString("alDeactivationThreshold") + "><V=<L=0 100>>");
    // Samples range from 3 to 1000. The upper limit equals VariableTriggerStatus.MAX_VALUES, so
    // the stored history can always fill the largest window.
    FORMAT.addField("<" + FIELD_SAMPLES + "><I><A=" + DEFAULT_SAMPLES + "><D=" + Lsres.get().getString("alFlappingSamples") + "><V=<L=3 1000>>");
  }
  
  private boolean enabled;
  private float activationThreshold;
  private float deactivationThreshold;
  private int samples;
  
  public Flapping()
  {
    super(FORMAT);
  }
  
  public Flapping(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  /**
   * The sample count is not set here; detectFlapping treats any value below 3 as 3.
   */
  public Flapping(boolean enabled, float activationThreshold, float deactivationThreshold)
  {
    this();
    this.enabled = enabled;
    this.activationThreshold = activationThreshold;
    this.deactivationThreshold = deactivationThreshold;
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  public float getActivationThreshold()
  {
    return activationThreshold;
  }
  
  public void setActivationThreshold(float activationThreshold)
  {
    this.activationThreshold = activationThreshold;
  }
  
  public float getDeactivationThreshold()
  {
    return deactivationThreshold;
  }
  
  public void setDeactivationThreshold(float deactivationThreshold)
  {
    this.deactivationThreshold = deactivationThreshold;
  }
  
  public int getSamples()
  {
    return samples;
  }
  
  public void setSamples(int samples)
  {
    this.samples = samples;
  }
}

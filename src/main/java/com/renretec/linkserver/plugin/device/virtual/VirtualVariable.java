/*
 * Defines device variables whose values are computed in software rather than read from hardware. A
 * VirtualVariable holds a fixed definition, leaves reading to subclasses and ignores writes by
 * default. Wave produces one float from the current time, taking amplitude and period from a
 * companion settings variable on the same device context. That settings variable is found by name,
 * so get relies on it being present with at least one record.
 */
package com.renretec.linkserver.plugin.device.virtual;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.Server;

import java.util.Calendar;

public abstract class VirtualVariable
{
  
  private final VariableDefinition variableDefinition;
  
  public VirtualVariable(VariableDefinition aVariableDefinition)
  {
    variableDefinition = aVariableDefinition;
  }
  
  /**
   * Receives the definition so the result can be built in that definition's format.
   */
  public abstract DataTable get(DeviceContext deviceContext, VariableDefinition definition) throws ContextException, DeviceException;
  
  /**
   * Empty by default, so writes to variables that do not override it are accepted and discarded.
   */
  public void set(DeviceContext deviceContext, VariableDefinition vd, DataTable value) throws ContextException, DeviceException
  {
  }
  
  public VariableDefinition getDefinition()
  {
    return variableDefinition;
  }
  
  public String getName()
  {
    return variableDefinition.getName();
  }
  
  /**
   * Null means the variable has no companion settings variable; Wave overrides this.
   */
  public VariableDefinition getSettingsDefinition()
  {
    return null;
  }
  
  public static class Wave extends VirtualVariable
  {
    
    private static final String FIELD_SETTINGS_SUFFIX = "Settings";
    
    private static final String FIELD_FORMAT_PERIOD = "period";
    private static final String FIELD_FORMAT_AMPLITUDE = "amplitude";
    
    /**
     * A single record with one float field named value.
     */
    private static final TableFormat FORMAT_WAVE_VARIABLE = new TableFormat(1, 1, "" + "<value>" + "<F>" + "<D=" + Cres.get().getString("value")+ ">");
    
    /**
     * A single record holding the two float fields amplitude and period.
     */
    private static final TableFormat FORMAT_WAVE = new TableFormat(1, 1);
    
    static
    {
      FORMAT_WAVE.addField("" + "<amplitude>" + "<F>" + "<D=" + Cres.get().getString("amplitude") + ">" + "<A=10.0>");
      FORMAT_WAVE.addField("" + "<period>" + "<F>" + "<D=" + Cres.get().getString("period") + ">" + "<A=120.0>");
      
    }
    
    protected String name;
    protected String description;
    protected String settingsGroupName;
    
    public Wave(String nameString, String descriptionString, String groupName, String settingsGroupNameString)
    {
      super(new VariableDefinition(
              nameString,
              FORMAT_WAVE_VARIABLE, true, false, descriptionString, groupName));
      
      name = nameString;
      description = descriptionString;
      settingsGroupName = settingsGroupNameString;
    }
    
    @Override
    public DataTable get(DeviceContext deviceContext, VariableDefinition aVariableDefinition)
            throws ContextException
    {
      // Seconds since the epoch with a fractional part, so 1500 ms gives 1.5.
      double t = Calendar.getInstance().getTimeInMillis() / 1000d;
      DataRecord record = new DataRecord(aVariableDefinition.getFormat());
      // The settings are fetched on every read, so a changed amplitude or period takes effect on
      // the next call.
      DataRecord settings = deviceContext.getVariable(getSettingsDefinition().getName(), Server.getCallerController()).getRecord(0);
      float amplitude = settings.getFloat("amplitude");
      float period = settings.getFloat("period");
      float value = value(t, amplitude, period);
      record.addFloat(value);
      return record.wrap();
    }
    
    @Override
    public VariableDefinition getSettingsDefinition()
    {
      // A new definition is built on each call; its name is the wave name plus Settings, so sine
      // gives sineSettings.
      return new VariableDefinition(name + FIELD_SETTINGS_SUFFIX,
              FORMAT_WAVE, true, true, description + " " + Lres.get().getString("settings"), settingsGroupName);
    }
    
    /**
     * Here the inputs are ignored and 0 is returned; get calls this method, so a subclass that
     * overrides it decides the waveform.
     */
    public float value(double t, float amplitude, float period)
    {
      return (float) 0d;
    }
  }
}

/*
 * Implements the server's device driver contract for a simulated device whose data lives in
 * memory. The constructor fills an ordered map from setting name to VirtualVariable and a list
 * with one event definition; readVariableDefinitions and readEventDefinitions report those, and
 * readVariableValue and writeVariableValue look the setting up by name and let it return or keep a
 * value. Stored settings hold a table per driver instance, while the wave classes compute theirs
 * through phase(). Assets, functions, addresses and modification times are not used, so those
 * methods return empty results or null, or throw.
 */
package com.renretec.linkserver.plugin.device.virtual;

import static com.renretec.linkserver.util.VirtualDeviceConstants.*;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.plugin.BasePlugin;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Driver of virtual devices: devices that live only inside the server, to try it out without
 * hardware. Its settings are {@link VirtualVariable}s: plain ones keep the last value written to
 * them, the read-only one keeps its initial value, and the waves compute their value from the
 * current time and their companion settings variable (amplitude and period). It also declares one
 * event. The connection is a flag: connecting always succeeds.
 */
public class VirtualDeviceDriver extends BasePlugin implements DeviceDriver
{
  private static final String SHORT_ID = "virtual";
  
  /**
   * Group of every plain setting and of the event; the two wave groups are created inside it in
   * the constructor.
   */
  private static final String GROUP_REMOTE = "remote";
  
  /**
   * Only the table setting has several fields, so its format is filled in the static block below
   * instead of in its constructor.
   */
  private static final TableFormat VFT_TABLE = new TableFormat();
  private static final TableFormat VFT_DATE = new TableFormat(1, 1, "<" + VF_DATE_DATE + "><D><D=" + Lres.get().getString("date") + ">");
  private static final TableFormat VFT_FLOAT = new TableFormat(1, 1, "<" + VF_FLOAT_FLOAT + "><F><D=" + Lres.get().getString("float") + ">");
  private static final TableFormat VFT_BOOLEAN = new TableFormat(1, 1, "<" + VF_BOOLEAN_BOOLEAN + "><B><D=" + Lres.get().getString("boolean") + ">");
  private static final TableFormat VFT_INT = new TableFormat(1, 1, "<" + VF_INT_INT + "><I><D=" + Lres.get().getString("int") + ">");
  private static final TableFormat VFT_STRING = new TableFormat(1, 1, "<" + VF_STRING_STRING + "><S><D=" + Lres.get().getString("string") + ">");
  private static final TableFormat VFT_READONLY = new TableFormat(1, 1, "<" + VF_READONLY_STRING + "><S><D=" + Lres.get().getString("string") + "><A="
      + Lres.get().getString("readonlyValue") + ">");
  private static final TableFormat VFT_NORMAL = new TableFormat(1, 1, "<" + VF_NORMAL_STRING + "><S><D=" + Lres.get().getString("string") + ">");
  
  /**
   * Format of the event's data; its string, integer and date fields are added in the static block.
   */
  private static final TableFormat EFT_EVENT = new TableFormat(1, 1);
  
  /**
   * Runs at class load after the field initialisers above, so VFT_TABLE and EFT_EVENT have their
   * fields before any driver is built.
   */
  static
  {
    VFT_TABLE.addField("<" + VF_TABLE_STRING + "><S><D=" + Lres.get().getString("string") + ">");
    VFT_TABLE.addField("<" + VF_TABLE_INT + "><I><D=" + Lres.get().getString("int") + ">");
    VFT_TABLE.addField("<" + VF_TABLE_DATE + "><D><D=" + Lres.get().getString("date") + ">");
    
    EFT_EVENT.addField("<" + EF_EVENT_STRING + "><S><D=" + Lres.get().getString("string") + ">");
    EFT_EVENT.addField("<" + EF_EVENT_INT + "><I><D=" + Lres.get().getString("int") + ">");
    EFT_EVENT.addField("<" + EF_EVENT_DATE + "><D><D=" + Lres.get().getString("date") + ">");
  }
  
  /**
   * The device settings by name, in the order they are reported; each wave is followed by its
   * settings variable.
   */
  private final Map<String, VirtualVariable> variables = new LinkedHashMap<String, VirtualVariable>();
  
  private final List<EventDefinition> events = new LinkedList<EventDefinition>();
  
  /**
   * Set by setupDeviceContext and passed to every variable read and write; null until then.
   */
  private DeviceContext deviceContext;
  
  /**
   * Volatile because connect, disconnect and isConnected may run on different threads; it is the
   * only connection state the driver keeps.
   */
  private volatile boolean connected;
  
  public VirtualDeviceDriver()
  {
    super(Lres.get().getString("virtualDevice"));
    
    String waves = ContextUtils.createGroup(GROUP_REMOTE, Lres.get().getString("waves"));
    String waveSettings = ContextUtils.createGroup(GROUP_REMOTE, Lres.get().getString("waveSettings"));
    
    addVariable(new Stored(new VariableDefinition(V_TABLE, VFT_TABLE, true, true, Lres.get().getString("table"), GROUP_REMOTE)));
    addVariable(new Stored(new VariableDefinition(V_DATE, VFT_DATE, true, true, Lres.get().getString("date"), GROUP_REMOTE)));
    addVariable(new Stored(new VariableDefinition(V_FLOAT, VFT_FLOAT, true, true, Lres.get().getString("float"), GROUP_REMOTE)));
    addVariable(new Stored(new VariableDefinition(V_BOOLEAN, VFT_BOOLEAN, true, true, Lres.get().getString("boolean"), GROUP_REMOTE)));
    addVariable(new Stored(new VariableDefinition(V_INT, VFT_INT, true, true, Lres.get().getString("int"), GROUP_REMOTE)));
    addVariable(new Stored(new VariableDefinition(V_STRING, VFT_STRING, true, true, Lres.get().getString("string"), GROUP_REMOTE)));
    // The only setting declared non-writable, which makes Stored.set drop every write to it.
    addVariable(new Stored(new VariableDefinition(V_READONLY, VFT_READONLY, true, false, Lres.get().getString("readonly"), GROUP_REMOTE)));
    addVariable(new Stored(new VariableDefinition(V_NORMAL, VFT_NORMAL, true, true, Lres.get().getString("normal"), GROUP_REMOTE)));
    
    // Waves and their settings go to the two subgroups of the remote group created above.
    addWave(new Sine(V_SINE, Lres.get().getString("sine"), waves, waveSettings));
    addWave(new Square(V_SQUARE, Lres.get().getString("square"), waves, waveSettings));
    addWave(new Triangle(V_TRIANGLE, Lres.get().getString("triangle"), waves, waveSettings));
    addWave(new Sawtooth(V_SAWTOOTH, Lres.get().getString("sawtooth"), waves, waveSettings));
    
    events.add(new EventDefinition(E_EVENT1, EFT_EVENT, Lres.get().getString("event1"), GROUP_REMOTE));
  }
  
  private void addVariable(VirtualVariable variable)
  {
    // A later variable with an existing name replaces the earlier one but keeps its position, as
    // LinkedHashMap does on re-insertion.
    variables.put(variable.getName(), variable);
  }
  
  /**
   * The settings variable of the wave is built once here: the wave builds a new definition on
   * each call.
   */
  private void addWave(VirtualVariable.Wave wave)
  {
    addVariable(wave);
    addVariable(new Stored(wave.getSettingsDefinition()));
  }
  
  private VirtualVariable getVirtualVariable(String name) throws DeviceException
  {
    VirtualVariable variable = variables.get(name);
    
    // Any name not registered in the constructor ends in a DeviceException carrying the
    // noSuchVariable message.
    if (variable == null)
      throw new DeviceException(MessageFormat.format(Lres.get().getString("noSuchVariable"), name));
    
    return variable;
  }
  
  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    // Only stored; the virtual device adds no settings of its own to the context.
    this.deviceContext = deviceContext;
  }
  
  /**
   * A virtual device has no account to configure.
   */
  @Override
  public void configureDeviceAccount(DeviceContext deviceContext) throws ContextException
  {
  }
  
  /**
   * A virtual device needs no connection properties.
   */
  @Override
  public TableFormat createConnectionPropertiesFormat()
  {
    return new TableFormat(1, 1);
  }
  
  @Override
  public String getShortId()
  {
    return SHORT_ID;
  }
  
  @Override
  public String getProtocol()
  {
    return null;
  }
  
  @Override
  public Context getGlobalConfigContext()
  {
    return null;
  }
  
  @Override
  public void accessSettingUpdated(String settingName)
  {
  }
  
  @Override
  public boolean isUsesConnections()
  {
    // Reports connection use although connect only sets a flag and cannot fail.
    return true;
  }
  
  @Override
  public boolean isConnected()
  {
    return connected;
  }
  
  @Override
  public void connect() throws DeviceException
  {
    // No check is made, so connecting succeeds even before setupDeviceContext, in which case the
    // log shows null.
    connected = true;
    Log.DEVICE.debug("Virtual device connected: " + deviceContext);
  }
  
  @Override
  public void disconnect() throws DeviceException
  {
    connected = false;
    Log.DEVICE.debug("Virtual device disconnected: " + deviceContext);
  }
  
  @Override
  public boolean shouldSynchronize(SynchronizationParameters parameters) throws ContextException
  {
    // Every synchronization request is accepted, and the start and finish hooks below do nothing.
    return true;
  }
  
  @Override
  public void startSynchronization() throws DeviceException
  {
  }
  
  @Override
  public void finishSynchronization() throws DeviceException
  {
  }
  
  @Override
  public boolean isUsesAssets()
  {
    return false;
  }
  
  @Override
  public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException
  {
    return Collections.emptyList();
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException
  {
    // Built fresh on each call from the map's current definitions, so callers may change the list
    // without affecting the driver.
    List<VariableDefinition> res = new LinkedList<VariableDefinition>();
    
    for (VirtualVariable variable : variables.values())
      res.add(variable.getDefinition());
    
    return res;
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException
  {
    return readVariableDefinitions();
  }
  
  @Override
  public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException
  {
    return new LinkedList<FunctionDefinition>();
  }
  
  @Override
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException
  {
    return readFunctionDefinitions();
  }
  
  @Override
  public List<EventDefinition> readEventDefinitions() throws ContextException, DeviceException
  {
    // A copy of the event list, so callers cannot add to or remove from the driver's own list.
    return new LinkedList<EventDefinition>(events);
  }
  
  @Override
  public List<EventDefinition> readEventDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException
  {
    return readEventDefinitions();
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException
  {
    // Routed by the definition's name only; the passed definition is handed on, and an unknown
    // name throws DeviceException.
    return getVirtualVariable(vd.getName()).get(deviceContext, vd);
  }
  
  @Override
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceSideValue) throws ContextException, DeviceException
  {
    // deviceSideValue is not used here, and the setting decides whether the write is kept.
    getVirtualVariable(vd.getName()).set(deviceContext, vd, value);
  }
  
  @Override
  public boolean isUseDeviceSideValuesCache()
  {
    return false;
  }
  
  /**
   * A virtual device keeps no modification times.
   */
  @Override
  public void updateVariableModificationTime(String name, Date time) throws ContextException, DeviceException
  {
  }
  
  /**
   * All settings are read together, none is left to be discovered.
   */
  @Override
  public VariableDefinition discoverVariable(String name, Object helper) throws ContextException, DeviceException
  {
    return null;
  }
  
  @Override
  public FunctionDefinition discoverFunction(String name, Object helper) throws ContextException, DeviceException
  {
    return null;
  }
  
  @Override
  public EventDefinition discoverEvent(String name, Object helper) throws ContextException, DeviceException
  {
    return null;
  }
  
  /**
   * A virtual device has no functions.
   */
  @Override
  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException
  {
    // Always throws, with the function's name in the noSuchFunction message;
    // readFunctionDefinitions declares no function.
    throw new DeviceException(MessageFormat.format(Lres.get().getString("noSuchFunction"), fd.getName()));
  }
  
  @Override
  public VariableStatus getCustomVariableStatus(String name) throws ContextException, DeviceException
  {
    return null;
  }
  
  /**
   * A virtual device has no address.
   */
  @Override
  public Set<String> getAddresses()
  {
    return Collections.emptySet();
  }
  
  @Override
  public String getPrimaryAddress()
  {
    return null;
  }
  
  @Override
  public String getStatus()
  {
    return null;
  }
  
  @Override
  public List<Expression> getStatusExpressions(CallerController caller)
  {
    return new LinkedList<Expression>();
  }
  
  /**
   * A setting that keeps the last value written to it, starting with the default value of its
   * format.
   */
  private static class Stored extends VirtualVariable
  {
    /**
     * The kept table; replaced whole on each accepted write.
     */
    private DataTable value;
    
    Stored(VariableDefinition definition)
    {
      super(definition);
      value = new DataTable(definition.getFormat(), true);
    }
    
    @Override
    public synchronized DataTable get(DeviceContext deviceContext, VariableDefinition definition)
    {
      // Hands out a clone rather than the kept table; synchronized with set, so a read sees the
      // latest accepted write.
      return value.clone();
    }
    
    @Override
    public synchronized void set(DeviceContext deviceContext, VariableDefinition vd, DataTable value)
    {
      // Checks the driver's own definition, not the vd passed in, so passing another definition
      // cannot make the read-only setting writable.
      if (getDefinition().isWritable())
        this.value = value.clone();
    }
  }
  
  /**
   * amplitude * sin(2 * PI * t / period).
   */
  private static class Sine extends VirtualVariable.Wave
  {
    Sine(String name, String description, String group, String settingsGroup)
    {
      super(name, description, group, settingsGroup);
    }
    
    @Override
    public float value(double t, float amplitude, float period)
    {
      // E.g. amplitude 10, period 4 and t = 1: sin(PI / 2) = 1, giving 10; at t = 2 the result is
      // almost 0, off only by rounding.
      return (float) (amplitude * Math.sin(2 * Math.PI * t / period));
    }
  }
  
  /**
   * amplitude during the first half of each period, -amplitude during the second.
   */
  private static class Square extends VirtualVariable.Wave
  {
    Square(String name, String description, String group, String settingsGroup)
    {
      super(name, description, group, settingsGroup);
    }
    
    @Override
    public float value(double t, float amplitude, float period)
    {
      // Phase 0.5 already counts as the second half: amplitude 5, period 2 and t = 3 give phase
      // 0.5 and so -5.
      return phase(t, period) < 0.5 ? amplitude : -amplitude;
    }
  }
  
  /**
   * Rises from 0 to amplitude in the first quarter of each period, falls to -amplitude by the
   * third quarter and rises back to 0.
   */
  private static class Triangle extends VirtualVariable.Wave
  {
    Triangle(String name, String description, String group, String settingsGroup)
    {
      super(name, description, group, settingsGroup);
    }
    
    @Override
    public float value(double t, float amplitude, float period)
    {
      double p = phase(t, period);
      // Straight pieces meeting at 1 for phase 0.25 and at -1 for phase 0.75; e.g. phase 0.1 gives
      // 0.4, 0.5 gives 0 and 0.9 gives 4 * 0.9 - 4 = -0.4, each then multiplied by amplitude.
      double v = p < 0.25 ? 4 * p : (p < 0.75 ? 2 - 4 * p : 4 * p - 4);
      return (float) (amplitude * v);
    }
  }
  
  /**
   * Rises from -amplitude to amplitude over each period, then drops back.
   */
  private static class Sawtooth extends VirtualVariable.Wave
  {
    Sawtooth(String name, String description, String group, String settingsGroup)
    {
      super(name, description, group, settingsGroup);
    }
    
    @Override
    public float value(double t, float amplitude, float period)
    {
      // Maps phase 0 to 1 onto -1 to 1: phase 0 gives -amplitude, 0.75 gives half the amplitude,
      // and the value jumps back at each period start.
      return (float) (amplitude * (2 * phase(t, period) - 1));
    }
  }
  
  /**
   * The part of the current period elapsed at time t, from 0 (included) to 1 (excluded).
   */
  private static double phase(double t, float period)
  {
    // Java's % keeps the sign of t / period, so a negative time gives a negative remainder that is
    // shifted up: t = -1 and period 4 give -0.25, returned as 0.75. A period of 0 gives a NaN
    // phase, which Square turns into -amplitude and Triangle and Sawtooth into NaN.
    double p = (t / period) % 1d;
    return p < 0 ? p + 1 : p;
  }
}

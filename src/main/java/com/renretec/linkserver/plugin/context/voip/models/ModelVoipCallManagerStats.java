/*
 * Adds call manager statistics to devices. build walks the user's devices container and calls
 * apply on each device child. apply attaches three variable definitions whose getters compute
 * their values on every read, and countStates is the single computation behind all three. Each
 * percentage getter runs countStates again and picks its own state's row, so every read re-reads
 * the whole phones table.
 */
package com.renretec.linkserver.plugin.context.voip.models;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.voip.Lres;
import com.renretec.linkserver.plugin.context.voip.VoipContextPlugin;
import com.renretec.linkserver.plugin.context.voip.VoipHelper;
import com.renretec.linkserver.plugin.context.voip.builders.VoipDefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.voip.queries.Queries;

import java.util.Map;

/**
 * The call manager statistics model: gives each of a user's call managers (devices reading the phones table
 * ccmeEphoneActTable) read-only variables computed from their phones: the number and percentage of phones in each
 * registration state, and the percentages of unregistered and of deceased phones. Building it for a user applies
 * it to the user's call managers.
 */
public class ModelVoipCallManagerStats extends VoipDefaultResourceBuilder
{
  /**
   * A device counts as a call manager only when it defines a variable with this name; apply checks
   * for it and countStates reads it.
   */
  public static final String PHONES_TABLE = "ccmeEphoneActTable";
  /**
   * Field of each phone record that holds its registration state, compared against the keys of
   * VoipHelper.getPhonesStatsValues().
   */
  public static final String FIELD_REG_STATE = "ccmeEphoneRegState";
  
  private static final TableFormat VFT_PERCENT = new TableFormat(1, 1);
  
  static
  {
    VFT_PERCENT.addField(FieldFormat.create("percent", 'I', Lres.get().getString("statePercent")));
  }
  
  private final Group group;
  
  public ModelVoipCallManagerStats(Group group)
  {
    super(ContextUtils.devicesContextPath("%"), VoipContextPlugin.MODEL_CALL_MANAGER_STATISTICS, Lres.get().getString("model"), Lres.get().getString("modelCallManagerStats"));
    this.group = group;
  }
  
  public Group getGroup()
  {
    return group;
  }
  
  @Override
  public void build(String username) throws ContextException
  {
    CallerController caller = Server.getCallerController();
    Context devices = Server.getContextManager().get(getContainerPath(username), caller);
    if (devices == null)
    {
      throw new ContextException(Lres.get().getString("errNoDevices") + getContainerPath(username));
    }
    
    int applied = 0;
    // Only DeviceContext children are considered. apply returns false for devices already carrying
    // the model, so running build again counts only newly applied devices.
    for (Object child : devices.getChildren(caller))
    {
      if (child instanceof DeviceContext && apply((Context) child))
      {
        applied++;
      }
    }
    VoipContextPlugin.LOGGER.debug("Call manager statistics model applied to " + applied + " devices of " + username);
  }
  
  /**
   * Adds the model's variables to a call manager that lacks them. Returns whether it did.
   */
  public static boolean apply(Context device)
  {
    // The check makes apply idempotent: a second call on the same device finds the statistics
    // variable and returns early, so the three definitions are added once per device.
    if (device.getVariableDefinition(PHONES_TABLE) == null || device.getVariableDefinition(VoipContextPlugin.VD_CALL_MANAGER_STATISTICS_PHONES) != null)
    {
      return false;
    }
    
    VariableDefinition vd = new VariableDefinition(VoipContextPlugin.VD_CALL_MANAGER_STATISTICS_PHONES, Queries.createCallManagerStatsFormat(), true, false,
        Lres.get().getString("callManagerStats"), VoipContextPlugin.CTX_VOIP);
    vd.setGetter(new VariableGetter()
    {
      @Override
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
      {
        return countStates(con, caller);
      }
    });
    device.addVariableDefinition(vd);
    
    device.addVariableDefinition(percentDefinition(VoipContextPlugin.VD_CALL_MANAGER_UNREGISTERED_PHONES_PERCENT, Lres.get().getString("phonesUnregisteredPercent"),
        VoipHelper.PHONE_REG_STATE_UNREGISTERED));
    device.addVariableDefinition(percentDefinition(VoipContextPlugin.VD_CALL_MANAGER_DECEASED_PHONES_PERCENT, Lres.get().getString("phonesDeceasedPercent"),
        VoipHelper.PHONE_REG_STATE_DECEASED));
    return true;
  }
  
  /**
   * Builds a percentage variable for one registration state. Its getter runs countStates and
   * returns the percent of the row whose state equals the given one, or 0 when no row matches.
   */
  private static VariableDefinition percentDefinition(String name, String description, final int state)
  {
    VariableDefinition vd = new VariableDefinition(name, VFT_PERCENT, true, false, description, VoipContextPlugin.CTX_VOIP);
    vd.setGetter(new VariableGetter()
    {
      @Override
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
      {
        for (DataRecord rec : countStates(con, caller))
        {
          if (Integer.valueOf(state).equals(rec.getInt(Queries.CALL_MANAGER_STATE)))
          {
            return new DataTable(VFT_PERCENT, new Object[] { rec.getInt(Queries.CALL_MANAGER_STATE_PERCENT) });
          }
        }
        return new DataTable(VFT_PERCENT, new Object[] { 0 });
      }
    });
    return vd;
  }
  
  /**
   * One row a registration state: its phones and their whole percentage of all phones.
   */
  public static DataTable countStates(Context device, CallerController caller) throws ContextException
  {
    // Each phone raises total once, and raises a count only when its state is a Number equal to
    // one of the keys. Phones with no state field or an unknown state still count in total, so the
    // percentages can add up to less than 100.
    DataTable phones = device.getVariable(PHONES_TABLE, caller);
    Map<Object, String> states = VoipHelper.getPhonesStatsValues();
    // counts[i] belongs to the i-th key in the map's iteration order; both loops below walk the
    // same keySet, so the indices line up.
    int[] counts = new int[states.size()];
    int total = 0;
    
    for (DataRecord phone : phones)
    {
      Object value = phone.hasField(FIELD_REG_STATE) ? phone.getValue(FIELD_REG_STATE) : null;
      int i = 0;
      for (Object state : states.keySet())
      {
        // The key is cast to Integer, so the map's keys are expected to be Integers; instanceof
        // also skips a null value.
        if (value instanceof Number && ((Number) value).intValue() == (Integer) state)
        {
          counts[i]++;
        }
        i++;
      }
      total++;
    }
    
    DataTable res = new DataTable(Queries.createCallManagerStatsFormat());
    int i = 0;
    for (Object state : states.keySet())
    {
      // Integer division truncates the percent: 2 of 7 phones gives 2 * 100 / 7 = 28. With no
      // phones total is 0, so every percent is 0 and no division by zero occurs. The values are
      // given in the order state, count, percent.
      res.addRecord(state, counts[i], total > 0 ? counts[i] * 100 / total : 0);
      i++;
    }
    return res;
  }
}

/*
 * Serves a user's IP SLA tests through the "tests" variable and the "deviceTests" function, which
 * setupMyself registers. Both return tables in IpSlaHelper.TESTS_FORMAT. getVtests walks every
 * device of the owner, while callFdeviceTests reads a single device given by path. Both fill a
 * fresh table with IpSlaHelper.readTests, using a new IpSlaCachingProxy built for the caller. That
 * proxy lives only for one read or call, so nothing it holds is shared between requests.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.Cres;
import com.renretec.linkserver.context.BaseServerContext;

import java.text.MessageFormat;

/**
 * The IP SLA tests of a user ("users.&lt;owner&gt;.ipsla"): the "tests" variable lists the tests configured on
 * every device of the owner (rows of their rttMonCtrlAdminTable, with target and latest result), and the
 * "deviceTests" function lists those of one device.
 */
public class IpSlaTestsContext extends BaseServerContext
{
  public static final String V_TESTS = "tests";
  public static final String F_DEVICE_TESTS = "deviceTests";
  
  /**
   * Input of deviceTests: a string field "device", which callFdeviceTests reads as the device's
   * context path.
   */
  private static final TableFormat FIFT_DEVICE_TESTS = new TableFormat(1, 1, "<device><S><D=" + Cres.get().getString("device") + ">");
  
  public IpSlaTestsContext()
  {
    super(IpSlaContextPlugin.CTX_IPSLA, ServerPermissionChecker.getObserverPermissions());
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Lres.get().getString("ipsla"));
    
    VariableDefinition vd = new VariableDefinition(V_TESTS, IpSlaHelper.TESTS_FORMAT, true, false, Lres.get().getString("tests"), "default");
    addVariableDefinition(vd);
    
    FunctionDefinition fd = new FunctionDefinition(F_DEVICE_TESTS, FIFT_DEVICE_TESTS, IpSlaHelper.TESTS_FORMAT, Lres.get().getString("deviceTests"), "default");
    // The function gets the same observer permissions as the context itself.
    fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
    addFunctionDefinition(fd);
  }
  
  public String getOwnerName()
  {
    // The parent's name is the owner, and it selects whose devices getVtests scans.
    return getParent().getName();
  }
  
  public DataTable getVtests(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable res = new DataTable(IpSlaHelper.TESTS_FORMAT);
    // One proxy serves every device in this pass, so whatever it caches is reused across the
    // owner's devices.
    IpSlaCachingProxy proxy = new IpSlaCachingProxy(caller);
    Context devices = getContextManager().get(ContextUtils.devicesContextPath(getOwnerName()), caller);
    // If the owner's devices context is not found, the result is an empty table rather than an
    // error.
    if (devices == null)
    {
      return res;
    }
    for (Object child : devices.getChildren(caller))
    {
      // Children that are not devices are skipped; readTests appends each device's rows to res.
      if (child instanceof DeviceContext)
      {
        IpSlaHelper.readTests((DeviceContext) child, proxy, res);
      }
    }
    return res;
  }
  
  public DataTable callFdeviceTests(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String path = parameters.rec().getString("device");
    // A null path skips the lookup and leaves device null.
    Context device = path != null ? getContextManager().get(path, caller) : null;
    // This one check rejects a null path, an unknown path and a context that is not a device
    // alike.
    if (!(device instanceof DeviceContext))
    {
      throw new ContextException(MessageFormat.format(Lres.get().getString("errNotDevice"), path));
    }
    DataTable res = new DataTable(IpSlaHelper.TESTS_FORMAT);
    IpSlaHelper.readTests((DeviceContext) device, new IpSlaCachingProxy(caller), res);
    return res;
  }
}

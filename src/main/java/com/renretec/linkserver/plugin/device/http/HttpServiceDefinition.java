/*
 * Defines the HTTP monitoring service of an IP host: its settings formats, the input of its
 * request function, its settings variable, its result variable with its default polling, and how
 * discovery probes for it. The short settings format holds the connection fields and doubles as
 * the discovery settings format. The full settings format is a one-record clone of it with an
 * enabled flag and a timeout added. Per-device services are created as HttpService, and discovery
 * instances as HttpDiscoverableService, built from the options of the discovery settings table.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;

import java.util.Collections;
import java.util.Map;

/**
 * HTTP service: requests a page of the device's web server and reports the answer. Its settings
 * ("httpSettings") hold the protocol, port, path, request method and body, user agent, extra
 * headers, credentials and an optional client key store.
 */
public class HttpServiceDefinition extends AbstractServiceDefinition
{
  public static final String SERVICE_ID = "http";
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("httpServer");
  
  public static final String V_SETTINGS = "httpSettings";
  public static final String V_RESULT = "http";
  
  public static final String VF_PROTOCOL = "protocol";
  public static final String VF_URL = "url";
  public static final String VF_REQUEST_METHOD = "requestMethod";
  public static final String VF_POST_DATA = "postData";
  public static final String VF_AGENT = "agent";
  public static final String VF_ADDITIONAL_HEADERS = "additionalHeaders";
  public static final String VF_ENABLE_AUTHENTICATION = "enableAuthentication";
  
  /**
   * This port is used when the settings give none.
   */
  private static final int DEFAULT_PORT = 80;
  
  /**
   * Format of the additionalHeaders field: one row per header, each a name and a value, with no
   * record limits set here.
   */
  public static final TableFormat VFT_HEADERS = new TableFormat();
  
  /**
   * Connection settings tried by discovery (one record a set).
   */
  public static final TableFormat VFT_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
  
  /**
   * Assigned only in the static block, as a modified clone of the short format.
   */
  public static final TableFormat VFT_SETTINGS;
  
  static
  {
    // VFT_HEADERS must get its fields before the additionalHeaders field below, because that field
    // uses a table of this format as its default value.
    VFT_HEADERS.addField(FieldFormat.create("<headerName><S><D=" + Lres.get().getString("httpHeaderName") + ">"));
    VFT_HEADERS.addField(FieldFormat.create("<headerValue><S><D=" + Lres.get().getString("httpHeaderValue") + ">"));
    
    // The protocol is chosen from http and https, with http as the default.
    VFT_SETTINGS_SHORT.addField(FieldFormat.create("<" + VF_PROTOCOL + "><S><A=http><D=" + Lres.get().getString("httpProtocol") + ">").addSelectionValue("http", "HTTP")
        .addSelectionValue("https", "HTTPS"));
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.port(CommonFieldFormat.VF_SETTINGS_PORT, Cres.get().getString("port"), DEFAULT_PORT));
    VFT_SETTINGS_SHORT.addField(FieldFormat.create("<" + VF_URL + "><S><A=/><D=" + Lres.get().getString("httpPath") + ">"));
    VFT_SETTINGS_SHORT.addField(FieldFormat.create("<" + VF_REQUEST_METHOD + "><S><A=GET><D=" + Lres.get().getString("httpRequestMethod") + ">").addSelectionValue("GET",
        "GET").addSelectionValue("POST", "POST"));
    VFT_SETTINGS_SHORT.addField(FieldFormat.create("<" + VF_POST_DATA + "><S><A=><D=" + Lres.get().getString("httpPostData") + ">"));
    // Authentication is off by default. The bindings below enable the user name and password
    // fields only while it is switched on.
    VFT_SETTINGS_SHORT.addField(FieldFormat.create("<" + VF_ENABLE_AUTHENTICATION + "><B><A=0><D=" + Lres.get().getString("httpEnableAuthentication") + ">"));
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.userName(CommonFieldFormat.VF_SETTINGS_USER_NAME, Cres.get().getString("username")));
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.password(CommonFieldFormat.VF_SETTINGS_PASSWORD, Cres.get().getString("password")));
    VFT_SETTINGS_SHORT.addField(FieldFormat.create("<" + VF_AGENT + "><S><F=N><D=" + Lres.get().getString("httpAgent") + ">"));
    VFT_SETTINGS_SHORT.addField(FieldFormat.create("<" + VF_ADDITIONAL_HEADERS + "><T><D=" + Lres.get().getString("httpAdditionalHeaders") + ">").setDefault(
        new DataTable(VFT_HEADERS)));
    // Binary data field for the client key store file, nullable. KeyStoreParameters.createFrom
    // reads it together with the password field.
    VFT_SETTINGS_SHORT.addField(FieldFormat.create("<" + KeyStoreParameters.VF_KEY_STORE + "><A><F=N><D=" + Lres.get().getString("httpKeyStore") + ">"));
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.password(KeyStoreParameters.VF_KEY_STORE_PASSWORD, Lres.get().getString("httpKeyStorePassword")));
    VFT_SETTINGS_SHORT.addBinding(CommonFieldFormat.VF_SETTINGS_USER_NAME + "#enabled", "{" + VF_ENABLE_AUTHENTICATION + "}");
    VFT_SETTINGS_SHORT.addBinding(CommonFieldFormat.VF_SETTINGS_PASSWORD + "#enabled", "{" + VF_ENABLE_AUTHENTICATION + "}");
    // The post data field can be edited only when the request method is POST.
    VFT_SETTINGS_SHORT.addBinding(VF_POST_DATA + "#enabled", "{" + VF_REQUEST_METHOD + "} == 'POST'");
    
    // The clone is taken after every short field and binding is added, so the full format contains
    // them all. The changes that follow apply to the full format only.
    VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
    // With the minimum of 1 set by the short format's constructor, the full settings hold exactly
    // one record.
    VFT_SETTINGS.setMaxRecords(1);
    // The enabled flag is inserted at position 0 so it shows first. It defaults to false, so the
    // service stays off until someone switches it on.
    VFT_SETTINGS.addField(CommonFieldFormat.enabled(CommonFieldFormat.VF_SETTINGS_ENABLED, Cres.get().getString("enabled"), false), 0);
    // The timeout is appended after all the other fields. It has a default and a minimum in
    // milliseconds.
    VFT_SETTINGS.addField(CommonFieldFormat.timeout(CommonFieldFormat.VF_SETTINGS_TIMEOUT, Cres.get().getString("timeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT,
        CommonFieldFormat.MIN_TIMEOUT_MILLIS));
  }
  
  public HttpServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }
  
  /**
   * Input of the function executing one request: the request's own path, method, body and
   * headers, the rest coming from the device's settings.
   */
  public static TableFormat getHTTPExecuteRequestInputTable()
  {
    // Builds a one-record input format from four fields of the short format. Protocol, port,
    // credentials and key store are not in it.
    TableFormat format = new TableFormat(1, 1);
    // The fields are cloned rather than added directly, so this format does not hold the same
    // field objects as the settings format.
    format.addField(VFT_SETTINGS_SHORT.getField(VF_URL).clone());
    format.addField(VFT_SETTINGS_SHORT.getField(VF_REQUEST_METHOD).clone());
    format.addField(VFT_SETTINGS_SHORT.getField(VF_POST_DATA).clone());
    format.addField(VFT_SETTINGS_SHORT.getField(VF_ADDITIONAL_HEADERS).clone());
    return format;
  }
  
  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    // The settings variable belongs to the "access" group, whose updates reach the services
    // through IpHostDeviceDriver.accessSettingUpdated.
    VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString(V_SETTINGS), "access");
    vd.setHelpId("ls_drivers_http_settings");
    // Only holders of manager permissions may change the settings.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }
  
  @Override
  public String getSettingsVariableName()
  {
    return V_SETTINGS;
  }
  
  @Override
  public String getResultVariableName()
  {
    return V_RESULT;
  }
  
  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // By default the result variable "http" is synchronized every 60000 ms, that is once a minute.
    return Collections.singletonMap(V_RESULT, new SettingSynchronizationOptions(null, Long.valueOf(60000), 0));
  }
  
  @Override
  public Service createService(DeviceContext deviceContext)
  {
    return new HttpService(deviceContext, this, false);
  }
  
  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider)
  {
    // Discovery checks wait the common default service timeout and make one try each.
    return new DiscoverableIpServiceDefinition(discoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySettingsTable(discoveryProvider),
        CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, 1)
    {
      @Override
      public DiscoverableService createServiceInstance()
      {
        // Each discovery instance is built from the connection options of this definition's
        // discovery settings table.
        return new HttpDiscoverableService(getConnectionOptions());
      }
    };
  }
  
  @Override
  public DataTable createDefaultDiscoverySettingsTable()
  {
    // The default discovery settings are a single record filled with the short format's default
    // values.
    return new DataTable(VFT_SETTINGS_SHORT, 1);
  }
  
  @Override
  public String getDefaultDiscoverySettingsVariableName()
  {
    return "httpDiscoverySettings";
  }
  
  @Override
  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return VFT_SETTINGS_SHORT;
  }
  
  @Override
  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString(V_SETTINGS);
  }
}

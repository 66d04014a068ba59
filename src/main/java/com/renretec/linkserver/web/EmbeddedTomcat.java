/*
 * Starts, stops and restarts an embedded Tomcat server according to the link server's
 * configuration. start builds the localhost host with its configured aliases, always adds an HTTPS
 * connector and optionally an HTTP one, and initializes the registered additional applications. It
 * then deploys the web service, the web desktop and the built-in applications, deploys the
 * additional applications, and launches Tomcat. The tomcat, connector and context fields set
 * during start are what stop, registerWebApplication, unregisterWebApplication and getHost rely
 * on, so those calls need a prior start with the web server enabled.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.web.WebDesktop;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;

public class EmbeddedTomcat {
  private Tomcat tomcat;
  private String home;
  private Connector sslConnector;
  private Connector normalConnector;
  private Context axisContext;
  private Context webDesktopContext;
  /**
   * The same authenticator instance is added as a web desktop session listener on start and
   * removed on stop.
   */
  private final WebDesktopAuthenticator authenticator = new WebDesktopAuthenticator();

  /**
   * Resolves the web desktop sources next to the working directory: for example, working directory
   * /a/server gives /a/web-desktop/Tomcat/webapps/web-desktop/.
   */
  public static String getDebugWebDesktopDocBase() {
    String dir = System.getProperty("user.dir");
    return new File(dir).getParent() + "/web-desktop/Tomcat/webapps/web-desktop/";
  }

  /**
   * Each application added here is inited before and deployed after the built-in applications
   * during start, and is stopped and dropped during stop.
   */
  private final List<WebApplication> additionalApplications = new LinkedList<WebApplication>();

  public void start(String home) throws AggreGateException {
    try {
      // With the web server disabled, nothing is created and home is not recorded, so tomcat stays
      // null; stop and registerWebApplication check the same flag and return early.
      if (!Server.getConfig().isWebServerEnabled()) {
        return;
      }

      this.home = home;

      Log.WEB.info("Starting web server in " + home);

      Log.WEB.debug("Setting catalina.home to " + home);

      Server.setStartupStatus(Lsres.get().getString("srvStStartingWebServer"));

      tomcat = new Tomcat();
      // catalina.home is set as a JVM-wide system property, visible to anything else in the
      // process that reads it.
      System.setProperty("catalina.home", home);

      Log.WEB.debug("Creating web server engine");

      Log.WEB.debug("Setting default host for webserver engine to localhost, location: " + home);

      tomcat.setHostname("localhost");
      tomcat.getHost().setAppBase(home);
      tomcat.getHost().setCreateDirs(true);

      String serverIp = Server.getConfig().getServerIp();
      String serverHost = Server.getConfig().getServerHostName();

      // An empty host name means none is configured, and no alias is added for it.
      if (serverHost.length() > 0) {
        tomcat.getHost().addAlias(serverHost);
      }

      // Aliases come as a comma-separated list and each token is trimmed, so "a, b" adds a and b.
      StringTokenizer st = new StringTokenizer(Server.getConfig().getWebAppsAliases(), ",");

      while (st.hasMoreElements()) {
        String alias = st.nextToken().trim();

        Log.WEB.info("Adding web applications alias: " + alias);

        tomcat.getHost().addAlias(alias);
      }

      Log.WEB.debug("Creating HTTPS connector for the web server, listening port " + Server.getConfig().getWebAppsSslPort());

      // The bind address is the configured IP if set, else the host name, else null. For example,
      // an empty IP with a configured host name binds the HTTPS connector to that name's resolved
      // address, while null leaves its address property unset.
      String address = serverIp.length() > 0 ? serverIp : serverHost.length() > 0 ? serverHost : null;

      createSslConnector(address);

      tomcat.getService().addConnector(sslConnector);
      // Besides being added to the service, the HTTPS connector is registered as the connector
      // this Tomcat instance returns from getConnector.
      tomcat.setConnector(sslConnector);

      if (Server.getConfig().isWebNonSecureAccessEnabled()) {
        createHttpConnector(serverIp, address);

        tomcat.getService().addConnector(normalConnector);
      }

      // Additional applications are inited here, before the built-in contexts are registered, and
      // deployed only after them below.
      for (WebApplication app : additionalApplications) {
        app.init();
      }

      if (Server.getConfig().isWebServiceEnabled()) {
        startWebService();
      }

      if (Server.getConfig().isWebDesktopEnabled()) {
        startWebDesktop();
      }

      // These four built-in applications use the alternate deployment descriptor; /jar is served
      // from the runtime home directory, while the rest live under the web server home.
      registerWebApplication("/jar", Server.getRuntimeConfig().getHomeDirectory() + "jar/", true);

      registerWebApplication("/client", home + "client/", true);
      registerWebApplication("/client-webstart", home + "client-webstart/", true);
      registerWebApplication("/", home + "root/", true);

      for (WebApplication app : additionalApplications) {
        app.deploy();
      }

      Log.WEB.debug("Launching tomcat server");

      // Nothing is served until this call; any failure in the steps above is wrapped in
      // AggreGateException, and Tomcat is not started.
      tomcat.start();
    } catch (Exception ex) {
      throw new AggreGateException(ex);
    }
  }

  private void createHttpConnector(String serverIp, String address) throws AggreGateException {
    Log.WEB.debug("Creating HTTP connector for the web server, listening port " + Server.getConfig().getWebAppsNonSslPort());

    try {
      normalConnector = new Connector();

      // Unlike the HTTPS connector, this one gets an address property only when a server IP is
      // configured; with just a host name, no address is set.
      if (serverIp.length() > 0) {
        normalConnector.setProperty("address", InetAddress.getByName(address).getHostAddress());
      }

      normalConnector.setPort(Server.getConfig().getWebAppsNonSslPort());
    } catch (UnknownHostException ex) {
      throw new AggreGateException(Cres.get().getString("unknownHost") + address, ex);
    }
  }

  private void createSslConnector(String address) throws AggreGateException {
    try {
      sslConnector = new Connector();
      sslConnector.setScheme("https");
      sslConnector.setSecure(true);
      sslConnector.setProperty("SSLEnabled", "true");

      // A null address leaves the property unset; otherwise the name is resolved here, and a
      // failed lookup becomes an AggreGateException naming the address.
      if (address != null) {
        sslConnector.setProperty("address", InetAddress.getByName(address).getHostAddress());
      }

      sslConnector.setPort(Server.getConfig().getWebAppsSslPort());
    } catch (UnknownHostException ex) {
      throw new AggreGateException(Cres.get().getString("unknownHost") + address, ex);
    }

    // The keystore is read from the file .keystore in the runtime home directory.
    String keyfile = Server.getRuntimeConfig().getHomeDirectory() + ".keystore";

    Log.WEB.debug("Setting webserver keystore file to " + keyfile);

    sslConnector.setScheme("https");
    sslConnector.setProperty("keystoreFile", keyfile);
    sslConnector.setProperty("keystorePass", "KEYSTORE_PASSWORD");
    sslConnector.setProperty("sslProtocol", "TLS");
  }

  private void startWebService() throws AggreGateException, MalformedURLException {
    axisContext = registerWebApplication("/ws", home + "web-service.war");
  }
  
  private void startWebDesktop() throws AggreGateException, MalformedURLException {
    // Setting the system property web.desktop.debug to 1 serves the web desktop from the debug
    // source tree instead of the bundled WAR.
    String debug = System.getProperty("web.desktop.debug");
    if(Integer.toString(1).equals(debug)) {
      String debugDocbase = getDebugWebDesktopDocBase();
      webDesktopContext = registerWebApplication("/wd", debugDocbase);
    } else {
      webDesktopContext = registerWebApplication("/wd", home + "web-desktop.war");
    }
    WebDesktop.getWebDesktop().addSessionListener(authenticator);
  }

  private void stopWebDesktop() throws IOException {
    // Does nothing when the web desktop was never deployed; otherwise it removes the context and
    // the session listener before stopping the desktop.
    if (webDesktopContext != null) {
      tomcat.getHost().removeChild(webDesktopContext);
      WebDesktop.getWebDesktop().removeSessionListener(authenticator);
      Desktop.stop();
    }
  }

  private void stopWebServices() throws IOException {
    if (axisContext != null) {
      tomcat.getHost().removeChild(axisContext);
    }
  }

  public void stop() throws AggreGateException {
    try {
      if (!Server.getConfig().isWebServerEnabled()) {
        return;
      }

      Log.WEB.info("Stopping web server");

      for (WebApplication app : additionalApplications) {
        app.stop();
      }

      // Additional applications are stopped and then forgotten, so a later start, including one
      // from restart, inits and deploys none of them unless they are added again.
      additionalApplications.clear();

      stopWebServices();
      stopWebDesktop();
      
      // Connectors are stopped and removed from the service before Tomcat itself is stopped.
      if (tomcat != null) {
        if (sslConnector != null) {
          sslConnector.stop();
          tomcat.getService().removeConnector(sslConnector);
        }

        if (normalConnector != null) {
          normalConnector.stop();
          tomcat.getService().removeConnector(normalConnector);
        }
      }
          
      // The lifecycle checks skip stop for a server that is already stopped, and skip both calls
      // for one that is already destroyed.
      if (tomcat != null && tomcat.getServer() != null && tomcat.getServer().getState() != LifecycleState.DESTROYED) {
        if (tomcat.getServer().getState() != LifecycleState.STOPPED) {
          tomcat.stop();
        }
        tomcat.destroy();
      }
    } catch (Exception ex) {
      throw new AggreGateException(ex);
    }
  }

  public Context registerWebApplication(String contextPath, String localPath) throws AggreGateException {
    return registerWebApplication(contextPath, localPath, false);
  }

  /**
   * Adds a webapp at contextPath served from localPath, returning null when the web server is
   * disabled. Every failure, including a context path that already exists, is rethrown as an
   * AggreGateException prefixed with the cannot-deploy message. The resulting contexts are not
   * reloadable, and WARs are unpacked.
   */
  public Context registerWebApplication(String contextPath, String localPath, boolean substituteWebXml) throws AggreGateException {
    try {
      if (!Server.getConfig().isWebServerEnabled()) {
        return null;
      }

      Log.WEB.info("Adding web application: " + localPath);

      Server.setStartupSubStatus(contextPath);

      if (tomcat.getHost().findChild(contextPath) != null) {
        throw new AggreGateException(Lsres.get().getString("webAppAlreadyExist") + contextPath);
      }

      StandardContext context = (StandardContext) tomcat.addWebapp(contextPath, localPath);

      if (substituteWebXml) {
        // The context reads its deployment descriptor from admin/conf/web.xml instead of its own
        // WEB-INF/web.xml.
        context.setAltDDName("admin/conf/web.xml");
      }

      context.setReloadable(false);
      context.setUnpackWAR(true);

      return context;
    } catch (Exception ex) {
      throw new AggreGateException(Lsres.get().getString("webCantDeployWebapp") + ex.getMessage(), ex);
    }
  }

  public void addAdditionalWebApplication(WebApplication application) {
    additionalApplications.add(application);
  }

  public void unregisterWebApplication(Context applicationContext) {
    // Does nothing when the web server is disabled; otherwise the given context is removed from
    // the host.
    if (!Server.getConfig().isWebServerEnabled()) {
      return;
    }

    tomcat.getHost().removeChild(applicationContext);
  }

  public void restart() throws AggreGateException {
    stop();
    // Reuses the home directory recorded by the last start.
    start(home);

    Log.WEB.info("Web server restarted");
  }

  public String getHome() {
    return home;
  }

  public Host getHost() {
    // Needs a prior start with the web server enabled, since tomcat is created only there.
    return tomcat.getHost();
  }

  public List<WebApplication> getAdditionalApplications() {
    // Returns the live list rather than a copy, so changes made through it affect what start and
    // stop process.
    return additionalApplications;
  }
}

/*
 * Runs an embedded Tomcat server rooted at a home directory, serving the web desktop WAR over an
 * HTTPS and a plain HTTP connector. start() builds the container tree in order (engine, default
 * host, connectors, web application) and only then starts the server. stop() takes it apart in
 * reverse and stops it, and restart() chains the two with the stored home. registerWAR can add
 * further applications to the same host once start has created it.
 */
package com.renretec.web.integration;

import com.renretec.aggregate.common.Log;
import com.renretec.web.DefaultExceptionHandler;
import com.renretec.web.SessionContext;
import com.renretec.web.SessionEvent;
import com.renretec.web.SessionListener;
import com.renretec.web.WebDesktop;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Embedded;

/**
 * Tomcat container class. 
 *
 */
public class Tomcat {

  public static final String WEB_APP_DEFAULT_HOST = "localhost";
  public static final String WEBAPPS_SUBDIR = "webapps";

  /**
   * Ports for the HTTPS and plain HTTP connectors created in start().
   */
  public static final int SSL_PORT = 8001;
  public static final int NON_SSL_PORT = 80;

  /**
   * The keystore is looked up in the home directory passed to start().
   */
  public static final String KEYSTORE_FILENAME = ".keystore";
  public static final String KEYSTORE_PASSWORD = "<KEYSTORE_PASSWORD>";
  public static final String SSL_PROTOCOL = "TLS";
  public static final String URL_SCHEME = "https";


  public static final String MAIN_WEBAPP_FILENAME = "web-desktop.war";
  public static final String WEB_DESKTOP_PATH = "/wd";
  
  public static final String WORK_DIR = "work";

  public static String LOGGING_CONFIG_FILENAME = "logging.xml";
  public static int LOGGING_CONFIG_CHECK_INTERVAL = 10000;

  private Embedded embedded;
  private String home;
  private Host host;
  private Engine engine;
  private Connector connector;
  private Context webContext;

  /**
   * Start tomcat instance and create all required containers
   * @param home - working directory that is used for tomcat to locate
   *  webapps catalog
   * @throws LifecycleException
   * @throws MalformedURLException
   */
  public void start(String home) throws LifecycleException, MalformedURLException {
    // Installed as the JVM-wide default handler, so it applies to every thread without its own
    // handler, not just Tomcat's.
    Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());

    this.home = home;

    Log.TEST.info("Starting web server in " + home);

    embedded = new Embedded();
    Log.TEST.debug("Setting catalina.home to " + home);
    embedded.setCatalinaHome(home);

    Log.TEST.debug("Creating web server engine");
    engine = embedded.createEngine();
    engine.setName("engine");
    // Embedded.addEngine does not tell the engine its service, which its contexts need
    engine.setService(embedded);
    embedded.addEngine(engine);

    Log.TEST.debug("Setting default host for webserver engine to " + Tomcat.WEB_APP_DEFAULT_HOST + ", location: " + WEBAPPS_SUBDIR);
    // Host named localhost with webapps as its application base; it becomes the engine's default
    // host below.
    host = embedded.createHost(WEB_APP_DEFAULT_HOST, WEBAPPS_SUBDIR);
    engine.addChild(host);

    engine.setDefaultHost(host.getName());

    Log.TEST.debug("Creating HTTPS connector for the web server, listening port " + SSL_PORT);
    // A null address makes the connector listen on all local interfaces; true marks it secure.
    connector = embedded.createConnector((InetAddress) null, SSL_PORT, true);

    String keyfile = new File(home, KEYSTORE_FILENAME).getAbsolutePath();

    Log.TEST.debug("Setting webserver keystore file to " + keyfile);

    connector.setScheme(URL_SCHEME);
    // The keystore path is absolute, so it does not depend on the process's working directory.
    connector.setProperty("keystoreFile", keyfile);
    connector.setProperty("keystorePass", KEYSTORE_PASSWORD);
    connector.setProperty("sslProtocol", SSL_PROTOCOL);

    embedded.addConnector(connector);

    Log.TEST.debug("Creating HTTP connector for the web server, listening port " + NON_SSL_PORT);
    // The connector field is overwritten here, so afterwards it refers to the plain HTTP
    // connector.
    connector = embedded.createConnector((InetAddress) null, NON_SSL_PORT, false);
    embedded.addConnector(connector);

    Log.TEST.debug("Launching tomcat server");
    // The web application is added before embedded.start(), so it starts together with the host.
    startWebApp();
    embedded.start();
  }

  private void startWebApp() throws MalformedURLException, LifecycleException {
    webContext = registerWAR(WEB_DESKTOP_PATH, MAIN_WEBAPP_FILENAME);
  }

  private void stopWebApp() throws IOException {
    // Guards against calling stop() before any web application was registered.
    if (webContext != null) {
      host.removeChild(webContext);
    }
  }

  /**
   * Stop or shutdown Tomcat instance
   * @throws LifecycleException
   * @throws IOException
   */
  public void stop() throws LifecycleException, IOException {
    Log.TEST.info("Stopping web server");
    stopWebApp();
    // Each null check lets stop() run after a failed or missing start, and nulling embedded below
    // makes a second call skip the server stop.
    if (embedded != null) {
      embedded.removeConnector(connector);
    }
    if (engine != null) {
      engine.removeChild(host);
    }
    if (embedded != null) {
      if (engine != null) {
        embedded.removeEngine(engine);
      }
      embedded.stop();
      embedded = null;
    }
  }

  /**
   * Register new WAR or WAR-based web application, which will be located by 
   * contextPath
   * @param contextPath - application mount path under which application will
   *  be accessible through HTTP interface
   * @param warFile - filename to war to mount to contextPath.
   * @return the created web application context
   * @throws LifecycleException
   */
  public Context registerWAR(String contextPath, String warFile) throws LifecycleException {
    Log.TEST.info("Adding web application: " + warFile);
    // The WAR path is made absolute against home, and the document base points at the archive
    // itself.
    StandardContext context = (StandardContext) embedded.createContext(contextPath, new File(home, warFile).getAbsolutePath());
    context.setReloadable(false);
    // With unpacking and reloading off, the application runs from the archive and is not
    // redeployed when its files change; all contexts share the work directory under home.
    context.setUnpackWAR(false);
    context.setWorkDir(new File(home, WORK_DIR).getAbsolutePath());
    // Allows resources reached through symbolic links to be served.
    context.setAllowLinking(true);
    host.addChild(context);

    return context;
  }

  public void restart() throws IOException, LifecycleException {
    stop();
    embedded = new Embedded();
    // start() reuses the home directory kept from the previous start.
    start(home);
    Log.TEST.info("Web server restarted");
  }

  public String getHome() {
    return home;
  }

  public Host getHost() {
    return host;
  }

  public Context getWebContext() {
    return webContext;
  }


  /**
   * Starts the server under a Tomcat directory in the working directory, takes the WebDesktop from
   * the servlet context attribute webDesktop, and registers a listener that marks a session
   * authenticated on any authentication request and unauthenticated on logout.
   */
  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();

    tomcat.start(new File("Tomcat").getAbsolutePath());
    WebDesktop wd = (WebDesktop)tomcat.getWebContext().getServletContext().getAttribute("webDesktop");
    wd.addSessionListener(new SessionListener() {
      public void sessionCreated(SessionEvent event) {
      }

      public void authenticationRequested(SessionEvent event) {
        SessionContext sc = event.getSource();
        sc.setAuthenticated(true);
      }

      public void userLogout(SessionEvent event) {
        SessionContext sc = event.getSource();
        sc.setAuthenticated(false);
      }
    });
    // Keeps the main thread alive for 1,000,000 ms, about 16.7 minutes, while Tomcat serves
    // requests.
    Thread.sleep(1000000);

  }


}

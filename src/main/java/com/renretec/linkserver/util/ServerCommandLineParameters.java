/*
 * A plain holder for JCommander: the library fills the annotated private fields from the
 * arguments, and the server reads them back through the getters. A boolean option that is not
 * given stays false and a text option that is not given stays null, and the getters return these
 * as they are.
 */
package com.renretec.linkserver.util;

import com.beust.jcommander.Parameter;

import java.util.List;

/**
 * The server's command-line options, read by JCommander. Each description is a key of the
 * server's message bundle.
 */
public class ServerCommandLineParameters {

  /**
   * help = true lets -help or -? stand alone, without JCommander checking any required options.
   */
  @Parameter(names = { "-help", "-?" }, descriptionKey = "clpHelp", help = true)
  private boolean showUsage;

  /**
   * A boolean option takes no value: its presence alone sets the field to true.
   */
  @Parameter(names = "-debug", descriptionKey = "clpDebug")
  private boolean debug;

  @Parameter(names = "-service", descriptionKey = "clpService")
  private boolean serviceMode;

  @Parameter(names = "-safe", descriptionKey = "clpSafe")
  private boolean safeMode;

  @Parameter(names = "-createdb", descriptionKey = "clpCreateDatabase")
  private boolean createDatabase;

  @Parameter(names = "-updatedb", descriptionKey = "clpUpdateDatabase")
  private boolean updateDatabase;

  /**
   * A text option takes the next command-line argument as its value, e.g. -config my.xml.
   */
  @Parameter(names = "-script", descriptionKey = "clpScript")
  private String script;

  @Parameter(names = "-config", descriptionKey = "clpConfig")
  private String config;

  @Parameter(names = "-sql", descriptionKey = "clpSqlScript")
  private String sqlScript;

  @Parameter(names = "-home", descriptionKey = "clpHomeDirectory")
  private String homeDirectory;

  /**
   * A user name followed by the password that the user gets at startup.
   */
  @Parameter(names = "-password", arity = 2, descriptionKey = "clpUserPassword")
  private List<String> userPassword;

  public boolean isShowUsage() {
    return showUsage;
  }

  public boolean isDebug() {
    return debug;
  }

  public boolean isServiceMode() {
    return serviceMode;
  }

  public boolean isSafeMode() {
    return safeMode;
  }

  public boolean isCreateDatabase() {
    return createDatabase;
  }

  public boolean isUpdateDatabase() {
    return updateDatabase;
  }

  /**
   * The startup script file, or null.
   */
  public String getScript() {
    return script;
  }

  /**
   * The configuration file, or null for server.xml in the home directory.
   */
  public String getConfig() {
    return config;
  }

  /**
   * The file of SQL statements that update the database schema, or null.
   */
  public String getSqlScript() {
    return sqlScript;
  }

  /**
   * The home directory, or null to keep the default.
   */
  public String getHomeDirectory() {
    return homeDirectory;
  }

  /**
   * The user name and the new password, or null when not given.
   */
  public List<String> getUserPassword() {
    // With arity 2 one use of the option takes the next two arguments, e.g. -password admin secret
    // gives [admin, secret].
    return userPassword;
  }
}

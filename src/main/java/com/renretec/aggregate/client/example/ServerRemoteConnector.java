/*
 * Lets client parts that expect a remote connection use a context manager from the same program.
 * The context manager is fixed at construction, and the settings object is created once per
 * connector.
 */
package com.renretec.aggregate.client.example;

import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.util.UserSettings;

/**
 * Hands the context manager of a server running in the same program to the client parts.
 */
public class ServerRemoteConnector implements RemoteConnector
{
  private final ContextManager contextManager;
  /**
   * Default-constructed once and returned on every call, so a change one caller makes to it is
   * seen by every other user of this connector.
   */
  private final UserSettings settings = new UserSettings();

  public ServerRemoteConnector(ContextManager contextManager)
  {
    this.contextManager = contextManager;
  }

  @Override
  public UserSettings getSettings()
  {
    return settings;
  }

  @Override
  public ContextManager getContextManager()
  {
    return contextManager;
  }
}

/*
 * Holds the host address, port, username and password that RemoteServerController uses to connect
 * and log in; all are fixed at construction.
 */
package com.renretec.aggregate.common.protocol;

/**
 * Address of a server and the account a client logs in with.
 */
public class RemoteServer
{
  private final String address;
  private final int port;
  private final String username;
  private final String password;
  
  public RemoteServer(String address, int port, String username, String password)
  {
    this.address = address;
    this.port = port;
    this.username = username;
    this.password = password;
  }
  
  public String getAddress()
  {
    return address;
  }
  
  public int getPort()
  {
    return port;
  }
  
  public String getUsername()
  {
    return username;
  }
  
  public String getPassword()
  {
    return password;
  }
  
  @Override
  public String toString()
  {
    // Gives user@address:port, as used in the reader thread's name and in log and error messages;
    // the password is not included.
    return username + "@" + address + ":" + port;
  }
}

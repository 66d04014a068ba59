/*
 * Runs an Apache FtpServer whose users come from the base class's map, through the user manager
 * below. start builds a listener on the given port and stops any running server first. stop shuts
 * the server down and clears all users and their files. Start, stop and the status getters share
 * the instance lock.
 */
package com.renretec.linkserver.plugin.device.ip.ftpserver;

import com.renretec.aggregate.common.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * FTP server taking and giving configuration files: a device logs in as a user made for one
 * transfer and reads or writes files in that user's directory.
 */
public class FTPServer extends AbstractFileServer
{
  private DefaultFtpServer server;
  
  public FTPServer(ServerAddress serverAddress)
  {
    super(serverAddress);
  }
  
  public synchronized void start(int port) throws IOException
  {
    // Restarting goes through stop, which also clears the users, so users made before the restart
    // are lost.
    if (server != null)
    {
      stop();
    }
    
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setPort(port);
    // The name "default" is the key getPort uses to find this listener again.
    factory.addListener("default", listener.createListener());
    factory.setUserManager(new FileServerUserManager());
    
    // The cast gives access to isStopped and getListener, used by isStarted and getPort.
    DefaultFtpServer ftp = (DefaultFtpServer) factory.createServer();
    try
    {
      ftp.start();
    }
    catch (FtpException ex)
    {
      // Wraps the failure, for example a port in use, as an IOException, which is what
      // CCMFileServers catches for all three servers.
      throw new IOException(ex.getMessage(), ex);
    }
    // Assigned only after a successful start, so a failed start leaves the server stopped, with
    // getPort returning 0.
    server = ftp;
    
    Log.DEVICE.info("CCM FTP server listening on port " + getPort());
  }
  
  public synchronized void stop()
  {
    if (server != null)
    {
      server.stop();
      server = null;
    }
    clear();
  }
  
  public synchronized boolean isStarted()
  {
    return server != null && !server.isStopped();
  }
  
  /**
   * The port the server listens on, or 0 if it is stopped.
   */
  public synchronized int getPort()
  {
    return server != null ? server.getListener("default").getPort() : 0;
  }
  
  private User toFtpUser(String name) throws FtpException
  {
    BaseUser user = new BaseUser();
    user.setName(name);
    // The password comes from the base class's map; the home directory is created on demand by
    // getUserDirectory.
    user.setPassword(getUserPassword(name));
    try
    {
      user.setHomeDirectory(getUserDirectory(name).getAbsolutePath());
    }
    catch (IOException ex)
    {
      throw new FtpException(ex.getMessage(), ex);
    }
    // No limits on logins or transfer rates besides the right to write
    List<Authority> authorities = Arrays.<Authority> asList(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0));
    user.setAuthorities(authorities);
    return user;
  }
  
  /**
   * Users of the file server; they are added and removed through the server, not through FTP.
   */
  private class FileServerUserManager implements UserManager
  {
    public User getUserByName(String name) throws FtpException
    {
      return hasUser(name) ? toFtpUser(name) : null;
    }
    
    public String[] getAllUserNames()
    {
      return new String[0];
    }
    
    public void delete(String name)
    {
      deleteUser(name);
    }
    
    public void save(User user)
    {
      addUser(user.getName(), user.getPassword());
    }
    
    public boolean doesExist(String name)
    {
      return hasUser(name);
    }
    
    public User authenticate(Authentication authentication) throws AuthenticationFailedException
    {
      // Only username and password logins are checked; anonymous or any other kind of
      // authentication fails below.
      if (authentication instanceof UsernamePasswordAuthentication)
      {
        UsernamePasswordAuthentication upa = (UsernamePasswordAuthentication) authentication;
        // The qualified call reaches the base class's password check, not this manager's method of
        // the same name.
        if (FTPServer.this.authenticate(upa.getUsername(), upa.getPassword()))
        {
          try
          {
            return toFtpUser(upa.getUsername());
          }
          catch (FtpException ex)
          {
            throw new AuthenticationFailedException(ex.getMessage(), ex);
          }
        }
      }
      throw new AuthenticationFailedException("Authentication failed");
    }
    
    public String getAdminName()
    {
      return null;
    }
    
    public boolean isAdmin(String name)
    {
      return false;
    }
  }
}

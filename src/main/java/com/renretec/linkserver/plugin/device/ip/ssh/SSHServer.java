/*
 * Runs an Apache MINA SSHD server with SCP command handling. Each login's file system is rooted in
 * the directory AbstractFileServer gives that user name, and passwords are checked by its
 * authenticate method. start replaces any running server, takes the host key from the key storage
 * or a fresh RSA pair, and sets the algorithm lists; stop shuts the server down and calls clear.
 * The lifecycle methods are synchronized on this object, so start, stop and the state queries
 * never see a half-built server.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import com.renretec.aggregate.common.Log;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ShellFactory;

/**
 * SSH server taking and giving configuration files over SCP: a device logs in as a user made for
 * one transfer and reads or writes files in that user's directory. Besides the current algorithms
 * it offers the SHA-1 key exchanges and ssh-rsa host key signatures that network devices still
 * use.
 */
public class SSHServer extends AbstractFileServer
{
  private static final String KEY_TYPE = "RSA";
  private static final int KEY_SIZE = 2048;
  
  /**
   * Non-null only between a successful start and the next stop, and only touched under this
   * object's lock.
   */
  private SshServer sshd;
  
  public SSHServer(ServerAddress serverAddress)
  {
    super(serverAddress);
  }
  
  /**
   * Starts the server on the port with SCP only (no shell).
   */
  public void start(int port, KeyStorage keyStorage) throws IOException
  {
    start(port, keyStorage, null);
  }
  
  /**
   * Starts the server on the port; the shell factory, if any, serves interactive sessions.
   */
  public synchronized void start(int port, KeyStorage keyStorage, ShellFactory shellFactory) throws IOException
  {
    if (sshd != null)
    {
      // Stopping first frees the port and runs clear before the new server is set up.
      stop();
    }
    
    SshServer server = SshServer.setUpDefaultServer();
    server.setPort(port);
    // The same key pair is offered to every session.
    server.setKeyPairProvider(KeyPairProvider.wrap(getHostKey(keyStorage)));
    server.setKeyExchangeFactories(createKeyExchangeFactories());
    server.setSignatureFactories(createSignatureFactories());
    // Passwords are checked by authenticate from the user name and password alone; the session is
    // not used.
    server.setPasswordAuthenticator((userName, password, session) -> authenticate(userName, password));
    server.setFileSystemFactory(new UserDirectoryFileSystemFactory());
    server.setCommandFactory(new ScpCommandFactory.Builder().build());
    if (shellFactory != null)
    {
      server.setShellFactory(shellFactory);
    }
    
    server.start();
    // Assigned only after start returns, so a failed start leaves sshd null and isStarted false.
    sshd = server;
    
    Log.DEVICE.info("CCM SSH server listening on port " + port);
  }
  
  public synchronized void stop()
  {
    if (sshd != null)
    {
      try
      {
        // Stops immediately instead of waiting for open sessions; sshd is cleared even if this
        // throws.
        sshd.stop(true);
      }
      catch (IOException ex)
      {
        Log.DEVICE.warn("Error stopping CCM SSH server", ex);
      }
      sshd = null;
    }
    clear();
  }
  
  public synchronized boolean isStarted()
  {
    return sshd != null && sshd.isStarted();
  }
  
  /**
   * The port the server listens on, or 0 if it is stopped.
   */
  public synchronized int getPort()
  {
    return sshd != null ? sshd.getPort() : 0;
  }
  
  private KeyPair getHostKey(KeyStorage keyStorage) throws IOException
  {
    // Without a storage, or with nothing stored, a new key is made on each start, so devices then
    // see a changed host key.
    KeyPair keyPair = keyStorage != null ? keyStorage.readKeyPair(KEY_TYPE) : null;
    
    if (keyPair == null)
    {
      try
      {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_TYPE);
        generator.initialize(KEY_SIZE);
        keyPair = generator.generateKeyPair();
      }
      catch (GeneralSecurityException ex)
      {
        throw new IOException(ex.getMessage(), ex);
      }
      
      // A failed write is only logged. The server still starts, with a key that the next start
      // will not find.
      if (keyStorage != null && !keyStorage.writeKeyPair(KEY_TYPE, keyPair))
      {
        Log.DEVICE.debug("Host key of the CCM SSH server was not stored");
      }
    }
    
    return keyPair;
  }
  
  private static List<KeyExchangeFactory> createKeyExchangeFactories()
  {
    // Starts from the library defaults with unsupported ones left out. The three Diffie-Hellman
    // variants below are appended after them, each only when the platform supports it.
    List<KeyExchangeFactory> res = new ArrayList<KeyExchangeFactory>(ServerBuilder.setUpDefaultKeyExchanges(true));
    for (BuiltinDHFactories each : new BuiltinDHFactories[] { BuiltinDHFactories.dhgex, BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1 })
    {
      if (each.isSupported())
      {
        res.add(ServerBuilder.DH2KEX.apply(each));
      }
    }
    return res;
  }
  
  private static List<NamedFactory<Signature>> createSignatureFactories()
  {
    List<NamedFactory<Signature>> res = new ArrayList<NamedFactory<Signature>>(ServerBuilder.setUpDefaultSignatureFactories(true));
    // ssh-rsa is appended at the end only when the defaults lack it, so it is never listed twice.
    if (!res.contains(BuiltinSignatures.rsa))
    {
      res.add(BuiltinSignatures.rsa);
    }
    return res;
  }
  
  /**
   * Roots each session in the directory of the user it logged in as.
   */
  private class UserDirectoryFileSystemFactory extends VirtualFileSystemFactory
  {
    @Override
    public Path getUserHomeDir(SessionContext session) throws IOException
    {
      // Looked up on each call from the session's user name, so a user made after the server
      // started is still found.
      return getUserDirectory(session.getUsername()).toPath();
    }
  }
}

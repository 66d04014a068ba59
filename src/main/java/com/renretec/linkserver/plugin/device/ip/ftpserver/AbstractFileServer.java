/*
 * Keeps the users and files that the FTP, SCP and TFTP servers share. Users live in a concurrent
 * map from name to password. Each user's files sit in a directory named after it under one
 * temporary root, created on first use with owner-only permissions where the file system allows
 * it. Names are checked before any path is built, so every file stays directly inside its user's
 * directory. clear removes all users, their files and the root; subclasses call it when they stop.
 */
package com.renretec.linkserver.plugin.device.ip.ftpserver;

import com.renretec.aggregate.common.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Base of the file servers (FTP, SCP, TFTP) that devices copy their configurations to and from.
 * Each user has a password and a home directory of its own under a private temporary directory of
 * the server; users are made for one transfer and deleted after it. A server tells devices the
 * address to reach it by through its {@link ServerAddress}.
 */
public abstract class AbstractFileServer
{
  /**
   * The address of this machine that devices use to reach the file server.
   */
  public interface ServerAddress
  {
    String getLocalAddress();
  }
  
  /**
   * Generated names are "u" plus 12 lowercase letters or digits, 13 characters in all, which
   * always passes checkName.
   */
  private static final int RANDOM_USER_NAME_LENGTH = 12;
  private static final int RANDOM_PASSWORD_LENGTH = 16;
  
  private final ServerAddress serverAddress;
  
  private final Map<String, String> users = new ConcurrentHashMap<String, String>();
  
  /**
   * Guarded by the instance lock, since only the synchronized getRoot and clear touch it.
   */
  private Path root;
  
  public AbstractFileServer(ServerAddress serverAddress)
  {
    this.serverAddress = serverAddress;
  }
  
  public String getLocalAddress()
  {
    return serverAddress != null ? serverAddress.getLocalAddress() : null;
  }
  
  /**
   * Adds a user with a random name and password and returns the name.
   */
  public String createRandomUser()
  {
    String name;
    // Draws again when the name is already taken.
    do
    {
      name = "u" + RandomStringUtils.randomAlphanumeric(RANDOM_USER_NAME_LENGTH).toLowerCase();
    }
    while (users.containsKey(name));
    
    return addUser(name, RandomStringUtils.randomAlphanumeric(RANDOM_PASSWORD_LENGTH));
  }
  
  /**
   * Adds the user with the password and returns its name. A user that exists already keeps its
   * password and files, so several transfers can share one user (as TFTP does).
   */
  public String addUser(String name, String password)
  {
    checkName(name);
    // putIfAbsent keeps the first password. For example, addUser("tftp", "a") then addUser("tftp",
    // "b") leaves "a", and the call still returns "tftp".
    users.putIfAbsent(name, password);
    return name;
  }
  
  /**
   * The password of the user, or null if there is no such user.
   */
  public String getUserPassword(String userName)
  {
    // The null guard is needed because ConcurrentHashMap.get throws on a null key.
    return userName != null ? users.get(userName) : null;
  }
  
  public boolean hasUser(String userName)
  {
    return userName != null && users.containsKey(userName);
  }
  
  public boolean authenticate(String userName, String password)
  {
    String expected = getUserPassword(userName);
    // An unknown user gives a null expected value and fails, even when the password given is null
    // too.
    return expected != null && expected.equals(password);
  }
  
  /**
   * Removes the user and its files.
   */
  public void deleteUser(String userName)
  {
    // Only a user still in the map has its directory removed, so a second delete of the same user
    // does nothing.
    if (userName == null || users.remove(userName) == null)
    {
      return;
    }
    
    try
    {
      Path dir = getRoot().resolve(userName);
      if (Files.exists(dir))
      {
        try (Stream<Path> paths = Files.walk(dir))
        {
          // Reverse order puts children before their parents, so each directory is empty when its
          // turn comes; failed deletes are ignored.
          paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
      }
    }
    catch (IOException ex)
    {
      Log.DEVICE.warn("Unable to delete files of file server user '" + userName + "'", ex);
    }
  }
  
  /**
   * Stores the file in the user's directory for a device to fetch.
   */
  public void putFile(String fileName, String userName, byte[] data) throws IOException
  {
    Path file = resolve(fileName, userName);
    // A null array writes an empty file; an existing file is overwritten.
    Files.write(file, data != null ? data : new byte[0]);
  }
  
  /**
   * The file a device stored in the user's directory, or null if there is none.
   */
  public ByteArrayFile getFile(String fileName, String userName)
  {
    try
    {
      Path file = resolve(fileName, userName);
      // A missing file or a directory of that name both give null.
      if (!Files.isRegularFile(file))
      {
        return null;
      }
      return new ByteArrayFile(fileName, Files.readAllBytes(file));
    }
    catch (IOException | IllegalArgumentException ex)
    {
      Log.DEVICE.debug("Unable to read file '" + fileName + "' of file server user '" + userName + "'", ex);
      return null;
    }
  }
  
  public void deleteFile(String fileName, String userName)
  {
    try
    {
      Files.deleteIfExists(resolve(fileName, userName));
    }
    catch (IOException | IllegalArgumentException ex)
    {
      Log.DEVICE.debug("Unable to delete file '" + fileName + "' of file server user '" + userName + "'", ex);
    }
  }
  
  /**
   * The home directory of the user, made if missing.
   */
  public File getUserDirectory(String userName) throws IOException
  {
    checkName(userName);
    Path dir = getRoot().resolve(userName);
    // Creates the directory even when the user is not in the map; resolve, and so getFile and
    // putFile, make the directory as a side effect.
    Files.createDirectories(dir);
    return dir.toFile();
  }
  
  /**
   * Removes every user and the server's directory.
   */
  protected synchronized void clear()
  {
    // Removing entries while iterating a ConcurrentHashMap key set is allowed; its iterator does
    // not throw on concurrent change.
    for (String each : users.keySet())
    {
      deleteUser(each);
    }
    if (root != null)
    {
      // File.delete removes a directory only when it is empty, and its result is ignored here.
      root.toFile().delete();
      root = null;
    }
  }
  
  private Path resolve(String fileName, String userName) throws IOException
  {
    // Rejects path separators, "." and "..". For example "../etc" fails on "/", so a file name can
    // never leave the user's directory.
    if (fileName == null || fileName.length() == 0 || fileName.contains("/") || fileName.contains("\\") || fileName.equals("..") || fileName.equals("."))
    {
      throw new IllegalArgumentException("Bad file name: '" + fileName + "'");
    }
    return getUserDirectory(userName).toPath().resolve(fileName);
  }
  
  private static void checkName(String name)
  {
    // Allows only letters, digits, underscore and hyphen, so the name is safe to use as a single
    // directory name: "u3k9" passes, "a b" and "../x" fail.
    if (name == null || !name.matches("[A-Za-z0-9_\\-]+"))
    {
      throw new IllegalArgumentException("Bad user name: '" + name + "'");
    }
  }
  
  private synchronized Path getRoot() throws IOException
  {
    if (root == null)
    {
      try
      {
        // rwx------ leaves the directory to the owning account. File systems without POSIX
        // attributes throw UnsupportedOperationException, and the root is then made with default
        // permissions.
        root = Files.createTempDirectory("ccm-files", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
      }
      catch (UnsupportedOperationException ex)
      {
        root = Files.createTempDirectory("ccm-files");
      }
      // deleteOnExit removes the root only if it is empty when the JVM exits.
      root.toFile().deleteOnExit();
    }
    return root;
  }
}

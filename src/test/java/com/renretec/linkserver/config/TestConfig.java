/*
 * Checks that a database password survives a round trip: a ServerConfig is saved to a temporary
 * file through ConfigManager and loaded back.
 */
package com.renretec.linkserver.config;

import com.renretec.linkserver.tests.ServerTestCase;

import java.io.File;

public class TestConfig extends ServerTestCase
{
  private ServerConfig config = null;
  
  public TestConfig() throws Exception
  {
    super(SetupType.LOGGING);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    
    // Each test gets a fresh config; testConfig replaces it once more before use.
    config = new ServerConfig();
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    config = null;
    
    super.tearDown();
  }
  
  public void testConfig() throws Exception
  {
    config = new ServerConfig();
    
    String fn = new File(System.getProperty("java.io.tmpdir"), "temp_linkserver_config").getPath();
    
    String pwd = "123_789";
    
    config.setDatabasePassword(pwd);
    
    ConfigManager.save(fn, config);
    
    config = ConfigManager.load(fn);
    
    assertEquals(pwd, config.getDatabasePassword());
    
    // The temporary file is deleted only if the assertion passes, because a failed assertion
    // throws before this line.
    new File(fn).delete();
  }
}

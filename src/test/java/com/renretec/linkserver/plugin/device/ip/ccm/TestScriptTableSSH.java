/*
 * Runs ScriptTable through an enable, term length 0 and show running-config session against canned
 * transcripts, and checks both the text sent and the configuration captured. One static table
 * holds five ordered rows, and VFT_CONFIGURATION_DATA gives the run a string field to hold the
 * captured output. testAccessDenied expects a matched error pattern to stop the run with a
 * DeviceException that names the failing row. testReadRunningConfig expects the output filter to
 * strip banner, comment and prompt lines from the captured configuration.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestScriptTableSSH
{
  Logger logger = Logger.getLogger(this.getClass().getName());
  public static final String VF_CONFIGURATION = "configuration";  
  public static TableFormat VFT_CONFIGURATION_DATA = new TableFormat(1, 1);
  private static String passwordPrompt = "(?s).*\\s*([Pp]assword: )\\z";
  /**
   * Either alternative ends the text: a trailing password prompt, or a line containing '%' and
   * "access denied" followed by a '>' or '#' prompt, as in "% Access denied\r\n\r\ncisco-2600-2>".
   */
  private static String passwordPromptOrAccessDenied = "(?s)((.*\\s*([Pp]assword: ))|(.*%.*[Aa]ccess denied.*(\\s*\\S*[>#])))\\z";
  private static String commandPrompt = "(?s).*(\\s*\\S*>)\\z";
  private static String privCommandPrompt = "(?s).*\\s*(\\S*#)\\z";
  private static String unknownCommand = "(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z";
  /**
   * Unlike the other patterns it has neither (?s) nor a leading .*, and it pairs "end" plus a
   * blank line with the '#' prompt that follows.
   */
  private static String endOfConfig = "(end\\r\\n\\r\\n)(\\S*#)\\z";

  private static DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
  
  static
  {
    // Adds the single string field that row four's scriptTableOutput value names, so the captured
    // configuration is stored under "configuration".
    VFT_CONFIGURATION_DATA.addField('S', VF_CONFIGURATION, null);
    DataRecord rec = script.addRecord();
    rec.setValue("scriptTableExpect", commandPrompt);
    rec.setValue("scriptTableSend", "enable");
    rec.setValue("scriptTableErrorExpect", passwordPrompt);
    rec.setValue("scriptTableErrorMessage", "Bad Password");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", passwordPrompt);
    rec.setValue("scriptTableSend", "priv_password");
    rec.setValue("scriptTableErrorExpect", unknownCommand);
    rec.setValue("scriptTableErrorMessage", "Unknown Command");
    // The third row (Row: 3 in messages). A bad privileged password leaves the device at '>' with
    // an access-denied line, which this row's error pattern catches before term length 0 is sent.
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", privCommandPrompt);
    rec.setValue("scriptTableSend", "term length 0");
    rec.setValue("scriptTableErrorExpect", passwordPromptOrAccessDenied);
    rec.setValue("scriptTableErrorMessage", "Bad Privileged Password");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", privCommandPrompt);
    rec.setValue("scriptTableSend", "show running-config");
    rec.setValue("scriptTableErrorExpect", unknownCommand);
    rec.setValue("scriptTableErrorMessage", "Unknown Command");
    rec.setValue("scriptTableOutput", VF_CONFIGURATION);  
    // Judging by the expected result, a captured line is dropped when the filter matches at its
    // start. "version 12.4" and " !" are removed, while "ip ssh version 2" is kept because its
    // "version" does not begin the line.
    rec.setValue("scriptTableOutputFilter", "(\\s*!)|(Building)|(Current)|(version)|(Using)|(show)|(\\S*[#>])");
    // This row has no send value, yet the expected output still ends with one bare "\r\n" after
    // show running-config.
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", endOfConfig);
    rec.setValue("scriptTableErrorExpect", unknownCommand);
    rec.setValue("scriptTableErrorMessage", "Unknown Command");    
  }

  @BeforeClass
  public static void setUpBeforeClass() throws Exception
  {
    BasicConfigurator.configure();
    Lres.reinit(Locale.ENGLISH);
  }
  
  @Test
  public void testAccessDenied() throws IOException, DeviceException
  {
    logger.info("testAccessDenied");
    // After priv_password the device reports access denied and returns to the '>' prompt, so row
    // 3's privileged prompt never appears.
    String inputData = new String(
        "cisco-2600-2>\r\n" 
        + "Password: \r\n" 
        + "% Access denied\r\n" 
        + "\r\n" 
        + "cisco-2600-2>");
    InputStream reader =  new ByteArrayInputStream(inputData.getBytes("ISO-8859-1"));
    StringWriter writer = new StringWriter();
    ScriptTable st = new ScriptTable(script);  
    // The flag fails the test if run returns without throwing; the message check alone would never
    // run in that case.
    boolean wasEx = false;
    try
    {
      st.run(reader, writer, null, VFT_CONFIGURATION_DATA);
    }
    catch (DeviceException ex)
    {
      wasEx = true;
      // The message is the row's scriptTableErrorMessage followed by ", Row: " and the one-based
      // row number.
      Assert.assertEquals("Bad Privileged Password, Row: 3", ex.getMessage());
    }
    Assert.assertTrue("There was no exception about bad priv password", wasEx);
    // Only the first two rows sent anything, so term length 0 never reached the device.
    Assert.assertEquals(
        "enable\r\n" 
        + "priv_password\r\n",
        writer.toString());
  }

  @Test
  public void testReadRunningConfig() throws IOException, DeviceException
  {
    logger.info("testReadRunningConfig");
    // The '#' prompt runs straight into "Building configuration...", and the output closes with
    // "end", a blank line and the prompt, which is what endOfConfig waits for.
    String inputData = new String(
        "cisco-2600-2>\r\n" 
        + "Password: \r\n" 
        + "cisco-2600-2#\r\n" 
        + "cisco-2600-2#Building configuration...\r\n" 
        + "\r\n" 
        + "Current configuration : 1676 bytes\r\n" 
        + "!\r\n" 
        + "version 12.4\r\n" 
        + "service timestamps debug datetime msec\r\n" 
        + "service timestamps log datetime msec\r\n" 
        + "no service password-encryption\r\n" 
        + "!\r\n" 
        + "hostname cisco-2600-2\r\n" 
        + "!\r\n" 
        + "boot-start-marker\r\n" 
        + "boot-end-marker\r\n" 
        + "!\r\n" 
        + "enable password priv_password\r\n" 
        + "!\r\n" 
        + "aaa new-model\r\n" 
        + "!\r\n" 
        + "!\r\n" 
        + "!\r\n" 
        + "!\r\n" 
        + "aaa session-id common\r\n" 
        + "no network-clock-participate slot 1\r\n" 
        + "no network-clock-participate wic 0\r\n" 
        + "ip cef\r\n" 
        + "!\r\n" 
        + "!\r\n" 
        + "!\r\n" 
        + "!\r\n" 
        + "ip domain name corp.example\r\n" 
        + "ip name-server 192.168.1.1\r\n" 
        + "ip name-server 208.67.222.222\r\n" 
        + "ip auth-proxy max-nodata-conns 3\r\n" 
        + "ip admission max-nodata-conns 3\r\n" 
        + "!\r\n" 
        + "multilink bundle-name authenticated\r\n" 
        + "!\r\n" 
        + "!\r\n" 
        + "username admin secret 5 $1$SALT$PLACEHOLDERHASH000000\r\n" 
        + "archive\r\n" 
        + " log config\r\n" 
        + "  hidekeys\r\n" 
        + "!\r\n" 
        + "ip ssh version 2\r\n" 
        + "beep channel limit 20000\r\n" 
        + "!\r\n" 
        + "interface FastEthernet0/0\r\n" 
        + " ip address 192.168.1.11 255.255.255.0\r\n" 
        + " duplex auto\r\n" 
        + " speed auto\r\n" 
        + "!\r\n" 
        + "router bgp 12345\r\n" 
        + " bgp log-neighbor-changes\r\n" 
        + " !\r\n" 
        + " address-family ipv4\r\n" 
        + "  no auto-summary\r\n" 
        + "  no synchronization\r\n" 
        + "  network 192.168.1.1\r\n" 
        + " exit-address-family\r\n" 
        + "!\r\n" 
        + "ip forward-protocol nd\r\n" 
        + "ip route 0.0.0.0 0.0.0.0 192.168.1.1\r\n" 
        + "ip route 192.168.11.0 255.255.255.0 192.168.1.227\r\n" 
        + "ip route 192.168.12.0 255.255.255.0 192.168.1.227\r\n" 
        + "!\r\n" 
        + "!\r\n" 
        + "ip http server\r\n" 
        + "no ip http secure-server\r\n" 
        + "ip dns server\r\n" 
        + "!\r\n" 
        + "ip sla responder udp-echo ipaddress 192.168.1.11 port 200\r\n" 
        + "ip sla responder udp-echo ipaddress 192.168.1.80 port 16000\r\n" 
        + "ip sla responder udp-echo ipaddress 192.168.1.11 port 16000\r\n" 
        + "ip sla responder frame-relay all\r\n" 
        + "snmp-server community public RO\r\n" 
        + "snmp-server community private RW\r\n" 
        + "snmp-server location Branch Office\r\n" 
        + "arp 192.168.1.144 0001.0203.0405 ARPA\r\n" 
        + "!\r\n" 
        + "!\r\n" 
        + "control-plane\r\n" 
        + "!\r\n" 
        + "voice-port 1/0/0\r\n" 
        + "!\r\n" 
        + "voice-port 1/0/1\r\n" 
        + "!\r\n" 
        + "!\r\n" 
        + "line con 0\r\n" 
        + "line aux 0\r\n" 
        + "line vty 0 4\r\n" 
        + " password good_password\r\n" 
        + "!\r\n" 
        + "!\r\n" 
        + "end\r\n" 
        + "\r\n" 
        + "cisco-2600-2#"); 
    
    InputStream reader =  new ByteArrayInputStream(inputData.getBytes("ISO-8859-1"));
    StringWriter writer = new StringWriter();
    ScriptTable st = new ScriptTable(script);  
    DataTable result = st.run(reader, writer, null, VFT_CONFIGURATION_DATA);
    // Five lines for five rows: four commands plus the empty line from the last row.
    Assert.assertEquals(
        "enable\r\n" 
        + "priv_password\r\n" 
        + "term length 0\r\n" 
        + "show running-config\r\n" 
        + "\r\n",
        writer.toString());
    DataRecord rec = result.rec();
    String config = rec.getValueAsString(VF_CONFIGURATION);
    // The expected text keeps "end\r\n" but drops the blank line and the final prompt, along with
    // every "!", "Building", "Current" and "version" line.
    Assert.assertEquals(
        "service timestamps debug datetime msec\r\n" 
        + "service timestamps log datetime msec\r\n" 
        + "no service password-encryption\r\n" 
        + "hostname cisco-2600-2\r\n" 
        + "boot-start-marker\r\n" 
        + "boot-end-marker\r\n" 
        + "enable password priv_password\r\n" 
        + "aaa new-model\r\n" 
        + "aaa session-id common\r\n" 
        + "no network-clock-participate slot 1\r\n" 
        + "no network-clock-participate wic 0\r\n" 
        + "ip cef\r\n" 
        + "ip domain name corp.example\r\n" 
        + "ip name-server 192.168.1.1\r\n" 
        + "ip name-server 208.67.222.222\r\n" 
        + "ip auth-proxy max-nodata-conns 3\r\n" 
        + "ip admission max-nodata-conns 3\r\n" 
        + "multilink bundle-name authenticated\r\n" 
        + "username admin secret 5 $1$SALT$PLACEHOLDERHASH000000\r\n" 
        + "archive\r\n" 
        + " log config\r\n" 
        + "  hidekeys\r\n" 
        + "ip ssh version 2\r\n" 
        + "beep channel limit 20000\r\n" 
        + "interface FastEthernet0/0\r\n" 
        + " ip address 192.168.1.11 255.255.255.0\r\n" 
        + " duplex auto\r\n" 
        + " speed auto\r\n" 
        + "router bgp 12345\r\n" 
        + " bgp log-neighbor-changes\r\n" 
        + " address-family ipv4\r\n" 
        + "  no auto-summary\r\n" 
        + "  no synchronization\r\n" 
        + "  network 192.168.1.1\r\n" 
        + " exit-address-family\r\n" 
        + "ip forward-protocol nd\r\n" 
        + "ip route 0.0.0.0 0.0.0.0 192.168.1.1\r\n" 
        + "ip route 192.168.11.0 255.255.255.0 192.168.1.227\r\n" 
        + "ip route 192.168.12.0 255.255.255.0 192.168.1.227\r\n" 
        + "ip http server\r\n" 
        + "no ip http secure-server\r\n" 
        + "ip dns server\r\n" 
        + "ip sla responder udp-echo ipaddress 192.168.1.11 port 200\r\n" 
        + "ip sla responder udp-echo ipaddress 192.168.1.80 port 16000\r\n" 
        + "ip sla responder udp-echo ipaddress 192.168.1.11 port 16000\r\n" 
        + "ip sla responder frame-relay all\r\n" 
        + "snmp-server community public RO\r\n" 
        + "snmp-server community private RW\r\n" 
        + "snmp-server location Branch Office\r\n" 
        + "arp 192.168.1.144 0001.0203.0405 ARPA\r\n" 
        + "control-plane\r\n" 
        + "voice-port 1/0/0\r\n" 
        + "voice-port 1/0/1\r\n" 
        + "line con 0\r\n" 
        + "line aux 0\r\n" 
        + "line vty 0 4\r\n" 
        + " password good_password\r\n" 
        + "end\r\n",
        config);
  }   
}

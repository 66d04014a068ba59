/*
 * Checks that each device type turns one command string into the expected script table, comparing
 * the ScriptTable text form row by row.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestCCMDevice 
{
    Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Commands are separated by the two characters backslash and n, not by a real newline.
     * Surrounding spaces are trimmed, and the blank piece after the last separator yields no row,
     * as both expected tables show.
     */
    static final String commands = " enable\\n priv_password\\n show arp" +
    "\\n conf t\\n arp 192.168.1.147 0001.0203.0405 ARPA" +
    "\\n end\\n show arp\\n " ;
    
    @BeforeClass public static void setUpBeforeClass() throws Exception
    {
        BasicConfigurator.configure();
        // Loads English resources so message lookups use English whatever the default locale is.
        Lres.reinit(Locale.ENGLISH);
    }
    
    @Test public void testGenericMakeScriptTableFromCmdString()
    {
        logger.info("testMakeScriptTableFromCmdString");
        
        CCMDeviceGeneric dev = new CCMDeviceGeneric(null, "testDeviceGeneric");
        DataTable dt = dev.makeScriptTableFromCmdString(commands);
        ScriptTable st = new ScriptTable(dt);
        // The generic device puts each command alone in its send column and leaves the expect and
        // output columns empty.
        Assert.assertEquals(
             "|'enable'||||||\r\n" +
             "|'priv_password'||||||\r\n" +
             "|'show arp'||||||\r\n" +
             "|'conf t'||||||\r\n" +
             "|'arp 192.168.1.147 0001.0203.0405 ARPA'||||||\r\n" +
             "|'end'||||||\r\n" +
             "|'show arp'||||||\r\n",  st.toString());        
    }
    
    @Test public void testCiscoIOSMakeScriptTableFromCmdString()
    {
        logger.info("testCiscoIOSMakeScriptTableFromCmdString");
                
        CCMDeviceCiscoIOS dev = new CCMDeviceCiscoIOS(null, "testDeviceCiscoIOS");
        DataTable dt = dev.makeScriptTableFromCmdString(commands);
        ScriptTable st = new ScriptTable(dt);
        // The Cisco IOS device adds a pattern to every row that waits for text ending in # or >,
        // or in a colon with optional trailing whitespace. It routes each row's output to
        // scriptOutput. It also appends a final row that only waits for the prompt after the last
        // command.
        Assert.assertEquals(
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'enable'|||'scriptOutput'|||\r\n" +   
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'priv_password'|||'scriptOutput'|||\r\n" +
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'show arp'|||'scriptOutput'|||\r\n" +
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'conf t'|||'scriptOutput'|||\r\n" +
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'arp 192.168.1.147 0001.0203.0405 ARPA'|||'scriptOutput'|||\r\n" +
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'end'|||'scriptOutput'|||\r\n" +
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|'show arp'|||'scriptOutput'|||\r\n" +
                "'(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z'|||||||\r\n",
                st.toString());        
    }

}

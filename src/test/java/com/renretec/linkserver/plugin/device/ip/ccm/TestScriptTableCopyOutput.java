/*
 * Replays recorded Cisco router output from a byte stream through a three-row script, using the
 * Cisco IOS default variables. It then checks two results: the text written back must match the
 * expected commands, and the copied output must match the expected capture.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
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

public class TestScriptTableCopyOutput {
    Logger logger = Logger.getLogger(getClass().getName());

    @BeforeClass public static void setUpBeforeClass() throws Exception {
        BasicConfigurator.configure();        
        Lres.reinit(Locale.ENGLISH);
    }
    
    /**
     * Built once in a static block. The expect and error fields hold braced names such as
     * {commandPrompt}, which are meant to match names in the default variables passed to
     * preprocess. Send and output values are quoted strings.
     */
    private static DataTable testScript = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    static {
            DataRecord rec = testScript.addRecord();
            //-- first command, its output is copied
            rec.setValue("scriptTableSend", "'show backup'");
            rec.setValue("scriptTableExpect", "{commandPrompt}");
            // COPY_OUTPUT in the output column marks this row's response for capture into the
            // result.
            rec.setValue("scriptTableOutput", "'COPY_OUTPUT'");
            rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
            rec.setValue("scriptTableErrorMessage", "'Unknown Command'");

            //-- second command, its output is copied
            rec = testScript.addRecord();
            rec.setValue("scriptTableSend", "'show arp'");
            rec.setValue("scriptTableExpect", "{simplePrompt}");
            rec.setValue("scriptTableOutput", "'COPY_OUTPUT'");
            rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
            rec.setValue("scriptTableErrorMessage", "'Unknown Command'");
            
            //-- third command, its output is not copied
            rec = testScript.addRecord();
            rec.setValue("scriptTableExpect", "{simplePrompt}");
            // An empty send still writes a line ending, which is the final \r\n in the expected
            // writer text.
            rec.setValue("scriptTableSend", "");
            rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
            rec.setValue("scriptTableErrorMessage", "'Unknown Command'");
            
    }

    @Test public void testMultipleCommandsOutput() throws IOException, DeviceException {
        logger.info("testMultipleCommandsOutput");
        // Three prompts split the data: one before the first command and one after each command's
        // response.
        String inputData = new String("cisco-2600-2>\r\n" +
                //-- data from first test string command
                "Primary Interface   Secondary Interface   Status\r\n" +
                "-----------------   -------------------   ------\r\n" +
                "cisco-2600-2>\r\n" +                
                //-- data from second test string commands
                "Protocol  Address          Age (min)  Hardware Addr   Type   Interface\r\n" +
                "Internet  192.168.1.1             0   0011.2233.4455  ARPA   FastEthernet0/0\r\n" +
                "Internet  192.168.1.123           -   6677.8899.0011  ARPA   FastEthernet0/0\r\n" +
                "cisco-2600-2>");
        // Each sent line ends in \r\n because run is called without setEOL.
        String outputData = "show backup\r\n" + "show arp\r\n" + "\r\n" ;
        // The expected capture is the input minus its leading prompt. The responses of both
        // COPY_OUTPUT rows are joined in order into one string, with the prompt between them
        // included, and the third row adds nothing.
        String commandsOutput = "\r\n" +                
                "Primary Interface   Secondary Interface   Status\r\n" +
                "-----------------   -------------------   ------\r\n" +
                "cisco-2600-2>\r\n" +                
                "Protocol  Address          Age (min)  Hardware Addr   Type   Interface\r\n" +
                "Internet  192.168.1.1             0   0011.2233.4455  ARPA   FastEthernet0/0\r\n" +
                "Internet  192.168.1.123           -   6677.8899.0011  ARPA   FastEthernet0/0\r\n" +
                "cisco-2600-2>";
        runScriptTable(testScript, inputData, outputData, commandsOutput);
    }

    /**
     * Runs the script against the given input and checks the sent commands and the copied output.
     */
    private void runScriptTable(DataTable script,  String inputData, String outputData, String cmdOutput) throws DeviceException, IOException {
                // ISO-8859-1 turns each char into one byte, the same charset both transports use
                // for writing.
                InputStream reader = new ByteArrayInputStream(inputData.getBytes("ISO-8859-1"));
                StringWriter writer = new StringWriter();

                ScriptTable st = new ScriptTable(script);
                // The same variables table goes first to preprocess and then to run, in the same
                // order the transports use.
                DataTable scriptVariables = CCMDeviceCiscoIOS.getDefaultVariables();

                st.preprocess(scriptVariables);
                DataTable result = st.run(reader, writer, scriptVariables, CCMDeviceGeneric.VFT_COMMANDS_OUTPUT);                
                // All copied output is read from the first result record, in the V_COPY_OUTPUT
                // column of the VFT_COMMANDS_OUTPUT format.
                String commandsOutput = result.getRecord(0).getString(CCMDeviceGeneric.V_COPY_OUTPUT);
                Assert.assertEquals(outputData, writer.toString());
                Assert.assertEquals(cmdOutput, commandsOutput);
    
    }
    
}

/*
 * Runs a script table over a Telnet connection. The client connects with an echo option handler
 * and sends two fixed subnegotiations. It then hands its input and output streams to the
 * preprocessed script. Every failure path disconnects first, ignoring errors from the disconnect
 * itself. Except for script errors, which pass through unchanged, failures are reported as a
 * DeviceException that names the address and port.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.TelnetClient;

public class ScriptTableTelnet implements ScriptTableTransport
{
    
    private final int telnetPort;
    private final int connectTimeout;
    private final int readTimeout;
    
    /**
     * Package-private, so only code in this package can create it.
     */
    ScriptTableTelnet(int _telnetPort, int _connectTimeout, int _readTimeout)
    {
        telnetPort = _telnetPort;
        connectTimeout = _connectTimeout;
        readTimeout = _readTimeout;
    }
    
    public DataTable execute(final String address, final DataTable script, 
            final DataTable variables, final TableFormat resultFormat)
            throws DeviceException
    {
        final ScriptTable st = new ScriptTable(script);
        st.preprocess(variables);
        
        final TelnetClient tc = new TelnetClient();
        tc.setConnectTimeout(connectTimeout);
        
        try
        {
            // Registered before connect so the handler takes part in option negotiation from the
            // start.
            tc.addOptionHandler(new EchoOptionHandler());
            tc.connect(address, telnetPort);
            // Set only once connected because it applies to the open socket, so reads by the
            // script fail after readTimeout milliseconds without data.
            tc.setSoTimeout(readTimeout);
            
            int[] msgLM = new int[] {253, 34};
            tc.sendSubnegotiation(msgLM);
            
            int[] msg = new int[] {254, 1};
            tc.sendSubnegotiation(msg);
                        
            // No line ending is set here, so sent lines keep the script's default, which the
            // copy-output test shows as \r\n.
            final DataTable result = st.run(tc.getInputStream(), 
                    new OutputStreamWriter(tc.getOutputStream(), "ISO-8859-1"), 
                    variables, resultFormat);
            
            tc.disconnect();
            
            return result;
        }
        catch(DeviceException ex)
        {
            try
            {
                tc.disconnect();
            }
            catch(IOException ex1)
            {
            }
            throw ex;
        }
        catch(UnknownHostException ex)
        {
            try
            {
                tc.disconnect();
            }
            catch(IOException ex1)
            {
            }

            throw new DeviceException(Lres.get().getString("unknownHost") 
                    + " <" + address + ":" + telnetPort + "> : " + ex.getMessage());
        }
        catch(IOException ex)
        {
            try
            {
                tc.disconnect();
            }
            catch(IOException ex1)
            {
            }

            throw new DeviceException(Lres.get().getString("errorConnecting") 
                    + " <" + address + ":" + telnetPort + "> : " + ex.getMessage());
        }
        catch (InvalidTelnetOptionException ex)
        {
            try
            {
                tc.disconnect();
            }
            catch(IOException ex1)
            {
            }
            throw new DeviceException(Lres.get().getString("errorConnecting") 
                    + " <" + address + ":" + telnetPort + "> : " + ex.getMessage());
        }
    }

}

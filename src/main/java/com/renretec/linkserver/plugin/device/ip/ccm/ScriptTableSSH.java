/*
 * Runs a script table over an SSH shell session. It first preprocesses the script with the
 * variables, then takes the userName and password variables for a password login. The shell's
 * stdout and stdin then become the script's input and output streams. The port and both timeouts
 * are fixed per instance, so one instance can serve any number of addresses.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import ch.ethz.ssh2.ConnectionT;
import ch.ethz.ssh2.Session;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;

public class ScriptTableSSH implements ScriptTableTransport
{
    private final int sshPort;
    /**
     * Passed as both timeout arguments of connect, while readTimeout becomes the socket timeout
     * once the connection is up.
     */
    private final int connectTimeout;
    private final int readTimeout;
    
    public ScriptTableSSH(int _sshPort, int _connectTimeout, int _readTimeout)
    {
        sshPort = _sshPort;
        connectTimeout = _connectTimeout;
        readTimeout = _readTimeout;
    }
    
    public DataTable execute(final String address, final DataTable script, 
            final DataTable variables, final TableFormat resultFormat)
            throws DeviceException
    {
        final ScriptTable st = new ScriptTable(script);
        st.preprocess(variables);
        // Sent lines end in a bare newline here, unlike the Telnet transport, which keeps the
        // script's default ending.
        st.setEOL("\n");
        
        String userNameVar = "userName";
        // Credentials come from the same variables table as the script, and a missing one fails
        // before any connection with a message naming the variable.
        String userName = ScriptTable.getVariableValue(variables, userNameVar);
        if(userName == null)
            throw new DeviceException(Lres.get().getString("scriptTableVariableNotFound") + ": '" + userNameVar + "'");
            
        String passwordVar = "password";
        String password = ScriptTable.getVariableValue(variables, passwordVar);
        if(password == null)
            throw new DeviceException(Lres.get().getString("scriptTableVariableNotFound") + ": '" + passwordVar + "'");
                
        final ConnectionT conn = new ConnectionT(address, sshPort);
        DataTable result = null;
        try
        {
        conn.connect(null, connectTimeout, connectTimeout);
        conn.setSoTimeout(readTimeout);
        if (! conn.authenticateWithPassword(userName, password))
            throw new DeviceException(Lres.get().getString("errorAuthenticating"));
        final Session sess = conn.openSession();
        sess.startShell();
        
        // ISO-8859-1 maps each char to a single byte, so script text goes to the shell one byte
        // per character.
        result = st.run(sess.getStdout(), new OutputStreamWriter(
                sess.getStdin(), "ISO-8859-1"), variables, resultFormat);
        }
        catch(IOException ex)
        {
            // An unresolvable host arrives as an IOException wrapping UnknownHostException and
            // gets its own message, while any other IOException is kept as the cause.
            if(ex.getCause() instanceof UnknownHostException)
                throw new DeviceException(Lres.get().getString("errorConnecting") 
                        + ex.getMessage() + " : " + 
                        Lres.get().getString("unknownHost"));
            throw new DeviceException(Lres.get().getString("errorConnecting") + " " 
                    + ex.getMessage(), ex);
        }
        finally
        {
            // Closing here covers success, failed login and I/O errors alike.
            conn.close();
        }
        
        return result;
    }

}

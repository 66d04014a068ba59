/*
 * Supplies the Apache MINA SSHD server with one Command per shell channel, and each Shell reads
 * the channel input on its own daemon thread and writes the replies back. The factory keeps only
 * the greeting and a supplier. State such as the position in the canned responses lives in the
 * replier made at each createShell, so sessions never share it. run needs the streams and the exit
 * callback, which SSHD hands over through the setters before it calls start, and start is when the
 * reading thread begins.
 */
package com.renretec.linkserver.plugin.device.ip.sshd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.shell.ShellFactory;

/**
 * Shell of a test SSH server standing for a device's command line: it prints a greeting, then
 * answers each line it reads (without its line end) with the text of the session's replier (a new
 * one for each session). Built from canned responses, it prints the first as the greeting and each
 * next one after a line, and ignores lines once they run out. The session ends when the client
 * closes it.
 */
public class ExperimentalShellFactory implements ShellFactory
{
  private final String greeting;
  private final Supplier<Function<String, String>> repliers;
  
  public ExperimentalShellFactory(final String[] responses)
  {
    // Example: with responses {"login:", "ok"} the greeting is "login:", the first line read gets
    // "ok", and later lines get null, which write skips. An empty array gives an empty greeting
    // and no replies.
    this(responses.length > 0 ? responses[0] : "", () -> new Function<String, String>()
    {
      // Each replier has its own counter, so every session starts again at the second response.
      private int next = 1;
      
      @Override
      public String apply(String line)
      {
        return next < responses.length ? responses[next++] : null;
      }
    });
  }
  
  public ExperimentalShellFactory(String greeting, Supplier<Function<String, String>> repliers)
  {
    this.greeting = greeting;
    this.repliers = repliers;
  }
  
  @Override
  public Command createShell(ChannelSession channel)
  {
    return new Shell(repliers.get());
  }
  
  private class Shell implements Command, Runnable
  {
    private final Function<String, String> replier;
    
    Shell(Function<String, String> replier)
    {
      this.replier = replier;
    }
    
    private InputStream in;
    private OutputStream out;
    private ExitCallback exit;
    private Thread thread;
    
    @Override
    public void setInputStream(InputStream in)
    {
      this.in = in;
    }
    
    @Override
    public void setOutputStream(OutputStream out)
    {
      this.out = out;
    }
    
    @Override
    public void setErrorStream(OutputStream err)
    {
    }
    
    @Override
    public void setExitCallback(ExitCallback exit)
    {
      this.exit = exit;
    }
    
    @Override
    public void start(ChannelSession channel, Environment env)
    {
      // The thread runs this Shell's run method, and as a daemon it does not keep the JVM alive
      // when a session never closes.
      thread = new Thread(this, "Test shell");
      thread.setDaemon(true);
      thread.start();
    }
    
    @Override
    public void destroy(ChannelSession channel)
    {
      if (thread != null)
      {
        thread.interrupt();
      }
    }
    
    @Override
    public void run()
    {
      try
      {
        write(greeting);
        StringBuilder line = new StringBuilder();
        boolean afterCR = false;
        int ch;
        while ((ch = in.read()) != -1)
        {
          // A line ends at CR, or at an LF that does not directly follow a CR, so CR LF, a lone CR
          // and a lone LF each end exactly one line. For "ab\r\n", the CR replies to "ab" and the
          // LF after it is dropped.
          if (ch == '\r' || (ch == '\n' && !afterCR))
          {
            write(replier.apply(line.toString()));
            line.setLength(0);
          }
          else if (ch != '\n')
          {
            // The cast maps each byte to the ISO-8859-1 character of the same value, the charset
            // write uses.
            line.append((char) ch);
          }
          // Every other character resets the flag, so only an LF that comes directly after a CR is
          // swallowed.
          afterCR = ch == '\r';
        }
      }
      catch (IOException ex)
      {
        // Session closed
      }
      finally
      {
        // End of input and a read error both come here, so SSHD gets exit status 0 either way.
        if (exit != null)
        {
          exit.onExit(0);
        }
      }
    }
    
    private void write(String text) throws IOException
    {
      // A null reply, as from canned responses once they run out, writes nothing, and the line
      // gets no answer.
      if (text != null)
      {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
      }
    }
  }
}

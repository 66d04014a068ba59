/*
 * Turns one command line into a reply in two stages. parse splits the text into arguments and
 * replaces @references through the resolver; execute then dispatches on the lower-cased first
 * argument to variable reads and writes, function calls or server lifecycle calls, always with the
 * server caller controller. Errors from either stage reach process, which logs them and then
 * rethrows them or returns them as the reply. No state is kept between calls.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the commands of startup scripts and of the network administration console, one line at a
 * time, as the server's own caller:
 * <ul>
 * <li><code>help</code>: lists the commands;</li>
 * <li><code>get CONTEXT VARIABLE</code>: shows a variable's value, one record a line;</li>
 * <li><code>set CONTEXT VARIABLE FIELD VALUE</code>: changes one field of a variable's first record;</li>
 * <li><code>set CONTEXT VARIABLE TABLE</code>: replaces a variable's value by an encoded table;</li>
 * <li><code>call CONTEXT FUNCTION [VALUE...]</code>: calls a function, the values filling its input
 * record in field order, and shows the result;</li>
 * <li><code>stop</code>, <code>restart</code>: stop or restart the server.</li>
 * </ul>
 * Arguments are separated by spaces; double quotes keep one that holds spaces together, and a
 * backslash inside quotes takes the next character as it is. An argument written as
 * <code>@name</code> is a reference: the resolver gives the text that takes its place (a startup
 * script puts the contents of the file "name" there).
 */
public class ConsoleCommandProcessor {

  private static final String COMMAND_HELP = "help";
  private static final String COMMAND_GET = "get";
  private static final String COMMAND_SET = "set";
  private static final String COMMAND_CALL = "call";
  private static final String COMMAND_STOP = "stop";
  private static final String COMMAND_RESTART = "restart";

  /**
   * Only a leading '@' marks a reference; an '@' later in an argument, or inside quotes, stays a
   * plain character.
   */
  private static final char REFERENCE_PREFIX = '@';

  /**
   * Runs one command and returns its reply text.
   *
   * @param resolver
   *          resolves the references of the command; null if references can't be used
   * @param throwErrors
   *          true to throw an error (a startup script ends at its first failing line), false to
   *          return its message as the reply (the console goes on)
   */
  public static String process(String command, NetAdminReferenceResolver resolver, boolean throwErrors) throws AggreGateException {
    Log.NETADMIN.info("Processing command: " + command);

    try {
      return execute(parse(command, resolver));
    } catch (Exception ex) {
      Log.NETADMIN.warn("Error processing command '" + command + "': " + ex.getMessage(), ex);

      if (throwErrors) {
        // An AggreGateException is rethrown unchanged, and any other exception, such as a runtime
        // error, is wrapped, so callers catch a single type.
        throw ex instanceof AggreGateException ? (AggreGateException) ex : new AggreGateException(ex.getMessage(), ex);
      }

      // Falls back to toString when the exception has no message, so the reply always names the
      // error.
      return Lsres.get().getString("naError") + (ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }
  }

  private static String execute(List<String> args) throws AggreGateException {
    // A blank or whitespace-only line parses to no arguments and gets an empty reply rather than
    // an unknown-command error.
    if (args.isEmpty()) {
      return "";
    }

    // Only the command name ignores case; paths, names and values are used as typed.
    String name = args.get(0).toLowerCase();

    if (COMMAND_HELP.equals(name)) {
      return Lsres.get().getString("naHelp");
    }

    if (COMMAND_GET.equals(name)) {
      checkArguments(args.size() == 3, "naUsageGet");
      return tableToText(getContext(args.get(1)).getVariable(args.get(2), Server.getCallerController()));
    }

    if (COMMAND_SET.equals(name)) {
      checkArguments(args.size() == 4 || args.size() == 5, "naUsageSet");
      Context con = getContext(args.get(1));
      // With four arguments the fourth is decoded as a whole encoded table. With five, a clone of
      // the current value is edited: its first record, added if the table is empty, gets the field
      // set from text, and the clone is written back.
      if (args.size() == 4) {
        con.setVariable(args.get(2), Server.getCallerController(), new DataTable(args.get(3)));
      } else {
        DataTable value = con.getVariable(args.get(2), Server.getCallerController()).clone();
        if (value.getRecordCount() == 0) {
          value.addRecord();
        }
        value.rec().setValueSmart(args.get(3), args.get(4));
        con.setVariable(args.get(2), Server.getCallerController(), value);
      }
      return Lsres.get().getString("naDone");
    }

    if (COMMAND_CALL.equals(name)) {
      checkArguments(args.size() >= 3, "naUsageCall");
      // The arguments after the function name are passed as strings; a call with no values passes
      // an empty array.
      Object[] parameters = args.subList(3, args.size()).toArray();
      DataTable result = getContext(args.get(1)).callFunction(args.get(2), Server.getCallerController(), parameters);
      // A null result gets the done reply instead of table text.
      return result != null ? tableToText(result) : Lsres.get().getString("naDone");
    }

    if (COMMAND_STOP.equals(name)) {
      Server.stop();
      return Lsres.get().getString("naStopping");
    }

    if (COMMAND_RESTART.equals(name)) {
      Server.restart();
      return Lsres.get().getString("naRestarting");
    }

    throw new AggreGateException(MessageFormat.format(Lsres.get().getString("naUnknownCommand"), args.get(0)));
  }

  private static void checkArguments(boolean valid, String usageKey) throws AggreGateException {
    if (!valid) {
      throw new AggreGateException(MessageFormat.format(Lsres.get().getString("naWrongArguments"), Lsres.get().getString(usageKey)));
    }
  }

  private static Context getContext(String path) throws AggreGateException {
    Context con = Server.getContextManager() != null ? Server.getContextManager().get(path, Server.getCallerController()) : null;

    if (con == null) {
      throw new AggreGateException(MessageFormat.format(Lsres.get().getString("naContextNotFound"), path));
    }

    return con;
  }

  private static String tableToText(DataTable table) {
    StringBuilder sb = new StringBuilder();

    // Records are joined by newlines with none after the last; an empty table gives an empty
    // string.
    for (DataRecord rec : table) {
      if (sb.length() > 0) {
        sb.append("\n");
      }
      sb.append(rec.toString());
    }

    return sb.toString();
  }

  /**
   * Splits a command into its arguments and puts the resolved text in place of each reference.
   */
  private static List<String> parse(String command, NetAdminReferenceResolver resolver) throws AggreGateException {
    List<String> args = new ArrayList<String>();

    StringBuilder current = null;
    boolean quoted = false;
    boolean reference = false;

    // One pass with three states: between arguments (current is null), in an unquoted argument,
    // and in quotes. Example: get "a b" @x gives get, a b, and the resolver's text for x.
    for (int i = 0; i < command.length(); i++) {
      char c = command.charAt(i);

      if (quoted) {
        // A backslash that ends the line has no next character and is kept as it is; the line then
        // fails as an unclosed quote.
        if (c == '\\' && i + 1 < command.length()) {
          current.append(command.charAt(++i));
        } else if (c == '"') {
          quoted = false;
        } else {
          current.append(c);
        }
        continue;
      }

      // Whitespace ends the current argument, and a run of whitespace makes no empty arguments.
      if (Character.isWhitespace(c)) {
        if (current != null) {
          args.add(reference ? resolve(current.toString(), resolver) : current.toString());
          current = null;
        }
        continue;
      }

      // Quotes can open an argument or appear inside one: a"b c"d becomes the single argument ab
      // cd, and "" alone gives an empty argument.
      if (current == null) {
        current = new StringBuilder();
        reference = c == REFERENCE_PREFIX;
        // The '@' itself is dropped; the rest, quoted parts included, becomes the reference name.
        if (reference) {
          continue;
        }
      }

      if (c == '"') {
        quoted = true;
      } else {
        current.append(c);
      }
    }

    if (quoted) {
      throw new AggreGateException(MessageFormat.format(Lsres.get().getString("naUnclosedQuote"), command));
    }

    // The last argument has no whitespace after it, so it is added here and resolved if it is a
    // reference.
    if (current != null) {
      args.add(reference ? resolve(current.toString(), resolver) : current.toString());
    }

    return args;
  }

  private static String resolve(String name, NetAdminReferenceResolver resolver) throws AggreGateException {
    // Without a resolver, a reference fails the whole command instead of being kept as literal
    // text.
    if (resolver == null) {
      throw new AggreGateException(MessageFormat.format(Lsres.get().getString("naReferencesUnavailable"), name));
    }

    return resolver.resolve(name);
  }
}

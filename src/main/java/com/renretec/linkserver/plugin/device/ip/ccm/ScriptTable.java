/*
 * Drives an expect-and-send dialogue over an input stream and a writer, using table rows that hold
 * a prompt regex, a line to send, an error regex and message, an output variable and filter, and a
 * comment. preprocess evaluates each row's fields as expressions against a name/value variable
 * table. run then reads input until some row's expect regex matches, writes that row's send text
 * plus the line end, and can capture text up to the next row's prompt into a result table. A send
 * text starting with '@' names a variable whose multi-line value runs as a nested table on the
 * same streams.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Encapsulates commands list and supports various operations with it (preprocessing on the basis of variables, execution,
 * formatting as string etc.)
 */

public class ScriptTable
    {

    /**
     * Column names of a script row, in the order they are added to VFT_SCRIPT_TABLE; preprocess
     * and toString address fields by index, so that order matters.
     */
    public static final String SCRIPT_TABLE_EXPECT = "scriptTableExpect";
    public static final String SCRIPT_TABLE_SEND = "scriptTableSend";
    public static final String SCRIPT_TABLE_ERROR_EXPECT = "scriptTableErrorExpect";
    public static final String SCRIPT_TABLE_ERROR_MESSAGE = "scriptTableErrorMessage";
    public static final String SCRIPT_TABLE_OUTPUT = "scriptTableOutput";
    public static final String SCRIPT_TABLE_OUTPUT_FILTER = "scriptTableOutputFilter";
    public static final String SCRIPT_TABLE_COMMENT = "scriptTableComment";

    /**
     * Index of SCRIPT_TABLE_COMMENT, the seventh field added to VFT_SCRIPT_TABLE; preprocess
     * copies this column without evaluating it.
     */
    private static final int SCRIPT_TABLE_COMMENT_COLUMN = 6;

    /**
     * Every field except the comment uses the expression editor, matching preprocess, which
     * evaluates every column except the comment.
     */
    public static TableFormat VFT_SCRIPT_TABLE = new TableFormat();
    static
    {
      FieldFormat ff = FieldFormat.create(SCRIPT_TABLE_EXPECT, 'S', Lres.get().getString("scriptTableExpect"));
      ff.setHelp(Lres.get().getString("scriptTableExpectHelp"));
      ff.setEditor("expression");
      VFT_SCRIPT_TABLE.addField(ff);

      ff = FieldFormat.create(SCRIPT_TABLE_SEND, 'S', Lres.get().getString("scriptTableSend"));
      ff.setHelp(Lres.get().getString("scriptTableSendHelp"));
      ff.setEditor("expression");
      VFT_SCRIPT_TABLE.addField(ff);

      ff = FieldFormat.create(SCRIPT_TABLE_ERROR_EXPECT, 'S', Lres.get().getString("scriptTableErrorExpect"));
      ff.setHelp(Lres.get().getString("scriptTableErrorExpectHelp"));
      ff.setEditor("expression");
      VFT_SCRIPT_TABLE.addField(ff);

      ff = FieldFormat.create(SCRIPT_TABLE_ERROR_MESSAGE, 'S', Lres.get().getString("scriptTableErrorMessage"));
      ff.setHelp(Lres.get().getString("scriptTableErrorMessageHelp"));
      ff.setEditor("expression");
      VFT_SCRIPT_TABLE.addField(ff);

      ff = FieldFormat.create(SCRIPT_TABLE_OUTPUT, 'S', Lres.get().getString("scriptTableOutput"));
      ff.setHelp(Lres.get().getString("scriptTableOutputHelp"));
      ff.setEditor("expression");
      VFT_SCRIPT_TABLE.addField(ff);      

      ff = FieldFormat.create(SCRIPT_TABLE_OUTPUT_FILTER, 'S', Lres.get().getString("scriptTableOutputFilter"));
      ff.setHelp(Lres.get().getString("scriptTableOutputFilterHelp"));
      ff.setEditor("expression");
      VFT_SCRIPT_TABLE.addField(ff);

      ff = FieldFormat.create(SCRIPT_TABLE_COMMENT, 'S', Lres.get().getString("scriptTableComment"));
      ff.setHelp(Lres.get().getString("scriptTableCommentHelp"));
      VFT_SCRIPT_TABLE.addField(ff);
    }

    public static final String VF_VARIABLE_NAME = "scriptTableVariableName";
    public static final String VF_VARIABLE_VALUE = "scriptTableVariableValue";

    /**
     * Variables arrive as rows of name and value; rotateVariables turns them into a single record
     * with one column per name for the evaluator.
     */
    public static TableFormat VFT_VARIABLES = new TableFormat();
    static
    {
      VFT_VARIABLES.addField('S', VF_VARIABLE_NAME, Lres.get().getString("scriptTableVariableName"));
      VFT_VARIABLES.addField('S', VF_VARIABLE_VALUE, Lres.get().getString("scriptTableVariableValue"));
    }

    /**
     * Name of a variable whose value is a regex; lines of an expanded commands set that match it
     * at their start are dropped.
     */
    public  static final String COMMANDS_FILTER = "commandsFilter";

    /**
     * Its message is only the variable name, with no surrounding text.
     */
    public class UnknownVariable extends Exception
    {
        private final String variableName;

        UnknownVariable(String name)
        {
            variableName = name;
        }

        public String getMessage()
        {
            return variableName;
        }
    }

    /**
     * Its message is only the position as a decimal string; the no-argument form reports position
     * 0.
     */
    public class SyntaxError extends Exception
    {
        private final int position;

        public SyntaxError()
        {
            position = 0;
        }

        SyntaxError(int pos)
        {
            position = pos;
        }

        public String getMessage()
        {
            return String.valueOf(position);
        }
    }


    /**
     * Maximum number of characters nextExpectation buffers while waiting for a prompt before it
     * gives up.
     */
    private static final long PROMPT_MAX_SIZE = 1024 * 1024;

    /**
     * A send value whose first non-blank character is this prefix names a commands-set variable
     * instead of literal text.
     */
    public static final char COMMANDS_SET_PREFIX = '@';

    private DataTable scriptTable;
    private String eol;

    /**
     * Keeps a clone of the given table rather than the caller's instance; init sets the line end
     * to CRLF.
     */
    public ScriptTable(DataTable script)
    {
        init(script.clone());
    }

    private void init(DataTable script)
    {
        scriptTable = script;
        setEOL("\r\n");
    }

    /**
     * Expands a commands set. Each non-empty line of cmdSet becomes a row copied from rec with
     * only the send field replaced, so every line inherits the expect, error and output settings
     * of the '@' row. A line whose start matches commandsFilter is dropped; with filter '#', the
     * text 'a\n#b\nc' yields rows sending 'a' and 'c'.
     */
    private ScriptTable(String cmdSet, DataRecord rec, String commandsFilter)
    {
        DataTable st = new DataTable(VFT_SCRIPT_TABLE);
        BufferedReader reader = new BufferedReader(new StringReader(cmdSet));
        String cmd;
        DataRecord stRec;

        boolean haveFilter = commandsFilter != null && !commandsFilter.isEmpty();
        Pattern filterPattern = null;
        Matcher filterMatcher = null;
        if(haveFilter)
        {
            filterPattern = Pattern.compile(commandsFilter);
            filterMatcher = filterPattern.matcher("");
        }
        boolean matchFound = false;

        try
        {
            while ((cmd = reader.readLine()) != null)
            {
                // Only truly empty lines are skipped; a line of spaces still becomes a row.
                if (cmd.isEmpty()) continue;

                if (haveFilter && filterMatcher != null)
                {
                  filterMatcher.reset(cmd);
                  // lookingAt anchors the match at the line start but does not need to consume the
                  // whole line.
                  matchFound = filterMatcher.lookingAt();

                  if(matchFound) continue;
                 }

                 stRec = rec.clone();
                 stRec.setValue(SCRIPT_TABLE_SEND, cmd);
                 st.addRecord(stRec);
            }
        }
        catch (IOException ex)
        {
            init(st);
            return;
        }

        init(st);
    }

    /**
     * Returns this unchanged when there are no variables. Otherwise it evaluates every field
     * except the comment, in every row, as an expression against the rotated variables, and the
     * result replaces the current table, so a second call evaluates already-substituted text
     * again. Errors name the 1-based row and column; a failure in the third field of the first row
     * reports row 1, column 3.
     */
    public ScriptTable preprocess(DataTable variables) throws DeviceException
    {
        if (scriptTable == null || variables == null || variables.getRecordCount() <= 0) return this;

        DataTable vars = rotateVariables(variables);

        DataTable dt = new DataTable(VFT_SCRIPT_TABLE);
        int i, j, lineCount;
        DataRecord rec, newRec;
        lineCount = scriptTable.getRecordCount();
        for (i = 0; i < lineCount; i++)
        {
            rec = scriptTable.getRecord(i);
            newRec = dt.addRecord();
            // Fields are copied by index, so the source rows must share the column order of
            // VFT_SCRIPT_TABLE.
            for (j = 0; j < rec.getFieldCount(); j++)
            {
                try
                {
                  if(j==SCRIPT_TABLE_COMMENT_COLUMN){ //skip evaluation, leave value unchanged
                    newRec.setValue(j, rec.getValueAsString(j));
                  } else{
                    newRec.setValue(j, evaluate(rec.getValueAsString(j), vars));
                  }
                }
                catch (SyntaxErrorException ex)
                {
                    throw new DeviceException(Lres.get().getString("scriptTableSyntaxError") + " " +
                                              Lres.get().getString("scriptTableRow") + ": " + (i+1) + " " +
                                              Lres.get().getString("scriptTableColumn") + ": " + (j+1) + " " + ex.getMessage());
                }
                catch (EvaluationException ex)
                {
                    throw new DeviceException(Lres.get().getString("scriptTableEvaluationError") + " " +
                                              Lres.get().getString("scriptTableRow") + ": " + (i+1) + " " +
                                              Lres.get().getString("scriptTableColumn") + ": " + (j+1) + " " + ex.getMessage());
                }
            }
        }

        scriptTable = dt;
        return this;
    }

    private String evaluate(String expr, DataTable vars) throws SyntaxErrorException, EvaluationException
    {
        // An empty field stays empty: an empty send still sends a line end, and an empty pattern
        // matches nothing.
        if (expr == null || expr.isEmpty()) return expr;
        Evaluator evaluator = new Evaluator(vars);
        return evaluator.evaluateToString(new Expression(expr));
    }
    
    /**
     * Turns name/value rows into a one-record table that is handed to the Evaluator: rows (a, 1)
     * and (b, 2) become one record with column a holding 1 and column b holding 2.
     */
    private DataTable rotateVariables(DataTable variables)
    {
        TableFormat tf = new TableFormat(1, 1);

        DataRecord rec;
        int i;
        for (i = 0; i < variables.getRecordCount(); i++) 
        {
            rec = variables.getRecord(i);
            tf.addField('S', rec.getString(VF_VARIABLE_NAME), null);
        }

        DataTable dt = new DataTable(tf);
        DataRecord newRec = dt.addRecord();
        for (i = 0; i < variables.getRecordCount(); i++) 
        {
            rec = variables.getRecord(i);
            newRec.setValue(rec.getString(VF_VARIABLE_NAME), rec.getString(VF_VARIABLE_VALUE));
        }

        return dt;
    }

    public DataTable run(InputStream in, Writer out, DataTable variables, TableFormat resultFormat) throws IOException, DeviceException
    {
        return run(in, out, variables, resultFormat, false);
    }

    /**
     * Walks the rows from the first one. It waits for a prompt unless that wait is skipped, sends
     * the chosen row's text, and can capture that row's output. Returns a table in resultFormat
     * holding the captured text, or null when resultFormat is null.
     */
    public DataTable run(
        InputStream in,
        Writer out,
        DataTable variables,
        TableFormat resultFormat,
        boolean skipFirstExpect) throws IOException, DeviceException
    {
        DataTable result = resultFormat == null ? null : new DataTable(resultFormat, true);

        int linesCount = scriptTable.getRecordCount();
        DataRecord rec;
        String cmd, cmdOutputVar, outputData;
        int line = 0;
        // Commands sets pass true because the enclosing run has already matched the prompt of
        // their '@' row.
        boolean needExpectation = !skipFirstExpect;
        while (line < linesCount)
        {
            rec = scriptTable.getRecord(line);
            if (needExpectation)
                {
                // nextExpectation can return a later row whose prompt matched first, so rows in
                // between are skipped without being sent. For rows 0 to 2 expecting 'login:',
                // 'Password:' and '#', a device that prints '#' at once moves line straight to 2.
                line = nextExpectation(in, line);
            } 
            else
            {
                needExpectation = true;
            }

            rec = scriptTable.getRecord(line);
            cmd = rec.getValueAsString(SCRIPT_TABLE_SEND);

            if (cmd != null)
            {
                if (isCommandsSet(cmd))
                {
                    // The nested run shares both streams and the variable table, and it starts
                    // without waiting because this row's prompt was just met.
                    runCommandsSet(line, in, out, variables, resultFormat);
                }
                else
                {
                    // The line end is appended here, so send values never need one of their own.
                    out.write(cmd + eol);
                    out.flush();

                    cmdOutputVar = rec.getValueAsString(SCRIPT_TABLE_OUTPUT);
                    if (cmdOutputVar != null && cmdOutputVar.length() > 0)
                    {
                        // Output capture needs a following row with an expect regex, because that
                        // regex marks where the output ends.
                        String outputDelimiter = line + 1 < linesCount ? scriptTable.getRecord(line + 1).getValueAsString(SCRIPT_TABLE_EXPECT) : null;
                        if (outputDelimiter == null || outputDelimiter.isEmpty())
                        {
                            throw new DeviceException(
                                Lres.get().getString("scriptTableNoOutputDelimiterAfterRow") + " " + (line+1));
                        }

                        // The captured text includes the next row's prompt; when a filter is set,
                        // filterOutput drops blank lines and lines starting with a filter match.
                        outputData = filterOutput(
                            readCommandOutput(in, outputDelimiter),
                            rec.getValueAsString(SCRIPT_TABLE_OUTPUT_FILTER));

                        // An empty capture adds nothing, and with no result format the captured
                        // text is read and dropped.
                        if(!outputData.isEmpty() && result != null)
                        {
                          appendOutputData(result, cmdOutputVar, outputData);
                        }

                        // readCommandOutput has already consumed the next row's prompt, so the
                        // next iteration must not wait for it again, or it would block.
                        needExpectation = false;
                  }
                }
            }
            line++;
        }

        return result;
    }

    /**
     * Appends to the first record whose varName column is non-null, or adds a record if none is;
     * two captures 'ab' and 'cd' for the same variable end as the single value 'abcd'.
     */
    private void appendOutputData(DataTable result, String varName, String outputData)
    {
        for(DataRecord rec : result)
        {
            String value = rec.getString(varName);

            if(value != null)
            {
              rec.setValue(varName, value + outputData);
              return;
            }
        }

        DataRecord resultRec = result.addRecord();
        resultRec.setValue(varName, outputData);
    }

    /**
     * Resolves the '@' row into its commands-set text and runs it as a nested table. A missing set
     * name or an unknown variable aborts with a DeviceException that names the 1-based row.
     */
    private DataTable runCommandsSet(int line, InputStream in, Writer out, DataTable variables, TableFormat resultFormat) throws DeviceException, IOException
    {
        DataRecord rec = scriptTable.getRecord(line);
        String cmdSetName = getCommandsSetName(rec.getValueAsString(SCRIPT_TABLE_SEND));
        if (cmdSetName == null)
        {
            throw new DeviceException(Lres.get().getString("scriptTableSyntaxError") + ", " +
                                      Lres.get().getString("scriptTableRow") + ": " + (line+1));
        }

        String cmdSet = getVariableValue(variables, cmdSetName);
        if (cmdSet == null)
        {
            throw new DeviceException(Lres.get().getString("scriptTableVariableNotFound") + ":  '" + cmdSetName + "', " +
                                      Lres.get().getString("scriptTableRow") + ": " + (line+1));
        }

        // The filter comes from the variable named by COMMANDS_FILTER; when that variable is
        // absent, the nested table keeps every non-empty line.
        ScriptTable st = new ScriptTable(cmdSet, rec, getVariableValue(variables, COMMANDS_FILTER));
        return st.run(in, out, variables, resultFormat, true);
    }

    private String getCommandsSetName(String cmd)
    {
        int i = cmd.indexOf(COMMANDS_SET_PREFIX);
        if (i == -1 || i >= cmd.length() - 1) return null;
        return cmd.substring(i+1).trim();
    }

    private boolean isCommandsSet(String cmd)
    {
        int len = cmd.length();
        for (int i=0; i<len; i++)
        {
            if (cmd.charAt(i) == COMMANDS_SET_PREFIX) return true;
            if (!Character.isWhitespace(cmd.charAt(i))) break;
        }
        return false;
    }


    /**
     * Returns line at once when that row has neither an expect nor an error regex. Otherwise it
     * reads one character at a time, and after each one tests the whole buffer against the error
     * and expect regexes of this row and every later row, in order. The first error match throws
     * with this row's error message, and the first expect match returns its row index. Reaching
     * PROMPT_MAX_SIZE characters or the end of the stream throws as well.
     */
    private int nextExpectation(InputStream in, int line) throws IOException, DeviceException
    {
        try
        {
        long sbMaxSize = 0;
        DataRecord rec = scriptTable.getRecord(line);
        String expect = rec.getValueAsString(SCRIPT_TABLE_EXPECT);
        boolean isExpectRegex = !(expect == null || expect.length() == 0);
        String error = rec.getValueAsString(SCRIPT_TABLE_ERROR_EXPECT);
        boolean isErrorRegex = !(error == null || error.length() == 0);

        if (!isExpectRegex && !isErrorRegex) return line;

        int ch;
        StringBuilder sb = new StringBuilder();

        while((ch = in.read())!=-1)
        {
          Logger.getLogger("ag.device.ip").trace("Next symbol: "+(char)ch);
          // Each value read becomes one char, so byte values 0 to 255 map one to one.
          sb.append((char)ch);
          sbMaxSize++;

          if(sbMaxSize>=PROMPT_MAX_SIZE)
          {
              //TODO: should we really throw exception here? maybe it's better just to cancel all formal expectations and wait for out.close() to complete session
              throw new DeviceException(Lres.get().getString("connectionClosedByRemoteHost"));            
          }

          for(int lineUnderTest = line; lineUnderTest < scriptTable.getRecordCount(); lineUnderTest++)
          {
            DataRecord recordUnderTest = scriptTable.getRecord(lineUnderTest);
            String expectationUnderTest = recordUnderTest.getValueAsString(SCRIPT_TABLE_EXPECT);

            Pattern expectPatternUnderTest = Pattern.compile(expectationUnderTest);
            String errorUnderTest = recordUnderTest.getValueAsString(SCRIPT_TABLE_ERROR_EXPECT);
            Pattern errorPatternUnderTest = Pattern.compile(errorUnderTest);

            Matcher expectMatcher = expectPatternUnderTest.matcher("");
            Matcher errorMatcher = errorPatternUnderTest.matcher("");

            // Empty patterns compile but are skipped here, because an empty regex would match any
            // buffer.
            boolean isErrorRegexUnderTest = !(errorUnderTest == null || errorUnderTest.length() == 0);

            if(isErrorRegexUnderTest && errorMatcher.reset(sb).find())
            {
              // The message and row number come from the row being waited on, not from the row
              // whose error regex matched.
              String errorMessage = rec.getValueAsString(SCRIPT_TABLE_ERROR_MESSAGE) + ", " + Lres.get().getString("scriptTableRow") + ": " + (line+1);
              throw new DeviceException(errorMessage);
            }

            boolean isExpectRegexUnderTest = !(expectationUnderTest == null || expectationUnderTest.length() == 0);

            if(isExpectRegexUnderTest && expectMatcher.reset(sb).find())
            {
              return lineUnderTest;
            }
          }
        }

        throw new DeviceException(Lres.get().getString("connectionClosedByRemoteHost"));
      }
      catch(Throwable e)
      {
        throw e;
      }
    }



    /**
     * Reads until outputDelimiter is found anywhere in the text read so far, then returns the text
     * up to the end of that match, delimiter included; if the stream ends first, everything read
     * is returned. For delimiter '#' and input 'ok\r\n# ', it returns 'ok\r\n#' right after
     * reading the '#', leaving the trailing space unread.
     */
    private String readCommandOutput(
        InputStream in,
        String outputDelimiter) throws IOException
    {
        //Preparing buffer to read data to;
        Pattern delimiterPattern = Pattern.compile(outputDelimiter);
        long sbMaxSize = 0;
        StringBuilder sb = new StringBuilder();

        //Reading from input stream to buffer until the delimiter is found:
        int ch;
        while ((ch = in.read()) != -1)
        {
            sb.append((char)ch);

            sbMaxSize++;
            if(sbMaxSize>=Integer.MAX_VALUE)
            {
              //TODO: should we really throw exception here? maybe it's better just to cancel all formal expectations and wait for out.close() to complete session
              throw new IOException(Lres.get().getString("scriptTableTooBigCommandOutput"));
            }

            String str = sb.toString();
            Matcher delimiterMatcher = delimiterPattern.matcher(str);
            if (delimiterMatcher.find())
            {
              return str.substring(0, delimiterMatcher.end());
            }
        }
        return sb.toString();
    }


    /**
     * Without a filter, the output is returned as read. Otherwise empty lines and lines whose
     * start matches the filter are dropped, and each kept line gets eol, so 'a\r\n#x\r\nb' with
     * filter '#' gives 'a\r\nb\r\n'.
     */
    private String filterOutput(
        String commandOutput,
        String outputFilter) throws IOException
    {
        if (outputFilter == null || outputFilter.length() == 0) return commandOutput;

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new StringReader(commandOutput));
        String line;

        Pattern filterPattern = Pattern.compile(outputFilter);
        Matcher filterMatcher = filterPattern.matcher("");

        while((line = reader.readLine()) != null)
        {
          if (line.isEmpty()) continue;

          filterMatcher.reset(line);

          if(filterMatcher.lookingAt()) continue;

          sb.append(line);
          sb.append(eol);
        }
        return sb.toString();
    }


    public String getEOL()
    {
        return eol;
    }

    /**
     * The line end is used for sent commands, filtered output and toString.
     */
    public void setEOL(String eol)
    {
        this.eol = eol;
    }

    /**
     * Each field is followed by '|' and each row by eol; a null field appears as the text null.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < scriptTable.getRecordCount(); i++)
        {
            DataRecord rec = scriptTable.getRecord(i);
            for (int j = 0; j < rec.getFieldCount(); j++)
            {
                sb.append(rec.getValueAsString(j));
                sb.append('|');
            }
            sb.append(eol);
        }

        return sb.toString();
    }

    /**
     * Linear search that returns the value of the first row whose name equals varName exactly;
     * returns null when either argument is null or no row matches.
     */
    public static String getVariableValue(DataTable variables, String varName)
    {
        if (variables == null || varName == null) 
            return null;

        for (DataRecord rec : variables) 
        {
           if(rec.getString(VF_VARIABLE_NAME).equals(varName)) 
           {
               return rec.getString(VF_VARIABLE_VALUE);
           }
        }

        return null;
    }
}

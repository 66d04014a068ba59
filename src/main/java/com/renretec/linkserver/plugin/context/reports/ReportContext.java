/*
 * Defines one report context: a record of Report settings, plus configure, delete, replicate and a
 * default "show" action. generate evaluates an expression against the server's contexts into a
 * data table, then render turns that table into a UTF-8 HTML page with a title, a timestamp, a
 * record count and one row per record. ShowReportAction links these steps by taking the stored
 * expression, generating the page and sending it to the client.
 */
package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.ShowReport;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.DefaultActionResult;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A report of a user: a document (HTML) listing the data table its expression gives. The "show"
 * action sends the generated document to the client; dashboards generate it for their report
 * elements.
 */
public class ReportContext extends EditableChildContext
{
  /**
   * Runs once per class load and registers two masks for this context type, one built with "%" and
   * one with "*" as the first path part, each with its own description.
   */
  static
  {
    String type = ContextUtils.getTypeForClass(ReportContext.class);
    Server.getMaskRepository().registerMask(type, ContextUtils.reportContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.reportContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
  }
  
  public ReportContext(String name)
  {
    super(name, true);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // The childInfo variable stores the Report bean, which getReport reads back.
    addChildInfoVariable(Report.FORMAT, false, Report.class);
    
    addConfigureAction(false);
    addDeleteAction();
    // Replication is offered only toward contexts of this same type.
    addReplicateAction(false, new String[] { getType() });
    
    // Index 200 orders the action among others; marking it default makes show the action used when
    // none is picked.
    ServerActionDefinition show = new ServerActionDefinition("show", Lres.get().getString("showReport"), ShowReportAction.class);
    show.setIcon("st_report");
    show.setDefault(true);
    show.setIndex(200);
    addActionDefinition(show);
    
    setIconId("st_report");
  }
  
  public Report getReport()
  {
    // Reads with the context manager's caller controller, not the caller of the action that asked
    // for it.
    return (Report) getVariableObject("childInfo", getContextManager().getCallerController());
  }
  
  /**
   * The report document: the table the expression gives, evaluated on behalf of the caller
   * against the default context (may be null) with the parameters as its default table.
   */
  public byte[] generate(CallerController caller, Context defaultContext, String expression, DataTable parameters) throws ContextException
  {
    DataTable data;
    
    try
    {
      // The parameters table is handed to the evaluator alongside the default context and the
      // caller, so the expression runs with that caller's rights.
      Evaluator evaluator = new Evaluator(Server.getContextManager(), defaultContext, parameters, caller);
      data = evaluator.evaluateToDataTable(new Expression(expression));
    }
    catch (Exception ex)
    {
      Log.REPORTS.warn("Error generating report " + getPath(), ex);
      throw new ContextException(MessageFormat.format(Lres.get().getString("errGenerating"), toString()) + ex.getMessage(), ex);
    }
    
    // The bytes are UTF-8, matching the charset declared in the page's meta tag.
    return render(toString(), data).getBytes(StandardCharsets.UTF_8);
  }
  
  /**
   * Builds the page in one pass: head and title, a heading, a paragraph with the generation time,
   * then the table; every piece of text goes through escape, so markup in data or field names
   * shows as text.
   */
  private static String render(String title, DataTable data)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<html><head><meta charset=\"UTF-8\"><title>").append(escape(title)).append("</title></head><body>\n");
    sb.append("<h1>").append(escape(title)).append("</h1>\n");
    sb.append("<p>").append(escape(Lres.get().getString("generated"))).append(": ").append(escape(new Date().toString()));
    
    // A null table still gives a valid page: the paragraph holds only the timestamp and no table
    // follows.
    if (data == null)
    {
      sb.append("</p>\n</body></html>\n");
      return sb.toString();
    }
    
    sb.append(", ").append(escape(Lres.get().getString("records"))).append(": ").append(data.getRecordCount()).append("</p>\n");
    
    TableFormat format = data.getFormat();
    sb.append("<table border=\"1\">\n<tr>");
    // Hidden fields are skipped here and in each row with the same test, so headers and cells stay
    // aligned; e.g. fields a (hidden), b, c give two columns, b and c.
    for (int i = 0; i < format.getFieldCount(); i++)
    {
      FieldFormat ff = format.getField(i);
      if (!ff.isHidden())
      {
        // The field description is used as the header, falling back to the field name when there
        // is none.
        sb.append("<th>").append(escape(ff.getDescription() != null ? ff.getDescription() : ff.getName())).append("</th>");
      }
    }
    sb.append("</tr>\n");
    
    for (int r = 0; r < data.getRecordCount(); r++)
    {
      DataRecord rec = data.getRecord(r);
      sb.append("<tr>");
      for (int i = 0; i < format.getFieldCount(); i++)
      {
        if (!format.getField(i).isHidden())
        {
          Object value = rec.getValue(i);
          // A nested table is flattened to its dataAsString text; any other value uses the
          // record's string form of that field.
          sb.append("<td>").append(escape(value instanceof DataTable ? ((DataTable) value).dataAsString() : rec.getValueAsString(i))).append("</td>");
        }
      }
      sb.append("</tr>\n");
    }
    
    sb.append("</table>\n</body></html>\n");
    return sb.toString();
  }
  
  private static String escape(String text)
  {
    // Null becomes an empty string, so a missing description or value leaves an empty cell rather
    // than the text "null".
    return text != null ? StringEscapeUtils.escapeHtml(text) : "";
  }
  
  /**
   * Sends the client the report generated on its own (without a default context).
   */
  public static class ShowReportAction extends ServerAction
  {
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      // The defining context is this report itself; generation runs with no default context, the
      // report's stored expression and the action input's data as parameters.
      ReportContext report = (ReportContext) getDefiningContext();
      byte[] document = report.generate(getCallerController(), null, report.getReport().getExpression(), parameters.getData());
      getProcessor().send(new ShowReport(report.toString(), document, null));
      // Success is reported once the document has been handed to the processor to send.
      return new DefaultActionResult(true);
    }
  }
}

/*
 * Captures the outcome of one monitored HTTP request as fixed values and turns it into a
 * one-record table for the service's result variable. One constructor records a request that got
 * no response. The other reads the status line and body size from a response, then derives success
 * and the error text from the status code. The static table format lists the fields that
 * asDataTable fills. Its naming expression labels a record with its error, or with status code and
 * text when the error is null.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.device.service.CommonFieldFormat;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

/**
 * Outcome of one HTTP request: the status the server answered with, the time the request took and
 * the size of the body; or the error that kept the request from getting an answer. A request is
 * successful when the server answered with a status below 400.
 */
public class HttpMonitoringResult
{
  /**
   * These field names are used both by the format below and by asDataTable, so a rename must
   * change both together.
   */
  public static final String VF_STATUS_CODE = "statusCode";
  public static final String VF_STATUS_TEXT = "statusText";
  public static final String VF_CONTENT_LENGTH = "contentLength";
  
  /**
   * The result table always holds exactly one record, since its minimum and maximum record counts
   * are both 1.
   */
  public static final TableFormat VFT_HTTP_RESULT = new TableFormat(1, 1);
  static
  {
    VFT_HTTP_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    // Status code, status text and content length are nullable (F=N) because a result built from
    // an error leaves all three null.
    VFT_HTTP_RESULT.addField(FieldFormat.create("<" + VF_STATUS_CODE + "><I><F=N><D=" + Lres.get().getString("httpStatusCode") + ">"));
    VFT_HTTP_RESULT.addField(FieldFormat.create("<" + VF_STATUS_TEXT + "><S><F=N><D=" + Lres.get().getString("httpStatusText") + ">"));
    // Made nullable for the same reason: a request with no response has no response time.
    VFT_HTTP_RESULT.addField(CommonFieldFormat.time(CommonFieldFormat.VF_RESULT_TIME, Lres.get().getString("httpResponseTime")).setNullable(true));
    VFT_HTTP_RESULT.addField(FieldFormat.create("<" + VF_CONTENT_LENGTH + "><L><F=N><D=" + Lres.get().getString("httpContentLength") + ">"));
    VFT_HTTP_RESULT.addField(CommonFieldFormat.error(CommonFieldFormat.VF_RESULT_ERROR, Lres.get().getString("error")));
    // A 200 OK answer has a null error and is named "200 OK". A 404 answer is not successful, so
    // it carries an error and is named by that error, "HTTP 404 Not Found".
    VFT_HTTP_RESULT.setNamingExpression(new Expression("{" + CommonFieldFormat.VF_RESULT_ERROR + "} == null ? {" + VF_STATUS_CODE + "} + ' ' + {" + VF_STATUS_TEXT
        + "} : {" + CommonFieldFormat.VF_RESULT_ERROR + "}"));
  }
  
  private final boolean success;
  private final Integer statusCode;
  private final String statusText;
  private final Long time;
  private final Long contentLength;
  private final String error;
  
  /**
   * A request that got no answer.
   */
  public HttpMonitoringResult(String error, Exception cause)
  {
    this.success = false;
    this.statusCode = null;
    this.statusText = null;
    this.time = null;
    this.contentLength = null;
    // The cause's message is appended when there is one. For example, "Timeout" with a cause
    // saying "connect timed out" gives "Timeout: connect timed out"; a cause with a null message
    // leaves "Timeout" alone.
    this.error = cause != null && cause.getMessage() != null ? error + ": " + cause.getMessage() : error;
  }
  
  /**
   * A request the server answered, the body being read here.
   */
  public HttpMonitoringResult(HttpResponse response, long time)
  {
    StatusLine status = response.getStatusLine();
    this.statusCode = status.getStatusCode();
    this.statusText = status.getReasonPhrase();
    this.time = time;
    
    Long length = null;
    if (response.getEntity() != null)
    {
      try
      {
        // The whole body is read so that the length is the number of bytes actually received,
        // which can differ from the length the headers declare. Reading the body consumes the
        // entity.
        length = (long) EntityUtils.toByteArray(response.getEntity()).length;
      }
      catch (IOException ex)
      {
        // If reading fails, the declared Content-Length is used instead. A negative value means
        // the length is unknown, so it becomes null.
        length = response.getEntity().getContentLength() >= 0 ? response.getEntity().getContentLength() : null;
      }
    }
    this.contentLength = length;
    
    // Any status below 400 counts as success, so a 301 redirect passes and 404 or 500 fail.
    this.success = statusCode < 400;
    // Only failures get an error text. For example, 500 with the reason "Internal Server Error"
    // gives "HTTP 500 Internal Server Error", and a null reason gives just "HTTP 500".
    this.error = success ? null : "HTTP " + statusCode + (statusText != null ? " " + statusText : "");
  }
  
  public boolean isSuccess()
  {
    return success;
  }
  
  public String getError()
  {
    return error;
  }
  
  public Integer getStatusCode()
  {
    return statusCode;
  }
  
  public DataTable asDataTable()
  {
    DataTable table = new DataTable(VFT_HTTP_RESULT);
    DataRecord rec = table.addRecord();
    rec.setValue(CommonFieldFormat.VF_RESULT_SUCCESSFUL, success);
    rec.setValue(VF_STATUS_CODE, statusCode);
    rec.setValue(VF_STATUS_TEXT, statusText);
    // The time is stored as an int, clamped to Integer.MAX_VALUE so that a very large long value
    // cannot wrap to a negative number when cast.
    rec.setValue(CommonFieldFormat.VF_RESULT_TIME, time != null ? (int) Math.min(time, Integer.MAX_VALUE) : null);
    rec.setValue(VF_CONTENT_LENGTH, contentLength);
    rec.setValue(CommonFieldFormat.VF_RESULT_ERROR, error);
    return table;
  }
}

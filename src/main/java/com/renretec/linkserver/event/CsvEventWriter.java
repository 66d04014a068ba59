/*
 * Appends matching events as CSV rows to a file named after the writer configuration, in the
 * server home directory. The writer opens lazily on the first write and stays open until terminate
 * closes it. Because write is synchronized, concurrent events cannot open two writers or mix their
 * rows.
 */
package com.renretec.linkserver.event;

import com.csvreader.CsvWriter;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.util.DateUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.EventWriterConfiguration;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CsvEventWriter extends AbstractEventWriter
{
  private static final String CSV_FILE_EXTENSION = ".csv";

  private CsvWriter writer;

  public CsvEventWriter(EventWriterConfiguration configuration) throws ContextException
  {
    super(configuration);
  }

  @Override
  public synchronized void write(Event ev) throws EventHandlingException
  {
    if (writer == null)
    {
      String fileName = getConfiguration().getName() + CSV_FILE_EXTENSION;

      try
      {
        // The true flag makes the stream append to an existing file instead of truncating it.
        FileOutputStream fos = new FileOutputStream(Server.getRuntimeConfig().getHomeDirectory() + fileName, true);
        writer = new CsvWriter(new OutputStreamWriter(fos), ',');
      }
      catch (FileNotFoundException ex)
      {
        throw new EventHandlingException(ex);
      }
    }

    try
    {
      // Every row starts with five fixed columns: id, formatted creation time, context, name and
      // level.
      writer.write(String.valueOf(ev.getId()));
      writer.write(DateUtils.createDateFormatter().format(ev.getCreationtime()));
      writer.write(ev.getContext());
      writer.write(ev.getName());
      writer.write(String.valueOf(ev.getLevel()));
      
      // Data fields follow only when the event has at least one record, each converted by its own
      // field format, so events without data give rows with just the fixed columns.
      if (ev.getData() != null && ev.getData().getRecordCount() > 0)
      {
        for (FieldFormat ff : ev.getData().getFormat())
          writer.write(ff.valueToString(ev.getData().rec().getValue(ff.getName())));
      }
      
      writer.endRecord();
      // Flushing after each row puts every event into the file at once rather than leaving it in
      // the buffer.
      writer.flush();
    }
    catch (IOException ex)
    {
      throw new EventHandlingException(ex);
    }
  }

  @Override
  public void terminate()
  {
    if(writer != null)
    {
      writer.close();
    }
  }
  
}

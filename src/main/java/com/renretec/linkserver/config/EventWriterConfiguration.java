/*
 * Holds the settings of one event writer and describes the same settings as a data table format,
 * so they can be edited as a table and converted to and from this bean. The static block builds
 * FORMAT with five fields named like the bean's properties. It binds the choices of the event
 * field to an expression over the mask field, and it registers a converter that pairs this class
 * with FORMAT. buildWriter() then turns a bean into a concrete writer chosen by its type.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.DefaultFormatConverter;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.event.CsvEventWriter;
import com.renretec.linkserver.event.DatabaseEventWriter;
import com.renretec.linkserver.event.EventWriter;

/**
 * Configuration for event writers.
 */
public class EventWriterConfiguration
{
  private static final String FIELD_TYPE = "type";
  private static final String FIELD_NAME = "name";
  private static final String FIELD_MASK = "mask";
  private static final String FIELD_EVENT = "event";
  private static final String FIELD_STRING = "format";

  /**
   * Type codes stored in the type field; they are also written into the type field's format text
   * and offered as its two selection values.
   */
  public static final int DATABASE_WRITER = 0;
  public static final int CSV_WRITER = 1;
  
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addTableValidator(new TableKeyFieldsValidator());
    
    FieldFormat type = FieldFormat.create("<" + FIELD_TYPE + "><I><A=" + DATABASE_WRITER + "><D=" + Lsres.get().getString("confWriterType") + ">");
    type.addSelectionValue(DATABASE_WRITER, Lsres.get().getString("confDatabase"));
    type.addSelectionValue(CSV_WRITER, Lsres.get().getString("confCSVFile"));
    FORMAT.addField(type);
    FORMAT.addField(FieldFormat.create("<" + FIELD_NAME + "><S><F=K><A=custom><D=" + Cres.get().getString("name") + "><V=<R=\\w{1,30}>>"));     
    FORMAT.addField(FieldFormat.create("<" + FIELD_MASK + "><S><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_EVENT + "><S><F=E><V=<L=1 " + Integer.MAX_VALUE + ">><D=" + Cres.get().getString("efEventName") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_STRING + "><S><F=NRH>"));
    // The choices of the event field are bound to an expression that reads the mask field, so the
    // events offered follow the mask entered in the same row.
    String ref = FIELD_EVENT + "#choices", exp = "{utilities:eventsByMask('{" + FIELD_MASK + "}')}";
    FORMAT.addBinding(ref, exp);
    // Registration happens once, during class initialization, so conversion for this class works
    // only after the class has been loaded.
    DataTableConversion.registerFormatConverter(new DefaultFormatConverter(EventWriterConfiguration.class, FORMAT));
  }  
  
  /**
   * Expected to hold DATABASE_WRITER or CSV_WRITER; buildWriter() rejects any other value.
   */
  private int type;
  private String name;
  private String mask;
  private String event;
  private String format;  
  
    /**
     * Dispatches on the stored type code: for example, type 1 yields a CsvEventWriter built from
     * this configuration, while a code such as 2 matches no case and throws IllegalStateException;
     * a ContextException from a writer constructor is passed on to the caller.
     */
    public static EventWriter buildWriter(EventWriterConfiguration conf) throws ContextException
    {
        switch (conf.getType())
        {
            case DATABASE_WRITER:
                return new DatabaseEventWriter(conf);
            case CSV_WRITER:
                return new CsvEventWriter(conf);
            default:
                throw new IllegalStateException("Unknown event writer type: " + conf.getType());
        }
    } 
    
    public int getType()
    {
        return type;
    }
    
    public void setType(int type)
    {
        this.type = type;
    }
    
    public String getMask()
    {
        return mask;
    }
    
    public void setMask(String mask)
    {
        this.mask = mask;
    }
    
    public String getEvent()
    {
        return event;
    }
    
    public void setEvent(String event)
    {
        this.event = event;
    }    
    
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getFormat()
    {
        return format;
    }
    
    public void setFormat(String format)
    {
        this.format = format;
    }
      
}

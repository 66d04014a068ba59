/*
 * Lets a server action ask the user for a data file, parse it into a table and show the parsed
 * table for review. The static block builds the one-field dialog format once.
 * importGenericDataTable then goes from file selection to type detection by extension, parsing and
 * a final review dialog, and returns null as soon as any step yields nothing.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.DataFieldFormat;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.ImportExportHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.util.ServerImportExportHelper;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class AbstractImportAction extends ServerAction
{
  /**
   * The format definition and the lookup of the uploaded block both use this field name, so a
   * change here affects both.
   */
  private static final String FIELD_DATA = "data";
  /**
   * Format of the file-selection dialog; its only field is added by the static initializer below.
   */
  private static final TableFormat DATA_FORMAT = new TableFormat(1, 1);
  
  static
  {
    final List<String> extensions = new LinkedList<>();
    extensions.add("csv");
    extensions.add("xml");
    extensions.add("tbl");
    
    final String desc = Lsres.get().getString("acDataFiles") + " (*." + "csv" +
            ", *." + "xml" + ", *." + "tbl" + ")";
    
    // The field gets type letter A and a localized description, and its editor receives the file
    // description and the csv, xml and tbl extension list.
    final FieldFormat ff = FieldFormat.create("<" + FIELD_DATA + "><A><D=" + Lsres.get().getString("acImportData") + ">");
    ff.setEditorOptions(DataFieldFormat.encodeTextEditorOptions(desc, null, extensions));
    DATA_FORMAT.addField(ff);    
  }
  
  /**
   * Returns null if the dialog returns nothing, the block has no name or content, or parsing
   * yields null. Otherwise it returns what the review dialog returns.
   */
  protected DataTable importGenericDataTable(String help) throws AggreGateException, IOException, SAXException, ParserConfigurationException
  {
    final DataTable dataTable = getProcessor().editData(Lsres.get().getString("acSelectImportDataFile"), 
    				new DataTable(DATA_FORMAT, true), "cm_import", "ls_actions_import", null);
    
    if (dataTable == null)
      return null;

    final Data block = dataTable.rec().getData(FIELD_DATA);

    if (block.getName() == null || block.getData() == null)
      return null;

    final ServerImportExportHelper ieh = new ServerImportExportHelper(getProcessor());
    // The type comes from the file name's extension alone; for example, "log.csv" passes "csv" to
    // getType.
    final int type = ImportExportHelper.getType(FileUtils.getExtension(block.getName()));
   
    final DataTable data = ieh.importDataTable(null, Server.getContextManager(), type, block.getData());
    
    if (data == null)
      return null;

    return getProcessor().editData(Cres.get().getString("ieImportedData"), data, false, true, "cm_import", "ls_actions_import", help, null);
  }
}

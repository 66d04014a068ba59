/*
 * Turns uploaded bytes into a DataTable in two steps. First, the type code inherited from
 * ImportExportHelper picks a reader, and the CSV and XML readers build an all-text table shaped by
 * the file itself. Then, if a target format is given, convert maps that table onto it by field
 * name, so the file's field names decide what is carried over. The instance keeps no state.
 */
package com.renretec.linkserver.util;

import com.csvreader.CsvReader;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.ImportExportHelper;
import com.renretec.linkserver.action.ServerActionCommandProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a data table from a file uploaded to a server action. The file types are the ones the
 * client exports: "csv" (a line of field names, then a line a record), "xml" (a root element
 * holding an element a record, each holding an element a field named after it) and "tbl" (the
 * table in its own encoding); all in UTF-8.
 */
public class ServerImportExportHelper extends ImportExportHelper {

  /**
   * @param processor
   *          the importing action's link to its client; the import asks the user nothing
   */
  public ServerImportExportHelper(ServerActionCommandProcessor processor) {
  }

  /**
   * Builds a table from the file's contents. Without a target format, a CSV or XML file gives a
   * table of text fields named as in the file and a TBL file keeps its own format. With a target
   * format, the values of the fields it shares with the file are copied into a table of that
   * format, converted to each field's type.
   *
   * @param contextManager
   *          the server's context tree; reading the file does not need it
   */
  public DataTable importDataTable(TableFormat format, ContextManager contextManager, int type, byte[] data) throws AggreGateException, IOException, SAXException,
      ParserConfigurationException {
    DataTable imported;

    switch (type) {
      case TYPE_CSV:
        imported = fromCsv(data);
        break;
      case TYPE_XML:
        imported = fromXml(data);
        break;
      default:
        // Every type code other than CSV and XML, not only TBL, is decoded as the table's own text
        // encoding.
        imported = new DataTable(new String(data, StandardCharsets.UTF_8));
    }

    // Example: a CSV with columns name,age and a target format with fields age (integer) and id
    // gives records whose age is converted from text and whose id keeps the new record's default.
    return format != null ? convert(imported, format) : imported;
  }

  private static DataTable fromCsv(byte[] data) throws IOException {
    // The data is read from memory as comma-separated UTF-8, and the finally block closes the
    // reader on every path, the early empty return included.
    CsvReader reader = new CsvReader(new ByteArrayInputStream(data), ',', StandardCharsets.UTF_8);

    try {
      // An empty file has no header line and gives a table with no fields and no records.
      if (!reader.readHeaders()) {
        return new DataTable();
      }

      TableFormat format = new TableFormat();
      for (String name : reader.getHeaders()) {
        format.addField(FieldFormat.create(name, FieldFormat.STRING_FIELD, name));
      }

      DataTable table = new DataTable(format);

      while (reader.readRecord()) {
        DataRecord rec = table.addRecord();
        // A row shorter than the header leaves its remaining fields at their defaults, and columns
        // beyond the header are dropped.
        for (int i = 0; i < format.getFieldCount() && i < reader.getColumnCount(); i++) {
          rec.setValue(i, reader.get(i));
        }
      }

      return table;
    } finally {
      reader.close();
    }
  }

  private static DataTable fromXml(byte[] data) throws IOException, SAXException, ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // The parser refuses any DOCTYPE and resolves no external entities or XIncludes, so the table
    // comes only from the document's own elements.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
    Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));

    // Field name to value, one map a record; the fields come in the order they first appear.
    List<Map<String, String>> records = new ArrayList<Map<String, String>>();
    TableFormat format = new TableFormat();

    // Only element children count: text, whitespace and comments between records or fields are
    // skipped, and the root element's name is not checked.
    for (Node record = doc.getDocumentElement().getFirstChild(); record != null; record = record.getNextSibling()) {
      if (record.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }

      Map<String, String> values = new LinkedHashMap<String, String>();

      for (Node field = record.getFirstChild(); field != null; field = field.getNextSibling()) {
        if (field.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }

        String name = field.getNodeName();
        // The format grows as new names appear, so a field found in only some records still
        // becomes a column; records without it keep the default.
        if (!format.hasField(name)) {
          format.addField(FieldFormat.create(name, FieldFormat.STRING_FIELD, name));
        }
        // A field element repeated within one record keeps only its last text.
        values.put(name, field.getTextContent());
      }

      records.add(values);
    }

    // Records are added only after the loop, once the format holds every field seen in any record.
    DataTable table = new DataTable(format);

    for (Map<String, String> values : records) {
      DataRecord rec = table.addRecord();
      for (Map.Entry<String, String> value : values.entrySet()) {
        rec.setValue(value.getKey(), value.getValue());
      }
    }

    return table;
  }

  /**
   * Copies the imported values into a table of the target format. An empty text in a field that
   * is not text becomes no value.
   */
  private static DataTable convert(DataTable imported, TableFormat format) {
    DataTable res = new DataTable(format);

    for (DataRecord source : imported) {
      DataRecord rec = res.addRecord();

      for (FieldFormat ff : format) {
        if (!imported.getFormat().hasField(ff.getName())) {
          continue;
        }

        Object value = source.getValue(ff.getName());

        // Example: an empty CSV cell for an integer field reaches setValueSmart as null, while an
        // empty cell for a text field stays an empty string.
        if (value instanceof String && ((String) value).length() == 0 && ff.getType() != FieldFormat.STRING_FIELD) {
          value = null;
        }

        rec.setValueSmart(ff.getName(), value);
      }
    }

    return res;
  }
}

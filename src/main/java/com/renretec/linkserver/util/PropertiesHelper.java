/*
 * Declares a two-field text format for name/value rows and turns tables of it into
 * java.util.Properties; the field names are public so that callers can build or read rows of the
 * format.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Properties;

/**
 * Java properties held as a table of name/value pairs, such as the advanced mail settings of the
 * config context.
 */
public class PropertiesHelper {

  public static final String FIELD_NAME = "name";
  public static final String FIELD_VALUE = "value";

  /**
   * Any number of records, each one property.
   */
  public static final TableFormat FORMAT = new TableFormat(true);

  static {
    // Both fields are added once, when the class is loaded; they are string fields whose
    // descriptions come from the Cres bundle.
    FORMAT.addField(FieldFormat.create("<" + FIELD_NAME + "><S><D=" + Cres.get().getString("property") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_VALUE + "><S><D=" + Cres.get().getString("value") + ">"));
  }

  /**
   * The table's records as properties. Records without a name are skipped, a null value becomes
   * an empty string, and a later record of the same name wins.
   */
  public static Properties tableToProperties(DataTable table) {
    Properties properties = new Properties();

    // A null table gives an empty Properties object, never null.
    if (table == null) {
      return properties;
    }

    for (DataRecord rec : table) {
      String name = rec.getString(FIELD_NAME);

      if (name == null || name.length() == 0) {
        continue;
      }

      String value = rec.getString(FIELD_VALUE);
      // Example: records (a, 1), (empty name, x), (a, null) give the single property a with an
      // empty value.
      properties.setProperty(name, value != null ? value : "");
    }

    return properties;
  }
}

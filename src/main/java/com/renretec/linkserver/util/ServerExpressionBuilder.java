/*
 * Builds a filter expression string from a table format by letting a user choose an operation and
 * a value for each visible field. buildExpression creates a conditions table with one record per
 * visible field whose type createOperation supports. Each record holds a nested one-row table
 * whose operation choices come from getOperations. After processor.editData returns the edited
 * table, enabled records are rendered through MessageFormat templates, with getValueString
 * producing each literal, and are joined with "&&".
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.action.ServerActionCommandProcessor;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerExpressionBuilder {

  /**
   * Each template is also the selection key stored in the operation field. {0} is filled with the
   * field reference and {1} with the literal, so OP_GREATER for field "temp" and value 5 gives
   * "{temp} > 5".
   */
  private static final String OP_EQUAL = "{0} == {1}";
  private static final String OP_NOT_EQUAL = "{0} != {1}";
  private static final String OP_GREATER = "{0} > {1}";
  private static final String OP_GREATER_OR_EQUAL = "{0} >= {1}";
  private static final String OP_LESS = "{0} < {1}";
  private static final String OP_LESS_OR_EQUAL = "{0} <= {1}";
  private static final String OP_MATCH = "{0} ~= {1}";
  private static final String OP_CONTAINS = "contains({0}, {1})";
  private static final String OP_STARTS_WITH = "startsWith({0}, {1})";
  private static final String OP_ENDS_WITH = "endsWith({0}, {1})";

  private static final String FIELD_NAME = "name";
  private static final String FIELD_DESCRIPTION = "description";
  private static final String FIELD_ENABLED = "enabled";
  private static final String FIELD_OPERATION = "operation";
  private static final String FIELD_CONDITION = "condition";
  private static final String FIELD_VALUE = "value";

  /**
   * The field order here (name, description, enabled, condition) must match the order of the add
   * calls in buildExpression. The binding ties the reference condition#enabled to the value of the
   * enabled field.
   */
  private static final TableFormat CONDITIONS_FORMAT = new TableFormat();
  static {
    CONDITIONS_FORMAT.addField("<" + FIELD_NAME + "><S><F=RH>");
    CONDITIONS_FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString("field") + ">");
    CONDITIONS_FORMAT.addField("<" + FIELD_ENABLED + "><B><D=" + Cres.get().getString("enabled") + ">");
    CONDITIONS_FORMAT.addField("<" + FIELD_CONDITION + "><T><D=" + Cres.get().getString("condition") + ">");
    String ref = FIELD_CONDITION + "#" + FIELD_ENABLED;
    String exp = "{" + FIELD_ENABLED + "}";
    CONDITIONS_FORMAT.addBinding(ref, exp);
  }

  public static String buildExpression(TableFormat format, ServerActionCommandProcessor processor, String title, String iconId, String helpId, String help) {
    String basicOperation = "&&";
    // The shared static format is cloned so the table built for this call does not change it.
    DataTable conditions = new DataTable(CONDITIONS_FORMAT.clone());

    for (FieldFormat ff : format) {
      if (ff.isHidden()) {
        continue;
      }
      DataTable operation = createOperation(ff);
      if (operation == null) {
        continue;
      }
      DataRecord rec = conditions.addRecord();
      rec.addString(ff.getName());
      rec.addString(ff.toString());
      // Every condition starts disabled, so only fields the user enables reach the expression.
      rec.addBoolean(false);
      rec.addDataTable(operation);
    }
    conditions.fixRecords();

    // When editData returns null, the method returns null. That is distinct from the empty string
    // returned when no condition is enabled.
    conditions = processor.editData(title, conditions, iconId, helpId, help);

    if (conditions == null) {
      return null;
    }

    boolean started = false;
    StringBuilder expression = new StringBuilder();
    for (DataRecord rec : conditions) {
      String field = rec.getString(FIELD_NAME);
      boolean enabled = rec.getBoolean(FIELD_ENABLED);
      // The operation and value are read from the first record of the nested one-row table.
      String operation = rec.getDataTable(FIELD_CONDITION).rec().getString(FIELD_OPERATION);
      Object value = rec.getDataTable(FIELD_CONDITION).rec().getValue(FIELD_VALUE);

      if (!enabled) {
        continue;
      }

      // The separator goes only between conditions. For example, "{a} == 1" and "{b} > 2" become
      // "{a} == 1 && {b} > 2".
      if (started) {
        expression.append(" " + basicOperation + " ");
      }

      String fieldString = "{" + field + "}";
      // The literal is rendered with the field's own format from the input, not with the nested
      // value field.
      String valueString = getValueString(format.getField(field), value);
      String expressionString = MessageFormat.format(operation, fieldString, valueString);
      expression.append(expressionString);
      started = true;
    }
    return expression.toString();
  }

  /**
   * Supported types get a table with exactly one row: an operation chosen from getOperations and a
   * value field that copies the source field's type, nullability, selection values, default and
   * editor. The naming expression shows the operation description and the value. Any other type
   * returns null, and the caller skips that field.
   */
  private static DataTable createOperation(FieldFormat ff) {
    switch (ff.getType()) {
      case FieldFormat.BOOLEAN_FIELD:
      case FieldFormat.STRING_FIELD:
      case FieldFormat.INTEGER_FIELD:
      case FieldFormat.LONG_FIELD:
      case FieldFormat.FLOAT_FIELD:
      case FieldFormat.DOUBLE_FIELD:
      case FieldFormat.DATE_FIELD:
        TableFormat format = new TableFormat(1, 1);
        FieldFormat operationFormat = FieldFormat.create(FIELD_OPERATION, FieldFormat.STRING_FIELD, Cres.get().getString("operation"));
        operationFormat.setSelectionValues(getOperations(ff.getType()));
        format.addField(operationFormat);

        FieldFormat valueFormat = FieldFormat.create(FIELD_VALUE, ff.getType(), Cres.get().getString("value"));
        valueFormat.setNullable(ff.isNullable());
        if (ff.hasSelectionValues()) {
          valueFormat.setSelectionValues(ff.getSelectionValues());
        }
        valueFormat.setExtendableSelectionValues(ff.isExtendableSelectionValues());
        valueFormat.setDefault(ff.getDefaultValue());
        valueFormat.setEditor(ff.getEditor());
        valueFormat.setEditorOptions(ff.getEditorOptions());
        format.addField(valueFormat);
        format.setNamingExpression("{" + FIELD_OPERATION + "#svdesc} + ': ' + {" + FIELD_VALUE + "}");
        return new DataTable(format, true);
      default:
        return null;
    }
  }

  /**
   * Float and double fields offer only greater-than and less-than, with no equality test. A type
   * with no case here gets an empty map.
   */
  private static Map<String, String> getOperations(char fieldType) {
    Map<String, String> res = new LinkedHashMap<String, String>();

    switch (fieldType) {
      case FieldFormat.BOOLEAN_FIELD:
        res.put(OP_EQUAL, Cres.get().getString("opEqual"));
        res.put(OP_NOT_EQUAL, Cres.get().getString("opNotEqual"));
        break;
      case FieldFormat.INTEGER_FIELD:
      case FieldFormat.LONG_FIELD:
      case FieldFormat.DATE_FIELD:
        res.put(OP_EQUAL, Cres.get().getString("opEqual"));
        res.put(OP_NOT_EQUAL, Cres.get().getString("opNotEqual"));
        res.put(OP_GREATER, Cres.get().getString("opGreater"));
        res.put(OP_GREATER_OR_EQUAL, Cres.get().getString("opGreaterOrEqual"));
        res.put(OP_LESS, Cres.get().getString("opLess"));
        res.put(OP_LESS_OR_EQUAL, Cres.get().getString("opLessOrEqual"));
        break;
      case FieldFormat.FLOAT_FIELD:
      case FieldFormat.DOUBLE_FIELD:
        res.put(OP_GREATER, Cres.get().getString("opGreater"));
        res.put(OP_LESS, Cres.get().getString("opLess"));
        break;
      case FieldFormat.STRING_FIELD:
        res.put(OP_EQUAL, Cres.get().getString("opEqual"));
        res.put(OP_NOT_EQUAL, Cres.get().getString("opNotEqual"));
        res.put(OP_MATCH, Cres.get().getString("opMatch"));
        res.put(OP_CONTAINS, Cres.get().getString("opContains"));
        res.put(OP_STARTS_WITH, Cres.get().getString("opStartsWith"));
        res.put(OP_ENDS_WITH, Cres.get().getString("opEndsWith"));
        break;
    }
    return res;
  }

  /**
   * Booleans and numbers use the field's own text form. Dates become date(year, month, day, hour,
   * minute, second) in the default time zone, with Calendar's zero-based month (January is 0) and
   * milliseconds dropped. All other values are single-quoted after escaping backslashes and single
   * quotes, so it's becomes 'it\'s'. A null string yields 'null'.
   */
  private static String getValueString(FieldFormat ff, Object value) {
    switch (ff.getType()) {
      case FieldFormat.BOOLEAN_FIELD:
      case FieldFormat.INTEGER_FIELD:
      case FieldFormat.LONG_FIELD:
      case FieldFormat.FLOAT_FIELD:
      case FieldFormat.DOUBLE_FIELD:
        return (ff.valueToString(value));
      case FieldFormat.DATE_FIELD:
        Date date = (Date) value;
        if (date == null) {
          return (ff.valueToString(value));
        }
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        return ("date(" + gc.get(Calendar.YEAR) + ", " + gc.get(Calendar.MONTH) + ", " + gc.get(Calendar.DAY_OF_MONTH) + ", " + gc.get(Calendar.HOUR_OF_DAY) + ", " + gc.get(Calendar.MINUTE) + ", " + gc.get(Calendar.SECOND) + ")");
    }
    String str = ff.valueToString(value);
    return ("'" + (str == null ? null : str.replace("\\", "\\\\").replace("'", "\\'")) + "'");
  }
}

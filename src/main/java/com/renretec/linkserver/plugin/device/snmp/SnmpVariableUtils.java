/*
 * Bridges MIB definitions parsed by Mibble and snmp4j values to the platform's variable
 * definitions, table formats and records. MIB symbols pass through the access checks and
 * field-format builders to describe a variable, and polled cells are grouped by row index into a
 * DataTable. In the other direction, a field value is turned into a snmp4j variable of a BER
 * syntax for writing. The remaining helpers render octet strings as addresses, hinted text or hex;
 * all methods are static and hold no state.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibTypeTag;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpTextualConvention;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromInteger;
import org.snmp4j.smi.AssignableFromLong;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Turning MIB objects into variable definitions and formats, SNMP values into field values and
 * back.
 */
public class SnmpVariableUtils
{
  private static final String GROUP_REMOTE = "remote";
  
  private SnmpVariableUtils()
  {
  }
  
  public static ObjectIdentifierValue getOidOf(MibValueSymbol symbol)
  {
    // Returns null for a null symbol or for a value that is not an object identifier, so callers
    // need not check either case.
    return symbol != null && symbol.getValue() instanceof ObjectIdentifierValue ? (ObjectIdentifierValue) symbol.getValue() : null;
  }
  
  private static SnmpObjectType objectType(MibValueSymbol symbol)
  {
    return symbol != null && symbol.getType() instanceof SnmpObjectType ? (SnmpObjectType) symbol.getType() : null;
  }
  
  /**
   * A table is readable when one of its columns is; an object without MAX-ACCESS counts as
   * readable.
   */
  public static boolean canReadVariable(MibValueSymbol symbol)
  {
    // A table is decided by its columns, recursively; the loop returns at the first readable
    // column, and a table with no columns is unreadable.
    if (symbol.isTable())
    {
      for (MibValueSymbolFacade each : new MibValueSymbolFacade(symbol).getAllFields())
      {
        if (canReadVariable(each.getSymbol()))
        {
          return true;
        }
      }
      return false;
    }
    SnmpObjectType type = objectType(symbol);
    // A symbol with no SNMP object type or no access clause is treated as readable, unlike
    // canWriteVariable, which needs an explicit writable access.
    return type == null || type.getAccess() == null || type.getAccess().canRead();
  }
  
  /**
   * A table is writable when one of its columns is.
   */
  public static boolean canWriteVariable(MibValueSymbol symbol)
  {
    if (symbol.isTable())
    {
      for (MibValueSymbolFacade each : new MibValueSymbolFacade(symbol).getAllFields())
      {
        if (canWriteVariable(each.getSymbol()))
        {
          return true;
        }
      }
      return false;
    }
    SnmpObjectType type = objectType(symbol);
    SnmpAccess access = type == null ? null : type.getAccess();
    // A missing type or access means not writable.
    return access != null && access.canWrite();
  }
  
  public static String getVariableHelpFromSymbol(MibValueSymbol symbol)
  {
    String description = MIBDirectory.getObjectDescription(symbol);
    // Runs of whitespace, including the line breaks of MIB descriptions, collapse to single
    // spaces.
    return description == null ? null : description.replaceAll("\\s+", " ").trim();
  }
  
  /**
   * The group of a variable below "remote": its MIB module, its parent node, or none.
   */
  public static String getVariableGroupName(MibValueSymbol symbol, int grouping)
  {
    if (symbol == null || grouping == SnmpServiceDefinition.GROUPING_NONE)
    {
      return null;
    }
    // When grouping by parent and the symbol has no parent, and for any grouping value other than
    // none or parent, the MIB module name is used.
    if (grouping == SnmpServiceDefinition.GROUPING_BY_PARENT && symbol.getParent() != null)
    {
      return symbol.getParent().getName();
    }
    return symbol.getMib() != null ? symbol.getMib().getName() : null;
  }
  
  public static VariableDefinition createTableVariableDefinition(MibValueSymbol symbol, TableFormat format, String groupName)
  {
    // Without a group name the variable sits directly in remote; otherwise ContextUtils nests the
    // name beneath it.
    String group = groupName == null ? GROUP_REMOTE : ContextUtils.createGroup(GROUP_REMOTE, groupName);
    return new VariableDefinition(symbol.getName(), format, canReadVariable(symbol), canWriteVariable(symbol), symbol.getName(), group);
  }
  
  /**
   * The format of a scalar: one record with one field named after the object.
   */
  public static TableFormat createSingleFieldVariableFormat(SnmpEntity entity)
  {
    TableFormat format = new TableFormat(1, 1);
    FieldFormat field = createFieldFormat(entity.getSymbol(), entity, false);
    format.addField(field != null ? field : FieldFormat.create("<value><S><F=N>"));
    return format;
  }
  
  /**
   * The field of a scalar or a column: numbers for the integer types (long for counters, gauges
   * and time ticks), a date for DateAndTime, text for the rest; read-only unless writable; the
   * named values of an enumeration as selection values.
   */
  public static FieldFormat createFieldFormat(MibValueSymbol symbol, SnmpEntity entity, boolean isIndex)
  {
    if (symbol == null)
    {
      return null;
    }
    SnmpObjectType type = objectType(symbol);
    if (type == null || type.getSyntax() == null)
    {
      return null;
    }
    MibType syntax = type.getSyntax();
    char fieldType = fieldTypeOf(syntax);
    FieldFormat ff = FieldFormat.create(symbol.getName(), fieldType);
    ff.setDescription(symbol.getName());
    ff.setNullable(true);
    String help = getVariableHelpFromSymbol(symbol);
    if (help != null)
    {
      ff.setHelp(help);
    }
    // Index columns stay editable even when the MIB denies writing them.
    if (!canWriteVariable(symbol) && !isIndex)
    {
      ff.setReadonly(true);
    }
    // Selection values are offered only for enumerations mapped to an integer field; named values
    // of syntaxes mapped to long or string fields are ignored.
    if (syntax instanceof IntegerType && fieldType == FieldFormat.INTEGER_FIELD && !((IntegerType) syntax).getNamedValues().isEmpty())
    {
      Map<Object, String> values = new java.util.LinkedHashMap<Object, String>();
      for (Map.Entry<String, Long> each : ((IntegerType) syntax).getNamedValues().entrySet())
      {
        // Keys are ints to match the integer field, and labels are the MIB names.
        values.put(each.getValue().intValue(), each.getKey());
      }
      ff.setSelectionValues(values);
      // Extendable, so values the MIB does not name can still be entered.
      ff.setExtendableSelectionValues(true);
    }
    return ff;
  }
  
  /**
   * Decides the field type from the syntax, checking a DateAndTime reference first and then the
   * BER tag; a missing tag or any tag not listed falls back to text.
   */
  private static char fieldTypeOf(MibType syntax)
  {
    MibTypeSymbol reference = syntax.getReferenceSymbol();
    if (reference != null && reference.getName().equals("DateAndTime"))
    {
      return FieldFormat.DATE_FIELD;
    }
    MibTypeTag tag = syntax.getTag();
    if (tag == null)
    {
      return FieldFormat.STRING_FIELD;
    }
    if (tag.getCategory() == MibTypeTag.UNIVERSAL_CATEGORY && tag.getValue() == 2)
    {
      return FieldFormat.INTEGER_FIELD;
    }
    if (tag.getCategory() == MibTypeTag.APPLICATION_CATEGORY && (tag.getValue() == 1 || tag.getValue() == 2 || tag.getValue() == 3 || tag.getValue() == 6))
    {
      return FieldFormat.LONG_FIELD;
    }
    return FieldFormat.STRING_FIELD;
  }
  
  /**
   * The table of a table entity: one record per row index (in numeric index order), each cell
   * written into the field of its column, and the hidden entryIndex field.
   */
  public static DataTable buildTableVariableDataTable(TableFormat format, Collection<SnmpEntity> cells, SnmpEntity tableEntity)
  {
    // A TreeMap keyed by OID orders rows by their numeric sub-identifiers, so index 10 follows 9
    // instead of sorting before it as text would.
    Map<OID, List<SnmpEntity>> rows = new TreeMap<OID, List<SnmpEntity>>();
    Map<OID, String> indexStrings = new TreeMap<OID, String>();
    for (SnmpEntity each : cells)
    {
      String index = each.getEntryIndex();
      // Cells without an index cannot be placed in a row and are dropped.
      if (index == null || index.isEmpty())
      {
        continue;
      }
      OID key = new OID(index);
      List<SnmpEntity> row = rows.get(key);
      if (row == null)
      {
        row = new LinkedList<SnmpEntity>();
        rows.put(key, row);
        // The index text of the first cell seen for a row is kept for the entryIndex field.
        indexStrings.put(key, index);
      }
      row.add(each);
    }
    // The format is cloned before its record limits are lifted, so the caller's format is left
    // alone and a table of any row count fits.
    TableFormat tableFormat = format.clone();
    tableFormat.setMaxRecords(Integer.MAX_VALUE);
    tableFormat.setMinRecords(0);
    DataTable table = new DataTable(tableFormat);
    for (Map.Entry<OID, List<SnmpEntity>> row : rows.entrySet())
    {
      DataRecord rec = table.addRecord();
      for (SnmpEntity cell : row.getValue())
      {
        // Each cell gets the whole row and the table entity, so it can take sibling cells into
        // account while writing its field.
        cell.writeToWithIn(rec, row.getValue(), tableEntity);
      }
      if (tableFormat.hasField("entryIndex"))
      {
        rec.setValue("entryIndex", indexStrings.get(row.getKey()));
      }
    }
    return table;
  }
  
  /**
   * A variable of the syntax (a BER type such as Integer32's 2 or Counter32's 0x41) holding the
   * value, or null if the value does not fit.
   */
  public static Variable getNewVariableValue(int syntax, Object value)
  {
    if (value == null)
    {
      return null;
    }
    Variable variable;
    try
    {
      // snmp4j creates the variable for the BER type; an unknown type throws, and the fallback
      // picks Integer32 for numbers and OctetString for anything else.
      variable = AbstractVariable.createFromSyntax(syntax);
    }
    catch (IllegalArgumentException ex)
    {
      variable = value instanceof Number ? new org.snmp4j.smi.Integer32() : new OctetString();
    }
    try
    {
      // A Date becomes DateAndTime bytes only when the syntax is an octet string; for any other
      // syntax a Date goes through its toString below.
      if (value instanceof Date && variable instanceof OctetString)
      {
        return dateAndTime((Date) value);
      }
      // Checks run in order: Counter64 first, then types that take a long but not an int, then int
      // types; a Number for an int type is cut with intValue, while text is trimmed and parsed.
      if (variable instanceof Counter64)
      {
        ((Counter64) variable).setValue(Long.parseLong(value.toString()));
      }
      else if (variable instanceof AssignableFromLong && !(variable instanceof AssignableFromInteger))
      {
        ((AssignableFromLong) variable).setValue(Long.parseLong(value.toString()));
      }
      else if (variable instanceof AssignableFromInteger)
      {
        ((AssignableFromInteger) variable).setValue(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim()));
      }
      else if (variable instanceof IpAddress)
      {
        ((IpAddress) variable).setValue(value.toString().trim());
      }
      else if (variable instanceof OID)
      {
        ((OID) variable).setValue(value.toString().trim());
      }
      else if (variable instanceof AssignableFromString)
      {
        ((AssignableFromString) variable).setValue(value.toString());
      }
      else
      {
        // Variable kinds that none of the setters cover yield null rather than an empty variable.
        return null;
      }
      return variable;
    }
    catch (RuntimeException ex)
    {
      // Parse failures, e.g. "abc" for an Integer32 syntax, are logged at debug level and reported
      // as null, which SnmpWriteItem.build turns into a skipped cell.
      SnmpLog.building().debug("Value " + value + " does not fit SNMP syntax " + syntax, ex);
      return null;
    }
  }
  
  private static OctetString dateAndTime(Date date)
  {
    // Uses the JVM's default time zone; the eight bytes are the year as high then low byte, the
    // month made one-based from Calendar's zero-based month, then day, hour, minute, second and a
    // zero last byte.
    java.util.Calendar c = java.util.Calendar.getInstance();
    c.setTime(date);
    int year = c.get(java.util.Calendar.YEAR);
    return new OctetString(new byte[] { (byte) (year >> 8), (byte) year, (byte) (c.get(java.util.Calendar.MONTH) + 1), (byte) c.get(java.util.Calendar.DAY_OF_MONTH),
        (byte) c.get(java.util.Calendar.HOUR_OF_DAY), (byte) c.get(java.util.Calendar.MINUTE), (byte) c.get(java.util.Calendar.SECOND), 0 });
  }
  
  /**
   * Text when every byte is printable, else hex pairs separated by colons.
   */
  public static String convertOctetStringWithUnknownSyntax(OctetString value)
  {
    return value.isPrintable() ? value.toString() : value.toHexString();
  }
  
  public static String convertToIpAddress(Variable variable)
  {
    if (variable instanceof OctetString && ((OctetString) variable).length() == 4)
    {
      byte[] bytes = ((OctetString) variable).getValue();
      // Masking with 0xff reads each byte as unsigned, so a byte of -64 prints as 192.
      return (bytes[0] & 0xff) + "." + (bytes[1] & 0xff) + "." + (bytes[2] & 0xff) + "." + (bytes[3] & 0xff);
    }
    return variable.toString();
  }
  
  /**
   * An InetAddress cell as an address, read as IPv4 or IPv6 by its length (4 or 16 bytes, 8 or 20
   * with a zone index); null for other lengths.
   */
  public static Object convertToInetAddress(SnmpEntity entity, Collection<SnmpEntity> rowCells)
  {
    if (!(entity.getVariable() instanceof OctetString))
    {
      return null;
    }
    byte[] bytes = ((OctetString) entity.getVariable()).getValue();
    // Lengths 8 and 20 drop the trailing four zone bytes, so 20 bytes become a 16-byte IPv6
    // address; any resulting length other than 4 or 16 gives null.
    int length = bytes.length == 8 || bytes.length == 20 ? bytes.length - 4 : bytes.length;
    if (length != 4 && length != 16)
    {
      return null;
    }
    try
    {
      return InetAddress.getByAddress(java.util.Arrays.copyOf(bytes, length)).getHostAddress();
    }
    catch (UnknownHostException ex)
    {
      return null;
    }
  }
  
  /**
   * The DISPLAY-HINT of a textual convention, or null.
   */
  public static String getDisplayHint(MibSymbol refSymbol)
  {
    if (refSymbol instanceof MibTypeSymbol && ((MibTypeSymbol) refSymbol).getType() instanceof SnmpTextualConvention)
    {
      return ((SnmpTextualConvention) ((MibTypeSymbol) refSymbol).getType()).getDisplayHint();
    }
    return null;
  }
  
  /**
   * An octet string formatted by a simple display hint: text ("255a", "255t"), hex or decimal
   * bytes with a separator ("1x:", "1d."); null for other hints.
   */
  public static String getHintedValueOrNull(Variable variable, String oid, String displayHint)
  {
    if (displayHint == null || !(variable instanceof OctetString))
    {
      return null;
    }
    OctetString value = (OctetString) variable;
    // The whole hint must be one octet length, one format letter and at most one separator
    // character; hints with repeat indicators or several parts do not match.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)([axdot])(.?)").matcher(displayHint);
    if (!m.matches())
    {
      return null;
    }
    char format = m.group(2).charAt(0);
    if (format == 'a' || format == 't')
    {
      // Text formats decode the entire value as UTF-8 and ignore the length.
      return new String(value.getValue(), java.nio.charset.StandardCharsets.UTF_8);
    }
    if (!m.group(1).equals("1"))
    {
      return null;
    }
    String separator = m.group(3);
    StringBuilder sb = new StringBuilder();
    for (byte b : value.getValue())
    {
      if (sb.length() > 0)
      {
        // The separator goes only between bytes; with no separator the numbers run together, e.g.
        // 1x: over bytes 0a ff gives 0a:ff, and 1x gives 0aff.
        sb.append(separator);
      }
      int unsigned = b & 0xff;
      sb.append(format == 'x' ? String.format("%02x", unsigned) : format == 'o' ? Integer.toOctalString(unsigned) : String.valueOf(unsigned));
    }
    return sb.toString();
  }
}

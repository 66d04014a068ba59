/*
 * Wraps one DCOM variant and converts values in both directions. toJava strips nested variants and
 * the library's wrappers down to plain Java values, toFieldValue fits such values to the type of a
 * table field, and fromFieldValue builds the variant to send back. parseDateTime and
 * formatDateTime serve both directions, so a date written back keeps its UTC instant to the
 * millisecond. Nothing is kept beyond the wrapped variant, and each static method can be used
 * alone.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.IJIUnsigned;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;

/**
 * A value passed to or returned by a WMI call (a DCOM VARIANT), with the conversions between WMI
 * values and the values of table fields. WMI sends 64-bit integers and date-times as strings
 * (date-times in the DMTF form yyyymmddHHMMSS.mmmmmmsUUU, UUU being the offset from UTC in minutes)
 * and unsigned 32-bit integers as signed ones.
 */
public class WmiVariant
{
  /**
   * These are the VT_EMPTY and VT_NULL codes of the VARIANT type field; either one means no value,
   * both in isNull and in unwrap.
   */
  private static final int VT_EMPTY = 0;
  private static final int VT_NULL = 1;
  
  private final JIVariant variant;
  
  public WmiVariant(JIVariant aVariant)
  {
    variant = aVariant;
  }
  
  public JIVariant getVariant()
  {
    return variant;
  }
  
  /**
   * A missing variant, an empty or null type, a variant that reports itself null, and one whose
   * type cannot be read all count as null, so toJava returns null for them instead of failing.
   */
  public boolean isNull()
  {
    if (variant == null)
      return true;
    try
    {
      int type = variant.getType();
      if (type == VT_EMPTY || type == VT_NULL)
        return true;
      return variant.isNull();
    }
    catch (JIException ex)
    {
      return true;
    }
  }
  
  public IJIComObject asComObject() throws WmiException
  {
    try
    {
      // The object may sit inside nested variants. The library's own conversion is tried only when
      // unwrapping gives no COM object, and its failure becomes a WmiException.
      Object object = unwrap(variant.getObject());
      if (object instanceof IJIComObject)
        return (IJIComObject) object;
      return variant.getObjectAsComObject();
    }
    catch (JIException ex)
    {
      throw new WmiException("Value is not a COM object: " + ex.getMessage(), ex);
    }
  }
  
  /**
   * The plain Java value: null, String, a Number, Boolean, Date, an IJIComObject or an Object[]
   * of such values for arrays.
   */
  public Object toJava() throws WmiException
  {
    if (isNull())
      return null;
    try
    {
      return toJava(variant.getObject());
    }
    catch (JIException ex)
    {
      throw new WmiException("Unable to read variant value: " + ex.getMessage(), ex);
    }
  }
  
  public static Object toJava(Object value) throws JIException
  {
    // Nested variants are stripped before the type tests, so a variant holding a variant holding a
    // string ends as a String.
    value = unwrap(value);
    
    if (value == null)
      return null;
    if (value instanceof JIString)
      return ((JIString) value).getString();
    // An unsigned wrapper gives back its value as a Java Number, not the wrapper itself.
    if (value instanceof IJIUnsigned)
      return ((IJIUnsigned) value).getValue();
    // A JIArray is replaced by its backing Java array, which one of the next two tests then
    // converts.
    if (value instanceof JIArray)
      value = ((JIArray) value).getArrayInstance();
    // Object arrays are converted element by element through this same method, so variants and
    // arrays nested inside them are handled the same way.
    if (value instanceof Object[])
    {
      Object[] source = (Object[]) value;
      Object[] result = new Object[source.length];
      for (int i = 0; i < source.length; i++)
        result[i] = toJava(source[i]);
      return result;
    }
    // Primitive arrays such as int[] are boxed element by element through reflection; their
    // elements need no further conversion.
    if (value.getClass().isArray())
    {
      int length = java.lang.reflect.Array.getLength(value);
      Object[] result = new Object[length];
      for (int i = 0; i < length; i++)
        result[i] = java.lang.reflect.Array.get(value, i);
      return result;
    }
    return value;
  }
  
  private static Object unwrap(Object value) throws JIException
  {
    // This loops because a variant may wrap another variant; an empty or null type at any level
    // ends the loop with null.
    while (value instanceof JIVariant)
    {
      JIVariant inner = (JIVariant) value;
      int type = inner.getType();
      if (type == VT_EMPTY || type == VT_NULL)
        return null;
      value = inner.getObject();
    }
    return value;
  }
  
  /**
   * Converts a WMI value to the value of a field of the given type. Arrays become their elements
   * joined by ", " in string fields; unsigned 32-bit values are widened in long fields.
   */
  public static Object toFieldValue(Object value, FieldFormat format)
  {
    return toFieldValue(value, format.getType(), SWbemProperty.isUIntField(format));
  }
  
  public static Object toFieldValue(Object value, char type, boolean unsigned)
  {
    if (value == null)
      return null;
    
    // A non-string field takes only the first element, and an empty array gives null. A string
    // field joins all elements, with dates in DMTF form, so {1, 2} becomes "1, 2".
    if (value instanceof Object[])
    {
      Object[] array = (Object[]) value;
      if (type != FieldFormat.STRING_FIELD)
        return array.length > 0 ? toFieldValue(array[0], type, unsigned) : null;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < array.length; i++)
      {
        if (i > 0)
          sb.append(", ");
        sb.append(array[i] instanceof Date ? formatDateTime((Date) array[i]) : String.valueOf(array[i]));
      }
      return sb.toString();
    }
    
    switch (type)
    {
      case FieldFormat.INTEGER_FIELD:
        if (value instanceof Number)
          return ((Number) value).intValue();
        if (value instanceof Boolean)
          return ((Boolean) value) ? 1 : 0;
        // Text, such as a 64-bit value that came as a string, is trimmed and parsed; a non-numeric
        // string throws NumberFormatException out of this method.
        return Integer.valueOf(value.toString().trim());
      
      case FieldFormat.LONG_FIELD:
        // Unsigned 32-bit values arrive as signed ints, and the mask restores them, so -1 becomes
        // 4294967295.
        if (value instanceof Integer && unsigned)
          return ((Integer) value).longValue() & 0xFFFFFFFFL;
        if (value instanceof Number)
          return ((Number) value).longValue();
        // Text is parsed through BigInteger so that values above Long.MAX_VALUE still parse;
        // longValue then keeps their low 64 bits, so 18446744073709551615 becomes -1.
        return new BigInteger(value.toString().trim()).longValue();
      
      case FieldFormat.FLOAT_FIELD:
        if (value instanceof Number)
          return ((Number) value).floatValue();
        return Float.valueOf(value.toString().trim());
      
      case FieldFormat.DOUBLE_FIELD:
        if (value instanceof Number)
          return ((Number) value).doubleValue();
        return Double.valueOf(value.toString().trim());
      
      case FieldFormat.BOOLEAN_FIELD:
        if (value instanceof Boolean)
          return value;
        // Any non-zero number is true. For text, only "true", in any letter case, is true.
        if (value instanceof Number)
          return ((Number) value).intValue() != 0;
        return Boolean.valueOf(value.toString().trim());
      
      case FieldFormat.DATE_FIELD:
        if (value instanceof Date)
          return value;
        // A string that is not a valid DMTF date-time gives null.
        return parseDateTime(value.toString());
      
      default:
        // Every other field type gets text, and a date gets its DMTF form.
        if (value instanceof Date)
          return formatDateTime((Date) value);
        return value.toString();
    }
  }
  
  /**
   * The variant to send for a field value: the inverse of {@link #toFieldValue(Object, FieldFormat)}.
   */
  public static JIVariant fromFieldValue(Object value, FieldFormat format)
  {
    // A null field value always becomes a null variant, whatever the field type.
    if (value == null)
      return JIVariant.NULL();
    
    switch (format.getType())
    {
      case FieldFormat.INTEGER_FIELD:
        // The casts expect the value to match the field type already; a value of another class
        // throws ClassCastException.
        return new JIVariant(((Number) value).intValue());
      // For an unsigned field, intValue keeps the low 32 bits, so 4294967295 is sent as -1, the
      // same bits that toFieldValue masks back on reading.
      case FieldFormat.LONG_FIELD:
        // unsigned 32-bit values travel as signed ones, 64-bit ones as strings
        if (SWbemProperty.isUIntField(format))
          return new JIVariant(((Number) value).intValue());
        return new JIVariant(new JIString(value.toString()));
      case FieldFormat.FLOAT_FIELD:
        return new JIVariant(((Number) value).floatValue());
      case FieldFormat.DOUBLE_FIELD:
        return new JIVariant(((Number) value).doubleValue());
      case FieldFormat.BOOLEAN_FIELD:
        return new JIVariant(((Boolean) value).booleanValue());
      case FieldFormat.DATE_FIELD:
        // Dates are sent as DMTF text in UTC, with offset +000.
        return new JIVariant(new JIString(formatDateTime((Date) value)));
      default:
        return new JIVariant(new JIString(value.toString()));
    }
  }
  
  /**
   * Parses a DMTF date-time, e.g. "20261215013000.000000+060" is 00:30 UTC. Returns null for
   * intervals and for values with wildcards (asterisks) or of the wrong form.
   */
  public static Date parseDateTime(String dmtf)
  {
    if (dmtf == null)
      return null;
    String text = dmtf.trim();
    // The DMTF form is exactly 25 characters: 14 of date and time, a dot at index 14, six digits
    // of microseconds, a sign at index 21 and three offset digits.
    if (text.length() != 25 || text.indexOf('*') >= 0 || text.charAt(14) != '.')
      return null;
    char sign = text.charAt(21);
    if (sign != '+' && sign != '-')
      return null;
    
    try
    {
      // Non-lenient parsing rejects impossible fields such as month 13. The digits are read as if
      // they were UTC, and the offset is applied afterwards.
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      format.setLenient(false);
      Date local = format.parse(text.substring(0, 14));
      
      int micros = Integer.parseInt(text.substring(15, 21));
      int offsetMinutes = Integer.parseInt(text.substring(22, 25));
      if (sign == '-')
        offsetMinutes = -offsetMinutes;
      
      // Microseconds are cut to milliseconds and the offset is subtracted. With microseconds
      // 123456 and offset -300, the result is the parsed time plus 123 ms plus 300 minutes.
      return new Date(local.getTime() + micros / 1000 - offsetMinutes * 60000L);
    }
    catch (ParseException | NumberFormatException ex)
    {
      return null;
    }
  }
  
  /**
   * The DMTF form of a date, in UTC.
   */
  public static String formatDateTime(Date date)
  {
    // The UTC calendar supplies only the millisecond, which the pattern below leaves out.
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    calendar.setTime(date);
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The milliseconds padded to three digits, followed by "000", make the six microsecond digits,
    // so 45 ms gives ".045000+000"; parseDateTime reads this back to the same millisecond.
    return format.format(date) + "." + String.format("%03d", calendar.get(Calendar.MILLISECOND)) + "000+000";
  }
  
  @Override
  public String toString()
  {
    return String.valueOf(variant);
  }
}

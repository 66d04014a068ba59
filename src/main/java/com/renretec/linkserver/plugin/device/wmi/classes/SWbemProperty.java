/*
 * Wraps one property or method parameter and maps its CIM type two ways: to the Java class of an
 * out argument (javaClassFor) and to a data-table field type (fieldTypeFor). createFieldFormat
 * combines the name, CIM type, array flag and "write" qualifier into a field. Scalar unsigned
 * 32-bit fields are marked with the UINT32 help text so isUIntField can find them again when
 * values are converted. Qualifiers are read on demand from the Qualifiers_ set.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

import org.jinterop.dcom.core.JIUnsignedByte;
import org.jinterop.dcom.core.JIVariant;

/**
 * A property of a WMI object or a parameter of a method (SWbemProperty), with its CIM type.
 */
public class SWbemProperty extends WmiObject
{
  /**
   * CIM type codes as the CIMType property reports them; both switches below match on these
   * values.
   */
  public static final int CIM_SINT16 = 2;
  public static final int CIM_SINT32 = 3;
  public static final int CIM_REAL32 = 4;
  public static final int CIM_REAL64 = 5;
  public static final int CIM_STRING = 8;
  public static final int CIM_BOOLEAN = 11;
  public static final int CIM_OBJECT = 13;
  public static final int CIM_SINT8 = 16;
  public static final int CIM_UINT8 = 17;
  public static final int CIM_UINT16 = 18;
  public static final int CIM_UINT32 = 19;
  public static final int CIM_SINT64 = 20;
  public static final int CIM_UINT64 = 21;
  public static final int CIM_DATETIME = 101;
  public static final int CIM_REFERENCE = 102;
  public static final int CIM_CHAR16 = 103;
  
  /**
   * Help text of the fields holding unsigned 32-bit values: long fields whose values travel as
   * signed 32-bit integers.
   */
  public static final String UINT32 = "uint32";
  
  public SWbemProperty(WmiVariant value)
  {
    super(value);
  }
  
  public String getName() throws WmiException
  {
    Object name = get("Name").toJava();
    return name == null ? null : name.toString();
  }
  
  public int getCimType() throws WmiException
  {
    Object type = get("CIMType").toJava();
    // A type that is missing or not a number is treated as a string.
    return type instanceof Number ? ((Number) type).intValue() : CIM_STRING;
  }
  
  public boolean isArray() throws WmiException
  {
    // Anything other than Boolean TRUE, null included, counts as not an array.
    return Boolean.TRUE.equals(get("IsArray").toJava());
  }
  
  public SWbemSet<SWbemQualifier> getQualifiers() throws WmiException
  {
    return new SWbemQualifierSet(get("Qualifiers_"));
  }
  
  /**
   * The value of a qualifier of the property, or null if it has none of that name.
   */
  public Object getQualifierValue(String qualifierName) throws WmiException
  {
    SWbemQualifier qualifier = getQualifiers().getItem(qualifierName);
    // A missing qualifier and a qualifier whose value is null both give null.
    return qualifier == null ? null : qualifier.getQualifierValue();
  }
  
  public void setValue(WmiVariant aValue) throws WmiException
  {
    // Writes through the Value property; aValue must not be null.
    put("Value", aValue.getVariant());
  }
  
  /**
   * The Java class of the out argument that receives a value of this property's type.
   */
  public Class getJavaClass() throws WmiException
  {
    return javaClassFor(getCimType());
  }
  
  public static Class javaClassFor(int cimType)
  {
    switch (cimType)
    {
      // Signed 8-bit, signed 16-bit and char16 values all fit in a Short.
      case CIM_SINT8:
      case CIM_SINT16:
      case CIM_CHAR16:
        return Short.class;
      case CIM_UINT8:
        return JIUnsignedByte.class;
      case CIM_UINT16:
      // uint16 needs an Integer to hold 65535; uint32 also arrives as a signed Integer, so
      // 4294967295 comes in as -1.
      case CIM_SINT32:
      case CIM_UINT32:
        return Integer.class;
      case CIM_REAL32:
        return Float.class;
      case CIM_REAL64:
        return Double.class;
      case CIM_BOOLEAN:
        return Boolean.class;
      // Embedded objects come back as variants holding the object.
      case CIM_OBJECT:
        return JIVariant.class;
      default:
        // strings, 64-bit integers, date-times and references all travel as strings
        return String.class;
    }
  }
  
  /**
   * The field type holding values of a CIM type: arrays are shown as text.
   */
  public static char fieldTypeFor(int cimType, boolean isArray)
  {
    // Arrays of any CIM type become text fields.
    if (isArray)
      return FieldFormat.STRING_FIELD;
    
    switch (cimType)
    {
      case CIM_SINT8:
      case CIM_UINT8:
      case CIM_SINT16:
      case CIM_UINT16:
      case CIM_SINT32:
        return FieldFormat.INTEGER_FIELD;
      // uint32 needs a long field for values above 2147483647; both 64-bit types use long as well.
      case CIM_UINT32:
      case CIM_SINT64:
      case CIM_UINT64:
        return FieldFormat.LONG_FIELD;
      case CIM_REAL32:
        return FieldFormat.FLOAT_FIELD;
      case CIM_REAL64:
        return FieldFormat.DOUBLE_FIELD;
      case CIM_BOOLEAN:
        return FieldFormat.BOOLEAN_FIELD;
      // Date-times get a date field, though javaClassFor has them travel as strings.
      case CIM_DATETIME:
        return FieldFormat.DATE_FIELD;
      default:
        return FieldFormat.STRING_FIELD;
    }
  }
  
  /**
   * A nullable field named as the property, of the type of its values. It is writable only if
   * the property has the "write" qualifier and is not an array or embedded object.
   */
  public FieldFormat createFieldFormat() throws WmiException
  {
    String name = getName();
    int cimType = getCimType();
    boolean array = isArray();
    
    // The property name is also the field's description.
    FieldFormat format = FieldFormat.create(name, fieldTypeFor(cimType, array), name);
    format.setNullable(true);
    // Only scalar uint32 fields carry the marker; uint32 arrays are plain text fields.
    if (!array && cimType == CIM_UINT32)
      format.setHelp(UINT32);
    
    // The qualifier must be exactly Boolean TRUE; a missing qualifier leaves the field read-only.
    boolean writable = !array && cimType != CIM_OBJECT && Boolean.TRUE.equals(getQualifierValue("write"));
    format.setReadonly(!writable);
    
    return format;
  }
  
  /**
   * True for fields holding unsigned 32-bit values (see {@link #UINT32}).
   */
  public static boolean isUIntField(FieldFormat format)
  {
    // Both the long type and the exact help text are required, so another long field is never
    // taken for uint32.
    return format != null && format.getType() == FieldFormat.LONG_FIELD && UINT32.equals(format.getHelp());
  }
}

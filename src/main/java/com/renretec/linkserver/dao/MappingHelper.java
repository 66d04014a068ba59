/*
 * Creates the pieces of a Hibernate mapping in code: createPropertyMapping adds a new column to
 * the given table, wraps it in a value of the named Hibernate type and a named property, and
 * returns property and column together. The overloads only fill the missing arguments with null,
 * and getHibernateTypeName picks the type for a field format.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;

import org.hibernate.cfg.Mappings;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;

/**
 * Builds the properties of mappings made in code (event storage tables, database event writer
 * tables): one column of the table, one value of a Hibernate type and one property holding it.
 */
public class MappingHelper
{
  public static PropertyMapping createPropertyMapping(Mappings mappings, Table table, String columnName, String propertyName, String hibernateType)
  {
    // Nullable, length and field format all null: a nullable column of default length.
    return createPropertyMapping(mappings, table, columnName, propertyName, hibernateType, null, null, null);
  }

  public static PropertyMapping createPropertyMapping(Mappings mappings, Table table, String columnName, String propertyName, String hibernateType, boolean nullable)
  {
    return createPropertyMapping(mappings, table, columnName, propertyName, hibernateType, nullable, null, null);
  }

  public static PropertyMapping createPropertyMapping(Mappings mappings, Table table, String columnName, String propertyName, String hibernateType, Boolean nullable, Integer length)
  {
    return createPropertyMapping(mappings, table, columnName, propertyName, hibernateType, nullable, length, null);
  }

  /**
   * A null nullable or length is taken from the field format when one is given: its nullable
   * flag, and for a string field the maximum of its limits validator. Without either the column
   * is nullable and has Hibernate's default length.
   */
  public static PropertyMapping createPropertyMapping(Mappings mappings, Table table, String columnName, String propertyName, String hibernateType, Boolean nullable, Integer length, FieldFormat ff)
  {
    if (nullable == null)
    {
      // An explicit nullable argument always wins over the field format.
      nullable = ff != null ? ff.isNullable() : true;
    }

    if (length == null && ff != null)
    {
      // May still be null, for a non-string field or one without a maximum.
      length = getMaximumLength(ff);
    }

    Column column = new Column(columnName);
    column.setNullable(nullable);
    if (length != null)
    {
      column.setLength(length);
    }
    // The column joins the table here, before the value that references it is built.
    table.addColumn(column);

    SimpleValue value = new SimpleValue(mappings, table);
    value.setTypeName(hibernateType);
    value.addColumn(column);

    Property property = new Property();
    property.setName(propertyName);
    property.setValue(value);

    return new PropertyMapping(property, column);
  }

  /**
   * Hibernate type of the values of a field, or null for field types that have no column type
   * (tables, colors, data blocks).
   */
  public static String getHibernateTypeName(FieldFormat ff)
  {
    // Dates map to "timestamp", so date and time are both kept; any other field type yields null.
    switch (ff.getType())
    {
      case FieldFormat.STRING_FIELD:
        return "string";
      case FieldFormat.INTEGER_FIELD:
        return "integer";
      case FieldFormat.LONG_FIELD:
        return "long";
      case FieldFormat.FLOAT_FIELD:
        return "float";
      case FieldFormat.DOUBLE_FIELD:
        return "double";
      case FieldFormat.BOOLEAN_FIELD:
        return "boolean";
      case FieldFormat.DATE_FIELD:
        return "timestamp";
      default:
        return null;
    }
  }

  private static Integer getMaximumLength(FieldFormat ff)
  {
    if (ff.getType() != FieldFormat.STRING_FIELD)
    {
      return null;
    }

    // The first limits validator that has a maximum decides, e.g. a maximum of 255 gives a column
    // length of 255; a validator without a maximum is passed over.
    for (Object validator : ff.getValidators())
    {
      if (validator instanceof LimitsValidator && ((LimitsValidator) validator).getMax() != null)
      {
        return ((LimitsValidator) validator).getMax().intValue();
      }
    }

    return null;
  }
}

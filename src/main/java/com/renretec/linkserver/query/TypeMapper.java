/*
 * Maps table field type codes to SQL column types: getSqlTypeForFieldFormat picks the Type for a
 * field, and getSqlStringForType gives the text written into CREATE TABLE for it. A field type
 * with no mapping gets null, which the caller must handle before asking for SQL text.
 */
package com.renretec.linkserver.query;

import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * SQL column types of the query engine's temporary tables and the type each table field type is
 * stored as. Nested tables are stored as their encoded text.
 */
public class TypeMapper
{
  public enum Type
  {
    /**
     * Text columns hold up to 1048576 characters (2^20).
     */
    VARCHAR("VARCHAR(1048576)"),
    INTEGER("INTEGER"),
    BIGINT("BIGINT"),
    REAL("REAL"),
    DOUBLE("DOUBLE"),
    BOOLEAN("BOOLEAN"),
    TIMESTAMP("TIMESTAMP"),
    CLOB("CLOB");
    
    private final String sql;
    
    private Type(String sql)
    {
      this.sql = sql;
    }
  }
  
  /**
   * The SQL type of a table field type, or null for types with none (color, data block); such
   * fields are stored as text.
   */
  public static Type getSqlTypeForFieldFormat(char fieldType)
  {
    // Example: FieldFormat.DATE_FIELD gives Type.TIMESTAMP, written as "TIMESTAMP"; TABLE_FIELD
    // gives CLOB.
    switch (fieldType)
    {
      case FieldFormat.STRING_FIELD:
        return Type.VARCHAR;
      case FieldFormat.INTEGER_FIELD:
        return Type.INTEGER;
      case FieldFormat.LONG_FIELD:
        return Type.BIGINT;
      case FieldFormat.FLOAT_FIELD:
        return Type.REAL;
      case FieldFormat.DOUBLE_FIELD:
        return Type.DOUBLE;
      case FieldFormat.BOOLEAN_FIELD:
        return Type.BOOLEAN;
      case FieldFormat.DATE_FIELD:
        return Type.TIMESTAMP;
      case FieldFormat.TABLE_FIELD:
        return Type.CLOB;
      default:
        return null;
    }
  }
  
  /**
   * The column type as written in CREATE TABLE.
   */
  public static String getSqlStringForType(Type type)
  {
    // A null type throws NullPointerException here.
    return type.sql;
  }
}

package com.renretec.linkserver.query;

/**
 * Contains some useful constants related to SQL/DB functionality.
 */
public class QueryConstants {
  public static final String SEPARATOR = "$";
  /**
   * Fixed service column names; every place that refers to them must use the same values.
   */
  public static final String CONTEXT_ID_COLUMN = "CONTEXT_ID";
  public static final String PARENT_ID_COLUMN = "PARENT_ID";
  public static final String RECORD_INDEX_COLUMN = "RECORD_INDEX";
  
}

/*
 * String constants grouped by name prefix: V_, F_, E_, VF_, FIF_, FOF_ and EF_. Values repeat
 * across groups, and even within the VF_ group, so a lookup must know which group it belongs to.
 * For example, "string" is the value of several VF_, FIF_ and EF_ constants as well as V_STRING.
 */
package com.renretec.linkserver.util;

public class VirtualDeviceConstants {

  /**
   * The values within this group are all distinct.
   */
  public static final String V_TABLE = "table";
  public static final String V_DATE = "date";
  public static final String V_FLOAT = "float";
  public static final String V_BOOLEAN = "boolean";
  public static final String V_INT = "int";
  public static final String V_STRING = "string";
  public static final String V_NULLABLE = "nullable";
  public static final String V_ESELVALS = "eselvals";
  public static final String V_SELVALS = "selvals";
  public static final String V_READONLY = "readonly";
  public static final String V_NORMAL = "normal";
  public static final String V_RANDOM = "random";
  public static final String V_SINE = "sine";
  public static final String V_SQUARE = "square";
  public static final String V_TRIANGLE = "triangle";
  public static final String V_SAWTOOTH = "sawtooth";
  public static final String V_RANDOM_SETTINGS = "randomSettings";
  public static final String V_ERROR_GENERATOR = "errorGenerator";
  public static final String V_SHOULD_GENERATE_ERROR = "shouldGenerateError";
  public static final String V_POSITION = "position";
  public static final String V_TRACK = "track";

  /**
   * These two F_ values and the two E_ values below are distinct from each other.
   */
  public static final String F_GENERATE_EVENT = "generateEvent";
  public static final String F_CALCULATE = "calculate";

  public static final String E_EVENT1 = "event1";
  public static final String E_EVENT2 = "event2";

  /**
   * The middle part of each VF_ name repeats a V_ constant's name. Several share one value:
   * VF_READONLY_STRING, VF_NORMAL_STRING and VF_TABLE_STRING are all "string".
   */
  public static final String VF_RANDOM_SETTINGS_AMPLITUDE = "amplitude";

  public static final String VF_SHOULD_GENERATE_ERROR_ON_WRITE = "onWrite";
  public static final String VF_SHOULD_GENERATE_ERROR_ON_READ = "onRead";
  public static final String VF_TRACK_TRACK = "track";

  public static final String VF_NULLABLE_NULLABLE = "nullable";
  public static final String VF_STRING_STRING = "string";
  public static final String VF_INT_INT = "int";
  public static final String VF_BOOLEAN_BOOLEAN = "boolean";
  public static final String VF_FLOAT_FLOAT = "float";
  public static final String VF_DATE_DATE = "date";
  public static final String VF_READONLY_STRING = "string";
  public static final String VF_NORMAL_STRING = "string";
  public static final String VF_TABLE_INT = "int";
  public static final String VF_TABLE_STRING = "string";
  public static final String VF_TABLE_DATE = "date";

  /**
   * This constant and the three VF_*_VALUE constants below all equal "value".
   */
  public static final String VF_ERROR_GENERATOR_VALUE = "value";
  
  public static final String VF_RANDOM_VALUE = "value";
  public static final String VF_ESELVALS_VALUE = "value";
  public static final String VF_SELVALS_VALUE = "value";

  /**
   * The string, int and date values here equal those of the EF_EVENT_ constants further down.
   */
  public static final String FIF_GENERATE_EVENT_TYPE = "type";
  public static final String FIF_GENERATE_EVENT_LEVEL = "level";
  public static final String FIF_GENERATE_EVENT_STRING = "string";
  public static final String FIF_GENERATE_EVENT_INT = "int";
  public static final String FIF_GENERATE_EVENT_DATE = "date";

  /**
   * These three function input names and the output name FOF_CALCULATE_RESULT differ from each
   * other.
   */
  public static final String FIF_CALCULATE_LEFT_OPERAND = "leftOperand";
  public static final String FIF_CALCULATE_RIGHT_OPERAND = "rightOperand";
  public static final String FIF_CALCULATE_OPERATION = "operation";

  public static final String FOF_CALCULATE_RESULT = "result";

  public static final String EF_EVENT_STRING = "string";
  public static final String EF_EVENT_INT = "int";
  public static final String EF_EVENT_DATE = "date";
}

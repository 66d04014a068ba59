/*
 * Describes one validity-listener rule as a data-table bean. The static FORMAT declares three
 * string fields whose names match the bean's properties. The constructors bind a bean to that
 * format, either empty or over an existing DataRecord. Equality and hashing cover all three
 * properties, so duplicate rules compare equal and can be collapsed in sets or maps.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.Util;

/**
 * Rule that makes an installable context re-check its validity when an event fires: the event
 * "event" of every context matching "mask". Without an expression the event's source is
 * re-checked; with one, the expression (evaluated against the source context and the event data)
 * gives the path of the context to re-check. Two rules are equal when mask, event and expression
 * are.
 */
public class ValidityListenerInfo extends AggreGateBean {

  public static final String FIELD_MASK = "mask";
  public static final String FIELD_EVENT = "event";
  public static final String FIELD_EXPRESSION = "expression";

  public static final TableFormat FORMAT = new TableFormat();

  static {
    // Field definitions are built once, when the class loads, with their descriptions read from
    // Cres at that moment.
    FORMAT.addField(FieldFormat.create("<" + FIELD_MASK + "><S><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_EVENT + "><S><D=" + Cres.get().getString("event") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_EXPRESSION + "><S><F=N><D=" + Cres.get().getString("expression") + "><E=expression>"));
  }

  private String mask;
  private String event;
  private String expression;

  public ValidityListenerInfo() {
    super(FORMAT);
  }

  public ValidityListenerInfo(DataRecord data) {
    super(FORMAT, data);
  }

  public String getMask() {
    return mask;
  }

  public void setMask(String mask) {
    this.mask = mask;
  }

  public String getEvent() {
    return event;
  }

  public void setEvent(String event) {
    this.event = event;
  }

  /**
   * Text of the target expression, or null when the event source itself is re-checked.
   */
  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  /**
   * The expression giving the path of the context to re-check, or null when there is none.
   */
  public Expression getTargetExpression() {
    // A new Expression is built from the text on every call, so callers never share an instance.
    return expression != null ? new Expression(expression) : null;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // With instanceof, a subclass instance equals a plain rule that has the same three fields.
    if (!(obj instanceof ValidityListenerInfo)) {
      return false;
    }
    ValidityListenerInfo other = (ValidityListenerInfo) obj;
    return Util.equals(mask, other.mask) && Util.equals(event, other.event) && Util.equals(expression, other.expression);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, with null counting as 0, so equal rules
    // always get equal hash codes.
    int result = mask != null ? mask.hashCode() : 0;
    result = 31 * result + (event != null ? event.hashCode() : 0);
    result = 31 * result + (expression != null ? expression.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Example: event "updated" and mask "users.*" with no expression give "updated@users.*";
    // adding expression "x" gives "updated@users.* -> x".
    return event + "@" + mask + (expression != null ? " -> " + expression : "");
  }
}

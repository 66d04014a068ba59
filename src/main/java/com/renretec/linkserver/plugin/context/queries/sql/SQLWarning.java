/*
 * Value object for one non-fatal event of a query run. Message, type and optional context are
 * fixed at construction, while a cause may be attached later through setCause. toString folds all
 * four into one line for logging.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

/**
 * Something noted while a query ran that did not stop it: a context or member that is missing, a getter that
 * failed, or a debugging note (timings, inserted rows).
 */
public class SQLWarning
{
  public enum Type
  {
    MISSING_CONTEXT, MISSING_CONTEXT_MEMBER, CONTEXT_STATE, GETTER_EXCEPTION, DEBUG
  }

  private final String message;
  private final Type type;
  private final String context;
  /**
   * The only field that can change after construction; it stays null unless setCause was called.
   */
  private Throwable cause;

  public SQLWarning(String message, Type type, String context)
  {
    this.message = message;
    this.type = type;
    this.context = context;
  }

  public String getMessage()
  {
    return message;
  }

  public Type getType()
  {
    return type;
  }

  /**
   * Path (or mask) of the context the warning is about; null if none.
   */
  public String getContext()
  {
    return context;
  }

  public Throwable getCause()
  {
    return cause;
  }

  public void setCause(Throwable cause)
  {
    this.cause = cause;
  }

  @Override
  public String toString()
  {
    // Null parts are left out. For example, type DEBUG with message "took 5 ms", no context and no
    // cause gives "DEBUG: took 5 ms".
    return type + ": " + message + (context != null ? " (" + context + ")" : "") + (cause != null ? ": " + cause.getMessage() : "");
  }
}

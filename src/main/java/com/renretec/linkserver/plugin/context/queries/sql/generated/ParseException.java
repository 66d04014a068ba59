/*
 * Exception for grammar and lexical errors. The token constructor builds its message from the
 * offending token's kind and position. The token manager uses the message-only constructor, which
 * leaves currentToken null.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

/**
 * Thrown when a query text breaks the grammar; the message says what was found, where, and what was
 * expected.
 */
public class ParseException extends Exception
{
  /**
   * Token at which parsing stopped; null when the message-only constructor was used.
   */
  public Token currentToken;

  public ParseException(String message)
  {
    super(message);
  }

  public ParseException(Token found, String expected)
  {
    super(describe(found, expected));
    this.currentToken = found;
  }

  private static String describe(Token found, String expected)
  {
    String what = found.kind == SqlParserConstants.EOF ? "end of query" : "\"" + found.image + "\"";
    return "Encountered " + what + " at line " + found.beginLine + ", column " + found.beginColumn + (expected != null ? ". Was expecting " + expected : "");
  }
}

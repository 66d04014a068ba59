/*
 * Turns the whole text into a linked Token chain before parsing starts. tokenize calls
 * getNextToken until EOF; each call skips blanks and comments, then tries token shapes in a fixed
 * order where earlier tests take priority. The keyword and operator tables are built once from
 * tokenImage. lineStarts, computed in the constructor, maps offsets to 1-based line and column
 * numbers for tokens and errors; pos is the only state that advances.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Splits a query text into tokens whose kinds are those of {@link SqlParserConstants}. White space and comments
 * ("--" to the end of the line, "/* ... *&#47;") are skipped. Keywords are matched ignoring case. A run of
 * identifier characters, dots, asterisks and colons that holds a colon is one context reference (a context mask
 * followed by ":member" parts, e.g. "users.*:childInfo"); '...' is a character literal (X'..', B'..' and N'..' too),
 * "..." a quoted identifier and ? a parameter.
 */
public class SqlParserTokenManager implements SqlParserConstants
{
  private static final Map<String, Integer> KEYWORDS = new HashMap<String, Integer>();
  private static final Map<String, Integer> OPERATORS = new HashMap<String, Integer>();

  static
  {
    for (int kind = 0; kind < tokenImage.length; kind++)
    {
      String image = tokenImage[kind];
      // Only double-quoted images with at least one character inside are literals. One starting
      // with a letter is a keyword; any other is an operator only if its kind comes after
      // S_CONTEXT_REFERENCE.
      if (image.length() < 3 || image.charAt(0) != '"')
        continue;
      String literal = image.substring(1, image.length() - 1);
      if (Character.isLetter(literal.charAt(0)))
        KEYWORDS.put(literal, kind);
      else if (kind > S_CONTEXT_REFERENCE)
        OPERATORS.put(literal, kind);
    }
  }

  private final String input;
  private final int[] lineStarts;
  /**
   * Offset of the next unread character; it only moves forward.
   */
  private int pos;

  public SqlParserTokenManager(String input)
  {
    this.input = input;
    // Holds the offset where each line begins; e.g. "ab\ncd" gives [0, 3].
    List<Integer> starts = new ArrayList<Integer>();
    starts.add(0);
    for (int i = 0; i < input.length(); i++)
      if (input.charAt(i) == '\n')
        starts.add(i + 1);
    lineStarts = new int[starts.size()];
    for (int i = 0; i < lineStarts.length; i++)
      lineStarts[i] = starts.get(i);
  }

  /**
   * All tokens of the text, chained through {@link Token#next} and ended by an EOF token.
   */
  public Token tokenize() throws ParseException
  {
    Token first = null, last = null;
    while (true)
    {
      Token t = getNextToken();
      if (first == null)
        first = t;
      else
        last.next = t;
      last = t;
      // The EOF token is linked as the last element of the chain, then the first token is
      // returned.
      if (t.kind == EOF)
        return first;
    }
  }

  public Token getNextToken() throws ParseException
  {
    skipBlanks();
    int start = pos;
    if (pos >= input.length())
      return make(EOF, start, start);

    char c = input.charAt(pos);

    // Prefixed literals are tested before identifiers; otherwise X'..' would lex as the identifier
    // X followed by a literal. The prefix letter stays in the token image.
    if ((c == 'X' || c == 'x' || c == 'B' || c == 'b' || c == 'N' || c == 'n') && peek(1) == '\'')
    {
      pos++;
      scanQuoted('\'', start);
      return make(S_CHAR_LITERAL, start, pos);
    }
    if (c == '\'')
    {
      scanQuoted('\'', start);
      return make(S_CHAR_LITERAL, start, pos);
    }
    if (c == '"')
    {
      scanQuoted('"', start);
      return make(S_QUOTED_IDENTIFIER, start, pos);
    }
    // A dot followed by a digit starts a number, so .5 is a number, while any other dot is left to
    // the operator table.
    if (Character.isDigit(c) || (c == '.' && Character.isDigit(peek(1))))
    {
      scanNumber();
      return make(S_NUMBER, start, pos);
    }
    // Context references are tried before identifiers. The run of identifier characters, dots,
    // asterisks and colons is scanned with end, leaving pos unmoved, and taken only if it holds a
    // colon. So "users.*:childInfo" is one token, while "a.b" falls through to the identifier a. A
    // name written directly before a bind, as in x:y, also becomes one reference.
    if (isIdentifierStart(c) || c == '*')
    {
      int end = start;
      boolean colon = false;
      while (end < input.length() && isReferencePart(input.charAt(end)))
      {
        colon |= input.charAt(end) == ':';
        end++;
      }
      if (colon && input.charAt(start) != ':')
      {
        pos = end;
        return make(S_CONTEXT_REFERENCE, start, pos);
      }
    }
    if (isIdentifierStart(c))
    {
      while (pos < input.length() && isIdentifierPart(input.charAt(pos)))
        pos++;
      // Upper-casing with the English locale keeps keyword lookup independent of the default
      // locale.
      Integer keyword = KEYWORDS.get(input.substring(start, pos).toUpperCase(Locale.ENGLISH));
      return make(keyword != null ? keyword : S_IDENTIFIER, start, pos);
    }
    // A colon that starts a token, as after a space or operator, introduces a bind when a name
    // follows: ":id" is one S_BIND token.
    if (c == ':' && isIdentifierStart(peek(1)))
    {
      pos++;
      while (pos < input.length() && isIdentifierPart(input.charAt(pos)))
        pos++;
      return make(S_BIND, start, pos);
    }
    // Two-character operators are tried first, so "<=" wins over "<" and "**" over "*".
    for (int length = 2; length >= 1; length--)
    {
      if (pos + length > input.length())
        continue;
      Integer kind = OPERATORS.get(input.substring(pos, pos + length));
      if (kind != null)
      {
        pos += length;
        return make(kind, start, pos);
      }
    }
    // Any other character has no token and is reported as a lexical error with its line and
    // column.
    throw new ParseException("Lexical error at line " + line(start) + ", column " + column(start) + ": unexpected character '" + c + "'");
  }

  private void skipBlanks() throws ParseException
  {
    while (pos < input.length())
    {
      char c = input.charAt(pos);
      if (Character.isWhitespace(c))
      {
        pos++;
      }
      else if (c == '-' && peek(1) == '-')
      {
        // Stops at the newline without consuming it; the next loop pass skips it as white space.
        while (pos < input.length() && input.charAt(pos) != '\n')
          pos++;
      }
      else if (c == '/' && peek(1) == '*')
      {
        // An unclosed block comment raises an error, reported at the comment's start.
        int end = input.indexOf("*/", pos + 2);
        if (end < 0)
          throw new ParseException("Lexical error at line " + line(pos) + ", column " + column(pos) + ": comment is not closed");
        pos = end + 2;
      }
      else
      {
        return;
      }
    }
  }

  private void scanQuoted(char quote, int start) throws ParseException
  {
    pos++;
    while (pos < input.length())
    {
      if (input.charAt(pos) == quote)
      {
        // A doubled quote is an escaped quote, so 'it''s' is one literal.
        if (peek(1) == quote)
        {
          pos += 2;
          continue;
        }
        pos++;
        return;
      }
      pos++;
    }
    // Running off the end reports the position of the opening quote, not of the end.
    throw new ParseException("Lexical error at line " + line(start) + ", column " + column(start) + ": " + quote + " is not closed");
  }

  private void scanNumber()
  {
    while (pos < input.length() && Character.isDigit(input.charAt(pos)))
      pos++;
    // The fraction is taken only if a digit follows the dot, and the exponent only if digits
    // follow e or its sign. So "1.5e-3" is one number, but in "1e" the e is left for the next
    // token.
    if (peek(0) == '.' && Character.isDigit(peek(1)))
    {
      pos++;
      while (pos < input.length() && Character.isDigit(input.charAt(pos)))
        pos++;
    }
    if ((peek(0) == 'e' || peek(0) == 'E') && (Character.isDigit(peek(1)) || ((peek(1) == '+' || peek(1) == '-') && Character.isDigit(peek(2)))))
    {
      pos += 2;
      while (pos < input.length() && Character.isDigit(input.charAt(pos)))
        pos++;
    }
  }

  private char peek(int ahead)
  {
    // Returns '\0' past the end, so lookahead tests near the end fail without separate bounds
    // checks.
    return pos + ahead < input.length() ? input.charAt(pos + ahead) : '\0';
  }

  private static boolean isIdentifierStart(char c)
  {
    return Character.isLetter(c) || c == '_';
  }

  private static boolean isIdentifierPart(char c)
  {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
  }

  private static boolean isReferencePart(char c)
  {
    return isIdentifierPart(c) || c == '.' || c == '*' || c == ':';
  }

  private Token make(int kind, int start, int end)
  {
    // EOF gets an empty image. The end position uses end - 1, clamped to start, so it names the
    // token's last character, and an empty token points at its start.
    Token t = new Token(kind, kind == EOF ? "" : input.substring(start, end));
    t.beginOffset = start;
    t.endOffset = end;
    t.beginLine = line(start);
    t.beginColumn = column(start);
    t.endLine = line(Math.max(start, end - 1));
    t.endColumn = column(Math.max(start, end - 1));
    return t;
  }

  private int line(int offset)
  {
    int line = 0;
    while (line + 1 < lineStarts.length && lineStarts[line + 1] <= offset)
      line++;
    return line + 1;
  }

  private int column(int offset)
  {
    return offset - lineStarts[line(offset) - 1] + 1;
  }
}

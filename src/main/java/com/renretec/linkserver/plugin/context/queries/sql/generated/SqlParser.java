/*
 * Recursive descent over a token chain built in full by SqlParserTokenManager at construction.
 * current is the next token to read and last the one most recently consumed. Nodes are managed
 * with an explicit stack, so a node opened while another is open becomes its child, and every open
 * must be matched by a close in reverse order. Only some productions open nodes; operators, set
 * operations, LIMIT and CASE parts must be read from the tokens between a node's first and last
 * token. After one parse the chain is used up, so a second call on the same instance fails.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Recursive-descent parser of the query language: an SQL SELECT (with joins, sub-queries, set operations,
 * grouping, ordering and limits) whose FROM items may be context references such as
 * <code>users.*:childInfo</code> or <code>utilities:statistics("users.admin.devices.d1", 10)</code>. It builds a
 * tree of {@link SimpleNode}s with the ids of {@link SqlParserTreeConstants}, rooted at a {@link #JJTPARSE} node.
 */
public class SqlParser implements SqlParserConstants, SqlParserTreeConstants
{
  /**
   * Next token to be read; lookahead uses current.next, which exists for every token except EOF.
   */
  private Token current;
  /**
   * Token most recently consumed. close stores it as a node's last token, and IntoClause and
   * OrderByClause test its kind to tell their first loop pass from later ones.
   */
  private Token last;
  /**
   * Nodes currently open, with the innermost on top.
   */
  private final Deque<SimpleNode> stack = new ArrayDeque<SimpleNode>();

  /**
   * The whole text is tokenized here, so lexical errors surface from the constructor, before parse
   * is called.
   */
  public SqlParser(String sql) throws ParseException
  {
    current = new SqlParserTokenManager(sql).tokenize();
  }

  public SimpleNode parse() throws ParseException
  {
    // The root is opened before anything is read, so every node of the statement is its descendant
    // and the root's first token is the first token of the text.
    SimpleNode root = open(JJTPARSE);
    SelectStatement();
    if (current.kind == 140) // ";"
      consume();
    // Requiring EOF rejects trailing text such as a second statement. Consuming EOF also makes it
    // the root's last token.
    expect(EOF, "end of query");
    close(root);
    return root;
  }

  // Node handling, as JJTree does it: a node opened while another is open becomes its child.

  private SimpleNode open(int id)
  {
    SimpleNode node = new SimpleNode(id);
    // The first token is the one about to be read, so an optional prefix consumed after open lies
    // inside the node's span.
    node.setFirstToken(current);
    if (!stack.isEmpty())
      stack.peek().jjtAddChild(node);
    stack.push(node);
    return node;
  }

  private void close(SimpleNode node)
  {
    // Pops whatever is on top without comparing it to node, which is why opens and closes must
    // nest. last is the final token consumed within the node.
    node.setLastToken(last);
    stack.pop();
  }

  private Token consume()
  {
    last = current;
    current = current.next;
    return last;
  }

  private Token expect(int kind, String what) throws ParseException
  {
    if (current.kind != kind)
      throw new ParseException(current, what);
    return consume();
  }

  private Token expect(String operator) throws ParseException
  {
    // The kind is looked up on every call; a literal with no entry in tokenImage throws
    // IllegalArgumentException rather than ParseException.
    return expect(kind(operator), "\"" + operator + "\"");
  }

  private boolean is(String operator)
  {
    return current.kind == kind(operator);
  }

  private boolean isNext(String operator)
  {
    return current.next != null && current.next.kind == kind(operator);
  }

  private static int kind(String literal)
  {
    String image = "\"" + literal + "\"";
    // Scans from the end and stops before index 0, so index 0 is never returned, and if two kinds
    // share an image the higher one wins.
    for (int i = tokenImage.length - 1; i > 0; i--)
      if (tokenImage[i].equals(image))
        return i;
    throw new IllegalArgumentException(literal);
  }

  private boolean isIdentifier(Token t, String name)
  {
    // Case-insensitive test for words the grammar reads as plain identifiers rather than keyword
    // kinds, such as EXCEPT, NULLS, ROWS, CASE and ESCAPE.
    return t.kind == S_IDENTIFIER && t.image.equalsIgnoreCase(name);
  }

  private static boolean isKeyword(Token t)
  {
    // Every kind from K_ALL to K_WRITE counts, so this depends on the keywords forming one
    // contiguous range of constants.
    return t.kind >= K_ALL && t.kind <= K_WRITE;
  }

  // Statements

  private void SelectStatement() throws ParseException
  {
    SimpleNode node = open(JJTSELECTSTATEMENT);
    QueryTerm();
    // EXCEPT has no keyword kind and is matched by name. FromItem refuses it as an implicit alias,
    // so "FROM t EXCEPT SELECT ..." reaches this loop. Set operators and ALL/DISTINCT leave no
    // node, so each term is a sibling child of this node.
    while (current.kind == K_UNION || current.kind == K_INTERSECT || current.kind == K_MINUS || isIdentifier(current, "EXCEPT"))
    {
      consume();
      if (current.kind == K_ALL || current.kind == K_DISTINCT)
        consume();
      QueryTerm();
    }
    // ORDER BY, LIMIT and FOR UPDATE are read after the set-operation loop, so they belong to the
    // whole statement, not to its last term.
    if (current.kind == K_ORDER)
      OrderByClause();
    // Always called; it consumes nothing unless LIMIT, OFFSET or FETCH follows.
    LimitClause();
    if (current.kind == K_FOR)
      ForUpdateClause();
    close(node);
  }

  private void QueryTerm() throws ParseException
  {
    // A term in parentheses is wrapped in a SUBQUERY node holding a complete statement, so in
    // "(SELECT ... ORDER BY x) UNION SELECT ..." the ORDER BY stays inside.
    if (is("("))
    {
      SimpleNode node = open(JJTSUBQUERY);
      consume();
      SelectStatement();
      expect(")");
      close(node);
    }
    else
    {
      SelectQuery();
    }
  }

  /**
   * Opens no node of its own, so SELECTLIST, FROMCLAUSE and the other clause nodes attach directly
   * to the enclosing SELECTSTATEMENT. Clauses must come in this fixed order, and FROM is
   * mandatory.
   */
  private void SelectQuery() throws ParseException
  {
    expect(K_SELECT, "SELECT");
    // ALL or DISTINCT is consumed before SELECTLIST opens, so it belongs to no node but the
    // enclosing statement.
    if (current.kind == K_ALL || current.kind == K_DISTINCT)
      consume();
    SelectList();
    if (current.kind == K_INTO)
      IntoClause();
    FromClause();
    if (current.kind == K_WHERE)
      WhereClause();
    if (current.kind == K_START || current.kind == K_CONNECT)
      ConnectClause();
    if (current.kind == K_GROUP)
      GroupByClause();
  }

  private void SelectList() throws ParseException
  {
    SimpleNode node = open(JJTSELECTLIST);
    SelectItem();
    while (is(","))
    {
      consume();
      SelectItem();
    }
    close(node);
  }

  private void SelectItem() throws ParseException
  {
    SimpleNode node = open(JJTSELECTITEM);
    if (is("*"))
    {
      consume();
    }
    else if ((current.kind == S_IDENTIFIER || current.kind == S_QUOTED_IDENTIFIER) && isNext(".*"))
    {
      // For "t.*" the lexer yields the identifier followed by a two-character ".*" token, and both
      // go into one TABLEREFERENCE node.
      SimpleNode ref = open(JJTTABLEREFERENCE);
      consume();
      consume();
      close(ref);
    }
    else
    {
      SQLExpression();
      // After AS even a keyword may serve as the alias. Without AS only an identifier is taken, so
      // in "SELECT a FROM t" the keyword FROM is never mistaken for an alias.
      if (current.kind == K_AS)
      {
        consume();
        ColumnAlias(true);
      }
      else if (current.kind == S_IDENTIFIER || current.kind == S_QUOTED_IDENTIFIER)
      {
        ColumnAlias(false);
      }
    }
    close(node);
  }

  private void ColumnAlias(boolean keywordAllowed) throws ParseException
  {
    SimpleNode node = open(JJTCOLUMNALIAS);
    if (current.kind == S_IDENTIFIER || current.kind == S_QUOTED_IDENTIFIER || (keywordAllowed && isKeyword(current)))
      consume();
    else
      throw new ParseException(current, "an alias");
    close(node);
  }

  private void IntoClause() throws ParseException
  {
    SimpleNode node = open(JJTINTOCLAUSE);
    expect(K_INTO, "INTO");
    do
    {
      // On the first pass last is the INTO just consumed. On later passes current is the comma
      // that ended the previous item, and this consumes it.
      if (last.kind != K_INTO)
        consume();
      SimpleNode item = open(JJTINTOITEM);
      DatabaseObjectName();
      close(item);
    }
    while (is(","));
    close(node);
  }

  private void FromClause() throws ParseException
  {
    SimpleNode node = open(JJTFROMCLAUSE);
    expect(K_FROM, "FROM");
    FromItem();
    // Comma items and joins may mix in any order. JOINCLAUSE nodes are siblings of FROMITEM nodes,
    // so "FROM a, b JOIN c ON x = y" gives FROMITEM a, FROMITEM b, and a JOINCLAUSE holding
    // FROMITEM c and the ON expression.
    while (true)
    {
      if (is(","))
      {
        consume();
        FromItem();
      }
      else if (current.kind == K_JOIN || current.kind == K_NATURAL || current.kind == K_INNER || current.kind == K_LEFT || current.kind == K_RIGHT || current.kind == K_FULL || current.kind == K_CROSS)
      {
        JoinClause();
      }
      else
      {
        break;
      }
    }
    close(node);
  }

  private void JoinClause() throws ParseException
  {
    SimpleNode node = open(JJTJOINCLAUSE);
    // NATURAL and the join type are optional and leave no node, so a bare JOIN is accepted.
    if (current.kind == K_NATURAL)
      consume();
    if (current.kind == K_INNER || current.kind == K_CROSS)
    {
      consume();
    }
    else if (current.kind == K_LEFT || current.kind == K_RIGHT || current.kind == K_FULL)
    {
      consume();
      if (current.kind == K_OUTER)
        consume();
    }
    expect(K_JOIN, "JOIN");
    FromItem();
    // Neither ON nor USING is required, which lets CROSS JOIN and NATURAL JOIN through. USING
    // columns become TABLECOLUMN children.
    if (current.kind == K_ON)
    {
      consume();
      SQLExpression();
    }
    else if (current.kind == K_USING)
    {
      consume();
      expect("(");
      TableColumn();
      while (is(","))
      {
        consume();
        TableColumn();
      }
      expect(")");
    }
    close(node);
  }

  private void FromItem() throws ParseException
  {
    SimpleNode node = open(JJTFROMITEM);
    // The lexer has already folded mask and member path into one S_CONTEXT_REFERENCE token, so no
    // dot or colon handling is needed here.
    if (current.kind == S_CONTEXT_REFERENCE)
    {
      ContextReference();
    }
    else if (is("("))
    {
      SimpleNode sub = open(JJTSUBQUERY);
      consume();
      SelectStatement();
      expect(")");
      close(sub);
    }
    else
    {
      SimpleNode ref = open(JJTTABLEREFERENCE);
      DatabaseObjectName();
      close(ref);
    }
    if (current.kind == K_AS)
    {
      consume();
      ColumnAlias(true);
    }
    else if ((current.kind == S_IDENTIFIER || current.kind == S_QUOTED_IDENTIFIER) && !isIdentifier(current, "EXCEPT"))
    {
      // EXCEPT is excluded so it can start a set operation instead of being taken as the item's
      // alias.
      ColumnAlias(false);
    }
    close(node);
  }

  private void ContextReference() throws ParseException
  {
    SimpleNode node = open(JJTCONTEXTREFERENCE);
    // Consumes the single reference token. A "(" right after it makes the call form, e.g.
    // utilities:statistics(...), whose arguments go into an SQLARGUMENTS child. A double-quoted
    // argument there is a quoted identifier and parses as a TABLECOLUMN.
    consume();
    if (is("("))
      SQLArguments();
    close(node);
  }

  private void DatabaseObjectName() throws ParseException
  {
    SimpleNode node = open(JJTDATABASEOBJECTNAME);
    // The first part must be a true identifier, while later parts may be keywords, so "s.user"
    // parses but a name beginning with a keyword does not.
    Name(false);
    while (is("."))
    {
      consume();
      Name(true);
    }
    close(node);
  }

  private void Name(boolean keywordAllowed) throws ParseException
  {
    if (current.kind == S_IDENTIFIER || current.kind == S_QUOTED_IDENTIFIER || (keywordAllowed && isKeyword(current)))
      consume();
    else
      throw new ParseException(current, "a name");
  }

  private void WhereClause() throws ParseException
  {
    SimpleNode node = open(JJTWHERECLAUSE);
    // Consumes the WHERE the caller already checked; GroupByClause, OrderByClause and
    // ForUpdateClause rely on the same caller check before their first consume.
    consume();
    SQLExpression();
    close(node);
  }

  private void ConnectClause() throws ParseException
  {
    SimpleNode node = open(JJTCONNECTCLAUSE);
    // START WITH is optional but CONNECT BY is not. Since the caller enters on either keyword,
    // START WITH alone fails at the CONNECT expect.
    if (current.kind == K_START)
    {
      consume();
      expect(K_WITH, "WITH");
      SQLExpression();
    }
    expect(K_CONNECT, "CONNECT");
    expect(K_BY, "BY");
    SQLExpression();
    close(node);
  }

  private void GroupByClause() throws ParseException
  {
    SimpleNode node = open(JJTGROUPBYCLAUSE);
    consume();
    expect(K_BY, "BY");
    SQLExpressionList();
    // HAVING is reachable only after GROUP BY; its condition follows the SQLEXPRESSIONLIST child
    // as an SQLEXPRESSION child.
    if (current.kind == K_HAVING)
    {
      consume();
      SQLExpression();
    }
    close(node);
  }

  private void OrderByClause() throws ParseException
  {
    SimpleNode node = open(JJTORDERBYCLAUSE);
    consume();
    expect(K_BY, "BY");
    do
    {
      // On the first pass last is BY and nothing is consumed; later passes consume the comma that
      // satisfied the loop test.
      if (last.kind != K_BY)
        consume();
      // Sort keys are simple expressions, so a comparison such as a = b cannot be a sort key.
      SQLSimpleExpression();
      if (current.kind == K_ASC || current.kind == K_DESC)
        consume();
      // NULLS, FIRST and LAST are plain identifiers here, matched by name.
      if (isIdentifier(current, "NULLS"))
      {
        consume();
        if (!isIdentifier(current, "FIRST") && !isIdentifier(current, "LAST"))
          throw new ParseException(current, "FIRST or LAST");
        consume();
      }
    }
    while (is(","));
    close(node);
  }

  private void LimitClause() throws ParseException
  {
    // Opens no node, so the limit expressions become SQLSIMPLEEXPRESSION children of the statement
    // node. Accepted forms include "LIMIT 10", "LIMIT 5, 10", "OFFSET 5 ROWS" and "FETCH FIRST 10
    // ROWS ONLY", combinable in this order.
    if (current.kind == K_LIMIT)
    {
      consume();
      SQLSimpleExpression();
      if (is(","))
      {
        consume();
        SQLSimpleExpression();
      }
    }
    if (current.kind == K_OFFSET)
    {
      consume();
      SQLSimpleExpression();
      if (current.kind == K_ROW || isIdentifier(current, "ROWS"))
        consume();
    }
    if (current.kind == K_FETCH)
    {
      consume();
      if (!isIdentifier(current, "FIRST") && !isIdentifier(current, "NEXT"))
        throw new ParseException(current, "FIRST or NEXT");
      consume();
      // The count is optional, so "FETCH NEXT ROW ONLY" skips the expression; the second test then
      // requires ROW or ROWS either way.
      if (!(current.kind == K_ROW || isIdentifier(current, "ROWS")))
        SQLSimpleExpression();
      if (!(current.kind == K_ROW || isIdentifier(current, "ROWS")))
        throw new ParseException(current, "ROW or ROWS");
      consume();
      expect(K_ONLY, "ONLY");
    }
  }

  private void ForUpdateClause() throws ParseException
  {
    SimpleNode node = open(JJTFORUPDATECLAUSE);
    consume();
    expect(K_UPDATE, "UPDATE");
    if (current.kind == K_OF)
    {
      consume();
      TableColumn();
      while (is(","))
      {
        consume();
        TableColumn();
      }
    }
    close(node);
  }

  // Expressions

  private void SQLExpression() throws ParseException
  {
    // Precedence, from loosest to tightest, is: OR, AND, NOT/EXISTS, comparisons, ||, + and -, *
    // and /, **, and unary signs. Each level except the logical-unary and relational ones opens a
    // node even for one operand. So "a = 1" gives an SQLEXPRESSION containing an SQLANDEXPRESSION
    // whose children are SQLSIMPLEEXPRESSION, RELOP, SQLSIMPLEEXPRESSION.
    SimpleNode node = open(JJTSQLEXPRESSION);
    SQLAndExpression();
    while (current.kind == K_OR)
    {
      consume();
      SQLAndExpression();
    }
    close(node);
  }

  private void SQLAndExpression() throws ParseException
  {
    SimpleNode node = open(JJTSQLANDEXPRESSION);
    SQLUnaryLogicalExpression();
    while (current.kind == K_AND)
    {
      consume();
      SQLUnaryLogicalExpression();
    }
    close(node);
  }

  private void SQLUnaryLogicalExpression() throws ParseException
  {
    // NOT is consumed without a node, so a negation is visible only in the tokens of the enclosing
    // SQLANDEXPRESSION.
    if (current.kind == K_NOT)
      consume();
    if (current.kind == K_EXISTS)
    {
      SimpleNode node = open(JJTEXISTSCLAUSE);
      consume();
      SubQuery();
      close(node);
    }
    else
    {
      SQLRelationalExpression();
    }
  }

  private void SQLRelationalExpression() throws ParseException
  {
    SQLSimpleExpression();
    // A comparison ends the relational expression, because this returns after the right operand,
    // so IN, BETWEEN, LIKE or IS are not tried on the same left operand.
    if (isRelop())
    {
      SimpleNode relop = open(JJTRELOP);
      // The RELOP node spans exactly the operator token, which is how a reader of the tree learns
      // which comparison was written.
      consume();
      close(relop);
      // ANY or ALL must be followed by a parenthesized subquery, e.g. "x > ALL (SELECT ...)".
      if (current.kind == K_ANY || current.kind == K_ALL)
      {
        consume();
        SubQuery();
      }
      else
      {
        SQLSimpleExpression();
      }
      return;
    }
    // NOT is taken here only when IN, BETWEEN or LIKE follows, and it leaves no node; current.next
    // exists because current is not EOF.
    if (current.kind == K_NOT && (current.next.kind == K_IN || current.next.kind == K_BETWEEN || current.next.kind == K_LIKE))
      consume();
    if (current.kind == K_IN)
    {
      SimpleNode node = open(JJTSQLINCLAUSE);
      consume();
      // "(" followed by SELECT gives a SUBQUERY child; any other parenthesis gives an
      // SQLEXPRESSIONLIST child.
      if (is("(") && current.next.kind == K_SELECT)
      {
        SubQuery();
      }
      else
      {
        expect("(");
        SQLExpressionList();
        expect(")");
      }
      close(node);
    }
    else if (current.kind == K_BETWEEN)
    {
      SimpleNode node = open(JJTSQLBETWEENCLAUSE);
      consume();
      SQLSimpleExpression();
      // This AND is the BETWEEN separator. Because the bounds are simple expressions,
      // SQLAndExpression's loop never sees it.
      expect(K_AND, "AND");
      SQLSimpleExpression();
      close(node);
    }
    else if (current.kind == K_LIKE)
    {
      SimpleNode node = open(JJTSQLLIKECLAUSE);
      consume();
      SQLSimpleExpression();
      // ESCAPE is matched by name and must be followed by a character literal.
      if (isIdentifier(current, "ESCAPE"))
      {
        consume();
        expect(S_CHAR_LITERAL, "a character literal");
      }
      close(node);
    }
    else if (current.kind == K_IS)
    {
      SimpleNode node = open(JJTISNULLCLAUSE);
      consume();
      if (current.kind == K_NOT)
        consume();
      expect(K_NULL, "NULL");
      close(node);
    }
  }

  private boolean isRelop()
  {
    // All eight spellings share the one RELOP node type; "!=", "#" and "<>" are distinct tokens.
    return is("=") || is("!=") || is("#") || is("<>") || is(">") || is(">=") || is("<") || is("<=");
  }

  private void SubQuery() throws ParseException
  {
    SimpleNode node = open(JJTSUBQUERY);
    expect("(");
    SelectStatement();
    expect(")");
    close(node);
  }

  private void SQLExpressionList() throws ParseException
  {
    SimpleNode node = open(JJTSQLEXPRESSIONLIST);
    SQLExpression();
    while (is(","))
    {
      consume();
      SQLExpression();
    }
    close(node);
  }

  private void SQLSimpleExpression() throws ParseException
  {
    SimpleNode node = open(JJTSQLSIMPLEEXPRESSION);
    SQLAdditiveExpression();
    // || binds more loosely than arithmetic, so a || b + c concatenates a with the sum.
    while (is("||"))
    {
      consume();
      SQLAdditiveExpression();
    }
    close(node);
  }

  private void SQLAdditiveExpression() throws ParseException
  {
    SimpleNode node = open(JJTSQLADDITIVEEXPRESSION);
    SQLMultiplicativeExpression();
    while (is("+") || is("-"))
    {
      consume();
      SQLMultiplicativeExpression();
    }
    close(node);
  }

  private void SQLMultiplicativeExpression() throws ParseException
  {
    SimpleNode node = open(JJTSQLMULTIPLICATIVEEXPRESSION);
    SQLExpotentExpression();
    while (is("*") || is("/"))
    {
      consume();
      SQLExpotentExpression();
    }
    close(node);
  }

  private void SQLExpotentExpression() throws ParseException
  {
    SimpleNode node = open(JJTSQLEXPOTENTEXPRESSION);
    SQLUnaryExpression();
    while (is("**"))
    {
      consume();
      SQLUnaryExpression();
    }
    close(node);
  }

  private void SQLUnaryExpression() throws ParseException
  {
    // A leading sign is consumed without a node and applies to one primary, so repeated signs such
    // as "- -1" reach the error at the end of SQLPrimaryExpression.
    if (is("+") || is("-"))
      consume();
    SQLPrimaryExpression();
  }

  private void SQLPrimaryExpression() throws ParseException
  {
    // Numbers, character literals, NULL and binds get no node of their own; they appear only as
    // tokens inside the enclosing expression node.
    switch (current.kind)
    {
      case S_NUMBER:
      case S_CHAR_LITERAL:
      case K_NULL:
      case S_BIND:
        consume();
        return;
      default:
    }
    if (is("?"))
    {
      consume();
      return;
    }
    // "(" followed by SELECT is a subquery. Otherwise the parentheses hold one or more expressions
    // in an OUTEREXPRESSION node, which also covers a row value such as (a, b).
    if (is("("))
    {
      if (current.next.kind == K_SELECT)
      {
        SubQuery();
        return;
      }
      SimpleNode node = open(JJTOUTEREXPRESSION);
      consume();
      SQLExpressionList();
      expect(")");
      close(node);
      return;
    }
    // CASE is an identifier to the lexer, so it must be recognised by name here, before the column
    // test below would take it as a column.
    if (isIdentifier(current, "CASE"))
    {
      CaseExpression();
      return;
    }
    // Typed literals: DATE '2012-04-01', TIMESTAMP '2012-04-01 00:00:00'
    if ((current.kind == K_DATE || current.kind == S_IDENTIFIER) && current.next.kind == S_CHAR_LITERAL)
    {
      // Both tokens are consumed without a node. Any identifier followed directly by a character
      // literal takes this path, not only date and time words.
      consume();
      consume();
      return;
    }
    // Keywords are allowed as function names, so LEFT(s, 2) parses as a call. This test must
    // follow the typed-literal test and precede the column test.
    if ((current.kind == S_IDENTIFIER || current.kind == S_QUOTED_IDENTIFIER || isKeyword(current)) && isNext("("))
    {
      FunctionCall();
      return;
    }
    if (current.kind == S_IDENTIFIER || current.kind == S_QUOTED_IDENTIFIER)
    {
      TableColumn();
      return;
    }
    throw new ParseException(current, "an expression");
  }

  private void CaseExpression() throws ParseException
  {
    // Opens no node, so the operand, WHEN, THEN and ELSE expressions become children of the
    // enclosing node. A simple CASE reads an operand first; both forms need at least one WHEN and
    // a closing END.
    consume();
    if (current.kind != K_WHEN)
      SQLExpression();
    if (current.kind != K_WHEN)
      throw new ParseException(current, "WHEN");
    while (current.kind == K_WHEN)
    {
      consume();
      SQLExpression();
      expect(K_THEN, "THEN");
      SQLExpression();
    }
    if (current.kind == K_ELSE)
    {
      consume();
      SQLExpression();
    }
    expect(K_END, "END");
  }

  private void FunctionCall() throws ParseException
  {
    SimpleNode node = open(JJTFUNCTIONCALL);
    consume();
    SQLArguments();
    close(node);
  }

  private void SQLArguments() throws ParseException
  {
    SimpleNode node = open(JJTSQLARGUMENTS);
    expect("(");
    // Handles COUNT(*), COUNT(DISTINCT x), an empty list and comma-separated expressions.
    if (current.kind == K_ALL || current.kind == K_DISTINCT)
      consume();
    if (is("*"))
    {
      consume();
    }
    else if (!is(")"))
    {
      while (true)
      {
        SQLExpression();
        if (current.kind == K_AS) // CAST(value AS type)
        {
          // The AS test follows every argument, not only in CAST. The type name may be a keyword
          // and may carry precision and scale, e.g. CAST(x AS NUMBER(10, 2)), none of which gets a
          // node.
          consume();
          Name(true);
          if (is("("))
          {
            consume();
            expect(S_NUMBER, "a number");
            if (is(","))
            {
              consume();
              expect(S_NUMBER, "a number");
            }
            expect(")");
          }
        }
        if (!is(","))
          break;
        consume();
      }
    }
    expect(")");
    close(node);
  }

  private void TableColumn() throws ParseException
  {
    // Same shape as DatabaseObjectName but yields a TABLECOLUMN node, e.g. for "t.col" or
    // "s.t.col".
    SimpleNode node = open(JJTTABLECOLUMN);
    Name(false);
    while (is("."))
    {
      consume();
      Name(true);
    }
    close(node);
  }
}

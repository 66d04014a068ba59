/*
 * Parses select statements and checks the rewritten SQL, in which each context reference becomes a
 * numbered table. It also checks the descriptor kept for each reference: its mask, alias,
 * referenced columns and function parameters. A reference that ends without a member must fail
 * with its position.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextDescriptor;
import com.renretec.linkserver.plugin.context.queries.sql.model.FunctionMemberReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.SelectStatement;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Arrays;

/**
 * What the parser makes of context references and of the columns of their members.
 */
public class TestSelectTransformation extends ServerTestCase
{
  public TestSelectTransformation()
  {
    super(SetupType.LOGGING);
  }

  public void testContextReferencesBecomeTables() throws Exception
  {
    SelectStatement st = (SelectStatement) Parser.parse("select info.userInfo$name, list$size from users.*:userInfo as info, users:list(\"a\", -2, true) "
        + "where info.CONTEXT_ID like 'users.%' order by info.userInfo$name", Server.getCallerController());

    // Tables are numbered in order of appearance. Each column becomes a quoted upper-case name
    // prefixed by its alias, so info.userInfo$name turns into info."INFO$USERINFO$NAME". The
    // unaliased users:list(...) takes list as its alias, which makes list$size "LIST$LIST$SIZE".
    assertEquals("select info.\"INFO$USERINFO$NAME\", list.\"LIST$LIST$SIZE\" from CONTEXT_TABLE_0 as info, CONTEXT_TABLE_1 AS list "
        + "where info.\"INFO$CONTEXT_ID\" like 'users.%' order by info.\"INFO$USERINFO$NAME\"", st.getTransformedSelect());

    ContextDescriptor info = st.getContextDescriptors().get(0);
    assertEquals("users.*", info.getContextMask());
    // Columns are listed in order of first use; the repeat of userInfo$name in the order by clause
    // adds nothing.
    assertEquals(Arrays.asList("userInfo$name", "CONTEXT_ID"), Arrays.asList(info.getExplicitColumns().toArray()));

    ContextDescriptor list = st.getContextDescriptors().get(1);
    assertEquals("users", list.getContextMask());
    assertTrue(list.isGeneratedAlias());
    FunctionMemberReference function = (FunctionMemberReference) list.getMembers().iterator().next();
    // Literal parameters keep their types, and the integer comes back as the Long -2.
    assertEquals(Arrays.asList("a", -2L, true), function.getParameters());
  }

  public void testMissingMemberIsSyntaxError() throws Exception
  {
    try
    {
      Parser.parse("select * from users.*:", Server.getCallerController());
      fail("Missing member not reported");
    }
    catch (SyntaxErrorException ex)
    {
      // "select * from " is 14 characters long, so the error points at column 15, the start of the
      // incomplete reference.
      assertTrue(ex.getMessage(), ex.getMessage().contains("line 1, column 15"));
    }
  }
}

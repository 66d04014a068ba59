/*
 * Evaluates expressions against a small context tree, using users as the default context and a
 * one-record default table holding count 4 and name cpu. The tests cover references, operators,
 * named functions and the two error kinds.
 */
package com.renretec.aggregate.common.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.TestContexts.TestContext;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.SyntaxErrorException;

public class TestExpressions
{
	private Evaluator evaluator;
	
	@Before
	public void setUp()
	{
		TestContext root = new TestContext("");
		TestContext users = new TestContext("users");
		root.addChild(users);
		users.addChild(new TestContext("dev1"));
		DefaultContextManager<Context> manager = new DefaultContextManager<Context>(root, false);
		DataTable defaultTable = new DataTable(new TableFormat(1, 1, "<count><I>").addField("<name><S>"), 4, "cpu");
		// Unqualified references such as {count} read fields of defaultTable, and a context path
		// starting with a dot is resolved below users.
		evaluator = new Evaluator(manager, users, defaultTable, null);
	}
	
	private Object evaluate(String expression) throws SyntaxErrorException, EvaluationException
	{
		return evaluator.evaluate(new Expression(expression));
	}
	
	@Test
	public void testReferences() throws Exception
	{
		assertEquals(4, ((Number) evaluate("{count}")).intValue());
		// A full reference is a context path, a colon and an entity, then a dollar sign and a
		// field. Without the field the whole table comes back, and arguments in parentheses call
		// the function, here 2 + 3 = 5.
		assertEquals("initial", evaluate("{users.dev1:label$label}"));
		assertEquals("initial", ((DataTable) evaluate("{.dev1:label}")).rec().getString("label"));
		assertEquals(5, ((Number) evaluate("{users.dev1:sum(2, 3)$sum}")).intValue());
	}
	
	@Test
	public void testEventAndActionReferencesWithField() throws Exception
	{
		// Each image marks its entity with @ or ! and carries a field after the dollar sign;
		// parsing the image a reference prints must give an equal reference.
		for (String image : new String[] { "users.dev1:changed@$value", "users.dev1:restart!$result" })
		{
			Reference ref = new Reference(image);
			assertEquals(image.substring(image.indexOf('$') + 1), ref.getField());
			assertEquals(ref, new Reference(ref.getImage()));
		}
	}
	
	@Test
	public void testOperatorsAndPrecedence() throws Exception
	{
		assertEquals(7, ((Number) evaluate("1 + 2 * 3")).intValue());
		assertEquals(9, ((Number) evaluate("(1 + 2) * 3")).intValue());
		// With count 4 and name cpu the condition holds, so the result is 'big ' joined with cpu.
		assertEquals("big cpu", evaluate("{count} > 3 && {name} == 'cpu' ? 'big ' + {name} : 'small'"));
		// 4 < 2 is false and 4 % 2 != 0 is false, so the negated or is true.
		assertEquals(true, evaluate("!({count} < 2 || {count} % 2 != 0)"));
	}
	
	@Test
	public void testNamedFunctions() throws Exception
	{
		assertEquals(3, ((Number) evaluate("length({name})")).intValue());
		assertEquals(true, evaluate("startsWith({users.dev1:label$label}, 'ini')"));
	}
	
	@Test
	public void testErrors() throws Exception
	{
		try
		{
			// An unknown context surfaces at evaluation as EvaluationException, while a malformed
			// expression raises SyntaxErrorException.
			evaluate("{users.nothing:label$label}");
			fail("An unknown context was resolved");
		}
		catch (EvaluationException ex)
		{
		}
		try
		{
			evaluate("1 + * 2");
			fail("A syntax error was evaluated");
		}
		catch (SyntaxErrorException ex)
		{
		}
	}
}

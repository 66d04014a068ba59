/*
 * Represents a parsed expression as a tree whose nodes evaluate themselves recursively against one
 * shared environment. Literals return their stored value. Reference nodes hand their Reference to
 * the environment's evaluator. Operator, function and conditional nodes evaluate their children
 * first and pass the results to Values or Functions. collectReferences walks the same tree left to
 * right and appends copies of every reference, so a caller can learn what an expression depends on
 * without evaluating it.
 */
package com.renretec.aggregate.common.expression;

import java.util.ArrayList;
import java.util.List;

import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * Node of a parsed expression. A node is evaluated in an environment, which gives the evaluator
 * that resolves references and the defaults the evaluation runs with.
 */
abstract class Node
{
	/**
	 * Every subclass passes the environment it receives, unchanged, to its children. The result
	 * may be null.
	 */
	abstract Object evaluate(EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException;
	
	/**
	 * Adds the references of this node and its children, in source order.
	 */
	abstract void collectReferences(List<Reference> references);
	
	static class Literal extends Node
	{
		private final Object value;
		
		Literal(Object value)
		{
			this.value = value;
		}
		
		@Override
		Object evaluate(EvaluationEnvironment environment)
		{
			// The same stored object is returned on every evaluation; it is not copied.
			return value;
		}
		
		@Override
		void collectReferences(List<Reference> references)
		{
		}
	}
	
	static class ReferenceNode extends Node
	{
		private final Reference reference;
		
		ReferenceNode(Reference reference)
		{
			this.reference = reference;
		}
		
		@Override
		Object evaluate(EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
		{
			// The node does not look at the schema or context itself; the environment's evaluator
			// decides what the reference stands for.
			return environment.getEvaluator().resolve(reference, environment);
		}
		
		@Override
		void collectReferences(List<Reference> references)
		{
			// A clone is added, so callers can change a collected reference without altering the
			// one this node evaluates. The clone also gets its own parameter list.
			references.add(reference.clone());
		}
	}
	
	static class FunctionCall extends Node
	{
		private final String name;
		
		private final List<Node> arguments;
		
		FunctionCall(String name, List<Node> arguments)
		{
			this.name = name;
			this.arguments = arguments;
		}
		
		@Override
		Object evaluate(EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
		{
			// Arguments are evaluated eagerly and left to right before the function sees them, so
			// a function cannot skip one. An exception in any argument stops the call.
			List<Object> values = new ArrayList<Object>(arguments.size());
			
			for (Node argument : arguments)
			{
				values.add(argument.evaluate(environment));
			}
			
			return Functions.call(name, values, environment);
		}
		
		@Override
		void collectReferences(List<Reference> references)
		{
			for (Node argument : arguments)
			{
				argument.collectReferences(references);
			}
		}
	}
	
	static class Unary extends Node
	{
		private final String operator;
		
		private final Node operand;
		
		Unary(String operator, Node operand)
		{
			this.operator = operator;
			this.operand = operand;
		}
		
		@Override
		Object evaluate(EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
		{
			Object value = operand.evaluate(environment);
			
			// Any operator other than "!" is taken as numeric negation, e.g. "-" on Integer 5
			// gives Integer -5.
			if ("!".equals(operator))
			{
				return !Values.toBoolean(value);
			}
			
			return Values.negate(value);
		}
		
		@Override
		void collectReferences(List<Reference> references)
		{
			operand.collectReferences(references);
		}
	}
	
	static class Binary extends Node
	{
		private final String operator;
		
		private final Node left;
		
		private final Node right;
		
		Binary(String operator, Node left, Node right)
		{
			this.operator = operator;
			this.left = left;
			this.right = right;
		}
		
		@Override
		Object evaluate(EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
		{
			Object first = left.evaluate(environment);
			
			// The logical operators evaluate their right side only when it decides the result
			if ("&&".equals(operator))
			{
				// In "a && b" with a false, the result is false and b is never evaluated, so its
				// references are never resolved.
				return Values.toBoolean(first) && Values.toBoolean(right.evaluate(environment));
			}
			
			if ("||".equals(operator))
			{
				return Values.toBoolean(first) || Values.toBoolean(right.evaluate(environment));
			}
			
			Object second = right.evaluate(environment);
			
			switch (operator)
			{
				case "==":
					return Values.equal(first, second);
				case "!=":
					return !Values.equal(first, second);
				case "~=":
					return Values.matches(first, second);
				case "<":
					// A null on either side makes every ordering comparison false instead of
					// throwing. For example, null <= 3 gives false, while null == null gives true.
					return first != null && second != null && Values.compare(first, second) < 0;
				case ">":
					return first != null && second != null && Values.compare(first, second) > 0;
				case "<=":
					return first != null && second != null && Values.compare(first, second) <= 0;
				case ">=":
					return first != null && second != null && Values.compare(first, second) >= 0;
				case "+":
					return Values.add(first, second);
				default:
					// The remaining operators are chosen by their first character only, so "-",
					// "*", "/" and "%" go to Values.arithmetic. "+" is handled separately so that
					// text concatenation works.
					return Values.arithmetic(operator.charAt(0), first, second);
			}
		}
		
		@Override
		void collectReferences(List<Reference> references)
		{
			// Both sides are listed even for && and ||, so references that evaluation may skip are
			// still collected.
			left.collectReferences(references);
			right.collectReferences(references);
		}
	}
	
	static class Conditional extends Node
	{
		private final Node condition;
		
		private final Node whenTrue;
		
		private final Node whenFalse;
		
		Conditional(Node condition, Node whenTrue, Node whenFalse)
		{
			this.condition = condition;
			this.whenTrue = whenTrue;
			this.whenFalse = whenFalse;
		}
		
		@Override
		Object evaluate(EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
		{
			// Only the chosen branch is evaluated. A null condition counts as false, so it selects
			// whenFalse.
			return Values.toBoolean(condition.evaluate(environment)) ? whenTrue.evaluate(environment) : whenFalse.evaluate(environment);
		}
		
		@Override
		void collectReferences(List<Reference> references)
		{
			// All three parts are collected, although evaluation runs only one branch.
			condition.collectReferences(references);
			whenTrue.collectReferences(references);
			whenFalse.collectReferences(references);
		}
	}
}

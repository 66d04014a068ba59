/*
 * A jMock imposteriser that builds a javassist proxy of the mocked type and sends every call to
 * jMock's Invokable. Interfaces are implemented and classes are subclassed. An instance is made
 * without running any constructor of the mocked class. All calls except finalize are handled, and
 * all of them go to the mock.
 */
package com.renretec.aggregate.common.tests;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

import org.jmock.api.Imposteriser;
import org.jmock.api.Invocation;
import org.jmock.api.Invokable;

/**
 * jMock imposteriser that mocks classes as well as interfaces: the mock is an instance of a
 * javassist proxy class, created without running any constructor of the mocked class.
 */
@SuppressWarnings("restriction")
public class ChaetalClassImposteriser implements Imposteriser
{
	public static final Imposteriser INSTANCE = new ChaetalClassImposteriser();
	
	/**
	 * Proxies skip finalize, so a garbage collector's call is never routed to the mock as an
	 * invocation.
	 */
	private static final MethodFilter NOT_FINALIZE = new MethodFilter()
	{
		@Override
		public boolean isHandled(Method m)
		{
			return !m.getName().equals("finalize");
		}
	};
	
	private ChaetalClassImposteriser()
	{
	}
	
	@Override
	public boolean canImposterise(Class<?> type)
	{
		// Primitives, arrays and final classes cannot be subclassed by a proxy class.
		return !type.isPrimitive() && !type.isArray() && !Modifier.isFinal(type.getModifiers());
	}
	
	@Override
	public <T> T imposterise(final Invokable mockObject, Class<T> mockedType, Class<?>... ancilliaryTypes)
	{
		ProxyFactory factory = new ProxyFactory();
		// The list is copied into an ArrayList because the list from Arrays.asList is fixed-size,
		// and the add below would throw.
		List<Class<?>> interfaces = new ArrayList<Class<?>>(Arrays.asList(ancilliaryTypes));
		if (mockedType.isInterface())
		{
			// A mocked interface goes first among the ancillary interfaces; a mocked class becomes
			// the superclass.
			interfaces.add(0, mockedType);
		}
		else
		{
			factory.setSuperclass(mockedType);
		}
		factory.setInterfaces(interfaces.toArray(new Class<?>[interfaces.size()]));
		factory.setFilter(NOT_FINALIZE);
		
		try
		{
			Class<?> proxyClass = factory.createClass();
			// The serialization constructor runs only Object's no-argument constructor, so a class
			// whose constructors need arguments or have side effects can still be mocked.
			Object proxy = sun.reflect.ReflectionFactory.getReflectionFactory().newConstructorForSerialization(proxyClass, Object.class.getDeclaredConstructor()).newInstance();
			((ProxyObject) proxy).setHandler((self, method, proceed, args) -> mockObject.invoke(new Invocation(self, method, args)));
			return mockedType.cast(proxy);
		}
		catch (ReflectiveOperationException ex)
		{
			throw new IllegalStateException("Cannot imposterise " + mockedType.getName(), ex);
		}
	}
}

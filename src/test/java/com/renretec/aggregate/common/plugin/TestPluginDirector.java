/*
 * Writes a plug-in descriptor into a temporary home and lets a minimal director find and build the
 * plug-in from it, once with no allow list and once with a list that leaves it out. Each test
 * stops its director in a finally block.
 */
package com.renretec.aggregate.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;

public class TestPluginDirector
{
	/**
	 * Public, with a public no-argument constructor, so the director can instantiate it from the
	 * class name in the descriptor; the test reads back the description it passes up.
	 */
	public static class SamplePlugin extends AbstractContextPlugin
	{
		public SamplePlugin()
		{
			super("Sample");
		}
	}
	
	/**
	 * Returns null for the caller controller, context manager and global config context;
	 * discovering and creating plug-ins in these tests gets by without them.
	 */
	private static class Director extends PluginDirector
	{
		Director(String homeDir, Collection<String> allowedPlugins) throws Exception
		{
			super(homeDir, "", allowedPlugins);
		}
		
		@Override
		public CallerController getCallerController()
		{
			return null;
		}
		
		@Override
		public ContextManager getContextManager()
		{
			return null;
		}
		
		@Override
		public Context createGlobalConfigContext(BasePlugin plugin, Context rootContext, VariableDefinition... properties)
		{
			return null;
		}
	}
	
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	
	private String createHome() throws Exception
	{
		// The descriptor goes to plugins/context/sample/plugin.xml under the temporary root and
		// declares id test.sample, the SamplePlugin class, and an extension of the context point.
		File dir = home.newFolder("plugins", "context", "sample");
		String descriptor = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<!DOCTYPE plugin PUBLIC \"-//JPF//Java Plug-in Manifest 1.0\" \"http://jpf.sourceforge.net/plugin_1_0.dtd\">\n"
				+ "<plugin id=\"test.sample\" version=\"1.0.0\" class=\"" + SamplePlugin.class.getName() + "\">\n" + "  <doc><doc-text>Sample</doc-text></doc>\n"
				+ "  <requires><import plugin-id=\"com.renretec.aggregate.common.plugin\"/></requires>\n"
				+ "  <extension plugin-id=\"com.renretec.aggregate.common.plugin\" point-id=\"context\" id=\"sample\"/>\n" + "</plugin>\n";
		Files.write(new File(dir, "plugin.xml").toPath(), descriptor.getBytes(StandardCharsets.UTF_8));
		// The home path is returned with a trailing separator.
		return home.getRoot().getAbsolutePath() + File.separator;
	}
	
	@Test
	public void testPluginFoundFromDescriptor() throws Exception
	{
		// A null allow list puts no limit on which plug-ins may be created.
		Director director = new Director(createHome(), null);
		try
		{
			AggreGatePlugin plugin = director.getExistingPlugin("test.sample");
			assertTrue(plugin instanceof SamplePlugin);
			assertEquals("test.sample", plugin.getId());
			assertEquals("Sample", plugin.getDescription());
			// createNewPlugin builds a fresh instance, distinct from the one getExistingPlugin
			// returned.
			assertNotSame(plugin, director.createNewPlugin("test.sample"));
		}
		finally
		{
			director.stop();
		}
	}
	
	@Test
	public void testPluginNotAllowed() throws Exception
	{
		// The allow list names only another plug-in, so creating test.sample must be refused with
		// IllegalArgumentException.
		Director director = new Director(createHome(), Arrays.asList("other.plugin"));
		try
		{
			director.createNewPlugin("test.sample");
			fail("A plug-in that is not allowed was created");
		}
		catch (IllegalArgumentException ex)
		{
		}
		finally
		{
			director.stop();
		}
	}
}

// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * Loads MIB modules from files, or by module name from its search directories (file system
 * folders, then class path resource folders; a module is looked up as NAME, NAME.txt, NAME.mib and
 * NAME.my). The modules a module imports are loaded first; an import that cannot be found is left
 * unresolved (its names are then looked up in all loaded modules). All modules of a loader share
 * one OID tree.
 */
public class MibLoader
{
	private static final String[] EXTENSIONS = { "", ".txt", ".mib", ".my" };

	private final List<File> dirs = new ArrayList<File>();
	private final List<String> resourceDirs = new ArrayList<String>();
	private final LinkedHashMap<String, Mib> mibs = new LinkedHashMap<String, Mib>();
	private final Set<String> loading = new HashSet<String>();
	private ObjectIdentifierValue[] roots = createRoots();

	private static ObjectIdentifierValue[] createRoots()
	{
		return new ObjectIdentifierValue[] { new ObjectIdentifierValue(0), new ObjectIdentifierValue(1), new ObjectIdentifierValue(2) };
	}

	public void addDir(File dir)
	{
		if (!dirs.contains(dir))
		{
			dirs.add(dir);
		}
	}

	public void addResourceDir(String dir)
	{
		if (!resourceDirs.contains(dir))
		{
			resourceDirs.add(dir);
		}
	}

	public void removeAllDirs()
	{
		dirs.clear();
		resourceDirs.clear();
	}

	/**
	 * Loads a module by name (a trailing file extension is ignored) from the search directories.
	 * An already loaded module is returned as it is.
	 */
	public Mib load(String name) throws IOException, MibLoaderException
	{
		String moduleName = stripExtension(name);
		Mib loaded = mibs.get(moduleName);
		if (loaded != null)
		{
			return loaded;
		}
		for (File dir : dirs)
		{
			for (String ext : EXTENSIONS)
			{
				for (String base : new String[] { moduleName, name })
				{
					File file = new File(dir, base + ext);
					if (file.isFile())
					{
						return load(file);
					}
				}
			}
		}
		for (String dir : resourceDirs)
		{
			for (String ext : EXTENSIONS)
			{
				String resource = (dir.endsWith("/") ? dir : dir + "/") + moduleName + ext;
				InputStream in = MibLoader.class.getClassLoader().getResourceAsStream(resource.startsWith("/") ? resource.substring(1) : resource);
				if (in != null)
				{
					return load(read(in), resource, null);
				}
			}
		}
		throw new MibLoaderException("MIB module " + moduleName + " not found");
	}

	/**
	 * Loads the modules of a file; returns the last one.
	 */
	public Mib load(File file) throws IOException, MibLoaderException
	{
		return load(read(new FileInputStream(file)), file.getPath(), file);
	}

	private Mib load(String text, String source, File file) throws IOException, MibLoaderException
	{
		Mib last = null;
		for (MibParser.Module module : new MibParser(text, source).parse())
		{
			Mib existing = mibs.get(module.name);
			if (existing != null)
			{
				last = existing;
				continue;
			}
			loading.add(module.name);
			try
			{
				for (String imported : module.imports.keySet())
				{
					if (!mibs.containsKey(imported) && !loading.contains(imported))
					{
						try
						{
							// A module that cannot be found is skipped here and loading goes on,
							// whereas mibble records a missing import as an error and the load
							// then fails with MibLoaderException.
							load(imported);
						}
						catch (MibLoaderException ex)
						{
							// Left unresolved: its names are looked up in every loaded module.
						}
					}
				}
				Mib mib = new Mib(this, module, file);
				mib.resolve();
				mibs.put(module.name, mib);
				last = mib;
			}
			finally
			{
				loading.remove(module.name);
			}
		}
		return last;
	}

	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
			return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		}
		finally
		{
			in.close();
		}
	}

	private static String stripExtension(String name)
	{
		for (String ext : EXTENSIONS)
		{
			if (!ext.isEmpty() && name.toLowerCase().endsWith(ext))
			{
				return name.substring(0, name.length() - ext.length());
			}
		}
		return name;
	}

	public Mib getMib(String name)
	{
		return mibs.get(name);
	}

	public Mib[] getAllMibs()
	{
		return mibs.values().toArray(new Mib[mibs.size()]);
	}

	public void unload(String name)
	{
		Mib mib = mibs.remove(name);
		if (mib != null)
		{
			mib.unlink();
		}
	}

	public void unloadAll()
	{
		mibs.clear();
		roots = createRoots();
	}

	ObjectIdentifierValue getRoot(int arc)
	{
		return arc >= 0 && arc < roots.length ? roots[arc] : null;
	}

	/**
	 * A symbol of that name in any loaded module but the given one.
	 */
	MibSymbol findSymbol(String name, Mib except)
	{
		for (Mib each : mibs.values())
		{
			if (each != except && each.getSymbol(name) != null)
			{
				return each.getSymbol(name);
			}
		}
		return null;
	}
}

/*
 * Implements ScriptCompiler by running the system Java compiler on one source held in a string and
 * capturing every class file it writes into byte buffers keyed by class name. A forwarding file
 * manager sends all output to memory, while reading the class path still goes through the standard
 * manager. After a successful compilation, a new CompiledClassLoader is built over those buffers
 * with this class's loader as parent, and the requested class is loaded from it, so every call
 * gets a fresh loader. A missing compiler, compile errors and loading errors all surface as
 * ScriptException.
 */
package com.renretec.aggregate.common.script;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import com.renretec.aggregate.common.Cres;

/**
 * Compiles Java text in memory with the system Java compiler, against the program's class path, and
 * loads the classes in a class loader of its own. That loader defines the classes compiled from
 * the text itself before asking its parent, so a script may reuse the name of a class the program
 * already has.
 */
public class InMemoryScriptCompiler implements ScriptCompiler
{
  @Override
  public Class<?> compile(String className, String text) throws ScriptException
  {
    // Null when the running Java has no compiler, hence the check below.
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    
    if (compiler == null)
    {
      throw new ScriptException(Cres.get().getString("scrNoCompiler"));
    }
    
    // Filled by the compiler through openOutputStream; one source can yield several entries, for
    // example a nested or anonymous class next to the main one, and the loader must be able to
    // define all of them.
    final Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();
    DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
    StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8);
    
    JavaFileManager fileManager = new ForwardingJavaFileManager<StandardJavaFileManager>(standard)
    {
      @Override
      public JavaFileObject getJavaFileForOutput(Location location, final String name, JavaFileObject.Kind kind, FileObject sibling)
      {
        // The URI only identifies the file and is never opened; every output, whatever its
        // location or kind, goes to memory, so nothing is written to disk.
        return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind)
        {
          @Override
          public OutputStream openOutputStream()
          {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An entry is registered when its stream is opened, but the map is only handed to a
            // loader after the whole task has succeeded.
            classes.put(name, out);
            return out;
          }
        };
      }
    };
    
    JavaFileObject source = new StringSource(className, text);
    
    // Compiles against the class path the program was started with. Classes reachable only through
    // other loaders are not visible to the script. -proc:none skips annotation processing, and -g
    // keeps debug information in the class files.
    List<String> options = Arrays.asList("-classpath", System.getProperty("java.class.path"), "-proc:none", "-g");
    
    // A null writer sends extra compiler output to System.err, and the null class list requests no
    // annotation processing classes.
    boolean compiled = compiler.getTask(null, fileManager, diagnostics, options, null, Collections.singletonList(source)).call();
    
    if (!compiled)
    {
      StringBuilder sb = new StringBuilder(Cres.get().getString("scrErrCompiling"));
      for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics())
      {
        // Warnings and notes are dropped; each error is appended on its own line as its source
        // line, a colon and the message.
        if (d.getKind() == Diagnostic.Kind.ERROR)
        {
          sb.append("\n").append(d.getLineNumber()).append(": ").append(d.getMessage(null));
        }
      }
      throw new ScriptException(sb.toString());
    }
    
    try
    {
      // If the name is not among the compiled classes, the parent is asked instead; if it has no
      // such class either, the ClassNotFoundException becomes a ScriptException below.
      return new CompiledClassLoader(classes, InMemoryScriptCompiler.class.getClassLoader()).loadClass(className);
    }
    catch (ReflectiveOperationException | LinkageError ex)
    {
      // LinkageError is caught as well, because defineClass reports bad or conflicting class data
      // that way.
      throw new ScriptException(MessageFormat.format(Cres.get().getString("scrErrLoading"), className, ex.toString()), ex);
    }
  }
  
  /**
   * The URI path ends in the class name plus ".java", which the compiler checks a public class
   * against, so className must match the public class the text declares.
   */
  private static class StringSource extends SimpleJavaFileObject
  {
    private final String text;
    
    StringSource(String className, String text)
    {
      super(URI.create("string:///" + className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension), JavaFileObject.Kind.SOURCE);
      this.text = text;
    }
    
    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors)
    {
      // Returns the text unchanged whatever the flag, so no character decoding takes place.
      return text;
    }
  }
  
  /**
   * Defines the compiled classes itself (child first); every other class comes from the parent.
   */
  private static class CompiledClassLoader extends ClassLoader
  {
    /**
     * The same map the compile call filled; it is only read after compilation has ended.
     */
    private final Map<String, ByteArrayOutputStream> classes;
    
    CompiledClassLoader(Map<String, ByteArrayOutputStream> classes, ClassLoader parent)
    {
      super(parent);
      this.classes = classes;
    }
    
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
      // Names the compiler did not produce, such as platform and program classes, go through the
      // usual parent-first delegation.
      ByteArrayOutputStream bytes = classes.get(name);
      
      if (bytes == null)
      {
        return super.loadClass(name, resolve);
      }
      
      // The lock and findLoadedClass make sure each name is defined only once per loader, since a
      // second defineClass for the same name throws a LinkageError.
      synchronized (getClassLoadingLock(name))
      {
        Class<?> c = findLoadedClass(name);
        
        if (c == null)
        {
          byte[] b = bytes.toByteArray();
          c = defineClass(name, b, 0, b.length);
        }
        
        if (resolve)
        {
          resolveClass(c);
        }
        
        return c;
      }
    }
  }
}

/*
 * Serialises a WidgetTemplate to an XML DOM and back, recursing through the component tree.
 * exportToDOM writes each component with its class and name as attributes, its non-default bean
 * properties as XStream-encoded elements, and its children paired with their constraints;
 * exportToXML and exportToFile only print that DOM. Reading parses the text, rebuilds each
 * component through its (String name) constructor, sets its properties in two passes and adds its
 * children. Unreadable parts go to an optional LoadErrorProcessor. A shared XStream with custom
 * single-value converters serves both directions unless a class loader is given.
 */
package com.renretec.aggregate.common.widget;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.beanutils.PropertyUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Bindings;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.DomReader;
import com.thoughtworks.xstream.io.xml.DomWriter;

/**
 * Writes widget templates to XML and reads them back. The document is:
 * 
 * <pre>
 * &lt;widget version="1" defaultContext="..." scriptPrefix="..."&gt;
 *   &lt;component class="...WRootPanel" name=""&gt;
 *     &lt;property name="width"&gt;(the value)&lt;/property&gt; ...
 *     &lt;child&gt;&lt;constraints&gt;(the constraints)&lt;/constraints&gt;&lt;component ...&gt;...&lt;/component&gt;&lt;/child&gt; ...
 *   &lt;/component&gt;
 *   &lt;bindings&gt;(the bindings as an encoded table)&lt;/bindings&gt;
 *   &lt;script name="..."&gt;(text)&lt;/script&gt; ...
 *   &lt;buttonGroup&gt;&lt;component .../&gt;&lt;/buttonGroup&gt; ...
 * &lt;/widget&gt;
 * </pre>
 * 
 * A component is made with its (String name) constructor and gets every bean property that has a
 * getter and a setter and that the component does not skip (shouldSkipPropertyEncoding). Values are
 * written by XStream; tables and table formats as their encoded text.
 */
public class WidgetExport
{
  /**
   * Value of the version attribute on the root element.
   */
  private static final String VERSION = "1";
  
  /**
   * Element and attribute names must match on both sides, since reading looks nodes up by these
   * exact names.
   */
  private static final String E_WIDGET = "widget";
  private static final String E_COMPONENT = "component";
  private static final String E_PROPERTY = "property";
  private static final String E_CHILD = "child";
  private static final String E_CONSTRAINTS = "constraints";
  private static final String E_BINDINGS = "bindings";
  private static final String E_SCRIPT = "script";
  private static final String E_BUTTON_GROUP = "buttonGroup";
  
  private static final String A_VERSION = "version";
  private static final String A_CLASS = "class";
  private static final String A_NAME = "name";
  private static final String A_DEFAULT_CONTEXT = "defaultContext";
  private static final String A_SCRIPT_PREFIX = "scriptPrefix";
  
  /**
   * One encoding setting is used for every table written as text, so decoding reads exactly what
   * encoding produced.
   */
  private static final ClassicEncodingSettings ENCODING = new ClassicEncodingSettings(true);
  
  /**
   * Shared instance for the widget model's own class loader; importing with another loader builds
   * a fresh instance.
   */
  private static final XStream XSTREAM = createXStream(null);
  
  private static XStream createXStream(ClassLoader classLoader)
  {
    XStream xs = new XStream(new DomDriver());
    if (classLoader != null)
    {
      xs.setClassLoader(classLoader);
    }
    // XStream refuses to unmarshal types outside these package patterns, so a property value of
    // any other class cannot be read back.
    xs.allowTypesByWildcard(new String[] { "com.renretec.**", "java.awt.**", "javax.swing.border.**", "java.util.**", "java.lang.**", "org.jfree.**", "eu.hansolo.**" });
    // Tables are written as their encoded text; a decoding failure becomes an
    // IllegalArgumentException, which the reading code catches per property.
    xs.registerConverter(new SingleValueConverter()
    {
      @Override
      public boolean canConvert(Class type)
      {
        return type == DataTable.class;
      }
      
      @Override
      public String toString(Object obj)
      {
        return ((DataTable) obj).encode(ENCODING);
      }
      
      @Override
      public Object fromString(String str)
      {
        try
        {
          return new DataTable(str, ENCODING);
        }
        catch (Exception ex)
        {
          throw new IllegalArgumentException(ex.getMessage(), ex);
        }
      }
    });
    xs.registerConverter(new SingleValueConverter()
    {
      @Override
      public boolean canConvert(Class type)
      {
        return type == TableFormat.class;
      }
      
      @Override
      public String toString(Object obj)
      {
        return ((TableFormat) obj).encode(ENCODING);
      }
      
      @Override
      public Object fromString(String str)
      {
        return new TableFormat(str, ENCODING);
      }
    });
    xs.registerConverter(new SingleValueConverter()
    {
      @Override
      public boolean canConvert(Class type)
      {
        return type == java.awt.Font.class;
      }
      
      @Override
      public String toString(Object obj)
      {
        return WidgetUtils.encodeFont((java.awt.Font) obj);
      }
      
      @Override
      public Object fromString(String str)
      {
        return WidgetUtils.decodeFont(str);
      }
    });
    // Font elements are named "font" rather than by the full class name.
    xs.alias("font", java.awt.Font.class);
    // Chart library objects (dial layers, datasets) hold JDK objects XStream cannot reach into; they
    // are serializable and written as their serialized bytes in Base64
    xs.registerConverter(new SingleValueConverter()
    {
      @Override
      public boolean canConvert(Class type)
      {
        // Matches any serializable class under org.jfree, including classes that have no converter
        // of their own.
        return type != null && type.getName().startsWith("org.jfree.") && java.io.Serializable.class.isAssignableFrom(type);
      }
      
      @Override
      public String toString(Object obj)
      {
        try
        {
          java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
          try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes))
          {
            out.writeObject(obj);
          }
          // Base64 keeps the binary serialized stream valid as XML text.
          return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
        }
        catch (IOException ex)
        {
          throw new IllegalArgumentException(ex.getMessage(), ex);
        }
      }
      
      @Override
      public Object fromString(String str)
      {
        // trim drops whitespace around the text, which the basic Base64 decoder would reject.
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(str.trim()))))
        {
          // Only chart library and JDK classes may be read back
          in.setObjectInputFilter(info -> {
            Class<?> cls = info.serialClass();
            // Arrays are judged by their element type, so an array of a rejected class is rejected
            // too.
            while (cls != null && cls.isArray())
            {
              cls = cls.getComponentType();
            }
            // A null class means the filter was called for a limit check rather than for a class,
            // and that is allowed. A rejected class makes readObject throw, and the error is
            // rethrown below as IllegalArgumentException.
            if (cls == null || cls.isPrimitive() || cls.getName().startsWith("org.jfree.") || cls.getName().startsWith("java."))
            {
              return java.io.ObjectInputFilter.Status.ALLOWED;
            }
            return java.io.ObjectInputFilter.Status.REJECTED;
          });
          return in.readObject();
        }
        catch (Exception ex)
        {
          throw new IllegalArgumentException(ex.getMessage(), ex);
        }
      }
    });
    xs.registerConverter(new SingleValueConverter()
    {
      @Override
      public boolean canConvert(Class type)
      {
        return type == java.awt.BasicStroke.class;
      }
      
      @Override
      public String toString(Object obj)
      {
        java.awt.BasicStroke bs = (java.awt.BasicStroke) obj;
        StringBuilder sb = new StringBuilder();
        // The text is width;cap;join;miterLimit;dashPhase followed by any dash lengths. Example:
        // width 2, CAP_BUTT, JOIN_MITER, miter 10, phase 0 and dashes 4 and 2 give
        // "2.0;0;0;10.0;0.0;4.0;2.0".
        sb.append(bs.getLineWidth()).append(';').append(bs.getEndCap()).append(';').append(bs.getLineJoin()).append(';').append(bs.getMiterLimit()).append(';').append(bs.getDashPhase());
        if (bs.getDashArray() != null)
        {
          for (float f : bs.getDashArray())
          {
            sb.append(';').append(f);
          }
        }
        return sb.toString();
      }
      
      @Override
      public Object fromString(String str)
      {
        String[] p = str.split(";");
        float[] dash = null;
        // Exactly five fields mean a solid stroke with a null dash array; each further field is
        // one dash length, in order.
        if (p.length > 5)
        {
          dash = new float[p.length - 5];
          for (int i = 5; i < p.length; i++)
          {
            dash[i - 5] = Float.parseFloat(p[i]);
          }
        }
        // The BasicStroke constructor takes the dash array before the phase, which is why p[4]
        // comes last.
        return new java.awt.BasicStroke(Float.parseFloat(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Float.parseFloat(p[3]), dash, Float.parseFloat(p[4]));
      }
    });
    xs.registerConverter(new SingleValueConverter()
    {
      @Override
      public boolean canConvert(Class type)
      {
        // Covers every Border implementation, using the text produced by WidgetUtils.encodeBorder.
        return type != null && javax.swing.border.Border.class.isAssignableFrom(type);
      }
      
      @Override
      public String toString(Object obj)
      {
        return WidgetUtils.encodeBorder((javax.swing.border.Border) obj);
      }
      
      @Override
      public Object fromString(String str)
      {
        return WidgetUtils.decodeBorder(str);
      }
    });
    // Paints, shapes and insets are written as the records of their chart converters
    xs.registerConverter(new SingleValueConverter()
    {
      @Override
      public boolean canConvert(Class type)
      {
        // Color is excluded even though it is a Paint, so colours keep XStream's own format rather
        // than a record.
        return type != null && type != java.awt.Color.class && WAbstractContext.getPropertyConverter(type) != null;
      }
      
      @Override
      public String toString(Object obj)
      {
        try
        {
          // The bean is converted to a record by its converter and written as encoded table text.
          return WAbstractContext.getPropertyConverter(obj.getClass()).convertToRecord(obj).wrap().encode(ENCODING);
        }
        catch (Exception ex)
        {
          throw new IllegalArgumentException(ex.getMessage(), ex);
        }
      }
      
      @Override
      public Object fromString(String str)
      {
        try
        {
          DataTable table = new DataTable(str, ENCODING);
          // The text carries no type, so its format is tested against the Insets, Paint and Shape
          // converters in that order. A converter matches on the same field count, the same first
          // field name, and its last field being present. The first match decodes the first
          // record; no match throws.
          for (Class<?> cls : new Class<?>[] { java.awt.Insets.class, java.awt.Paint.class, java.awt.Shape.class })
          {
            com.renretec.aggregate.common.datatable.converter.FormatConverter fc = WAbstractContext.getPropertyConverter(cls);
            if (fc != null && fc.getFormat().getFieldCount() == table.getFormat().getFieldCount() && fc.getFormat().getField(0).getName().equals(table.getFormat().getField(0).getName())
                && table.getFormat().hasField(fc.getFormat().getField(fc.getFormat().getFieldCount() - 1).getName()))
            {
              return fc.convertToBean(table.rec());
            }
          }
          throw new IllegalArgumentException(str);
        }
        catch (Exception ex)
        {
          throw new IllegalArgumentException(ex.getMessage(), ex);
        }
      }
    });
    return xs;
  }
  
  // Writing
  
  public static String exportToXML(WidgetTemplate widget)
  {
    try
    {
      // Output is indented by two spaces and declared as UTF-8; any failure is rethrown as
      // IllegalStateException.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      StringWriter sw = new StringWriter();
      transformer.transform(new DOMSource(exportToDOM(widget)), new StreamResult(sw));
      return sw.toString();
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(Res.get().getString("wErrWritingWidget") + ex.getMessage(), ex);
    }
  }
  
  public static void exportToFile(File file, WidgetTemplate widget) throws IOException
  {
    // The bytes are UTF-8 to match the declaration, and an existing file is overwritten.
    Files.write(file.toPath(), exportToXML(widget).getBytes(StandardCharsets.UTF_8));
  }
  
  public static Document exportToDOM(WidgetTemplate widget)
  {
    Document doc = newDocumentBuilder().newDocument();
    Element root = doc.createElement(E_WIDGET);
    root.setAttribute(A_VERSION, VERSION);
    // An absent attribute stands for null; decodeFromDOM sets these values only when the attribute
    // is present.
    if (widget.getDefaultContext() != null)
    {
      root.setAttribute(A_DEFAULT_CONTEXT, widget.getDefaultContext());
    }
    if (widget.getScriptPrefix() != null)
    {
      root.setAttribute(A_SCRIPT_PREFIX, widget.getScriptPrefix());
    }
    doc.appendChild(root);
    
    // The root panel's element holds the whole tree through nested child elements.
    root.appendChild(encodeComponent(doc, widget.getRootPanel()));
    
    Element bindings = doc.createElement(E_BINDINGS);
    // Always written, even when the widget has no bindings.
    bindings.setTextContent(Bindings.bindingsToDataTable(widget.getBindings(), Bindings.FORMAT).encode(ENCODING));
    root.appendChild(bindings);
    
    // Scripts are written in the map's iteration order, with each name as an attribute and the
    // code as text.
    for (Map.Entry<String, String> script : widget.getScripts().entrySet())
    {
      Element el = doc.createElement(E_SCRIPT);
      el.setAttribute(A_NAME, script.getKey());
      el.setTextContent(script.getValue());
      root.appendChild(el);
    }
    
    // Button groups sit outside the component tree, each in its own wrapper element after the
    // scripts.
    for (WButtonGroup bg : widget.getButtonGroups())
    {
      Element el = doc.createElement(E_BUTTON_GROUP);
      el.appendChild(encodeComponent(doc, bg));
      root.appendChild(el);
    }
    
    return doc;
  }
  
  private static Element encodeComponent(Document doc, WComponent component)
  {
    Element el = doc.createElement(E_COMPONENT);
    el.setAttribute(A_CLASS, component.getClass().getName());
    el.setAttribute(A_NAME, component.getName());
    
    // Values equal to those of a new component are left out: reading starts from a new component
    Object defaults = null;
    try
    {
      // A fresh instance with the same class and name supplies each property's default; without a
      // (String) constructor, every non-null property is written.
      defaults = component.getClass().getConstructor(String.class).newInstance(component.getName());
    }
    catch (Exception ex)
    {
      Log.WIDGETS.debug("No default instance of " + component.getClass().getName() + ", writing all properties");
    }
    
    for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(component))
    {
      // Only properties that can be both read and set back are written; name is skipped because it
      // is already an attribute.
      if (pd.getReadMethod() == null || pd.getWriteMethod() == null || pd.getName().equals(A_NAME) || pd.getReadMethod().getParameterCount() != 0)
      {
        continue;
      }
      if (component instanceof WAbstractComponent && ((WAbstractComponent) component).shouldSkipPropertyEncoding(pd.getName()))
      {
        continue;
      }
      try
      {
        Object value = pd.getReadMethod().invoke(component);
        // Null values are never written, so on reading such a property keeps whatever value the
        // new component holds.
        if (value == null || (defaults != null && sameValue(value, pd.getReadMethod().invoke(defaults))))
        {
          continue;
        }
        Element prop = doc.createElement(E_PROPERTY);
        prop.setAttribute(A_NAME, pd.getName());
        // XStream writes the value as one child element of the property element, named after the
        // value's class or alias; decodeComponent reads that first child element back.
        XSTREAM.marshal(value, new DomWriter(prop));
        el.appendChild(prop);
      }
      catch (Exception ex)
      {
        // Any failure aborts writing of the whole widget, with a message that names the component
        // and the property.
        throw new IllegalStateException(Res.get().getString("wErrWritingProperty") + component.getName() + "." + pd.getName() + ": " + ex.getMessage(), ex);
      }
    }
    
    if (component instanceof WContainer)
    {
      WContainer container = (WContainer) component;
      // Each child element holds its constraints first and then the child component, written
      // recursively; reading finds both by name, not by position.
      for (WContainer.ComponentWithConstraints cwc : container.getChildrenWithConstraints())
      {
        Element child = doc.createElement(E_CHILD);
        Element cs = doc.createElement(E_CONSTRAINTS);
        XSTREAM.marshal(cwc.getConstraints(), new DomWriter(cs));
        child.appendChild(cs);
        child.appendChild(encodeComponent(doc, cwc.getComponent()));
        el.appendChild(child);
      }
    }
    
    return el;
  }
  
  private static boolean sameValue(Object value, Object defaultValue)
  {
    // Values of different classes never count as equal; for example, an Integer value against a
    // Long default is written.
    if (value == null || defaultValue == null || value.getClass() != defaultValue.getClass())
    {
      return false;
    }
    if (value.getClass().isArray())
    {
      // Arrays have identity equals, so their contents are compared element by element, including
      // nested arrays.
      return java.util.Objects.deepEquals(value, defaultValue);
    }
    // Objects without their own equals compare by identity and are always written
    return value.equals(defaultValue);
  }
  
  // Reading
  
  public static WidgetTemplate importWidget(String xml) throws WidgetException
  {
    return importWidget(xml, null, null);
  }
  
  /**
   * @param classLoader
   *          loads the component classes, or null for the one of the widget model
   * @param errorProcessor
   *          decides on components and properties that cannot be read, or null to fail on them
   */
  public static WidgetTemplate importWidget(String xml, ClassLoader classLoader, LoadErrorProcessor errorProcessor) throws WidgetException
  {
    Document doc;
    try
    {
      // Parse errors, including a DOCTYPE that the builder refuses, become WidgetException.
      doc = newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
    catch (Exception ex)
    {
      throw new WidgetException(Res.get().getString("wErrReadingWidget") + ex.getMessage(), ex);
    }
    return decodeFromDOM(doc, classLoader, errorProcessor);
  }
  
  public static WidgetTemplate importWidget(File file) throws WidgetException, IOException
  {
    // The file is decoded as UTF-8 and read with no class loader and no error processor, so any
    // unreadable part fails the load.
    return importWidget(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
  }
  
  public static WidgetTemplate decodeFromDOM(Document doc, ClassLoader classLoader, LoadErrorProcessor errorProcessor) throws WidgetException
  {
    Element root = doc.getDocumentElement();
    // The root element must be a widget element; its version attribute is not checked.
    if (root == null || !E_WIDGET.equals(root.getNodeName()))
    {
      throw new WidgetException(Res.get().getString("wErrNotWidget"));
    }
    
    // A separate XStream is built per call when a class loader is given, so the shared instance
    // keeps the default loader.
    XStream xs = classLoader != null ? createXStream(classLoader) : XSTREAM;
    ClassLoader loader = classLoader != null ? classLoader : WidgetExport.class.getClassLoader();
    
    Element rootComponent = firstChild(root, E_COMPONENT);
    if (rootComponent == null)
    {
      throw new WidgetException(Res.get().getString("wErrNotWidget"));
    }
    WComponent rootPanel = decodeComponent(rootComponent, xs, loader, errorProcessor);
    // This also fails when the error processor let the root component be skipped, since null is
    // not a WRootPanel.
    if (!(rootPanel instanceof WRootPanel))
    {
      throw new WidgetException(Res.get().getString("wErrNotWidget"));
    }
    
    WidgetTemplate widget = new WidgetTemplate((WRootPanel) rootPanel);
    if (root.hasAttribute(A_DEFAULT_CONTEXT))
    {
      widget.setDefaultContext(root.getAttribute(A_DEFAULT_CONTEXT));
    }
    if (root.hasAttribute(A_SCRIPT_PREFIX))
    {
      widget.setScriptPrefix(root.getAttribute(A_SCRIPT_PREFIX));
    }
    
    Element bindings = firstChild(root, E_BINDINGS);
    // An empty bindings element leaves the template's bindings as the constructor made them.
    if (bindings != null && bindings.getTextContent().length() > 0)
    {
      try
      {
        // Any error while decoding bindings fails the whole load; the error processor is not
        // consulted.
        List<ExtendedBinding> list = Bindings.bindingsFromDataTable(new DataTable(bindings.getTextContent(), ENCODING));
        widget.setBindings(list);
      }
      catch (Exception ex)
      {
        throw new WidgetException(Res.get().getString("wErrReadingBindings") + ex.getMessage(), ex);
      }
    }
    
    // Scripts and button groups are read in document order, and only from direct children of the
    // root.
    NodeList nodes = root.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      if (E_SCRIPT.equals(node.getNodeName()))
      {
        widget.addScript(((Element) node).getAttribute(A_NAME), node.getTextContent());
      }
      else if (E_BUTTON_GROUP.equals(node.getNodeName()))
      {
        Element comp = firstChild((Element) node, E_COMPONENT);
        // A button group that the error processor skipped, or that decodes to another class, is
        // left out without an error.
        WComponent bg = comp != null ? decodeComponent(comp, xs, loader, errorProcessor) : null;
        if (bg instanceof WButtonGroup)
        {
          widget.addButtonGroup((WButtonGroup) bg);
        }
      }
    }
    
    return widget;
  }
  
  /**
   * The component of the element, or null when it could not be made and the error processor let the
   * load go on.
   */
  private static WComponent decodeComponent(Element el, XStream xs, ClassLoader loader, LoadErrorProcessor errorProcessor) throws WidgetException
  {
    String name = el.getAttribute(A_NAME);
    WComponent component;
    try
    {
      // Passing true initialises the class, so its static initialisers run during the load.
      Class<?> cls = Class.forName(el.getAttribute(A_CLASS), true, loader);
      Constructor<?> constructor = cls.getConstructor(String.class);
      component = (WComponent) constructor.newInstance(name);
    }
    catch (Exception ex)
    {
      // When the processor accepts the error, null is returned and the caller drops this component
      // along with its whole subtree.
      if (errorProcessor != null && errorProcessor.processComponentLoadError(ex, name))
      {
        return null;
      }
      throw new WidgetException(Res.get().getString("wErrReadingComponent") + name + ": " + ex.getMessage(), ex);
    }
    
    // Properties are set in the order written. A setter that refuses a value because of another
    // property not set yet (e.g. normal above maximum concurrent bindings) gets a second try after
    // the others.
    NodeList nodes = el.getChildNodes();
    // Each entry is a {property name, value} pair whose first setting failed.
    List<Object[]> retry = new java.util.ArrayList<Object[]>();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      if (!E_PROPERTY.equals(node.getNodeName()))
      {
        continue;
      }
      String property = ((Element) node).getAttribute(A_NAME);
      Object value;
      try
      {
        // The value is the property element's first child element; if there is none, firstElement
        // throws and the error goes to the error processor.
        value = xs.unmarshal(new DomReader(firstElement((Element) node)));
      }
      catch (Exception ex)
      {
        propertyError(errorProcessor, ex, property, name);
        continue;
      }
      try
      {
        // Example: if a's setter refuses a until b is set, and a appears before b, then a lands in
        // retry, b is set in this pass, and a succeeds in the second pass.
        PropertyUtils.setProperty(component, property, value);
      }
      catch (Exception ex)
      {
        retry.add(new Object[] { property, value });
      }
    }
    // There is only one extra pass; a property still refused here goes to the error processor or
    // fails the load.
    for (Object[] pv : retry)
    {
      try
      {
        PropertyUtils.setProperty(component, (String) pv[0], pv[1]);
      }
      catch (Exception ex)
      {
        propertyError(errorProcessor, ex, (String) pv[0], name);
      }
    }
    
    // Children are decoded and added only after all of this component's properties have been set.
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      if (!E_CHILD.equals(node.getNodeName()))
      {
        continue;
      }
      Element csEl = firstChild((Element) node, E_CONSTRAINTS);
      Element childEl = firstChild((Element) node, E_COMPONENT);
      // A child element that lacks its constraints or its component is skipped without an error.
      if (csEl == null || childEl == null)
      {
        continue;
      }
      WComponent child = decodeComponent(childEl, xs, loader, errorProcessor);
      if (child == null)
      {
        continue;
      }
      try
      {
        // Constraints are unmarshalled with the same XStream as property values; if the parent is
        // not a WContainer, the cast throws ClassCastException, which is handled like any other
        // failure to add the child.
        WConstraints cs = (WConstraints) xs.unmarshal(new DomReader(firstElement(csEl)));
        ((WContainer) component).add(child, cs);
      }
      catch (Exception ex)
      {
        if (errorProcessor != null && errorProcessor.processComponentLoadError(ex, child.getName()))
        {
          continue;
        }
        throw new WidgetException(Res.get().getString("wErrReadingComponent") + child.getName() + ": " + ex.getMessage(), ex);
      }
    }
    
    return component;
  }
  
  private static void propertyError(LoadErrorProcessor errorProcessor, Exception ex, String property, String component) throws WidgetException
  {
    // PropertyUtils wraps an exception thrown by a setter in InvocationTargetException; unwrapping
    // passes the setter's own exception to the processor and the message. If the cause is not an
    // Exception, such as an Error, the wrapper is passed to the processor instead.
    Throwable cause = ex instanceof java.lang.reflect.InvocationTargetException && ex.getCause() != null ? ex.getCause() : ex;
    // A true result lets the load continue without this property; false, or no processor at all,
    // throws.
    if (errorProcessor != null && errorProcessor.processPropertyLoadError(cause instanceof Exception ? (Exception) cause : ex, property, component))
    {
      return;
    }
    throw new WidgetException(Res.get().getString("wErrReadingProperty") + component + "." + property + ": " + cause.getMessage(), cause);
  }
  
  private static Element firstChild(Element parent, String name)
  {
    // Searches direct children only and returns the first with the given name, ignoring any later
    // duplicates.
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      if (name.equals(nodes.item(i).getNodeName()))
      {
        return (Element) nodes.item(i);
      }
    }
    return null;
  }
  
  private static Element firstElement(Element parent)
  {
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      // Skips text nodes, such as the whitespace that indentation adds between elements.
      if (nodes.item(i) instanceof Element)
      {
        return (Element) nodes.item(i);
      }
    }
    // Property elements carry the name attribute, so the message names the property; for other
    // parents the attribute is empty.
    throw new IllegalArgumentException(Res.get().getString("wErrNoValue") + parent.getAttribute(A_NAME));
  }
  
  private static DocumentBuilder newDocumentBuilder()
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // With this parser feature, a document containing a DOCTYPE fails to parse instead of having
      // its DOCTYPE processed.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder();
    }
    catch (Exception ex)
    {
      Log.WIDGETS.error(ex.getMessage(), ex);
      // A factory that does not support the feature ends up here; the error is logged and rethrown
      // unchecked.
      throw new IllegalStateException(ex);
    }
  }
}

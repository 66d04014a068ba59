/*
 * Parses parameterizer XML text into a Parameterizer. The text is parsed with DOCTYPE declarations
 * refused, and the root tag is checked. Each child element then becomes either a parameter field,
 * appended to one shared table format, or a command expression, appended in document order.
 * createField turns one parameter element into a field format and reports any runtime failure as a
 * ParameterizerException that names the parameter. Any parse error, wrong root or unknown element
 * aborts the whole build, so no partial parameterizer is ever returned.
 */
package com.renretec.linkserver.parameterization;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Builds parameterizers from their XML text:
 * 
 * <pre>
 * &lt;parameterizer&gt;
 *   &lt;parameter name="vlan" type="I" description="VLAN ID" default="1"/&gt;
 *   &lt;parameter name="vlanName" type="S" description="VLAN name"/&gt;
 *   &lt;command&gt;'vlan ' + {vlan}&lt;/command&gt;
 *   &lt;command&gt;'name ' + {vlanName}&lt;/command&gt;
 *   &lt;command&gt;'exit'&lt;/command&gt;
 * &lt;/parameterizer&gt;
 * </pre>
 * 
 * Each parameter is a field of the parameters format: its name, a field type character (S, I, L,
 * F, E, B, D), an optional description and an optional default value written as text. Each command
 * is an expression over the parameters record.
 */
public class ParameterizerFactory
{
  private static final String ELEMENT_ROOT = "parameterizer";
  private static final String ELEMENT_PARAMETER = "parameter";
  private static final String ELEMENT_COMMAND = "command";
  private static final String ATTRIBUTE_NAME = "name";
  private static final String ATTRIBUTE_TYPE = "type";
  private static final String ATTRIBUTE_DESCRIPTION = "description";
  private static final String ATTRIBUTE_DEFAULT = "default";
  
  public static Parameterizer fromXML(String xml) throws ParameterizerException
  {
    // Null or whitespace-only text is rejected before parsing, so blank input gets a clear message
    // instead of a parser error.
    if (xml == null || xml.trim().length() == 0)
    {
      throw new ParameterizerException("Parameterizer text is empty");
    }
    
    Document document;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // With this feature on, a document that contains a DOCTYPE declaration fails to parse. A
      // parser that does not recognise the feature throws here, and both cases end in the catch
      // below.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
    catch (Exception ex)
    {
      // Configuration and parse failures are reported the same way, with the original exception
      // kept as the cause.
      throw new ParameterizerException("Error parsing parameterizer: " + ex.getMessage(), ex);
    }
    
    Element root = document.getDocumentElement();
    if (!ELEMENT_ROOT.equals(root.getTagName()))
    {
      throw new ParameterizerException("Parameterizer root element must be '" + ELEMENT_ROOT + "', found '" + root.getTagName() + "'");
    }
    
    // All parameters go into this one format in the order their elements appear, whether or not
    // command elements sit between them.
    TableFormat format = new TableFormat(1, 1);
    List<Expression> commands = new ArrayList<Expression>();
    
    NodeList children = root.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node node = children.item(i);
      
      // Text nodes such as indentation whitespace, and comment nodes, are skipped, so only
      // elements are classified.
      if (node.getNodeType() != Node.ELEMENT_NODE)
      {
        continue;
      }
      
      Element el = (Element) node;
      
      if (ELEMENT_PARAMETER.equals(el.getTagName()))
      {
        format.addField(createField(el));
      }
      else if (ELEMENT_COMMAND.equals(el.getTagName()))
      {
        // The command text is trimmed before it becomes an expression, so line breaks around the
        // expression inside the element are dropped. An empty command element yields an expression
        // with empty text.
        commands.add(new Expression(el.getTextContent().trim()));
      }
      else
      {
        // Any element other than parameter or command fails the whole parse rather than being
        // ignored.
        throw new ParameterizerException("Unknown parameterizer element: '" + el.getTagName() + "'");
      }
    }
    
    return new Parameterizer(format, commands);
  }
  
  private static FieldFormat createField(Element el) throws ParameterizerException
  {
    // DOM getAttribute returns an empty string for a missing attribute, so the length checks below
    // stand for absence.
    String name = el.getAttribute(ATTRIBUTE_NAME);
    String type = el.getAttribute(ATTRIBUTE_TYPE);
    
    if (name.length() == 0)
    {
      throw new ParameterizerException("Parameter without name");
    }
    
    try
    {
      // A missing type falls back to the string field type, and only the first character of the
      // type is used: "Integer" is read as 'I'. The description falls back to the name only when
      // the attribute is absent; a present but empty description stays empty.
      FieldFormat ff = FieldFormat.create(name, type.length() > 0 ? type.charAt(0) : FieldFormat.STRING_FIELD, el.hasAttribute(ATTRIBUTE_DESCRIPTION) ? el.getAttribute(ATTRIBUTE_DESCRIPTION) : name);
      
      if (el.hasAttribute(ATTRIBUTE_DEFAULT))
      {
        ff.setDefault(ff.valueFromString(el.getAttribute(ATTRIBUTE_DEFAULT)));
      }
      
      return ff;
    }
    catch (RuntimeException ex)
    {
      // Runtime failures from FieldFormat.create or from converting the default, such as an
      // unknown type character or "abc" as an integer default, are reported with the parameter's
      // name.
      throw new ParameterizerException("Invalid parameter '" + name + "': " + ex.getMessage(), ex);
    }
  }
}

/*
 * Maps syntax names to snmp4j variable classes and hands out builders that parse text into a
 * variable of one syntax. The static block fixes the supported syntaxes and their order, and
 * getSyntaxSelectionValues exposes them for a choice field. createForSyntaxNamed resolves a name
 * once and returns a builder whose createVariableFor does the parsing. Every failure, including an
 * unknown syntax, surfaces as SnmpVariableCreationException, and only when a value is built.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

/**
 * The syntaxes the snmpSet function offers, named by their snmp4j class names (e.g.
 * "org.snmp4j.smi.Integer32"), and the builders making a variable of a syntax from text.
 */
public class SnmpVariableBuilderRepository
{
  /**
   * Makes a variable of one syntax from its text.
   */
  public interface SnmpVariableBuilder
  {
    Variable createVariableFor(String value) throws SnmpVariableCreationException;
  }
  
  private static final Map<String, Class<? extends Variable>> SYNTAXES = new LinkedHashMap<String, Class<? extends Variable>>();
  
  static
  {
    for (Class<? extends Variable> each : java.util.Arrays.<Class<? extends Variable>> asList(Integer32.class, UnsignedInteger32.class, Counter32.class, Gauge32.class,
        Counter64.class, TimeTicks.class, OctetString.class, IpAddress.class, OID.class))
    {
      SYNTAXES.put(each.getName(), each);
    }
  }
  
  private SnmpVariableBuilderRepository()
  {
  }
  
  /**
   * Syntax names by class name, for a field's selection values.
   */
  public static Map<Object, String> getSyntaxSelectionValues()
  {
    // Keys are the full class names and labels are the simple names, e.g. org.snmp4j.smi.Gauge32
    // shown as Gauge32, in the order of the static block.
    Map<Object, String> values = new LinkedHashMap<Object, String>();
    for (Class<? extends Variable> each : SYNTAXES.values())
    {
      values.put(each.getName(), each.getSimpleName());
    }
    return values;
  }
  
  /**
   * @throws SnmpVariableCreationException
   *           (from the builder) for an unknown syntax
   */
  public static SnmpVariableBuilder createForSyntaxNamed(final String syntaxName)
  {
    // A name without the org. prefix is completed with the snmp4j package, so Gauge32 and
    // org.snmp4j.smi.Gauge32 find the same class; a null or unknown name leaves syntax null, and
    // the builder then throws on every call instead of here.
    final Class<? extends Variable> syntax = syntaxName == null ? null : SYNTAXES.get(syntaxName.startsWith("org.") ? syntaxName : "org.snmp4j.smi." + syntaxName);
    return new SnmpVariableBuilder()
    {
      @Override
      public Variable createVariableFor(String value) throws SnmpVariableCreationException
      {
        if (syntax == null)
        {
          throw new SnmpVariableCreationException("Unknown SNMP syntax: " + syntaxName);
        }
        if (value == null)
        {
          throw new SnmpVariableCreationException("No value");
        }
        try
        {
          String text = value.trim();
          if (syntax == Integer32.class)
          {
            return new Integer32(Integer.parseInt(text));
          }
          if (syntax == Counter64.class)
          {
            return new Counter64(Long.parseLong(text));
          }
          // These four classes share the unsigned 32-bit range, so the text is parsed as a long
          // and range-checked before the class is created through its no-argument constructor;
          // e.g. 4294967296 is one past the range and is rejected.
          if (syntax == UnsignedInteger32.class || syntax == Counter32.class || syntax == Gauge32.class || syntax == TimeTicks.class)
          {
            long number = Long.parseLong(text);
            if (number < 0 || number > 0xFFFFFFFFL)
            {
              throw new SnmpVariableCreationException("Out of the range of " + syntax.getSimpleName() + ": " + text);
            }
            UnsignedInteger32 variable = (UnsignedInteger32) syntax.getDeclaredConstructor().newInstance();
            variable.setValue(number);
            return variable;
          }
          if (syntax == IpAddress.class)
          {
            IpAddress address = new IpAddress();
            if (!address.parseAddress(text))
            {
              throw new SnmpVariableCreationException("Not an IP address: " + text);
            }
            return address;
          }
          if (syntax == OID.class)
          {
            return new OID(text);
          }
          // Octet strings take the untrimmed value, so surrounding spaces stay part of the text,
          // unlike the parsed syntaxes.
          return new OctetString(value);
        }
        catch (SnmpVariableCreationException ex)
        {
          // Rethrown as is, so the range and address messages are not wrapped by the generic
          // handler below.
          throw ex;
        }
        catch (Exception ex)
        {
          // Parse errors, such as NumberFormatException for "12a" as Integer32, and reflection
          // failures become a creation exception with the cause kept.
          throw new SnmpVariableCreationException("Invalid " + syntax.getSimpleName() + " value: " + value, ex);
        }
      }
    };
  }
}

/*
 * Turns a widget component into a context whose variables read and write the component's bean
 * properties through commons-beanutils, converting values to and from DataTables. The constructor
 * names the context after the component, keeps the component and its widget template, and calls
 * createVariableDefinitions. That call adds the shared appearance variables, the custom property
 * variables and, when the component sits in a container, constraint variables for that container's
 * layout. Definitions without their own getter or setter reach getVariableImpl and
 * setVariableImpl, which use the static readComponentProperty and writeComponentProperty. Those
 * look up converters in a static registry shared by all contexts.
 */
package com.renretec.aggregate.common.widget.context;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.FormatConverter;
import com.renretec.aggregate.common.widget.chart.converters.FCInsets;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

/**
 * Base of the component contexts. The context is named after its component; its variables are the
 * component's bean properties of the same names:
 * <ul>
 * <li>a variable whose definition has no getter or setter reads and writes the component property
 * of its name, the value being a one-record table whose field of the variable's name holds the
 * property (or, for a definition without format, the property's own table);</li>
 * <li>custom properties of the component are variables of the group
 * WidgetConstants.GROUP_CUSTOM_PROPERTIES, listed in the "customProperties" variable;</li>
 * <li>the placement of the component in its container shows as variables of the constraints'
 * properties (gridx, gridy... or xCoordinate, yCoordinate, zOrder).</li>
 * </ul>
 * The definitions are made when the context is created (createVariableDefinitions, which subclasses
 * extend after calling the base).
 */
public abstract class WAbstractContext<C extends Context, T extends WComponent> extends AbstractContext<C> implements WComponentContext<C, T>
{
  /**
   * Field names of the rows in VFT_CUSTOM_PROPERTIES: one row per custom property, holding its
   * name and its value table.
   */
  private static final String VF_CP_NAME = "name";
  private static final String VF_CP_VALUE = "value";
  
  /**
   * Each of these formats holds exactly one record with a single field named after its variable.
   * That naming lets readComponentProperty and writeComponentProperty map the field straight onto
   * the component property of the same name.
   */
  public static final TableFormat VFT_ENABLED = new TableFormat(1, 1, "<" + V_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">");
  public static final TableFormat VFT_VISIBLE = new TableFormat(1, 1, "<" + V_VISIBLE + "><B><A=1><D=" + Res.get().getString("wVisible") + ">");
  public static final TableFormat VFT_OPAQUE = new TableFormat(1, 1, "<" + V_OPAQUE + "><B><D=" + Res.get().getString("wOpaque") + ">");
  public static final TableFormat VFT_BACKGROUND = new TableFormat(1, 1, "<" + V_BACKGROUND + "><C><F=N><D=" + Res.get().getString("wBackground") + ">");
  public static final TableFormat VFT_FOREGROUND = new TableFormat(1, 1, "<" + V_FOREGROUND + "><C><F=N><D=" + Res.get().getString("wForeground") + ">");
  public static final TableFormat VFT_FONT = new TableFormat(1, 1, "<" + V_FONT + "><S><F=N><D=" + Res.get().getString("wFont") + "><E=font>");
  public static final TableFormat VFT_TOOLTIP_TEXT = new TableFormat(1, 1, "<" + V_TOOLTIP_TEXT + "><S><F=N><D=" + Res.get().getString("wToolTipText") + ">");
  /**
   * Created without fields; the static block below adds its one field after attaching the cursor
   * choices.
   */
  public static final TableFormat VFT_CURSOR = new TableFormat(1, 1);
  public static final TableFormat VFT_BORDER = new TableFormat(1, 1, "<" + V_BORDER + "><S><F=N><D=" + Res.get().getString("wBorder") + "><E=border>");
  public static final TableFormat VFT_POPUP_MENU = new TableFormat(1, 1, "<" + V_POPUP_MENU + "><T><F=N><D=" + Res.get().getString("wPopupMenu") + ">");
  public static final TableFormat VFT_WIDTH = new TableFormat(1, 1, "<" + V_WIDTH + "><I><D=" + Res.get().getString("wWidth") + ">");
  public static final TableFormat VFT_HEIGHT = new TableFormat(1, 1, "<" + V_HEIGHT + "><I><D=" + Res.get().getString("wHeight") + ">");
  /**
   * No record limits and no fields yet. The static block adds the name and value fields, and the
   * table holds one row per custom property.
   */
  public static final TableFormat VFT_CUSTOM_PROPERTIES = new TableFormat();
  
  /**
   * A subgroup of the default group. resetConstraintsVD removes only definitions in this group, so
   * other variables sharing a constraint's name survive a layout change.
   */
  public static final String GROUP_CONSTRAINTS = ContextUtils.createGroup(ContextUtils.GROUP_DEFAULT, Res.get().getString("wConstraints"));
  
  /**
   * Runs after the field initializers above it, so VFT_CURSOR and VFT_CUSTOM_PROPERTIES already
   * exist when their fields are added.
   */
  static
  {
    FieldFormat ff = FieldFormat.create("<" + V_CURSOR + "><I><D=" + Res.get().getString("wCursor") + ">");
    // The stored values are java.awt.Cursor type constants shown under localized names; only these
    // six cursor types are offered.
    ff.addSelectionValue(java.awt.Cursor.DEFAULT_CURSOR, Res.get().getString("wCursorDefault"));
    ff.addSelectionValue(java.awt.Cursor.CROSSHAIR_CURSOR, Res.get().getString("wCursorCrosshair"));
    ff.addSelectionValue(java.awt.Cursor.TEXT_CURSOR, Res.get().getString("wCursorText"));
    ff.addSelectionValue(java.awt.Cursor.WAIT_CURSOR, Res.get().getString("wCursorWait"));
    ff.addSelectionValue(java.awt.Cursor.HAND_CURSOR, Res.get().getString("wCursorHand"));
    ff.addSelectionValue(java.awt.Cursor.MOVE_CURSOR, Res.get().getString("wCursorMove"));
    VFT_CURSOR.addField(ff);
    
    VFT_CUSTOM_PROPERTIES.addField("<" + VF_CP_NAME + "><S><D=" + Cres.get().getString("name") + ">");
    // Each row's value is a nested table, so a custom property may have any format.
    VFT_CUSTOM_PROPERTIES.addField("<" + VF_CP_VALUE + "><T><F=N><D=" + Cres.get().getString("value") + ">");
  }
  
  public static final String E_EXCEPTION = "exception";
  
  /**
   * The exception event carries one string field with the message passed to fireExceptionEvent.
   */
  public static final TableFormat EFT_EXCEPTION = new TableFormat(1, 1, "<message><S><D=" + Res.get().getString("wMessage") + ">");
  
  /**
   * Fixed for the context's life; the context's name is taken from it once, in the constructor.
   */
  private final T component;
  private final WidgetTemplate widget;
  
  /**
   * Order matters: both fields are set before createVariableDefinitions, which reads them. Because
   * an overridable method runs from this constructor, a subclass override runs before that
   * subclass's own field initializers and must not rely on them.
   */
  public WAbstractContext(T component, WidgetTemplate widget)
  {
    super(component.getName());
    this.component = component;
    this.widget = widget;
    createVariableDefinitions();
    addEventDefinition(new EventDefinition(E_EXCEPTION, EFT_EXCEPTION, Res.get().getString("wException"), ContextUtils.GROUP_DEFAULT));
  }
  
  /**
   * Reports an error of the component (a failed update, a bad series) with the "exception" event
   * and the log.
   */
  public void fireExceptionEvent(String message, Throwable error)
  {
    // The warning is logged even when no event can be fired.
    Log.WIDGETS.warn(getName() + ": " + message, error);
    // The definition is looked up again because it may have been removed since the constructor
    // added it; without it, the error is only logged.
    if (getEventDefinition(E_EXCEPTION) != null)
    {
      fireEvent(E_EXCEPTION, message);
    }
  }
  
  @Override
  public T getComponent()
  {
    return component;
  }
  
  @Override
  public WidgetTemplate getWidget()
  {
    return widget;
  }
  
  @Override
  public String getDescription()
  {
    return component.getDescription();
  }
  
  @Override
  public String getIconId()
  {
    return component.getIconId();
  }
  
  /**
   * Makes the variable definitions. The base adds the appearance properties every component has,
   * the custom properties and the constraint variables of the component's container layout.
   */
  protected void createVariableDefinitions()
  {
    // These definitions carry no getter or setter, so their values go through getVariableImpl and
    // setVariableImpl. Each format has a field named after its variable, so the value is copied
    // field by field from the component itself; the width variable of a new WMeter, for example,
    // reads as one record holding 200.
    addComponentPropertyDefinition(V_ENABLED, Cres.get().getString("enabled"), VFT_ENABLED);
    addComponentPropertyDefinition(V_VISIBLE, Res.get().getString("wVisible"), VFT_VISIBLE);
    addComponentPropertyDefinition(V_OPAQUE, Res.get().getString("wOpaque"), VFT_OPAQUE);
    addComponentPropertyDefinition(V_BACKGROUND, Res.get().getString("wBackground"), VFT_BACKGROUND);
    addComponentPropertyDefinition(V_FOREGROUND, Res.get().getString("wForeground"), VFT_FOREGROUND);
    // Font gets its own getter and setter because the value is kept as an encoded string field.
    // WidgetUtils.encodeFont and decodeFont convert between that string and the Font.
    VariableDefinition fontVD = new VariableDefinition(V_FONT, VFT_FONT, true, true, Res.get().getString("wFont"), ContextUtils.GROUP_DEFAULT);
    fontVD.setGetter((con, def, caller, request) -> new DataTable(VFT_FONT, WidgetUtils.encodeFont(getFont(component))));
    fontVD.setSetter((con, def, caller, request, value) -> {
      // An empty table, or a component that is not a WAbstractComponent, leaves the font
      // unchanged, yet the setter still reports success.
      if (component instanceof WAbstractComponent && value.getRecordCount() > 0)
      {
        ((WAbstractComponent) component).setFont(WidgetUtils.decodeFont(value.rec().getString(V_FONT)));
      }
      return true;
    });
    addVariableDefinition(fontVD);
    addComponentPropertyDefinition(V_TOOLTIP_TEXT, Res.get().getString("wToolTipText"), VFT_TOOLTIP_TEXT);
    addComponentPropertyDefinition(V_CURSOR, Res.get().getString("wCursor"), VFT_CURSOR);
    VariableDefinition borderVD = new VariableDefinition(V_BORDER, VFT_BORDER, true, true, Res.get().getString("wBorder"), ContextUtils.GROUP_DEFAULT);
    borderVD.setGetter((con, def, caller, request) -> new DataTable(VFT_BORDER, component instanceof WAbstractComponent ? WidgetUtils.encodeBorder(((WAbstractComponent) component).getBorder()) : null));
    borderVD.setSetter((con, def, caller, request, value) -> {
      if (component instanceof WAbstractComponent && value.getRecordCount() > 0)
      {
        // decodeBorder signals an unreadable border string with IllegalArgumentException. Its
        // message is kept so the caller sees why the value was refused.
        try
        {
          ((WAbstractComponent) component).setBorder(WidgetUtils.decodeBorder(value.rec().getString(V_BORDER)));
        }
        catch (IllegalArgumentException ex)
        {
          throw new ContextException(ex.getMessage(), ex);
        }
      }
      return true;
    });
    addVariableDefinition(borderVD);
    addComponentPropertyDefinition(V_POPUP_MENU, Res.get().getString("wPopupMenu"), VFT_POPUP_MENU);
    addComponentPropertyDefinition(V_WIDTH, Res.get().getString("wWidth"), VFT_WIDTH);
    addComponentPropertyDefinition(V_HEIGHT, Res.get().getString("wHeight"), VFT_HEIGHT);
    
    // Added after the built-in variables. Each existing custom property gets its own definition in
    // WidgetConstants.GROUP_CUSTOM_PROPERTIES, alongside the hidden customProperties list.
    createCustomPropertiesDefinitions();
    
    // A context made without a widget template, or for a component with no parent container, gets
    // no constraint variables here. editAcceptedChildVariables can add them later through
    // resetConstraintsVD.
    WContainer parent = widget != null ? WidgetUtils.getComponentParent(component, widget) : null;
    if (parent != null)
    {
      resetConstraintsVD(parent.getLayout());
    }
  }
  
  private static java.awt.Font getFont(WComponent component)
  {
    // Null for components that are not WAbstractComponent, and that null is what the font getter
    // then encodes.
    return component instanceof WAbstractComponent ? ((WAbstractComponent) component).getFont() : null;
  }
  
  /**
   * Adds a variable reading and writing the component property of the same name (group "default").
   */
  protected VariableDefinition addComponentPropertyDefinition(String name, String description, TableFormat format)
  {
    return addComponentPropertyDefinition(name, description, format, ContextUtils.GROUP_DEFAULT);
  }
  
  protected VariableDefinition addComponentPropertyDefinition(String name, String description, TableFormat format, String group)
  {
    // No getter or setter is attached, so access falls to getVariableImpl and setVariableImpl
    // below.
    VariableDefinition vd = new VariableDefinition(name, format, true, true, description, group);
    addVariableDefinition(vd);
    return vd;
  }
  
  @Override
  protected DataTable getVariableImpl(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // Only variables backed by a readable bean property of the component are served here; all
    // others go to the base implementation.
    if (!hasComponentProperty(def.getName()))
    {
      return super.getVariableImpl(def, caller, request);
    }
    
    try
    {
      return readComponentProperty(component, def.getName(), def.getFormat());
    }
    catch (Exception ex)
    {
      // Any failure, including an exception thrown by the component's getter, becomes a
      // ContextException whose message names the variable.
      throw new ContextException(Res.get().getString("wErrReadingProperty") + def.getName() + ": " + ex.getMessage(), ex);
    }
  }
  
  @Override
  protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    if (!hasComponentProperty(def.getName()))
    {
      return super.setVariableImpl(def, caller, request, value);
    }
    
    try
    {
      writeComponentProperty(component, def.getName(), def.getFormat(), value);
      return true;
    }
    catch (IllegalArgumentException ex)
    {
      // An IllegalArgumentException already carries a message for the user, dug out of the cause
      // chain by writeComponentProperty, so it is passed on without the localized prefix.
      throw new ContextException(ex.getMessage(), ex);
    }
    catch (Exception ex)
    {
      throw new ContextException(Res.get().getString("wErrWritingProperty") + def.getName() + ": " + ex.getMessage(), ex);
    }
  }
  
  private boolean hasComponentProperty(String name)
  {
    try
    {
      // A property counts only if it has a getter. A read-only property still counts, so writing
      // it then fails inside writeComponentProperty and is reported as a write error.
      PropertyDescriptor pd = PropertyUtils.getPropertyDescriptor(component, name);
      return pd != null && pd.getReadMethod() != null;
    }
    catch (Exception ex)
    {
      // A lookup error means the name is treated as not a component property.
      return false;
    }
  }
  
  /**
   * Keyed by value class in registration order. findConverter returns the first class assignable
   * from the requested one, so when a class matches several entries the earliest registered wins.
   * Registering again for a class already present replaces the converter but keeps its old
   * position.
   */
  private static final Map<Class<?>, FormatConverter> CONVERTERS = new LinkedHashMap<Class<?>, FormatConverter>();
  
  /**
   * Placed after CONVERTERS so the map exists when these default converters are registered.
   */
  static
  {
    registerPropertyConverter(new FCInsets());
    registerPropertyConverter(new FCPaint());
    registerPropertyConverter(new FCShape());
  }
  
  /**
   * Makes properties of the converter's value class (or its subclasses) show as records of the
   * converter's format.
   */
  public static synchronized void registerPropertyConverter(FormatConverter converter)
  {
    CONVERTERS.put(converter.getValueClass(), converter);
  }
  
  /**
   * Converter registered for the class or a superclass or interface of it, or null.
   */
  public static FormatConverter getPropertyConverter(Class<?> valueClass)
  {
    // Also matches subclasses and implementing classes: a converter registered for an interface
    // serves every class that implements it.
    return findConverter(valueClass);
  }
  
  private static synchronized FormatConverter findConverter(Class<?> valueClass)
  {
    // A linear scan of all entries, under the class lock shared with registerPropertyConverter.
    for (Map.Entry<Class<?>, FormatConverter> entry : CONVERTERS.entrySet())
    {
      if (entry.getKey().isAssignableFrom(valueClass))
      {
        return entry.getValue();
      }
    }
    return null;
  }
  
  /**
   * The property of the bean as a table of the format:
   * <ul>
   * <li>when the format has a field of the property's name, a one-record table whose fields hold
   * the bean's properties of their names;</li>
   * <li>otherwise the property's value: a table as it is, a value of a class with a registered
   * converter as the converter's record, any other bean as a record of its properties.</li>
   * </ul>
   */
  public static DataTable readComponentProperty(Object bean, String property, TableFormat format) throws Exception
  {
    // When the format has a field named after the property, the fields are read from the bean
    // itself, not from the property's value. A one-field format such as VFT_WIDTH therefore gives
    // one record holding that property's value.
    if (format != null && format.hasField(property))
    {
      return DataTableConversion.beanToTable(bean, format, true);
    }
    Object value = PropertyUtils.getProperty(bean, property);
    if (value == null)
    {
      // A null value gives a default table of the format, or null when there is no format.
      return format != null ? new DataTable(format, true) : null;
    }
    if (value instanceof DataTable)
    {
      // The bean's own table is returned, not a copy, so changes to the result reach the
      // component; custom property variables clone instead.
      return (DataTable) value;
    }
    FormatConverter converter = findConverter(value.getClass());
    if (converter != null)
    {
      // The value is converted to a record and wrapped as a table.
      return converter.convertToRecord(value).wrap();
    }
    // Any other object is treated as a bean, and its properties become the fields of the format.
    return DataTableConversion.beanToTable(value, format, true);
  }
  
  /**
   * Writes a value made by readComponentProperty back to the bean.
   */
  public static void writeComponentProperty(Object bean, String property, TableFormat format, DataTable value) throws Exception
  {
    try
    {
      if (format != null && format.hasField(property))
      {
        // An empty table leaves the bean unchanged rather than resetting its fields.
        if (value.getRecordCount() > 0)
        {
          DataTableConversion.populateBeanFromRecord(bean, value.rec(), format, true);
        }
        return;
      }
      Class<?> type = PropertyUtils.getPropertyType(bean, property);
      // A property typed DataTable, or a supertype of it such as Object, takes the table itself
      // without conversion; a null type also takes this path.
      if (type == null || type.isAssignableFrom(DataTable.class))
      {
        PropertyUtils.setProperty(bean, property, value);
        return;
      }
      // Null or empty input clears object-typed properties to null. A primitive property keeps its
      // value because null cannot be assigned to it.
      if (value == null || value.getRecordCount() == 0)
      {
        if (!type.isPrimitive())
        {
          PropertyUtils.setProperty(bean, property, null);
        }
        return;
      }
      FormatConverter converter = findConverter(type);
      // Without a converter for the declared type, the record is turned into a new instance of
      // that type through the format.
      Object converted = converter != null ? converter.convertToBean(value.rec()) : DataTableConversion.beanFromRecord(value.rec(), type, format, true);
      PropertyUtils.setProperty(bean, property, converted);
    }
    catch (Exception ex)
    {
      // Setters that refuse a value throw IllegalArgumentException; pass its message on.
      Throwable cause = ex;
      // The bean utilities wrap a setter's exception, for example in InvocationTargetException, so
      // the chain is walked down to the first IllegalArgumentException. That exception is rethrown
      // unwrapped, while exceptions with no such cause are rethrown unchanged.
      while (cause != null && !(cause instanceof IllegalArgumentException))
      {
        cause = cause.getCause();
      }
      if (cause != null)
      {
        throw (IllegalArgumentException) cause;
      }
      throw ex;
    }
  }
  
  // Custom properties
  
  private void createCustomPropertiesDefinitions()
  {
    // Hidden list of all custom properties; writing it replaces the whole set and keeps the
    // per-property definitions in step.
    VariableDefinition vd = new VariableDefinition(V_CUSTOM_PROPERTIES, VFT_CUSTOM_PROPERTIES, true, true, Res.get().getString("wCustomProperties"), ContextUtils.GROUP_DEFAULT);
    vd.setHidden(true);
    vd.setGetter(new VariableGetter()
    {
      @Override
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
      {
        DataTable res = new DataTable(VFT_CUSTOM_PROPERTIES);
        if (component instanceof WAbstractComponent)
        {
          for (Map.Entry<String, DataTable> entry : ((WAbstractComponent) component).getCustomProperties().entrySet())
          {
            // Rows follow the component's map order; a component that is not a WAbstractComponent
            // yields an empty list.
            res.addRecord().addString(entry.getKey()).addDataTable(entry.getValue());
          }
        }
        return res;
      }
    });
    vd.setSetter(new VariableSetter()
    {
      @Override
      public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
      {
        // A LinkedHashMap keeps row order, and duplicate names collapse, with the last value
        // winning in the first name's position. For example, rows (a,T1), (b,T2), (a,T3) give
        // a=T3, b=T2.
        Map<String, DataTable> props = new LinkedHashMap<String, DataTable>();
        for (DataRecord rec : value)
        {
          props.put(rec.getString(VF_CP_NAME), rec.getDataTable(VF_CP_VALUE));
        }
        WAbstractComponent wc = (WAbstractComponent) component;
        // Stale definitions are removed while the old map is still in place; after
        // setCustomProperties the old names can no longer be listed.
        for (String name : wc.getCustomProperties().keySet())
        {
          if (!props.containsKey(name))
          {
            removeVariableDefinition(name);
          }
        }
        wc.setCustomProperties(props);
        for (Map.Entry<String, DataTable> entry : props.entrySet())
        {
          // Definitions are added only for names that have none yet, so a property that already
          // existed keeps its old definition and format. A name matching a built-in variable is
          // stored in the map but gets no custom definition.
          if (getVariableDefinition(entry.getKey()) == null)
          {
            // The name doubles as the description; the format comes from the value, or is null for
            // a null value.
            addCustomPropertyDefinition(entry.getKey(), entry.getKey(), null, entry.getValue() != null ? entry.getValue().getFormat() : null);
          }
        }
        return true;
      }
    });
    addVariableDefinition(vd);
    
    // Gives each custom property already on the component a definition when the context is
    // created.
    if (component instanceof WAbstractComponent)
    {
      for (Map.Entry<String, DataTable> entry : ((WAbstractComponent) component).getCustomProperties().entrySet())
      {
        addCustomPropertyDefinition(entry.getKey(), entry.getKey(), null, entry.getValue() != null ? entry.getValue().getFormat() : null);
      }
    }
  }
  
  /**
   * Adds a custom property to the component and its variable to this context.
   * 
   * @param format
   *          format of the value, or null for a property whose format follows the values written
   * @param createValue
   *          give the component a default value of the format when it has none yet
   */
  public void addCustomPropertyVD(String name, String description, String help, TableFormat format, boolean createValue) throws ContextException
  {
    // A name already used by a variable outside the custom group is refused. An existing custom
    // name passes, so calling this again for the same name is allowed.
    if (getVariableDefinition(name) != null && !WidgetConstants.GROUP_CUSTOM_PROPERTIES.equals(getVariableDefinition(name).getGroup()))
    {
      throw new ContextException(Res.get().getString("wPropertyNameTaken") + name);
    }
    WAbstractComponent wc = (WAbstractComponent) component;
    // A default value is created only on request and only when the property is absent; with no
    // format, it is an empty DataTable.
    if (createValue && wc.getCustomProperty(name) == null)
    {
      wc.setCustomProperty(name, format != null ? new DataTable(format, true) : new DataTable());
    }
    addCustomPropertyDefinition(name, description, help, format);
  }
  
  private void addCustomPropertyDefinition(final String name, String description, String help, TableFormat format)
  {
    VariableDefinition vd = new VariableDefinition(name, format, true, true, description, WidgetConstants.GROUP_CUSTOM_PROPERTIES);
    if (help != null)
    {
      vd.setHelp(help);
    }
    vd.setGetter(new VariableGetter()
    {
      @Override
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
      {
        DataTable value = component.getCustomProperty(name);
        // Values are cloned on the way out and on the way in, so a caller editing its table never
        // changes the component's copy; a missing property reads as null.
        return value != null ? value.clone() : null;
      }
    });
    vd.setSetter(new VariableSetter()
    {
      @Override
      public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
      {
        component.setCustomProperty(name, value != null ? value.clone() : null);
        return true;
      }
    });
    addVariableDefinition(vd);
  }
  
  @Override
  public String getDefaultPropertyName()
  {
    return null;
  }
  
  @Override
  public void editAcceptedChildVariables(WComponentContext child)
  {
    // Only containers rebuild the child's constraint variables, for this container's layout; other
    // components leave the child as it is.
    if (component instanceof WContainer)
    {
      child.resetConstraintsVD(((WContainer) component).getLayout());
    }
  }
  
  @Override
  public String resizeTo(java.awt.Rectangle rectangle) throws ContextException
  {
    // Returns the name of the last variable changed, or null when nothing changed. Width, height,
    // x and y are checked in that order. For a 200 by 50 component at (10, 5) in an absolute
    // container resized to (10, 20, 200, 80), height is set first and then yCoordinate, so the
    // result is "yCoordinate".
    String changed = null;
    // A size is written only when its variable is defined, so a context whose width or height
    // definition was removed ignores that part of the rectangle.
    if (rectangle.width != component.getWidth() && getVariableDefinition(V_WIDTH) != null)
    {
      setVariable(V_WIDTH, rectangle.width);
      changed = V_WIDTH;
    }
    if (rectangle.height != component.getHeight() && getVariableDefinition(V_HEIGHT) != null)
    {
      setVariable(V_HEIGHT, rectangle.height);
      changed = V_HEIGHT;
    }
    WContainer parent = widget != null ? WidgetUtils.getComponentParent(component, widget) : null;
    // Position applies only in an absolute layout, where the child's constraints are
    // WAbsoluteConstraints; in other layouts x and y of the rectangle are ignored.
    if (parent != null && parent.getLayout() == WContainer.LAYOUT_ABSOLUTE)
    {
      WAbsoluteConstraints cs = (WAbsoluteConstraints) parent.getChildConstraints(component);
      if (cs.getX() != rectangle.x)
      {
        // Written through the constraint variable, so its setter updates the container and fires
        // the constraints change.
        setVariable("xCoordinate", rectangle.x);
        changed = "xCoordinate";
      }
      if (cs.getY() != rectangle.y)
      {
        setVariable("yCoordinate", rectangle.y);
        changed = "yCoordinate";
      }
    }
    return changed;
  }
  
  // Constraints
  
  @Override
  public void resetConstraintsVD(int layout)
  {
    // The current constraint variables are removed first, but only those in GROUP_CONSTRAINTS. The
    // new layout's set is then added, and layouts other than grid and absolute end up with none.
    for (String prop : WidgetConstants.CONSTRAINTS_PROPERTIES_LIST)
    {
      if (getVariableDefinition(prop) != null && GROUP_CONSTRAINTS.equals(getVariableDefinition(prop).getGroup()))
      {
        removeVariableDefinition(prop);
      }
    }
    
    if (layout == WContainer.LAYOUT_GRID)
    {
      // Here each variable's name equals the constraints' property name, so the getter and setter
      // map the record onto the constraints bean by field name.
      addConstraintDefinition("gridx", "<gridx><I><D=" + Res.get().getString("wGridX") + "><V=<L=0 1000>>");
      addConstraintDefinition("gridy", "<gridy><I><D=" + Res.get().getString("wGridY") + "><V=<L=0 1000>>");
      addConstraintDefinition("gridwidth", "<gridwidth><I><D=" + Res.get().getString("wGridWidth") + "><V=<L=1 1000>>");
      addConstraintDefinition("gridheight", "<gridheight><I><D=" + Res.get().getString("wGridHeight") + "><V=<L=1 1000>>");
      addConstraintDefinition("weightx", "<weightx><E><D=" + Res.get().getString("wWeightX") + ">");
      addConstraintDefinition("weighty", "<weighty><E><D=" + Res.get().getString("wWeightY") + ">");
      FieldFormat anchor = FieldFormat.create("<anchor><I><D=" + Res.get().getString("wAnchor") + ">");
      // Stored values are java.awt.GridBagConstraints anchor constants, titled with the names in
      // WidgetConstants.
      anchor.addSelectionValue(java.awt.GridBagConstraints.CENTER, WidgetConstants.ANCHOR_CENTER_TITLE);
      anchor.addSelectionValue(java.awt.GridBagConstraints.NORTH, WidgetConstants.ANCHOR_NORTH_TITLE);
      anchor.addSelectionValue(java.awt.GridBagConstraints.NORTHEAST, WidgetConstants.ANCHOR_NORTHEAST_TITLE);
      anchor.addSelectionValue(java.awt.GridBagConstraints.EAST, WidgetConstants.ANCHOR_EAST_TITLE);
      anchor.addSelectionValue(java.awt.GridBagConstraints.SOUTHEAST, WidgetConstants.ANCHOR_SOUTHEAST_TITLE);
      anchor.addSelectionValue(java.awt.GridBagConstraints.SOUTH, WidgetConstants.ANCHOR_SOUTH_TITLE);
      anchor.addSelectionValue(java.awt.GridBagConstraints.SOUTHWEST, WidgetConstants.ANCHOR_SOUTHWEST_TITLE);
      anchor.addSelectionValue(java.awt.GridBagConstraints.WEST, WidgetConstants.ANCHOR_WEST_TITLE);
      anchor.addSelectionValue(java.awt.GridBagConstraints.NORTHWEST, WidgetConstants.ANCHOR_NORTHWEST_TITLE);
      // Formats built from a field alone get their one-record limits later, in
      // addConstraintDefinition.
      addConstraintDefinition("anchor", new TableFormat(anchor));
      FieldFormat fill = FieldFormat.create("<fill><I><D=" + Res.get().getString("wFill") + ">");
      fill.addSelectionValue(java.awt.GridBagConstraints.NONE, Res.get().getString("wFillNone"));
      // Stored values are java.awt.GridBagConstraints fill constants under localized names.
      fill.addSelectionValue(java.awt.GridBagConstraints.BOTH, Res.get().getString("wFillBoth"));
      fill.addSelectionValue(java.awt.GridBagConstraints.HORIZONTAL, Res.get().getString("wFillHorizontal"));
      fill.addSelectionValue(java.awt.GridBagConstraints.VERTICAL, Res.get().getString("wFillVertical"));
      addConstraintDefinition("fill", new TableFormat(fill));
      addConstraintDefinition("insetsTop", "<insetsTop><I><D=" + Res.get().getString("wInsetsTop") + ">");
      addConstraintDefinition("insetsLeft", "<insetsLeft><I><D=" + Res.get().getString("wInsetsLeft") + ">");
      addConstraintDefinition("insetsBottom", "<insetsBottom><I><D=" + Res.get().getString("wInsetsBottom") + ">");
      addConstraintDefinition("insetsRight", "<insetsRight><I><D=" + Res.get().getString("wInsetsRight") + ">");
    }
    else if (layout == WContainer.LAYOUT_ABSOLUTE)
    {
      // Variable and property names differ here, so the getter and setter read and write the
      // property directly through the first field instead of mapping the whole format.
      addConstraintDefinition("xCoordinate", "x", new TableFormat(1, 1, "<xCoordinate><I><D=" + Res.get().getString("wX") + ">"));
      addConstraintDefinition("yCoordinate", "y", new TableFormat(1, 1, "<yCoordinate><I><D=" + Res.get().getString("wY") + ">"));
      // The bean property of getZOrder/setZOrder is "ZOrder" (two capitals).
      addConstraintDefinition("zOrder", "ZOrder", new TableFormat(1, 1, "<zOrder><I><D=" + Res.get().getString("wZOrder") + ">"));
    }
  }
  
  private void addConstraintDefinition(String name, String fieldFormat)
  {
    addConstraintDefinition(name, new TableFormat(1, 1, fieldFormat));
  }
  
  private void addConstraintDefinition(final String name, final TableFormat format)
  {
    addConstraintDefinition(name, name, format);
  }
  
  /**
   * A constraint variable over the constraints' bean property (the absolute position is the
   * variables "xCoordinate", "yCoordinate" and "zOrder" over the properties x, y and ZOrder).
   */
  private void addConstraintDefinition(final String name, final String property, final TableFormat format)
  {
    // Changes the passed format in place to exactly one record; formats built from a bare field,
    // such as anchor and fill, rely on this.
    format.setMinRecords(1);
    format.setMaxRecords(1);
    // The first field's description doubles as the variable's description.
    VariableDefinition vd = new VariableDefinition(name, format, true, true, format.getField(0).getDescription(), GROUP_CONSTRAINTS);
    vd.setGetter(new VariableGetter()
    {
      @Override
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
      {
        // Reads the container's current constraints object directly. It fails with a
        // ContextException when the component has no parent or no constraints.
        WConstraints cs = currentConstraints();
        try
        {
          if (!name.equals(property))
          {
            return new DataTable(format, PropertyUtils.getProperty(cs, property));
          }
          return DataTableConversion.beanToTable(cs, format, true);
        }
        catch (Exception ex)
        {
          throw new ContextException(ex.getMessage(), ex);
        }
      }
    });
    vd.setSetter(new VariableSetter()
    {
      @Override
      public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
      {
        // The parent is resolved on every write, so the variable follows the component if it moves
        // to another container.
        WContainer parent = WidgetUtils.getComponentParent(component, widget);
        if (parent == null)
        {
          throw new ContextException(Res.get().getString("wNoParent") + component.getName());
        }
        // The constraints are cloned and the copy changed, so the container only sees the new
        // values through setComponentConstraints.
        WConstraints cs = parent.getChildConstraints(component).clone();
        try
        {
          // The previous value is read from the copy before it changes, to go into the constraints
          // change event.
          Object old = PropertyUtils.getProperty(cs, property);
          if (!name.equals(property))
          {
            // Takes the first field of the first record as the property value.
            PropertyUtils.setProperty(cs, property, value.rec().getValue(0));
          }
          else
          {
            DataTableConversion.populateBeanFromRecord(cs, value.rec(), format, true);
          }
          parent.setComponentConstraints(component, cs);
          // Only a WAbstractComponent fires the event. The name is the variable's, while old and
          // new are the property's values, for example "xCoordinate" with the old and new x.
          if (component instanceof WAbstractComponent)
          {
            ((WAbstractComponent) component).fireConstraintsChanged(name, old, PropertyUtils.getProperty(cs, property));
          }
        }
        catch (ContextException ex)
        {
          // Rethrown as is; otherwise the next clause would wrap it in a second ContextException.
          throw ex;
        }
        catch (Exception ex)
        {
          throw new ContextException(ex.getMessage(), ex);
        }
        return true;
      }
    });
    addVariableDefinition(vd);
  }
  
  private WConstraints currentConstraints() throws ContextException
  {
    // A missing parent and a parent with no constraints for this component give the same error.
    WContainer parent = WidgetUtils.getComponentParent(component, widget);
    WConstraints cs = parent != null ? parent.getChildConstraints(component) : null;
    if (cs == null)
    {
      throw new ContextException(Res.get().getString("wNoParent") + component.getName());
    }
    return cs;
  }
  
  @Override
  public String toString()
  {
    // Uses the runtime class's simple name, so a WMeterContext for component m1 prints
    // WMeterContext[m1].
    return getClass().getSimpleName() + "[" + getName() + "]";
  }
}

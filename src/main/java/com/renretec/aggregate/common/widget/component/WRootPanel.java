package com.renretec.aggregate.common.widget.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.client.util.SystemColors;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WRootPanelContext;

/**
 * Root panel of a widget. Besides panel properties it holds widget-wide settings: background
 * image, binding error handling and logging, binding concurrency limits and on-screen keyboard
 * options.
 */
public class WRootPanel extends WPanel
{

  public static final String DEFAULT_NAME = "";
  
  public static final int DEFAULT_ONSCREEN_KEYBOARD_FONT_SIZE = 16;
  
  public static final int DEFAULT_APP_WIDTH = 500;
  
  public static final int DEFAULT_APP_HEIGHT = 500;

  public static final String V_BACKGROUND_IMAGE = "backgroundImage";
  
  public static final String V_BACKGROUND_IMAGE_ALIGNMENT = "backgroundImageAlignment";

  public static final String V_NATIVE_ONSCREEN_KEYBOARD_COMMAND = "nativeOnscreenKeyboardCommand";
  
  public static final String V_EMBEDDED_ONSCREEN_KEYBOARD_FONT_SIZE = "embeddedOnscreenKeyboardFontSize";

  public static final String V_STARTUP_BINDINGS_CONCURRENCY = "startupBindingsConcurrency";
  public static final String V_NORMAL_CONCURRENT_BINDINGS = "normalConcurrentBindings";
  public static final String V_MAXIMUM_CONCURRENT_BINDINGS = "maximumConcurrentBindings";
  public static final String V_MAXIMUM_BINDING_QUEUE_LENGTH = "maximumBindingQueueLength";
  
  private Data backgroundImage;
  private int backgroundImageAlignment;
  private boolean startupBindingsConcurrency = false;
  private int normalConcurrentBindings = 5;
  private int maximumConcurrentBindings = 100;
  private int maximumBindingQueueLength = 1000;
  
  private boolean ignoreBindingErrors = true;
  private boolean logBindingsExecution = false;
  private String nativeOnscreenKeyboardCommand = "";
  private int embeddedOnscreenKeyboardFontSize = DEFAULT_ONSCREEN_KEYBOARD_FONT_SIZE;
  
  // The widget's bindings and scripts live on its root panel. Changing the binding set fires
  // "allBindings" with the old and new lists; adding or removing a script fires a "scripts"
  // collection event with the script name.
  private List<ExtendedBinding> allBindings = new ArrayList<ExtendedBinding>();
  private Map<String, String> scripts = new LinkedHashMap<String, String>();

  public WRootPanel(String name)
  {
    // Component type "root" with WRootPanelContext as its context class. A new root starts opaque,
    // 500x500 and filled with the system control colour.
    super(name, "root", WRootPanelContext.class, "ls_widgets_root_panel");
    setOpaque(true);
    setWidth(DEFAULT_APP_WIDTH);
    setHeight(DEFAULT_APP_HEIGHT);
    setBackground(SystemColors.CONTROL);
  }
  
  public Data getBackgroundImage()
  {
    return backgroundImage;
  }

  public void setBackgroundImage(Data backgroundImage)
  {
    Data oldBackgroundImage = this.backgroundImage;
    this.backgroundImage = backgroundImage;
    firePropertyChange(V_BACKGROUND_IMAGE, oldBackgroundImage, backgroundImage);
  }
  
  public int getBackgroundImageAlignment()
  {
    return backgroundImageAlignment;
  }
  
  public void setBackgroundImageAlignment(int alignment)
  {
    Object oldAlignment = backgroundImageAlignment;
    backgroundImageAlignment = alignment;
    firePropertyChange(V_BACKGROUND_IMAGE_ALIGNMENT, oldAlignment, backgroundImageAlignment);
  }

  /**
   * @return Whether to ignore binding errors or not. If set to true, binding error will only be reported to Logs. 
   * If set to false, binding error messages will be shown in the error label.
   * This property is true by default.
   * 
   */
  public boolean isIgnoreBindingErrors()
  {
    return ignoreBindingErrors;
  }

  public void setIgnoreBindingErrors(boolean ignoreBindingErrors)
  {
    boolean oldIBE = this.ignoreBindingErrors;
    this.ignoreBindingErrors = ignoreBindingErrors;
    firePropertyChange("ignoreBindingErrors", oldIBE, ignoreBindingErrors);
  }

  public boolean isLogBindingsExecution()
  {
    return logBindingsExecution;
  }

  public void setLogBindingsExecution(boolean logBindingsExecution)
  {
    Boolean oldValue = this.logBindingsExecution;
    this.logBindingsExecution = logBindingsExecution;
    firePropertyChange("logBindingsExecution", oldValue, logBindingsExecution);
  }

  public WRootPanel()
  {
    // Unnamed root panels get the empty name, by which bindings and the editor refer to the root
    // ("form/:submit@").
    this(DEFAULT_NAME);
  }
  
  @Override
  public boolean isBasic()
  {
    return false;
  }
  
  @Override
  public boolean isOpaque()
  {
    return true;
  }
  
  @Override
  public WRootPanel clone()
  {
    // The copy has its own binding list and script map; the bindings themselves are shared.
    WRootPanel clone = (WRootPanel)super.clone();
    clone.allBindings = new ArrayList<ExtendedBinding>(allBindings);
    clone.scripts = new LinkedHashMap<String, String>(scripts);
    return clone;
  }
  
  @Override
  public boolean shouldSkipPropertyEncoding(String name)
  {
    // Bindings and scripts are left out of property encoding, and WPanel decides for every other
    // name. A null name throws NullPointerException here.
    if (name.equals("allBindings") || name.equals("scripts"))
    {
      return true;
    }
    return super.shouldSkipPropertyEncoding(name);
  }
  
  public String getNativeOnscreenKeyboardCommand()
  {
    return nativeOnscreenKeyboardCommand;
  }
  
  public void setNativeOnscreenKeyboardCommand(String value)
  {
    // This local holds the previous command and shadows the field of the same name.
    String nativeOnscreenKeyboardCommand = this.nativeOnscreenKeyboardCommand;
    this.nativeOnscreenKeyboardCommand = value;
    firePropertyChange(V_NATIVE_ONSCREEN_KEYBOARD_COMMAND, nativeOnscreenKeyboardCommand, value);
  }
  
  public int getEmbeddedOnscreenKeyboardFontSize()
  {
    return embeddedOnscreenKeyboardFontSize;
  }

  public void setEmbeddedOnscreenKeyboardFontSize(int fontSize)
  {
    Integer oldFontSize = this.embeddedOnscreenKeyboardFontSize;
    this.embeddedOnscreenKeyboardFontSize = fontSize;
    firePropertyChange(V_EMBEDDED_ONSCREEN_KEYBOARD_FONT_SIZE, oldFontSize, fontSize);
  }
  
  /**
   * @return Whether to use much more aggressive startup binding concurrency policy
   */
  public boolean isStartupBindingsConcurrency()
  {
    return startupBindingsConcurrency;
  }

  public void setStartupBindingsConcurrency(boolean startupBindingsConcurrency)
  {
    Boolean oldValue = this.startupBindingsConcurrency;
    this.startupBindingsConcurrency = startupBindingsConcurrency;
    firePropertyChange(V_STARTUP_BINDINGS_CONCURRENCY, oldValue, startupBindingsConcurrency);
  }
  
  /**
   * @return Number of bindings which may beeing processed concurrently.
   */
  public int getNormalConcurrentBindings()
  {
    return normalConcurrentBindings;
  }
  
  public void setNormalConcurrentBindings(int normalConcurrentBindings)
  {
    // Normal may equal but never exceed the current maximum. The check reads the maximum already
    // stored, so raising both needs the maximum first: from 5/100, setting normal to 150 before
    // maximum to 200 throws. Zero and negative values are not rejected.
    if (normalConcurrentBindings > maximumConcurrentBindings)
    {
      throw new IllegalArgumentException(Res.get().getString("wMaximumBindingsError"));
    }
    
    Integer oldValue = this.normalConcurrentBindings;
    this.normalConcurrentBindings = normalConcurrentBindings;
    firePropertyChange(V_NORMAL_CONCURRENT_BINDINGS, oldValue, normalConcurrentBindings);
  }
  
  public int getMaximumConcurrentBindings()
  {
    return maximumConcurrentBindings;
  }
  
  public void setMaximumConcurrentBindings(int maximumConcurrentBindings)
  {
    // Mirror rule: the new maximum may not drop below the current normal count. Lowering both
    // needs normal first: from 5/100, setting maximum to 3 before normal to 2 throws.
    if (normalConcurrentBindings > maximumConcurrentBindings)
    {
      throw new IllegalArgumentException(Res.get().getString("wMaximumBindingsError"));
    }
    
    Integer oldValue = this.maximumConcurrentBindings;
    this.maximumConcurrentBindings = maximumConcurrentBindings;
    firePropertyChange(V_MAXIMUM_CONCURRENT_BINDINGS, oldValue, maximumConcurrentBindings);
  }
  
  /**
   * @return Maximum number of binding events (global, external and other events) stored in binding execution queue.
   * When setting property to customer values (it's default value is 1000) take in mind that binding events may 
   * have very high frequency and events from client are more rare compared to values changes, regular time events, 
   * table cell changes and so on.
   * 
   */
  public int getMaximumBindingQueueLength()
  {
    return maximumBindingQueueLength;
  }
  
  /**
   * No range check; the value is stored and announced as given.
   */
  public void setMaximumBindingQueueLength(int maximumBindingQueueLength)
  {
    Integer oldValue = this.maximumBindingQueueLength;
    this.maximumBindingQueueLength = maximumBindingQueueLength;
    firePropertyChange(V_MAXIMUM_BINDING_QUEUE_LENGTH, oldValue, maximumBindingQueueLength);
  }
  
  /**
   * The widget's bindings, in order (a copy).
   */
  public List<ExtendedBinding> getAllBindings()
  {
    return new ArrayList<ExtendedBinding>(allBindings);
  }
  
  public void setAllBindings(List<ExtendedBinding> bindings)
  {
    List<ExtendedBinding> old = getAllBindings();
    allBindings = new ArrayList<ExtendedBinding>(bindings);
    firePropertyChange("allBindings", old, getAllBindings());
  }
  
  public void addBinding(ExtendedBinding binding)
  {
    List<ExtendedBinding> old = getAllBindings();
    allBindings.add(binding);
    firePropertyChange("allBindings", old, getAllBindings());
  }
  
  /**
   * Removes the given binding objects (by identity).
   */
  public void removeBindings(Collection<ExtendedBinding> bindings)
  {
    List<ExtendedBinding> old = getAllBindings();
    boolean changed = false;
    for (ExtendedBinding b : bindings)
    {
      for (int i = 0; i < allBindings.size(); i++)
      {
        if (allBindings.get(i) == b)
        {
          allBindings.remove(i);
          changed = true;
          break;
        }
      }
    }
    if (changed)
    {
      firePropertyChange("allBindings", old, getAllBindings());
    }
  }
  
  /**
   * Script texts by name, in the order they were added (a copy).
   */
  public Map<String, String> getScripts()
  {
    return new LinkedHashMap<String, String>(scripts);
  }
  
  public void setScripts(Map<String, String> newScripts)
  {
    for (String name : new ArrayList<String>(scripts.keySet()))
    {
      removeScript(name);
    }
    for (Map.Entry<String, String> entry : newScripts.entrySet())
    {
      addScript(entry.getKey(), entry.getValue());
    }
  }
  
  /**
   * Adds or replaces a script; a new name is announced as added to "scripts".
   */
  public void addScript(String name, String text)
  {
    boolean added = !scripts.containsKey(name);
    scripts.put(name, text);
    if (added)
    {
      fireCollectionElementAdded("scripts", name);
    }
  }
  
  public void removeScript(String name)
  {
    if (scripts.remove(name) != null)
    {
      fireCollectionElementRemoved("scripts", name);
    }
  }
  
  public String getScript(String name)
  {
    return scripts.get(name);
  }
}

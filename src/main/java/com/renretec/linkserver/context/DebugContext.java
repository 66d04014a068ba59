/*
 * Declares a "debug" context with a test variable, a chart-data variable and three test events,
 * plus helpers that fill them with random or sine-based values. The nested DebugEventGenerator
 * thread fires a test event and a chart event and updates the chart variable in a loop with no
 * pause, until it is interrupted. The chart variable's first value depends on sequenceNumber,
 * which each update advances by one.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;

public class DebugContext extends BaseServerContext
{

  public static final String V_TEST = "test";
  public static final String V_CHART_DATA = "chartData";

  public static final String E_CHART_DATA = "chartData";
  public static final String E_TEST = "test";
  public static final String E_ANOTHER_TEST = "anotherTest";
  
  public static final String VF_TEST_STR = "str";
  public static final String VF_TEST_INT = "int";
  public static final String VF_TEST_FLOAT = "float";
  
  public static final String EF_TEST_STR = "str";
  public static final String EF_TEST_INT = "int";
  public static final String EF_TEST_FLOAT = "float";
  public static final String EF_TEST_BINDING = "binding";
  
  private static final TableFormat EFT_CHART_DATA = new TableFormat(1, 1);
  
  public static final TableFormat EFT_TEST;
  public static final TableFormat VFT_TEST;

  private int sequenceNumber;
  
  static
  {
    EFT_CHART_DATA.addField("<int><I>");
    EFT_CHART_DATA.addField("<float><F>");
    
    EFT_TEST = new TableFormat(1, 1);
    
    EFT_TEST.addField("<str><S>");
    EFT_TEST.addField("<int><I>");
    EFT_TEST.addField("<float><F>");
    EFT_TEST.addField("<binding><F>");
    // The binding field is declared as a float and bound to an expression that sums the int and
    // float fields of the same record.
    EFT_TEST.addBinding("binding", "{int} + {float}");
    
    VFT_TEST = new TableFormat(1, 1);
    
    VFT_TEST.addField("<str><S>");
    VFT_TEST.addField("<int><I>");
    VFT_TEST.addField("<float><F>");
  }
  
  public DebugContext()
  {
    super("debug");
    
    setDescription("Debug");
    
    setIndex(-400);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    VariableDefinition vd = new VariableDefinition(V_TEST, VFT_TEST, true, true, "Test");
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_CHART_DATA, EFT_CHART_DATA, true, true, "Chart Data", "system");
    // Change events of the chart variable expire after 86,400,000 ms, which is 24 hours.
    vd.setChangeEventsExpirationPeriod(86400000L);
    addVariableDefinition(vd);

    EventDefinition ed = new EventDefinition(E_CHART_DATA, EFT_CHART_DATA, "Chart Data", "system");
    ed.setLevel(EventLevel.INFO);
    addEventDefinition(ed);

    addEventDefinition(new EventDefinition(E_TEST, EFT_TEST, "Test Event", "system"));

    addEventDefinition(new EventDefinition(E_ANOTHER_TEST, EFT_TEST, "Another Test Event", "system"));
  }
  
  private void generateTestEvent()
  {
    // The int falls in 0..19 because Math.random() * 20 is truncated; the float falls in [0, 10)
    // because the cast applies to Math.random() before the multiplication.
    fireEvent(E_TEST, new Object[] {"text", (int)(Math.random() * 20), (float)Math.random() * 10});
  }
  
  private void generateChartDataEvent()
  {
    fireEvent(E_CHART_DATA, new Object[] {(int)(Math.random() * 20), (float)Math.random() * 10});
  }
  
  private void updateChartDataVariable()
  {
    try
    {
      sequenceNumber++;
      
      // The counter increments first, so the first int is (int)(sin(0.1) * 100) = 9, and at step
      // 16 sin(1.6) gives 99; the int traces a sine wave about 63 updates long within -100 to 100,
      // while the float is random in [0, 200).
      setVariable(V_CHART_DATA, getContextManager().getCallerController(), new Object[] {(int)(Math.sin((float)sequenceNumber / 10) * 100), (float)Math.random() * 200});
    }
    catch (ContextException ex)
    {
      // Failures are logged and swallowed, so the generator loop keeps running, and sequenceNumber
      // has already advanced.
      Log.CONTEXT_VARIABLES.warn("Error updating variable", ex);
    }
  }
  
  private final class DebugEventGenerator extends Thread
  {
    private DebugEventGenerator(String name)
    {
      super(name);
    }

    @Override
    public void run()
    {
      while (!isInterrupted())
      {
        generateTestEvent();
        generateChartDataEvent();
        updateChartDataVariable();
      }
    }

  }
}

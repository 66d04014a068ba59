/*
 * Tests ClientController's command processing against a context manager rooted at a
 * BaseServerContext with an empty name. A mock subclass has no data channel and swaps in an
 * UncheckedCallerController. Commands are therefore fed straight to processCommand and the
 * processOperation methods, and their reply content is parsed back into incoming commands so reply
 * codes can be checked. Reflection is used to check equality and hashing of the base class's
 * ForwardingEventListener.
 */
package com.renretec.linkserver.client;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.protocol.AggreGateCommandUtils;
import com.renretec.aggregate.common.protocol.DefaultClientController;
import com.renretec.aggregate.common.protocol.IncomingAggreGateCommand;
import com.renretec.aggregate.common.protocol.OutgoingAggreGateCommand;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;

import org.apache.commons.beanutils.ConstructorUtils;

public class TestClientController extends ServerTestCase
{

  private ClientController clientController = null;
  private ContextManager contextManager;
  private BaseServerContext context;

  public TestClientController() throws Exception
  {
    super(ServerTestCase.SetupType.LOGGING);
  }

  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    // The tests address this context with the empty path "".
    context = new BaseServerContext("");
    contextManager = new DefaultContextManager(context, true);


    // The mock gets no channel, and null type and address are passed to the base constructor.
    clientController = new MockClientController(null, null, contextManager);

  }

  @Override
  protected void tearDown() throws Exception
  {
    // Stops the context manager made in setUp, so each test starts with a fresh one.
    contextManager.stop();
    clientController = null;
    super.tearDown();
  }

  public void testProcessCommand() throws Exception
  {

    // send invalid command
    IncomingAggreGateCommand ac = send(new OutgoingAggreGateCommand().addParam("--"));
    // A lone "--" parameter is expected to produce reply code "E".
    assertEquals("E", ac.getReplyCode());

    ac = send(AggreGateCommandUtils.getVariableOperation("", "variables"));
    // Reading "variables" on the empty path expects "D", while the start message below expects
    // "A".
    assertEquals("D", ac.getReplyCode());

    ac = send(AggreGateCommandUtils.startMessage());
    assertEquals("A", ac.getReplyCode());

  }

  private IncomingAggreGateCommand send(OutgoingAggreGateCommand cmd) throws IOException, SyntaxErrorException
  {
    // The outgoing command is wrapped as incoming, processed, and the reply content parsed back,
    // so codes are checked as a receiver would read them.
    IncomingAggreGateCommand ic1 = new IncomingAggreGateCommand(cmd);
    OutgoingAggreGateCommand oc1 = clientController.processCommand(ic1);
    IncomingAggreGateCommand ic2 = new IncomingAggreGateCommand(oc1.getContent());

    return ic2;
  }

  public void testProcessMessageStart() throws Exception
  {
    send(AggreGateCommandUtils.startMessage());
  }

  public void testProcessOperationCallFunction() throws Exception
  {
    send(AggreGateCommandUtils.startMessage());

    OutgoingAggreGateCommand oc1 = new OutgoingAggreGateCommand();
    // The input is an empty table in the copy function's input format. There is no assertion, so
    // the test passes when the call throws nothing.
    String input = new DataTable(context.getFunctionDefinition("copy").getInputFormat()).encode();

    clientController.processOperationCallFunction("", context, "copy", input, oc1);
  }

  public void testProcessOperationGetVar() throws Exception
  {
    send(AggreGateCommandUtils.startMessage());
    OutgoingAggreGateCommand oc1 = new OutgoingAggreGateCommand();
    clientController.processOperationGetVar("", context, "actions", oc1);
    IncomingAggreGateCommand ac = new IncomingAggreGateCommand(oc1.getContent());
    assertEquals("A", ac.getReplyCode());

    oc1 = new OutgoingAggreGateCommand();
    // "variab", a prefix of "variables" rather than the full name, is expected to give "D".
    clientController.processOperationGetVar("", context, "variab", oc1);
    ac = new IncomingAggreGateCommand(oc1.getContent());
    assertTrue(ac.getReplyCode().equals("D"));

  }

  public void testProcessOperationAddEventListener() throws Exception
  {
    send(AggreGateCommandUtils.startMessage());
    OutgoingAggreGateCommand oc1 = new OutgoingAggreGateCommand();
    // Registering a listener for the "info" event is expected to be answered with "A".
    clientController.processOperationAddEventListener("", "", "info", 100, null, oc1);
    IncomingAggreGateCommand ac = new IncomingAggreGateCommand(oc1.getContent());

    assertEquals("A", ac.getReplyCode());
  }

  public void testProcessOperationRemoveEventListener() throws Exception
  {
    send(AggreGateCommandUtils.startMessage());
    OutgoingAggreGateCommand oc1 = new OutgoingAggreGateCommand();
    clientController.processOperationAddEventListener("", "", "info", 100, null, oc1);
    IncomingAggreGateCommand ac = new IncomingAggreGateCommand(oc1.getContent());

    assertEquals("A", ac.getReplyCode());
  }

  public void testForwardingListeners() throws Exception
  {
    // These parameter types select the ForwardingEventListener constructor taking a
    // ClientController, an Integer and an Expression, which ConstructorUtils invokes by
    // reflection.
    Class pc[] = {ClientController.class, Integer.class, Expression.class};

    DefaultClientController.ForwardingEventListener fel1 = (DefaultClientController.ForwardingEventListener) ConstructorUtils.invokeConstructor(DefaultClientController.ForwardingEventListener.class, new Object[] {clientController, null, null}, pc);
    DefaultClientController.ForwardingEventListener fel2 = (DefaultClientController.ForwardingEventListener) ConstructorUtils.invokeConstructor(DefaultClientController.ForwardingEventListener.class, new Object[] {clientController, new Integer(100), null}, pc);
    DefaultClientController.ForwardingEventListener fel3 = (DefaultClientController.ForwardingEventListener) ConstructorUtils.invokeConstructor(DefaultClientController.ForwardingEventListener.class, new Object[] {clientController, new Integer(100), null}, pc);
    // Two listeners with code 100 must be equal with equal hash codes, while the one with a null
    // code must differ in both.
    assertTrue(fel2.equals(fel3));
    assertFalse(fel2.equals(fel1));
    assertTrue(fel2.hashCode() == fel3.hashCode());
    assertFalse(fel2.hashCode() == fel1.hashCode());
  }

  private class MockClientController extends ClientController
  {
    /**
     * Field initializers run after the super constructor, so cc is set only once
     * ClientController's constructor has finished.
     */
    private final CallerController cc = new UncheckedCallerController();

    public MockClientController(ClientThread thread, BlockingChannel sourceChannel, ContextManager contextManager)
    {
      super(null, null, sourceChannel, contextManager, Server.getClientThreadsPool(), Server.getFormatCache(), Integer.MAX_VALUE);
    }

    @Override
    public CallerController<ServerCallerData> getCallerController()
    {
      return cc;
    }

  }

}

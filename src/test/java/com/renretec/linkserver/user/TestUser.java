/*
 * Tests user registration, deletion and access rules against a running server. One test registers
 * a user and checks that its context appears and then disappears after deletion. The other checks
 * that a fresh caller sees its own user context only after logging in, cannot edit its child info,
 * cannot see another user's context, and loses access after logging out.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestUser extends ServerTestCase {

  private static final String USERNAME = "user";
  private static final String USERNAME2 = "user2";
  private static final String PASSWORD = "password";

  public TestUser() throws Exception {

    super(SetupType.NORMAL);
  }

  public void testCreationAndDestruction() throws Exception {

    createTestUser();

    Context c = getServerContext(ContextUtils.userContextPath("user"));

    assertNotNull(c);

    deleteTestUser();

    c = getServerContext(ContextUtils.userContextPath(USERNAME));

    assertNull(c);
  }

  public void testPermissions() throws Exception {

    createTestUser();

    // Creating user2
    getServerContext("").callFunction("register", null, USERNAME2, PASSWORD, PASSWORD);

    // This caller has not logged in, so it starts without access to any user context.
    CallerController userCc = new DefaultCallerController(new ServerCallerData());

    ServerContext userCon = (ServerContext) getServer().getContextManager().get(ContextUtils.userContextPath(USERNAME), userCc);

    // The lookup returns null before login even though the user exists.
    assertNull(userCon);

    ((ServerContext) getServer().getContextManager().getRoot()).callFunction("login", userCc, USERNAME, PASSWORD);

    // After logging in as USERNAME, the same caller can fetch its own context.
    userCon = (ServerContext) getServer().getContextManager().get(ContextUtils.userContextPath(USERNAME), userCc);

    assertNotNull(userCon);

    try
    {
      userCon.setVariableField("childInfo",  "email", "test@test.com",  userCc);
      // Reaching this line means the write was accepted, which the test treats as a failure.
      fail("Modification of own user info didn't fail");
    } catch (Exception e)
    {
      // it's supposed to throw it
    }

    // But the other one fails
    userCon = (ServerContext) getServer().getContextManager().get(ContextUtils.userContextPath(USERNAME2), userCc);

    // Being logged in grants no view of another user's context.
    assertNull(userCon);

    ((ServerContext) getServer().getContextManager().getRoot()).callFunction("logout", userCc);

    // Assert that we now fail to fetch the user
    userCon = (ServerContext) getServer().getContextManager().get(ContextUtils.userContextPath(USERNAME), userCc);

    // After logout the caller is back to having no access.
    assertNull(userCon);

    deleteTestUser();
  }

  private ServerContext createTestUser() throws ContextException {

    // The password is passed twice, as value and confirmation, with a null caller.
    getServerContext("").callFunction("register", null, USERNAME, PASSWORD, PASSWORD);

    return getServerContext(ContextUtils.userContextPath(USERNAME));
  }

  private void deleteTestUser() throws ContextException {

    Context c = getServerContext(ContextUtils.userContextPath(USERNAME));

    // Deletion goes through the parent context's "delete" function and is skipped when the user
    // does not exist.
    if (c != null)
      c.getParent().callFunction("delete", getCaller(), USERNAME);
  }
}

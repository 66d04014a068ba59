/*
 * Finds a user-owned common table for a group in two steps: it walks up the context tree to the
 * nearest user context, then looks the table up by path through the server's context manager with
 * the server caller controller.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.user.UserContext;

public class CommonDataUtils {

  /**
   * Finds the common table that a group uses as the master value of a variable: the table named
   * like the variable among the common data of the user owning the group
   * (users.&lt;user&gt;.common.&lt;variable&gt;), offering the "view" function that gives its
   * value for the group. Returns null when the group has no owning user or no such table exists.
   */
  public static Context findCommonTable(Context group, String variable) {
    String username = null;

    // The walk starts at the group itself and stops at the first UserContext; reaching the root
    // without one leaves the name null.
    for (Context con = group; con != null; con = con.getParent()) {
      if (con instanceof UserContext) {
        username = con.getName();
        break;
      }
    }

    if (username == null || variable == null) {
      return null;
    }

    Context table = Server.getContextManager().get(ContextUtils.commonTableContextPath(username, variable), Server.getCallerController());

    return table != null && table.getFunctionDefinition("view") != null ? table : null;
  }
}

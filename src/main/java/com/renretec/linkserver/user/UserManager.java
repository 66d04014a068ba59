/*
 * Static helpers that act on user contexts through the server's context manager, always as the
 * server caller controller. Creation calls the root context's "register" function and then looks
 * up the new user context by its path. Deletion calls "delete" on the "users" context.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;

public class UserManager
{

    /**
     * This method can be invoked to create a new UserContext
     */
    public static UserContext create(String username, String password) throws ContextException
    {
        // The password is passed for both password arguments of "register".
        Server.getContextManager().getRoot().callFunction("register", Server.getCallerController(), username, password, password);
        return (UserContext) Server.getContextManager().get(ContextUtils.userContextPath(username), Server.getCallerController());
    }

    /**
     * This method can be invoked to add permission to a user context
     */
    public static void addPermissions(UserContext userContext, String mask, String level) throws ContextException
    {
        DataTable tab = userContext.getVariable("permissions", Server.getCallerController());
        DataRecord rec = new DataRecord(tab.getFormat(), new Object[]
          {
            mask, level
          });
        // Inserted at index 0 so the existing last row, which setVpermissions requires to have
        // mask "*", stays last. The whole table is then written back through setVpermissions.
        tab.addRecord(0, rec);
        userContext.setVariable("permissions", Server.getCallerController(), tab);
    }

    /**
     * Get a user context.
     */
    public static UserContext getUserContext(String username) throws ContextException
    {
        return (UserContext) Server.getContextManager().get(ContextUtils.userContextPath(username), Server.getCallerController());
    }

    /**
     * Remove a user context with a given name.
     */
    public static void remove(String username) throws ContextException
    {
        // Deletion is delegated to the "users" context; no user context is looked up here.
        Server.getContextManager().get("users", Server.getCallerController()).callFunction("delete", Server.getCallerController(), username);
    }
}

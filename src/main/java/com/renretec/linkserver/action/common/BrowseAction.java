/*
 * Defines an action that asks the client processor to browse a fixed URI. The URI is stored on the
 * definition, and the implementation reads it back through getActionDefinition.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;

import java.net.URI;

public class BrowseAction extends ServerActionDefinition
{
  private URI uri;

  public BrowseAction(final String name, final String description, final URI uri)
  {
    super(name, BrowseActionImpl.class);
    
    setDescription(description);
    
    this.uri = uri;
  }

  public static class BrowseActionImpl extends ServerAction
  {

    @Override
    public ActionResult execute(ServerActionInput parameters)
    {
      // The cast holds because the constructor registers BrowseActionImpl for this definition. The
      // null return means the action reports no result.
      getProcessor().browse(((BrowseAction)getActionDefinition()).uri);
      
      return null;
    }
  }
}

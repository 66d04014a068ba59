/*
 * Help action bound to F1 with no modifier keys. When executed, it builds a document URI from the
 * id given at construction and asks the processor to browse it. A malformed URI is rethrown as a
 * ContextException.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;

import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URISyntaxException;

public class ShowHelpAction extends ServerActionDefinition
{
  private static final String A_HELP = "help";
  public static final String DOCS_SUBDIR = "docs/";
  private String id;

  public ShowHelpAction(String id)
  {
    // The action name "help" is also the key for its localized description.
    super(A_HELP, Cres.get().getString(A_HELP), ShowHelpActionImpl.class);

    setIcon("cm_help");
    setIndex(-400);
    setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));

    this.id = id;
  }

  public static class ShowHelpActionImpl extends ServerAction
  {
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      ShowHelpAction def = (ShowHelpAction) getActionDefinition();

      try
      {
        // The URI is the "$root$" prefix, then DOCS_SUBDIR, then the id and ".htm", so an id of
        // "intro" gives "$root$docs/intro.htm". A null id is concatenated as the text "null".
        URI uri = new URI("$root$" + ShowHelpAction.DOCS_SUBDIR + def.id + "." + "htm");
        getProcessor().browse(uri);
      } catch (URISyntaxException ex)
      {
        // A syntax error is wrapped, so callers only see ContextException.
        throw new ContextException(ex);
      }

      return null;
    }
  }
}

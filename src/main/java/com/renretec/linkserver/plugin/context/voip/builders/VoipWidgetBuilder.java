/*
 * Passes each VoIP widget's name and description to the VoIP resource builder, together with the
 * widgets container path of every user and the shared "widget" label.
 */
package com.renretec.linkserver.plugin.context.voip.builders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;

/**
 * Base of the VoIP widgets: each user's widget of the given name, built by the subclass in the user's widgets.
 */
public abstract class VoipWidgetBuilder extends VoipDefaultResourceBuilder
{
  public VoipWidgetBuilder(String name, String description)
  {
    // The "%" user mask targets the widgets container of every user.
    super(ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), description);
  }
}

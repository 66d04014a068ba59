/*
 * Holds the web desktop's title, login banner and footer texts, each built once from resource
 * strings when the class loads. It also offers a static stop() that shuts the web desktop down.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.Res;
import com.renretec.web.SessionListener;
import com.renretec.web.WebDesktop;
import com.renretec.web.resource.ResourceManager;

import java.text.MessageFormat;
import java.util.Collection;

public abstract class Desktop {

  public static final String WEB_DESKTOP_APP_TITLE = MessageFormat.format(Res.get().getString("wdApplicationTitle"), new Object[]{Cres.get().getString("product")});
  public static final String WEB_DESKTOP_LOGIN_FIRST_LINE = Cres.get().getString("productServer") + ' ' + "v5.01.00" + "<br/>" + "&copy; " + Cres.get().getString("copyright");
  public static final String WEB_DESKTOP_APP_FOOTER = Character.valueOf('©') + " " + Cres.get().getString("copyright");

  /**
   * Shutdown order: detach every session listener, stop the sessions, then clear all resource
   * handlers.
   */
  public static void stop() {

    final WebDesktop wd = WebDesktop.getWebDesktop();
    final Collection<SessionListener> sessionListeners = wd.getSessionListeners();
    for (final SessionListener sessionListener : sessionListeners) {
      wd.removeSessionListener(sessionListener);
    }

    // Sessions are stopped only after every session listener has been detached.
    wd.stopSessions();

    final ResourceManager rm = wd.getResourceManager();
    rm.clearAllResourceHandlers();
  }
}

/*
 * Connects the servlet container's life events to the web desktop. When the web application
 * starts, the desktop singleton is put in the servlet context, and it is removed when the
 * application stops. Each HTTP session that starts gets a desktop session through createSession,
 * and each one that ends goes through destroySession, so desktop sessions live exactly as long as
 * their HTTP sessions.
 */
package com.renretec.web.integration;

import com.renretec.web.WebDesktop;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Joins the web desktop to its web application (listener of its web.xml): the application's
 * servlet context holds the desktop as "webDesktop", and each HTTP session gets a desktop session
 * that ends with it.
 */
public class WebDesktopListener implements ServletContextListener, HttpSessionListener {

  public static final String WEB_DESKTOP_ATTRIBUTE = "webDesktop";

  @Override
  public void contextInitialized(ServletContextEvent event) {
    // Stores the same singleton that getWebDesktop returns, so pages reading the attribute and
    // code calling getWebDesktop share one desktop.
    event.getServletContext().setAttribute(WEB_DESKTOP_ATTRIBUTE, WebDesktop.getWebDesktop());
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    // Only the attribute is removed; sessions still open are not stopped here.
    event.getServletContext().removeAttribute(WEB_DESKTOP_ATTRIBUTE);
  }

  @Override
  public void sessionCreated(HttpSessionEvent event) {
    // The container calls this for every new HTTP session, so each one has a desktop session from
    // its first request.
    WebDesktop.getWebDesktop().createSession(event.getSession());
  }

  @Override
  public void sessionDestroyed(HttpSessionEvent event) {
    WebDesktop.getWebDesktop().destroySession(event.getSession());
  }
}

/*
 * An event whose source is the desktop session it concerns; getSource hands that session back
 * already cast.
 */
package com.renretec.web;

import java.util.EventObject;

/**
 * Something that happened to a web desktop session.
 */
public class SessionEvent extends EventObject {

  public SessionEvent(SessionContext source) {
    super(source);
  }

  @Override
  public SessionContext getSource() {
    return (SessionContext) super.getSource();
  }
}

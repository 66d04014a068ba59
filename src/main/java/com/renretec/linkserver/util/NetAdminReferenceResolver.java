package com.renretec.linkserver.util;

/**
 * Gives the value of a reference found in a console command. A startup script refers to a file
 * this way and the file's contents take the reference's place.
 */
public interface NetAdminReferenceResolver {

  /**
   * Returns the text that replaces the reference with the given name.
   */
  String resolve(String name);
}

package com.renretec.aggregate.common.script;

/**
 * Compiles the scripts of widgets (and of the server). The widget engine and editor hold one and
 * pass it around; the compiling is done by the implementation they are given.
 */
public interface ScriptCompiler
{
  /**
   * The class of the name that the Java text (one compilation unit) declares, compiled and loaded
   * in a class loader of its own.
   */
  Class<?> compile(String className, String text) throws ScriptException;
}

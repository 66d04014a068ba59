package com.renretec.aggregate.common.script;

/**
 * Compiles the scripts of widgets. The widget engine and editor hold one and pass it around; the
 * compiling is done by the implementation they are given.
 */
public interface ScriptCompiler
{
}

package com.renretec.aggregate.common;

/**
 * Constants of the framework. The class also anchors the framework's preferences node.
 */
public class Constants
{
}

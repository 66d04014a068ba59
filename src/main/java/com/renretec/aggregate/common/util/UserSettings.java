package com.renretec.aggregate.common.util;

/**
 * Preferences of the user a desktop component works for. A new instance holds the defaults.
 */
public class UserSettings
{
}

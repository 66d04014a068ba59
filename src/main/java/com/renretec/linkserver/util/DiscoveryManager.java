package com.renretec.linkserver.util;

/**
 * The server's device discovery manager, held by the server for its whole run. It keeps no state
 * of its own yet.
 */
public class DiscoveryManager {
}

/*
 * Carries only a cause, with no message of its own, into the AggreGateException hierarchy.
 */
package com.renretec.linkserver.topology;

import com.renretec.aggregate.common.AggreGateException;

/**
 * A topology provider could not build the links.
 */
public class TopologyException extends AggreGateException {
    
    public TopologyException(Throwable cause) {
        super(cause);
    }
}

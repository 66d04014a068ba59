/*
 * Pairs a channel definition with its properties in final fields set once by the constructor; the
 * getters return the same references without copying or null checks.
 */
package com.renretec.linkserver.spc;

public class ChannelData {
    
    private final ChannelDefinition definition;
    private final ChannelProperties properties;
    
    public ChannelDefinition getDefinition() {
        return definition;
    }
    
    public ChannelProperties getProperties() {
        return properties;
    }
    
    public ChannelData(ChannelDefinition definition, ChannelProperties properties) {
        this.definition = definition;
        this.properties = properties;
    }
}

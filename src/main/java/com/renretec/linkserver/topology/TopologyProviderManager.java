/*
 * Keeps a static registry from provider names to TopologyProvider classes and creates a fresh
 * provider instance from the class registered under a name.
 */
package com.renretec.linkserver.topology;

import java.util.Hashtable;
import java.util.Map;

/**
 * Менеджер определения топологии
 */
public class TopologyProviderManager {
    
    /**
     * Hashtable rejects null keys and values, so registering or looking up a null name throws.
     */
    private static final Map<String, Class<? extends TopologyProvider>> PROVIDERS = new Hashtable<>();
    
    public static void registerProvider(String name, Class<? extends TopologyProvider> provider) {
        // Registering an existing name replaces the earlier class.
        PROVIDERS.put(name, provider);
    }
    
    public static TopologyProvider getProvider(String name) {
        try {
            Class<? extends TopologyProvider> providerClass = PROVIDERS.get(name);
            
            // An unregistered name yields null rather than an error.
            if (providerClass == null)
                return null;
            
            // Each call builds a new instance through the class's no-argument constructor.
            return providerClass.newInstance();
        } catch (Exception ex) {
            // Any failure, including a lookup with a null name, surfaces as an unchecked
            // RuntimeException.
            throw new RuntimeException();
        }
    }
    
}

/*
 * Reads and writes the server configuration as XML through one shared XStream instance, whose root
 * element "config" maps to ServerConfig. load() parses a file into a ServerConfig, and save()
 * writes one back to a file. Reading is limited to types in packages matching the server's
 * wildcard, and members declared in Object are skipped.
 */
package com.renretec.linkserver.config;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConfigManager
{

    /**
     * The instance is static and shared by load() and save(); the alias in the static block is
     * registered during class initialization, before either method can run.
     */
    private static XStream xstream = new ConfigParser(new PureJavaReflectionProvider());
    static
    {
        xstream.alias("config", ServerConfig.class);
    }

    public static ServerConfig load(String configFile) throws IOException, ContextException
    {
        Log.CORE.info("Loading config from '" + configFile + "'");
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(configFile));
        // XML whose root maps to a type other than ServerConfig fails at this cast with a
        // ClassCastException.
        ServerConfig config = (ServerConfig) xstream.fromXML(bis);
        bis.close();
        return config;
    }

    public static void save(String configFile, ServerConfig config) throws IOException
    {
        Log.CORE.info("Saving config to '" + configFile + "'");
        File fFile = new File(configFile);
        // FileOutputStream creates the file or truncates an existing one before any XML is
        // written.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fFile));
        xstream.toXML(config, bos);
        bos.close();
    }

    private static class ConfigParser extends XStream
    {

        public ConfigParser(ReflectionProvider reflectionProvider)
        {
            super(reflectionProvider);
            // XStream reads only the types it is allowed to: the server's own.
            allowTypesByWildcard(new String[] { "com.renretec.**" });
        }

        /**
         * XStream calls this when it builds its mapper chain; the wrapper delegates to next for
         * everything except the choice of which members get serialized.
         */
        protected MapperWrapper wrapMapper(MapperWrapper next)
        {
            return new MapperWrapper(next)
            {

                // Members declared in Object itself are never serialized
                @SuppressWarnings("unchecked")
                public boolean shouldSerializeMember(Class definedIn, String fieldName)
                {

                    return definedIn == Object.class ? false : super.shouldSerializeMember(definedIn, fieldName);
                }
            };
        }

    }
}

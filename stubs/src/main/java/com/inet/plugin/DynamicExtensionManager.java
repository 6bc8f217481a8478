// Stand-in for the host web server's API: the extensions that can come and go while the server runs.
package com.inet.plugin;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the extensions registered for each extension point; the host reads them on every use.
 */
public class DynamicExtensionManager
{
    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    private final ConcurrentHashMap<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    /**
     * @return the manager of the server
     */
    public static DynamicExtensionManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Adds an extension.
     *
     * @param type the extension point
     * @param instance the extension, null is ignored
     * @param <T> the type of the extension point
     */
    public <T> void register( Class<T> type, T instance )
    {
        if( instance != null )
        {
            extensions.computeIfAbsent( type, key -> new CopyOnWriteArrayList<>() ).add( instance );
        }
    }

    /**
     * Removes an extension.
     *
     * @param type the extension point
     * @param instance the extension, null is ignored
     * @param <T> the type of the extension point
     */
    public <T> void unregister( Class<T> type, T instance )
    {
        if( instance != null )
        {
            get( type ).remove( instance );
        }
    }

    /**
     * @param type the extension point
     * @param <T> the type of the extension point
     * @return the live list of the registered extensions
     */
    @SuppressWarnings( "unchecked" )
    public <T> List<T> get( Class<T> type )
    {
        return (List<T>)extensions.computeIfAbsent( type, key -> new CopyOnWriteArrayList<>() );
    }
}

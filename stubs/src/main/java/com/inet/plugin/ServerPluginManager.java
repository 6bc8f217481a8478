// Stand-in for the host web server's API: the plug-in manager; it hands registrations on to the DynamicExtensionManager.
package com.inet.plugin;

/**
 * Takes the extensions that the plug-ins register when they start.
 */
public class ServerPluginManager
{
    /**
     * True when the servlet API is on the class path.
     */
    public static final boolean IS_SERVLET_API =
        ServerPluginManager.class.getClassLoader().getResource( "jakarta.servlet.Filter".replace( '.', '/' ) + ".class" ) != null;

    /**
     * Registers an extension for the life of the server.
     *
     * @param type the extension point
     * @param instance the extension
     * @param <T> the type of the extension point
     */
    public <T> void register( Class<T> type, T instance )
    {
        DynamicExtensionManager.getInstance().register( type, instance );
    }
}

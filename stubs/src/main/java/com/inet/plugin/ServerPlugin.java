// Stand-in for the host web server's API: what the host calls on each plug-in it loads.
package com.inet.plugin;

/**
 * A plug-in of the server. The host calls init, registerExtension and registerHelp in that order when it starts.
 */
public interface ServerPlugin
{
    /**
     * Prepares the plug-in.
     *
     * @param manager the plug-in manager of the host
     */
    void init( ServerPluginManager manager );

    /**
     * Registers the plug-in's extensions.
     *
     * @param manager the plug-in manager of the host
     */
    void registerExtension( ServerPluginManager manager );

    /**
     * Registers the plug-in's help pages.
     *
     * @param container the container of the help providers
     */
    void registerHelp( HelpProviderContainer container );

    /**
     * Resets the plug-in's state.
     */
    void reset();

    /**
     * Restarts the plug-in.
     */
    void restart();
}

// Stand-in for the host web server's API: collects the help pages that the plug-ins register.
package com.inet.plugin;

import com.inet.plugin.help.ConfigHelpProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The help providers of the server.
 */
public class HelpProviderContainer
{
    private final List<ConfigHelpProvider> providers = new ArrayList<>();

    /**
     * Adds a help provider.
     *
     * @param provider the provider of the help pages
     * @param pages further pages of the provider
     */
    public void add( ConfigHelpProvider provider, String[] pages )
    {
        providers.add( provider );
    }

    /**
     * @return the registered providers
     */
    public List<ConfigHelpProvider> getProviders()
    {
        return providers;
    }
}

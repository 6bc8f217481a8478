package com.inet.webserverdefender;

import com.inet.authentication.LoginListener;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.shared.utils.FrequencyCounter;
import com.inet.webserverdefender.structure.DefenderStructureProvider;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpSessionListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

/**
 * The server plugin that defends the web server against too many sessions and login attempts.
 */
@PluginInfo(id = WebServerDefenderPlugin.PLUGIN_ID, //
    group = "system", //
    version = "26.4.321", //
    icon = "com/inet/webserverdefender/structure/defender_48.png")
public class WebServerDefenderPlugin implements ServerPlugin
{
    /**
     * The UID of the plugin
     */
    public static final String PLUGIN_ID = "webserver.defender";

    /**
     * The registered request filter, or null if not registered
     */
    static private RequestRateFilter requestFilter;

    /**
     * The registered session listener, or null if not registered
     */
    static private SessionCountListener sessionCounter;

    /**
     * The registered login listener, or null if not registered
     */
    static private LoginThrottle loginThrottle;

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.add( new ConfigHelpProvider( "configuration", 4571, Permission.CONFIGURATION ){}, new String[0] );
    }

    /**
     * Enables or disables the listeners. The listeners are only active if the corresponding thresholds are active.
     */
    static synchronized void updateRegistrations()
    {
        // Each ConfigValue calls back here from setValue, so this can run while the other static
        // field is still null; skipping avoids a NullPointerException during class initialization.
        if( RequestRateFilter.requestLimit == null || LoginThrottle.maxLoginFailures == null )
        {
            // not initialized yet
            return;
        }
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        // The filter is also needed when only login throttling is on, because it is the place that
        // calls throttleLogin before each request.
        if( RequestRateFilter.requestLimit.get() > 0 || LoginThrottle.maxLoginFailures.get() >=0 )
        {
            // Both are created together so they share one map: the listener fills the per-address
            // session counters and the filter reads them.
            if( requestFilter == null || sessionCounter == null )
            {
                // A fresh map is used on every re-registration, so session counts restart after
                // the limit is turned off and on again.
                ConcurrentHashMap<String, FrequencyCounter> addressCounters = new ConcurrentHashMap<>();
                requestFilter = new RequestRateFilter( addressCounters );
                sessionCounter = new SessionCountListener( addressCounters );
                dem.register( Filter.class, requestFilter );
                dem.register( HttpSessionListener.class, sessionCounter );
            }
        }
        else
        {
            // Runs on every update while inactive, so the fields may already be null here.
            dem.unregister( Filter.class, requestFilter );
            dem.unregister( HttpSessionListener.class, sessionCounter );
            requestFilter = null;
            sessionCounter = null;
        }
        // A value of 0 is active and throttles after the first failure; only negative values
        // disable throttling.
        if( LoginThrottle.maxLoginFailures.get() >=0 )
        {
            if( loginThrottle == null )
            {
                // The constructor clears the static login counters, so re-enabling starts with no
                // recorded failures.
                loginThrottle = new LoginThrottle();
                dem.register( LoginListener.class, loginThrottle );
            }
        }
        else
        {
            dem.unregister( LoginListener.class, loginThrottle );
            loginThrottle = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager sm )
    {
        // update the registrations asynchronously
        ForkJoinPool.commonPool().execute( () -> updateRegistrations() );
        // Runs synchronously, while updateRegistrations is queued to the common pool and may
        // finish later.
        sm.register( ConfigStructureProvider.class, new DefenderStructureProvider() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager sm )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

}

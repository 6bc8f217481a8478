/*
 * Registers the request-rate filter, the session-counting listener and the login throttle listener
 * with the dynamic extension manager, according to two config values. registerExtension schedules
 * the first refresh on the common fork-join pool and registers the config panel. Setting either
 * config value calls refreshRegistrations again. The filter and the session listener are always
 * created together over one new counter map, so the filter sees the sessions the listener counts.
 * Because synchronized, refreshRegistrations never runs twice at once, so a config change cannot
 * overlap the startup refresh.
 */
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

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.servlet.Filter;
import javax.servlet.http.HttpSessionListener;

/**
 * A plugin to manage different features for restricting access to the server in reaction to unusual behavior.
 */
@PluginInfo( id="webserver.defender", version=WebServerDefenderPlugin.VERSION, group="system", icon="com/inet/webserverdefender/structure/defender_48.png")
public class WebServerDefenderPlugin implements ServerPlugin
{
    /**
     * The version of this plugin.
     */
    static final String VERSION = "22.10.584";

    /**
     * Kept so that unregister receives the same objects that were registered; null means not
     * currently registered.
     */
    private static RequestRateFilter filterInstance = null;
    private static SessionRateListener sessionListenerInstance = null;
    private static LoginThrottleListener loginListenerInstance = null;

    @Override
    public void registerHelp(HelpProviderContainer help) {
        help.add( new ConfigHelpProvider("configuration", 4571, Permission.CONFIGURATION) {}, new String[0] );
    }

    // this is called as callback from a ConfigValue's setValue() method
    static synchronized void refreshRegistrations() {
        if( RequestRateFilter.requestLimit == null || LoginThrottleListener.loginLimit == null ) {
            // the config values are not initialized yet
            return;
        }
        DynamicExtensionManager extensionManager = DynamicExtensionManager.getInstance();
        // The filter also runs the login throttle check, so it stays registered for either
        // feature. For example, a request limit of 0 with a login limit of 5 keeps it registered.
        // A request limit of 0 with a login limit of -1 removes both.
        if( RequestRateFilter.requestLimit.get().intValue() > 0 || LoginThrottleListener.loginLimit.get().intValue() >= 0 ) {
            // Skips re-registering when a config change arrives while already active. A fresh pair
            // starts with an empty counter map, so counts do not carry over after a disable.
            if( filterInstance == null || sessionListenerInstance == null ) {
                ConcurrentHashMap<String, FrequencyCounter> requestCounters = new ConcurrentHashMap<String, FrequencyCounter>();
                filterInstance = new RequestRateFilter( requestCounters );
                sessionListenerInstance = new SessionRateListener( requestCounters );
                extensionManager.register( Filter.class, filterInstance );
                extensionManager.register( HttpSessionListener.class, sessionListenerInstance );
            }
        } else {
            extensionManager.unregister( Filter.class, filterInstance );
            extensionManager.unregister( HttpSessionListener.class, sessionListenerInstance );
            // Clearing the fields lets a later enable register new instances.
            filterInstance = null;
            sessionListenerInstance = null;
        }
        // The login listener depends only on the login limit. It counts failed logins and clears
        // the counters on a successful login.
        if( LoginThrottleListener.loginLimit.get().intValue() >= 0 ) {
            if( loginListenerInstance == null ) {
                loginListenerInstance = new LoginThrottleListener();
                extensionManager.register( LoginListener.class, loginListenerInstance );
            }
        } else {
            extensionManager.unregister( LoginListener.class, loginListenerInstance );
            loginListenerInstance = null;
        }
    }

    @Override
    public void init( ServerPluginManager serverPluginManager ) {
        // nothing to do
    }

    /**
     * The dynamic extensions are registered on another thread, not during this call.
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager ) {
        // register the dynamic extensions asynchronously
        ForkJoinPool.commonPool().execute(WebServerDefenderPlugin::refreshRegistrations);

        // config panel
        serverPluginManager.register( ConfigStructureProvider.class, new com.inet.webserverdefender.structure.DefenderStructureProvider());
    }

    @Override
    public void reset() {
        // Nothing
    }

    @Override
    public void restart() {
        // do nothing
    }
}

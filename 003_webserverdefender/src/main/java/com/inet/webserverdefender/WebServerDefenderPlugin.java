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

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpSessionListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

/**
 * Server plugin of the web server defender. It registers the defender filter, the session listener
 * and the login listener depending on the configuration as well as the configuration structure.
 */
@PluginInfo(
        id = "webserver.defender",
        group = "system",
        version = "26.10.216",
        icon = "com/inet/webserverdefender/structure/defender_48.png")
public class WebServerDefenderPlugin implements ServerPlugin {

    /**
     * Registers the admin help.
     */
    @Override
    public void registerHelp(HelpProviderContainer container) {
        container.add(new ConfigHelpProvider("configuration", 4571, Permission.CONFIGURATION) {},
                new String[0]);
    }

    /**
     * Update the listeners depending on the configuration. If neither the filter nor the login listener
     * are required by the current values, the responsible listeners are removed.
     */
    static synchronized void updateRegistrations() {
        // Does nothing until both values exist, so calls made before then leave the registrations
        // unchanged.
        if (RequestRateFilter.requestLimit != null && LoginThrottle.maxLoginFailures != null) {
            DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
            // The filter pair is needed when the first value is above zero or the second is zero
            // or more. The login listener needs only the second condition, so whenever it is
            // registered, the filter pair is registered too.
            if (RequestRateFilter.requestLimit.get() > 0 || LoginThrottle.maxLoginFailures.get() >= 0) {
                // Both are created again if either one is missing. They must always share one map,
                // so neither is ever replaced on its own.
                if (filter == null || sessionListener == null) {
                    // shared between the filter and the session listener
                    ConcurrentHashMap<String, FrequencyCounter> addressCounters = new ConcurrentHashMap<>();
                    filter = new RequestRateFilter(addressCounters);
                    sessionListener = new SessionCountListener(addressCounters);
                    dem.register(Filter.class, filter);
                    dem.register(HttpSessionListener.class, sessionListener);
                }
            } else {
                // Unregisters with the current references before clearing them. This runs on every
                // call in this branch, even when nothing was registered.
                dem.unregister(Filter.class, filter);
                dem.unregister(HttpSessionListener.class, sessionListener);
                filter = null;
                sessionListener = null;
            }
            // A value of zero already counts as enabled here, unlike the first value, which must
            // be above zero.
            if (LoginThrottle.maxLoginFailures.get() >= 0) {
                if (loginListener == null) {
                    loginListener = new LoginThrottle();
                    dem.register(LoginListener.class, loginListener);
                }
            } else {
                dem.unregister(LoginListener.class, loginListener);
                loginListener = null;
            }
        }
    }

    /**
     * The main technical registration of the filter, the login listener and the configuration according to the saved values.
     */
    @Override
    public void registerExtension(ServerPluginManager serverPluginManager) {

        if (ServerPluginManager.IS_SERVLET_API) {
            // Runs on the common pool so that registering the plugin does not wait for this
            // update. It runs only when the servlet API is present, since the filter and listeners
            // are servlet types.
            ForkJoinPool.commonPool().execute(() -> updateRegistrations());
        }

        serverPluginManager.register(ConfigStructureProvider.class, new com.inet.webserverdefender.structure.DefenderStructureProvider());
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

    @Override
    public void init(ServerPluginManager serverPluginManager) {
    }

    /**
     * These fields are static because the static update method replaces them.
     */
    private static RequestRateFilter filter;

    private static SessionCountListener sessionListener;

    private static LoginThrottle loginListener;

}

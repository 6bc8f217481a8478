package com.inet.webserverdefender;

import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigValue;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.SecurityEventLog;
import com.inet.shared.utils.FrequencyCounter;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet {@link Filter} that protects the server against too many requests.
 */
class RequestRateFilter implements Filter
{
    /**
     * Allowed number of new sessions per IP address; values of 0 or less disable this check.
     * <p>
     * Exceeding this number in a defined timespan will block requests until the threshold is no longer exceeded.
     * </p>
     * <p>
     * The time period is set to 30 minutes.
     * </p>
     */
    static final ConfigValue<Integer> requestLimit = new ConfigValue<Integer>( com.inet.webserverdefender.structure.DefenderStructureProvider.MAX_SESSIONS_PER_ADDRESS )
    {
        @Override
        protected void setValue( @Nullable String value ) throws IllegalArgumentException {
            // The new value must be stored before refreshRegistrations reads it.
            super.setValue( value );
            WebServerDefenderPlugin.refreshRegistrations();
        }
    };

    private final ConcurrentHashMap<String, FrequencyCounter> requestCounters;

    /**
     * A temporary set of blocked IP addresses used for logging purposes only.
     */
    private MemoryStoreMap<String, String> blockedAddresses;

    /**
     * The map is shared with SessionRateListener, which fills it. This filter only reads it.
     */
    RequestRateFilter( @Nonnull ConcurrentHashMap<String, FrequencyCounter> requestCounters ) {
        this.requestCounters = requestCounters;
    }

    @Override
    public void init( FilterConfig filterConfig ) throws ServletException {
        // for now there is nothing to config
    }

    @Override
    public void doFilter( @Nonnull ServletRequest request, @Nonnull ServletResponse response, @Nonnull FilterChain chain ) throws IOException, ServletException {
        // Read on every request, so a changed limit applies without re-registering the filter.
        Integer limit = requestLimit.get();
        if( limit.intValue() > 0 ) {
            String ip = SessionStore.getRemoteAddr();
            if( ip == null ) {
                // some weird situation - but if it happens, just do nothing and pass the request on
                chain.doFilter( request, response );
                return;
            }
            // The count is of new sessions from this IP address in the last 30 minutes, not of
            // requests.
            FrequencyCounter frequencyCounter = requestCounters.get( ip );
            if( frequencyCounter != null && frequencyCounter.getCount() > limit.intValue() ) {
                // "too many requests", no matter of which type or what user
                if( blockedAddresses == null ) {
                    // Created lazily and unsynchronized. Concurrent first hits may each create a
                    // map and log more than once.
                    blockedAddresses = new MemoryStoreMap<>();
                    blockedAddresses.setTimeout( 300, false );
                }
                // Logs each blocked address once per 300-second timeout instead of once per
                // rejected request.
                if( !blockedAddresses.containsKey( ip ) ) {
                    blockedAddresses.put( ip, ip );
                    SecurityEventLog.TooManyRequests.log( ip );
                }
                ( (HttpServletResponse)response ).sendError( 429, "Too Many Requests" );
                // The chain is not called, so a blocked request never reaches the login check or
                // the servlet.
                return;
            }
        }

        // check for too many login attempts from a single source in a short period of time
        if( LoginThrottleListener.checkLoginThrottle( (HttpServletRequest)request, (HttpServletResponse)response ) ) {
            // The request is either delayed asynchronously or has already received an error, so
            // the chain must not run.
            return;
        }

        // otherwise just continue
        chain.doFilter( request, response );
    }

    @Override
    public void destroy() {
        // nothing to do
    }
}

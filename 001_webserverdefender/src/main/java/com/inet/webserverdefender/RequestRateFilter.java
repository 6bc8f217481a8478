package com.inet.webserverdefender;

import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigValue;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.SecurityEventLog;
import com.inet.shared.utils.FrequencyCounter;
import com.inet.webserverdefender.structure.DefenderStructureProvider;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A simple filter to limit the number of requests. If the number of sessions of a remote address is too high the
 * filter does drop subsequent requests.
 */
class RequestRateFilter implements Filter
{
    /**
     * The configuration value i.e. the acceptable limit of sessions per address in 30 minutes.
     */
    static final ConfigValue<Integer> requestLimit = new ConfigValue<Integer>( DefenderStructureProvider.MAX_SESSIONS_PER_ADDRESS )
    {
        /**
         * {@inheritDoc}
         */
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            // The new value must be stored before updateRegistrations reads it.
            super.setValue( strValue );
            WebServerDefenderPlugin.updateRegistrations();
        }
    };

    /**
     * Table of the current counters for each remote address.
     */
    private final ConcurrentHashMap<String, FrequencyCounter> addressCounters;

    /**
     * Blocked addresses that were already logged.
     */
    private MemoryStoreMap<String, String> blockedAddresses;

    /**
     * Create a filter.
     * 
     * @param addressCounters counter list that is shared with the session listener
     */
    RequestRateFilter( @Nonnull ConcurrentHashMap<String, FrequencyCounter> addressCounters )
    {
        this.addressCounters = addressCounters;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( FilterConfig filterConfig ) throws ServletException
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilter( @Nonnull ServletRequest request, @Nonnull ServletResponse response,
            @Nonnull FilterChain chain ) throws IOException, ServletException
    {
        Integer limit = requestLimit.get();
        // A limit of 0 or less disables the session check, but login throttling below still runs.
        if( limit > 0 )
        {
            String remoteAddr = SessionStore.getRemoteAddr();
            if( remoteAddr == null )
            {
                // Without a remote address there is nothing to count, so the request is passed on
                // unchecked.
                chain.doFilter( request, response );
                return;
            }
            FrequencyCounter frequencyCounter = addressCounters.get( remoteAddr );
            // The count is of sessions created in the last 30 minutes; with a limit of 5, requests
            // are rejected once a sixth session has been created.
            if( frequencyCounter != null && frequencyCounter.getCount() > limit )
            {
                if( blockedAddresses == null )
                {
                    // Created lazily and not synchronized; concurrent first requests may each
                    // create a map, which at most repeats a log entry.
                    blockedAddresses = new MemoryStoreMap<>( 300, false );
                }
                // Logs each blocked address once per entry lifetime in the map, not on every
                // rejected request.
                if( !blockedAddresses.containsKey( remoteAddr ) )
                {
                    blockedAddresses.put( remoteAddr, remoteAddr );
                    SecurityEventLog.TooManyRequests.log( remoteAddr );
                }
                ((HttpServletResponse)response).sendError( 429, "Too Many Requests" );
                return;
            }
        }
        // The login check runs after the session check, so a request blocked there never counts
        // toward login throttling.
        if( LoginThrottle.throttleLogin( (HttpServletRequest)request, (HttpServletResponse)response ) )
        {
            return;
        }
        chain.doFilter( request, response );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        // nothing to do
    }
}

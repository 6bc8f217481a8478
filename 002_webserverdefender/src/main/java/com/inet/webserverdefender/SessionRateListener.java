/*
 * Counts new HTTP sessions per client IP address in a map shared with the request-rate filter,
 * which answers 429 to an address once its count exceeds the configured limit. Each created
 * session adds one to that address's counter. Destroyed sessions do not lower it.
 */
package com.inet.webserverdefender;

import com.inet.http.servlet.SessionStore;
import com.inet.shared.utils.FrequencyCounter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

class SessionRateListener implements HttpSessionListener
{
    /**
     * Same map instance the filter reads, so the increments made here are what it compares against
     * its limit.
     */
    private ConcurrentHashMap<String, FrequencyCounter> counters;

    /**
     * @param counters the counters of new sessions per IP address
     */
    public SessionRateListener( @Nonnull ConcurrentHashMap<String, FrequencyCounter> counters ) {
        this.counters = counters;
    }

    @Override
    public void sessionCreated( HttpSessionEvent se ) {
        String ip = SessionStore.getRemoteAddr();
        if( ip == null ) {
            // some weird situation - but if it happens, just do nothing
            return;
        }
        FrequencyCounter frequencyCounter = counters.get( ip );
        // The first session from an address creates its counter with a 30-minute period.
        if( frequencyCounter == null ) {
            frequencyCounter = new FrequencyCounter( 30, TimeUnit.MINUTES );
            counters.put( ip, frequencyCounter );
        }
        frequencyCounter.increment();
    }

    @Override
    public void sessionDestroyed( HttpSessionEvent se ) {
        // nothing to do
    }
}

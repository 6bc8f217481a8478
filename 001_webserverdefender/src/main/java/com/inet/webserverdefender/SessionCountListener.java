package com.inet.webserverdefender;

import com.inet.http.servlet.SessionStore;
import com.inet.shared.utils.FrequencyCounter;

import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Listener on sessions that counts the created sessions per remote address.
 */
class SessionCountListener implements HttpSessionListener
{
    /**
     * Table of the current counters for each remote address.
     */
    private ConcurrentHashMap<String, FrequencyCounter> addressCounters;

    /**
     * Create a new listener
     * 
     * @param addressCounters counter list that is shared with the filter
     */
    public SessionCountListener( @Nonnull ConcurrentHashMap<String, FrequencyCounter> addressCounters )
    {
        this.addressCounters = addressCounters;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionCreated( HttpSessionEvent se )
    {
        // The address comes from the current request context; sessions created without one are not
        // counted.
        String remoteAddr = SessionStore.getRemoteAddr();
        if( remoteAddr == null )
        {
            return;
        }
        FrequencyCounter frequencyCounter = addressCounters.get( remoteAddr );
        if( frequencyCounter == null )
        {
            frequencyCounter = new FrequencyCounter( 30, TimeUnit.MINUTES );
            // get then put is not atomic; concurrent first sessions from one address may lose a
            // count.
            addressCounters.put( remoteAddr, frequencyCounter );
        }
        // Counts are never removed when sessions end; entries stay in the map while only their
        // counts age out.
        frequencyCounter.increment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionDestroyed( HttpSessionEvent se )
    {
        // destroyed sessions are not subtracted, the counter covers 30 minutes
    }
}

// Stand-in for the host web server's API: the log of security events.
package com.inet.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The kinds of security event.
 */
public enum SecurityEventLog
{
    /** An address sent more requests than allowed. */
    TooManyRequests;

    private static final Logger LOGGER = LoggerFactory.getLogger( SecurityEventLog.class );

    /**
     * Writes an event of this kind.
     *
     * @param address the remote address that caused it
     */
    public void log( String address )
    {
        LOGGER.warn( "Security event {} from {}", name(), address );
    }
}

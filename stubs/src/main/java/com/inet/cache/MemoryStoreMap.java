// Stand-in for the host web server's API: a map held in memory whose entries expire.
package com.inet.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map whose entries expire a timeout after they were put, or after they were last read.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class MemoryStoreMap<K, V>
{
    private final ConcurrentHashMap<K, Map.Entry<V, Long>> entries = new ConcurrentHashMap<>();

    private volatile long timeoutMillis;

    private volatile boolean renewOnRead;

    /**
     * Creates a map; call setTimeout before use.
     */
    public MemoryStoreMap()
    {
    }

    /**
     * @param timeoutSeconds how long an entry lives
     * @param renewOnRead whether reading an entry starts its timeout again
     */
    public MemoryStoreMap( int timeoutSeconds, boolean renewOnRead )
    {
        setTimeout( timeoutSeconds, renewOnRead );
    }

    /**
     * @param timeoutSeconds how long an entry lives
     * @param renewOnRead whether reading an entry starts its timeout again
     */
    public void setTimeout( int timeoutSeconds, boolean renewOnRead )
    {
        this.timeoutMillis = timeoutSeconds * 1000L;
        this.renewOnRead = renewOnRead;
    }

    /**
     * @param key the key
     * @param value the value
     */
    public void put( K key, V value )
    {
        entries.put( key, Map.entry( value, System.currentTimeMillis() + timeoutMillis ) );
    }

    /**
     * @param key the key
     * @return whether an entry of the key lives
     */
    public boolean containsKey( K key )
    {
        Map.Entry<V, Long> entry = entries.get( key );
        if( entry == null || entry.getValue() <= System.currentTimeMillis() )
        {
            entries.remove( key );
            return false;
        }
        if( renewOnRead )
        {
            put( key, entry.getKey() );
        }
        return true;
    }
}

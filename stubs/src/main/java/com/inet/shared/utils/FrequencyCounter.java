// Stand-in for the host web server's API: counts events within a sliding time window.
package com.inet.shared.utils;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

/**
 * Counts the events of the last duration.
 */
public class FrequencyCounter
{
    private final long windowMillis;

    private final ArrayDeque<Long> times = new ArrayDeque<>();

    private long lastTime;

    /**
     * @param duration the length of the window
     * @param unit the unit of the duration
     */
    public FrequencyCounter( long duration, TimeUnit unit )
    {
        windowMillis = unit.toMillis( duration );
    }

    /**
     * Counts an event now.
     */
    public synchronized void increment()
    {
        lastTime = System.currentTimeMillis();
        times.addLast( lastTime );
    }

    /**
     * @return the events within the window
     */
    public synchronized int getCount()
    {
        long oldest = System.currentTimeMillis() - windowMillis;
        while( !times.isEmpty() && times.peekFirst() <= oldest )
        {
            times.removeFirst();
        }
        return times.size();
    }

    /**
     * @return the millis of the last event, 0 if none
     */
    public synchronized long getLastTime()
    {
        return lastTime;
    }
}

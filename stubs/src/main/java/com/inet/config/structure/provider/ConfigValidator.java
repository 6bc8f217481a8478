// Stand-in for the host web server's API: checks of the values on the settings page.
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;

import java.util.List;

/**
 * Adds a message for each value that a check refuses.
 */
public class ConfigValidator
{
    private final List<ConfigValidationMsg> messages;

    private final ConfigStructureSettings settings;

    /**
     * @param messages where the messages go
     * @param settings the values to check
     */
    public ConfigValidator( List<ConfigValidationMsg> messages, ConfigStructureSettings settings )
    {
        this.messages = messages;
        this.settings = settings;
    }

    /**
     * Refuses a value that is no whole number from min to max.
     *
     * @param key the setting
     * @param min the least value
     * @param max the greatest value
     */
    public void validateNumberRange( ConfigKey key, long min, long max )
    {
        String value = settings.getValue( key );
        try
        {
            long number = Long.parseLong( value.trim() );
            if( number >= min && number <= max )
            {
                return;
            }
        }
        catch( NumberFormatException e )
        {
            // refused below
        }
        messages.add( new ConfigValidationMsg( key.getKey(), "'" + value + "' is no whole number from " + min + " to " + max ) );
    }
}

// Stand-in for the host web server's API: the values that the settings page shows or validates.
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;

import java.util.Locale;
import java.util.Map;

/**
 * The settings being shown or validated: the changed values over the current settings, and the user's locale.
 */
public class ConfigStructureSettings
{
    private final Map<String, String> changes;

    private final Locale locale;

    /**
     * @param changes the values being validated by key, empty to show the current settings
     * @param locale the locale of the labels
     */
    public ConfigStructureSettings( Map<String, String> changes, Locale locale )
    {
        this.changes = changes;
        this.locale = locale;
    }

    /**
     * @param key the key of a setting
     * @return the changed value, else the current setting
     */
    public String getValue( ConfigKey key )
    {
        return changes.getOrDefault( key.getKey(), key.getCurrentValue() );
    }

    /**
     * @return the locale of the labels
     */
    public Locale getLocale()
    {
        return locale;
    }
}

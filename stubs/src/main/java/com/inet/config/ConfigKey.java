// Stand-in for the host web server's API: the name, default and type of a setting.
package com.inet.config;

/**
 * The key of a setting. The host keeps its settings as system properties named as the keys.
 */
public class ConfigKey
{
    private final String key;

    private final String defaultValue;

    private final Class<?> type;

    /**
     * @param key the name of the setting
     * @param defaultValue the value while nothing is set
     * @param type the type to which the value is parsed
     */
    public ConfigKey( String key, String defaultValue, Class<?> type )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * @return the name of the setting
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the type to which the value is parsed
     */
    public Class<?> getType()
    {
        return type;
    }

    /**
     * @return the current setting: the system property named as the key, else the default
     */
    public String getCurrentValue()
    {
        return System.getProperty( key, defaultValue );
    }
}

// Stand-in for the host web server's API: a live view of one setting, told of every change.
package com.inet.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The current value of a setting, parsed to the type of its key.
 *
 * @param <T> the type of the value
 */
public class ConfigValue<T>
{
    private static final List<ConfigValue<?>> VALUES = new CopyOnWriteArrayList<>();

    private final ConfigKey key;

    private volatile T value;

    /**
     * Reads the current setting with setValue and follows its changes.
     *
     * @param key the key of the setting
     */
    public ConfigValue( ConfigKey key )
    {
        this.key = key;
        setValue( key.getCurrentValue() );
        VALUES.add( this );
    }

    /**
     * @return the value
     */
    public T get()
    {
        return value;
    }

    /**
     * Takes a new value of the setting.
     *
     * @param strValue the setting as text
     * @throws IllegalArgumentException if the text does not parse to the key's type
     */
    @SuppressWarnings( "unchecked" )
    protected void setValue( String strValue ) throws IllegalArgumentException
    {
        value = (T)( key.getType() == Integer.class ? Integer.valueOf( strValue ) : strValue );
    }

    /**
     * Changes a setting of the host and tells each ConfigValue of that key.
     *
     * @param key the name of the setting
     * @param strValue the new setting as text
     */
    public static void change( String key, String strValue )
    {
        System.setProperty( key, strValue );
        for( ConfigValue<?> configValue : VALUES )
        {
            if( configValue.key.getKey().equals( key ) )
            {
                configValue.setValue( strValue );
            }
        }
    }
}

// Stand-in for the host web server's API: the base of a settings page provider, with its helpers.
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigProperty;

import java.util.ResourceBundle;
import java.util.Set;

/**
 * A provider whose labels come from the resource bundle LanguageResources beside its class.
 */
public abstract class AbstractStructureProvider implements ConfigStructureProvider
{
    /**
     * @param settings the settings shown, for their locale
     * @param key the key of the label
     * @return the translated label
     */
    protected String translate( ConfigStructureSettings settings, String key )
    {
        return ResourceBundle.getBundle( getClass().getPackageName() + ".LanguageResources", settings.getLocale(), getClass().getClassLoader() ).getString( key );
    }

    /**
     * Adds a property for a setting with its current value.
     *
     * @param properties where the property goes
     * @param key the setting
     * @param editorType the kind of editor
     * @param settings the values shown
     */
    protected void addTo( Set<ConfigProperty> properties, ConfigKey key, String editorType, ConfigStructureSettings settings )
    {
        properties.add( new ConfigProperty( key.getKey(), editorType, translate( settings, key.getKey() ), settings.getValue( key ) ) );
    }
}

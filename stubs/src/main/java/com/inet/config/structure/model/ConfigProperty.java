// Stand-in for the host web server's API: one setting as the settings page shows it.
package com.inet.config.structure.model;

/**
 * A setting with its editor and value.
 *
 * @param key the name of the setting
 * @param editorType the kind of editor that edits it
 * @param label the translated label
 * @param value the value shown
 */
public record ConfigProperty( String key, String editorType, String label, String value )
{
}

// Stand-in for the host web server's API: a message that refuses a value on the settings page.
package com.inet.config.structure.model;

/**
 * Why a value is refused.
 *
 * @param key the name of the setting
 * @param message the reason
 */
public record ConfigValidationMsg( String key, String message )
{
}

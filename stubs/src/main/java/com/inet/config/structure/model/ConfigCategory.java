// Stand-in for the host web server's API: a category of the settings page.
package com.inet.config.structure.model;

/**
 * A category of settings.
 *
 * @param sortOrder the place among the categories
 * @param key the key of the category
 * @param displayName the translated label
 * @param helpKey the key of the category's help page
 */
public record ConfigCategory( int sortOrder, String key, String displayName, String helpKey )
{
}

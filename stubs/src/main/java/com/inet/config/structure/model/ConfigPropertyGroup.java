// Stand-in for the host web server's API: a group of settings within a category.
package com.inet.config.structure.model;

/**
 * A group of settings.
 *
 * @param sortOrder the place among the groups
 * @param key the key of the group
 */
public record ConfigPropertyGroup( int sortOrder, String key )
{
}

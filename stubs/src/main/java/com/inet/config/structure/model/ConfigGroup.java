// Stand-in for the host web server's API: a group of categories; no provider here adds one.
package com.inet.config.structure.model;

/**
 * A group of categories of the settings page.
 */
public class ConfigGroup
{
}

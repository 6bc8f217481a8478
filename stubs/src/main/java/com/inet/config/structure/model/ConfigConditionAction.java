// Stand-in for the host web server's API: an action that validation asks of the settings page; no provider here adds one.
package com.inet.config.structure.model;

/**
 * An action of the settings page that depends on a condition.
 */
public class ConfigConditionAction
{
}

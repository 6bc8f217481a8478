// Stand-in for the host web server's API: the permissions a user can hold.
package com.inet.permissions;

/**
 * A permission that guards a part of the server.
 */
public enum Permission
{
    /** May change the server's configuration. */
    CONFIGURATION
}

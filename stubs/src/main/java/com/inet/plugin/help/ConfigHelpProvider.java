// Stand-in for the host web server's API: a help page of the configuration.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

import java.util.Arrays;

/**
 * Provides a help page that users with the given permissions may read.
 */
public abstract class ConfigHelpProvider
{
    private final String key;

    private final int helpID;

    private final Permission[] permissions;

    /**
     * @param key the key of the help page
     * @param helpID the ID of the help page
     * @param permissions the permissions needed to read it
     */
    public ConfigHelpProvider( String key, int helpID, Permission... permissions )
    {
        this.key = key;
        this.helpID = helpID;
        this.permissions = permissions;
    }

    @Override
    public String toString()
    {
        return key + " #" + helpID + " " + Arrays.toString( permissions );
    }
}

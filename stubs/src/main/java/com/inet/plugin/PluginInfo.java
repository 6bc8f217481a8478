// Stand-in for the host web server's API: the description of a plug-in that the host reads when it loads one.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a server plug-in.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo
{
    /**
     * @return the unique ID of the plug-in
     */
    String id();

    /**
     * @return the version of the plug-in
     */
    String version();

    /**
     * @return the group in which the plug-in is listed
     */
    String group();

    /**
     * @return the resource path of the plug-in's icon
     */
    String icon();
}

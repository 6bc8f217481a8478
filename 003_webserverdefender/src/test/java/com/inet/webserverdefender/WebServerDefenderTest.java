package com.inet.webserverdefender;

import com.inet.standin.PluginJobs;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpSessionListener;

/**
 * Start and live settings of 003's own plug-in class in the stand-in host.
 */
class WebServerDefenderTest extends PluginJobs
{
    WebServerDefenderTest()
    {
        super( Filter.class, HttpSessionListener.class );
    }
}

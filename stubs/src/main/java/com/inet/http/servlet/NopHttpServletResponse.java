// Stand-in for the host web server's API: the response the host hands on where no client waits for an answer; this host makes none.
package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletResponse;

/**
 * A response that discards what is written to it.
 */
public abstract class NopHttpServletResponse implements HttpServletResponse
{
}

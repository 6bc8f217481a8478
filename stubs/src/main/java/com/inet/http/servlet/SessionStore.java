// Stand-in for the host web server's API: the request that the current thread serves.
package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Gives code without a request at hand the address and session of the request being served on this thread.
 */
public class SessionStore
{
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /**
     * Sets or, with null, clears the request of this thread; the host calls it around each request.
     *
     * @param request the request being served
     */
    public static void setRequest( HttpServletRequest request )
    {
        REQUEST.set( request );
    }

    /**
     * @return the remote address of the current request, or null
     */
    public static String getRemoteAddr()
    {
        HttpServletRequest request = REQUEST.get();
        return request == null ? null : request.getRemoteAddr();
    }

    /**
     * @param create whether to create a session if there is none
     * @return the session of the current request, or null
     */
    public static HttpSession getHttpSession( boolean create )
    {
        HttpServletRequest request = REQUEST.get();
        return request == null ? null : request.getSession( create );
    }
}

// Stand-in for the host web server's API: the sign-ins pending in the sessions.
package com.inet.authentication.base;

import com.inet.authentication.LoginProcessor;

import jakarta.servlet.http.HttpSession;

/**
 * Finds the sign-in pending in a session.
 */
public class LoginManager
{
    /**
     * The session attribute that holds the pending sign-in.
     */
    public static final String PENDING_LOGIN = LoginManager.class.getName();

    /**
     * @param session the session
     * @return the sign-in pending in it, or null
     */
    public static LoginProcessor getLoginProcessor( HttpSession session )
    {
        return (LoginProcessor)session.getAttribute( PENDING_LOGIN );
    }
}

// Stand-in for the host web server's API: what the sign-in tells the plug-ins.
package com.inet.authentication;

import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Hears of each sign-in that succeeds or fails.
 */
public interface LoginListener
{
    /**
     * @param user the account signed in
     * @param login the sign-in that succeeded
     */
    void userLoggedIn( UserAccount user, LoginProcessor login );

    /**
     * @param loginID the name that was tried, or null
     * @param request the request of the sign-in
     * @param response the response of the sign-in, not yet answered
     */
    void userLoginFailed( String loginID, HttpServletRequest request, HttpServletResponse response );
}

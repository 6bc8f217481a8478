// Stand-in for the host web server's API: one sign-in of one login name.
package com.inet.authentication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sign-in in progress.
 */
public class LoginProcessor
{
    /**
     * The log of the sign-in.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger( LoginProcessor.class );

    private final String loginID;

    /**
     * @param loginID the login name being signed in
     */
    public LoginProcessor( String loginID )
    {
        this.loginID = loginID;
    }

    /**
     * @return the login name being signed in
     */
    public String getLoginID()
    {
        return loginID;
    }
}

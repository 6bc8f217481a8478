// Stand-in for the host web server's API: the users and who is signed in.
package com.inet.usersandgroups.api.user;

import com.inet.http.servlet.SessionStore;

import jakarta.servlet.http.HttpSession;

/**
 * Tells who is signed in on the current request's session.
 */
public class UserManager
{
    /**
     * The session attribute that holds the signed-in UserAccount.
     */
    public static final String CURRENT_USER = UserManager.class.getName();

    private static final UserManager INSTANCE = new UserManager();

    /**
     * @return the user manager of the server
     */
    public static UserManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the ID of the user signed in on the current request's session, or null
     */
    public String getCurrentUserAccountID()
    {
        HttpSession session = SessionStore.getHttpSession( false );
        UserAccount user = session == null ? null : (UserAccount)session.getAttribute( CURRENT_USER );
        return user == null ? null : user.id();
    }
}

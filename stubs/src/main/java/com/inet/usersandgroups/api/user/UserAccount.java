// Stand-in for the host web server's API: a user's account.
package com.inet.usersandgroups.api.user;

/**
 * The account of a user; its ID is the login name.
 *
 * @param id the ID of the account
 */
public record UserAccount( String id )
{
}

package com.inet.webserverdefender;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.base.NtlmMessage;
import com.inet.config.ConfigValue;
import com.inet.http.servlet.SessionStore;
import com.inet.shared.utils.FrequencyCounter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserverdefender.structure.DefenderStructureProvider;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A listener for login attempts is used to reduce password guessing.
 */
public class LoginThrottle implements LoginListener
{
    /**
     * Session attribute key to collect the number of login attempts.
     */
    private static final String DEFENDER_LOGIN_LISTENER_ATTRIBUTE = "com.inet.webserverdefender.DefenderLoginListener";

    /**
     * The configuration value i.e. the acceptable number of failed logins in 30 minutes.
     */
    static final ConfigValue<Integer> maxLoginFailures =
        new ConfigValue<Integer>( DefenderStructureProvider.ACCEPTED_LOGIN_FAIL_COUNT )
    {
        /**
         * {@inheritDoc}
         */
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            // The new value must be stored before updateRegistrations reads it.
            super.setValue( strValue );
            WebServerDefenderPlugin.updateRegistrations();
        }
    };

    /**
     * Table of the current counters for each login ID and remote address.
     */
    private static final ConcurrentHashMap<String, FrequencyCounter> loginCounters = new ConcurrentHashMap<>();

    /**
     * Create a login listener
     */
    LoginThrottle()
    {
        // The counters are static, so a new instance resets counts left by an earlier
        // registration.
        loginCounters.clear();
    }

    /**
     * Check if the login throttle should throttle the login.
     *
     * @param request The current request
     * @param response The response to send the error
     * @return false if the login should proceed, true if an error was returned
     * @throws IOException if the error write fails.
     */
    static boolean throttleLogin( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response )
        throws IOException
    {
        int maxFailures = maxLoginFailures.get();
        if( maxFailures < 0 )
        {
            // not active
            return false;
        }
        // Nothing in this class sets this request attribute; the session attribute with the same
        // key holds the counter.
        if( request.getAttribute( DEFENDER_LOGIN_LISTENER_ATTRIBUTE ) != null )
        {
            // already handled in this request
            return false;
        }

        LoginProcessor processor = null;
        boolean checkLoginName = true;
        HttpSession session = request.getSession( false );
        String authorization = request.getHeader( "Authorization" );

        String path = request.getRequestURI();
        // Login form posts are always checked; other requests only when they carry credentials or
        // continue a login in progress.
        if( !path.endsWith( "/login/" ) || !"login_execute".equals( request.getParameter( "method" ) ) )
        {
            // not a login form submit
            if( session != null && UserManager.getInstance().getCurrentUserAccountID() == null )
            {
                processor = LoginManager.getLoginProcessor( session );
                if( (processor == null || processor.getLoginID() == null) && authorization == null )
                {
                    // no login in progress and no authorization header
                    return false;
                }
                // Two-factor steps are checked against existing counts but, with checkLoginName
                // false, add no new attempts.
                if( path.endsWith( "/login/twofactor/" ) )
                {
                    // the second factor does not count as a new login attempt
                    checkLoginName = false;
                }
                else if( authorization == null )
                {
                    // no authorization header
                    return false;
                }
            }
            else if( authorization == null )
            {
                // no credentials in this request
                return false;
            }
        }

        // The strongest of the session, login ID and remote address counters wins, so changing
        // session or address alone does not reset the delay.
        int attemptCount = 0;
        long lastAttempt = 0;
        if( session != null )
        {
            FrequencyCounter counter = (FrequencyCounter)session.getAttribute( DEFENDER_LOGIN_LISTENER_ATTRIBUTE );
            if( counter != null )
            {
                attemptCount = counter.getCount();
                lastAttempt = counter.getLastTime();
            }
        }

        // try to get the login name
        String loginID = null;
        if( authorization != null )
        {
            loginID = extractLoginId( authorization );
        }
        else if( processor != null )
        {
            loginID = processor.getLoginID();
        }
        if( loginID != null )
        {
            FrequencyCounter counter = loginCounters.get( loginID );
            if( counter != null )
            {
                attemptCount = Math.max( attemptCount, counter.getCount() );
                lastAttempt = Math.max( lastAttempt, counter.getLastTime() );
            }
        }

        // try to get the remote
        String remoteAddr = SessionStore.getRemoteAddr();
        if( remoteAddr != null )
        {
            FrequencyCounter counter = loginCounters.get( remoteAddr );
            if( counter != null )
            {
                attemptCount = Math.max( attemptCount, counter.getCount() );
                lastAttempt = Math.max( lastAttempt, counter.getLastTime() );
            }
        }

        // Up to maxFailures failures pass freely; with 3 allowed, the fourth failure starts the
        // delay.
        if( attemptCount <= maxFailures )
        {
            // okay
            return false;
        }
        if( checkLoginName )
        {
            // Each throttled request also counts as an attempt, so repeated retries during the
            // delay lengthen it.
            attemptCount = Math.max( Math.max( attemptCount, countLoginAttempts( loginID ) ), countRemoteAttempts() );
        }

        // Delay is (count - max)^2 seconds since the last failure; with max 3 and count 6, it is 9
        // seconds minus the time already passed.
        long timeoutInMillisecond = (quadraticDelay( attemptCount, maxFailures ) * 1000L)
            - (System.currentTimeMillis() - lastAttempt);
        if( timeoutInMillisecond <= 0 )
        {
            // okay
            return false;
        }
        if( timeoutInMillisecond > (10 * 60 * 1000L) )
        {
            // longer than 10 minutes: no Retry-After header
            response.sendError( 429, "Too many login attempts" );
            return true;
        }
        // Rounds up so a client waiting Retry-After seconds is past the delay; 1500 ms gives 2.
        response.setIntHeader( "Retry-After", (int)Math.ceil( timeoutInMillisecond / 1000.0 ) );
        response.sendError( 429, "Too many login attempts" );
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userLoggedIn( @Nonnull UserAccount user, @Nonnull LoginProcessor login )
    {
        HttpSession session = SessionStore.getHttpSession( false );
        if( session != null )
        {
            // A successful login clears the session, login ID and address counters, so earlier
            // failures no longer delay.
            session.removeAttribute( DEFENDER_LOGIN_LISTENER_ATTRIBUTE );
        }
        loginCounters.remove( login.getLoginID() );
        String remoteAddr = SessionStore.getRemoteAddr();
        if( remoteAddr != null )
        {
            loginCounters.remove( remoteAddr );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userLoginFailed( @Nullable String loginID, @Nonnull HttpServletRequest req,
            @Nonnull HttpServletResponse resp )
    {
        // All three counters are raised so throttling holds whether the next try keeps the
        // session, the name or the address.
        countSessionRequest( req );
        countLoginAttempts( loginID );
        countRemoteAttempts();
    }

    /**
     * Count the failed attempts in the session of the request.
     *
     * @param req The request
     * @return The counter, or 0 if there is no session
     */
    @SuppressFBWarnings( value = "TRUST_BOUNDARY_VIOLATION", justification = "data are save" )
    private static int countSessionRequest( @Nonnull HttpServletRequest req )
    {
        HttpSession session = req.getSession( false );
        if( session != null )
        {
            FrequencyCounter counter = (FrequencyCounter)session.getAttribute( DEFENDER_LOGIN_LISTENER_ATTRIBUTE );
            if( counter == null )
            {
                counter = newAttemptCounter();
                session.setAttribute( DEFENDER_LOGIN_LISTENER_ATTRIBUTE, counter );
            }
            counter.increment();
            return counter.getCount();
        }
        return 0;
    }

    /**
     * Extract the login ID.
     *
     * @param authorizationHeader The HTTP header
     * @return The login ID, or maybe the header value in case of an unknown error
     */
    private static @Nullable String extractLoginId( @Nonnull String authorizationHeader )
    {
        String header = authorizationHeader;
        try
        {
            if( header.startsWith( "Basic " ) )
            {
                // "Basic " is 6 characters; the rest is Base64 of "user:password".
                header = header.substring( 6 ).trim();
                byte[] headerValue = Base64.getDecoder().decode( header );
                String auth = new String( headerValue, StandardCharsets.UTF_8 );
                int p = auth.indexOf( ':' );
                // A name before the first colon is required; an empty name or no colon gives null,
                // which skips the per-name counter.
                return p > 0 ? auth.substring( 0, p ) : null;
            }
            NtlmMessage message = NtlmMessage.parseAuthorizationHttpHeader( header );
            if( message == null )
            {
                return null;
            }
            return message.getUser();
        }
        catch( Throwable e )
        {
            // bad usage
            LoginProcessor.LOGGER.warn( "Bad authorization header" );
        }
        // On a parse error the raw header serves as the key, so repeated bad headers still share
        // one counter.
        return header;
    }

    /**
     * Count the attempts for this login.
     *
     * @param loginID The loginId
     * @return The counter
     */
    private static int countLoginAttempts( @Nullable String loginID )
    {
        if( loginID == null )
        {
            return 0;
        }
        return incrementCounter( loginID );
    }

    /**
     * Count the attempts for the remote address of the current request.
     *
     * @return The counter
     */
    private static int countRemoteAttempts()
    {
        String addr = SessionStore.getRemoteAddr();
        if( addr != null )
        {
            return incrementCounter( addr );
        }
        return 0;
    }

    private static int incrementCounter( @Nonnull String key )
    {
        FrequencyCounter counter = loginCounters.get( key );
        if( counter == null )
        {
            counter = newAttemptCounter();
            // get then put is not atomic; concurrent first failures for one key may replace a
            // counter and lose a count.
            loginCounters.put( key, counter );
        }
        counter.increment();
        return counter.getCount();
    }

    private static @Nonnull FrequencyCounter newAttemptCounter()
    {
        // Counts decay after 30 minutes, which bounds how long a delay can grow from old failures.
        return new FrequencyCounter( 30, TimeUnit.MINUTES );
    }

    /**
     * Get the delay in seconds, growing quadratically with the failures over the limit.
     *
     * @param count The number of failures
     * @param maxFailures The allowed failures
     * @return (count - maxFailures)^2
     */
    private static int quadraticDelay( int count, int maxFailures )
    {
        int delay = count - maxFailures;
        return delay * delay;
    }
}

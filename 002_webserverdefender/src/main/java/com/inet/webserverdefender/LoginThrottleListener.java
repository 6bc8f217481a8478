package com.inet.webserverdefender;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.base.NtlmMessage;
import com.inet.config.ConfigValue;
import com.inet.http.servlet.NopHttpServletResponse;
import com.inet.http.servlet.SessionStore;
import com.inet.shared.utils.FrequencyCounter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * In case of any failed logins we increment counters and delay the return to throttle the attempts.
 */
public class LoginThrottleListener implements LoginListener
{
    /**
     * Number of allowed login attempts; negative values disable the throttling.
     * <p>
     * This setting only counts failed logins per session, per IP and per user name.
     * </p>
     * <p>
     * Exceeding this number in a defined timespan will delay further attempts, hopefully slowing down attackers.
     * </p>
     * <p>
     * The time period is set to 30 minutes.
     * </p>
     */
    static final ConfigValue<Integer> loginLimit = new ConfigValue<Integer>( com.inet.webserverdefender.structure.DefenderStructureProvider.ACCEPTED_LOGIN_FAIL_COUNT )
    {
        @Override
        protected void setValue( @Nullable String value ) throws IllegalArgumentException {
            // The new value must be stored before refreshRegistrations reads it.
            super.setValue( value );
            WebServerDefenderPlugin.refreshRegistrations();
        }
    };

    /**
     * Keyed by both login ID and remote address in one map, so a user name equal to an IP string
     * shares that counter.
     */
    private static final ConcurrentHashMap<String, FrequencyCounter> loginCounters = new ConcurrentHashMap<>();

    /**
     * @param request the HTTP request
     * @param response the HTTP response
     * @return {@code true} if the request was asynchronously aborted, {@code false} otherwise
     * @throws IOException if sending the error fails
     */
    static boolean checkLoginThrottle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws IOException {
        // Auto-unboxing: this throws if the value is null.
        int limit = loginLimit.get();
        if( limit < 0 ) {
            return false;
        }
        // The marker is set just before startAsync. Without this check the dispatched request
        // would be delayed again endlessly.
        if( request.getAttribute( "com.inet.webserverdefender.DefenderLoginListener" ) != null ) {
            // this request was already delayed once and is now dispatched again - let it through
            return false;
        }
        LoginProcessor loginProcessor = null;
        boolean isAuthAttempt = true;

        // check the current session first
        int count = 0;
        long last = 0;
        HttpSession session = request.getSession( false );

        // check for explicit login data
        String auth = request.getHeader( "Authorization" );
        if( auth != null ) {
            // this is an HTTP Basic, Digest or NTLM auth attempt
        }
        else if( request.getRequestURI().endsWith( "/login/" ) && "login_execute".equals( request.getParameter( "method" ) ) ) {
            // this is a form authentication attempt
        }
        else if( session != null && UserManager.getInstance().getCurrentUserAccountID() == null ) {
            // a pending login of the session's login processor
            loginProcessor = LoginManager.getLoginProcessor( session );
            // No login is pending, so there is nothing to throttle.
            if( loginProcessor == null || loginProcessor.getLoginID() == null ) {
                return false;
            }
            // A pending processor login is not an explicit attempt, so it is delayed but not
            // counted again.
            isAuthAttempt = false;
        }
        else {
            // this is an already active session
            return false;
        }
        if( session != null ) {
            FrequencyCounter sessionCounter = (FrequencyCounter)session.getAttribute( "com.inet.webserverdefender.DefenderLoginListener" );
            if( sessionCounter != null ){
                count = sessionCounter.getCount();
                last = sessionCounter.getLastTime();
            }
        }

        // always check if the specific user has been trying to login before
        String loginId = null;
        if( auth != null ) {
            loginId = extractLoginId( auth );
        }
        else if( loginProcessor != null ) {
            loginId = loginProcessor.getLoginID();
        }
        if( loginId != null ) {
            FrequencyCounter loginCounter = loginCounters.get( loginId );
            if( loginCounter != null ) {
                // Takes the maximum over session, login ID and address, so the strictest counter
                // decides the delay.
                count = Math.max( count, loginCounter.getCount() );
                last = Math.max( last, loginCounter.getLastTime() );
            }
        }

        // and if anyone is currently trying to login from our IP address
        String remoteAddr = SessionStore.getRemoteAddr();
        if( remoteAddr != null ) {
            FrequencyCounter addrCounter = loginCounters.get( remoteAddr );
            if( addrCounter != null ) {
                count = Math.max( count, addrCounter.getCount() );
                last = Math.max( last, addrCounter.getLastTime() );
            }
        }

        // 'count' is now the number of recent attempts (over all users and all clients from our IP address)
        if( count <= limit ) {
            // not yet over the limit
            return false;
        }
        // Example: limit 5 and count 9 give k=4, rounded to 2, so the delay is 4 seconds. Count 10
        // gives k=5, rounded to 3, so the delay is 9 seconds.
        long timeout = 1000L * backoffSquared( count, limit );
        // Measured from the most recent attempt across all matching counters.
        long delay = timeout - ( System.currentTimeMillis() - last );
        if( delay <= 0 ) {
            // ok, it has been long enough
            return false;
        }

        // in case of very long delays, create an error instead of holding the connection
        if( delay > 10*60*1000 ) {
            // Anything over 10 minutes is rejected at once instead of holding the connection open.
            response.sendError( 429, "Too many login attempts" );
            return true;
        }

        if( isAuthAttempt ) {
            // and count this before the delay
            countLoginIdAttempts( loginId );
            // Counting before the delay makes repeated attempts during the wait raise the backoff.
            countRemoteAddressAttempts();
        }

        final AsyncContext asyncContext = request.startAsync();
        // Set after startAsync. The attribute survives the dispatch, which lets the retried
        // request through.
        request.setAttribute( "com.inet.webserverdefender.DefenderLoginListener", Boolean.TRUE );
        // When the timeout expires, onTimeout redispatches the original request.
        asyncContext.setTimeout( delay );
        asyncContext.addListener( new AsyncListener()
        {
            @Override
            public void onTimeout( AsyncEvent event ) throws IOException {
                // this will essentially retry the request after the delay
                event.getAsyncContext().dispatch();
            }

            @Override
            public void onStartAsync( AsyncEvent event ) throws IOException {
                // nothing to do
            }

            @Override
            public void onError( AsyncEvent event ) throws IOException {
                // nothing to do
            }

            @Override
            public void onComplete( AsyncEvent event ) throws IOException {
                // nothing to do
            }
        } );

        return true;
    }

    @Override
    public void userLoggedIn( @Nonnull UserAccount user, @Nonnull LoginProcessor loginProcessor ) {
        HttpSession session = SessionStore.getHttpSession( false );
        if( session != null ) {
            session.removeAttribute( "com.inet.webserverdefender.DefenderLoginListener" );
        }
        // A successful login clears both the login ID and address counters, which also unblocks
        // other users behind the same IP address.
        loginCounters.remove( loginProcessor.getLoginID() );
        String remoteAddr = SessionStore.getRemoteAddr();
        if( remoteAddr != null ) {
            loginCounters.remove( remoteAddr );
        }
    }

    @Override
    public void userLoginFailed( @Nullable String loginID, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) {
        // Every failure increments all three counters, even when they are not over the limit.
        int count = Math.max( Math.max( countSessionAttempts( request ), countLoginIdAttempts( loginID ) ), countRemoteAddressAttempts() );
        int limit = loginLimit.get();
        // With a limit of -1, every failure sets Retry-After, even though this listener is only
        // registered for limits of 0 or more.
        if( count > limit ) {
            if( response instanceof NopHttpServletResponse ) {
                // a dummy response: use the real response of the async context and complete it
                AsyncContext asyncContext = request.startAsync();
                response = (HttpServletResponse)asyncContext.getResponse();
                asyncContext.complete();
            }
            // Retry-After is given in seconds. It is the same value checkLoginThrottle multiplies
            // by 1000.
            response.setIntHeader( "Retry-After", backoffSquared( count, limit ) );
        }
    }

    @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "data are save")
    private static int countSessionAttempts( @Nonnull HttpServletRequest request ) {
        HttpSession session = request.getSession( false );
        if( session != null ) {
            FrequencyCounter sessionCounter = (FrequencyCounter)session.getAttribute( "com.inet.webserverdefender.DefenderLoginListener" );
            if( sessionCounter == null ) {
                sessionCounter = newAttemptCounter();
                session.setAttribute( "com.inet.webserverdefender.DefenderLoginListener", sessionCounter );
            }
            sessionCounter.increment();
            return sessionCounter.getCount();
        }
        return 0;
    }

    @Nullable
    private static String extractLoginId( @Nonnull String auth ) {
        // Basic credentials are "user:password". A delimiter at index 0 means an empty user name,
        // which yields no login ID.
        if( auth.startsWith( "Basic " ) ) {
            String encoded = auth.substring( "Basic ".length() );
            byte[] b;
            try {
                b = Base64.getDecoder().decode( encoded.trim() );
            } catch( IllegalArgumentException e ) {
                // not valid Base64, no login ID can be extracted
                return null;
            }
            String credentials = new String( b, StandardCharsets.UTF_8 );
            int delim = credentials.indexOf( ':' );
            if( delim > 0 ) {
                return credentials.substring( 0, delim );
            }
        }
        // Any header that is not valid Basic credentials falls through to NTLM parsing.
        NtlmMessage ntlmMessage = NtlmMessage.parseAuthorizationHttpHeader( auth );
        if( ntlmMessage != null ) {
            return ntlmMessage.getUser();
        }
        return null;
    }

    /**
     * Counts a failed attempt for the given login ID.
     */
    private static int countLoginIdAttempts( @Nullable String loginID ) {
        if( loginID == null ) {
            // no info on this, can't count it
            return 0;
        }
        // Returns the count including this attempt.
        return countAttempt( loginID );
    }

    private static int countRemoteAddressAttempts() {
        String remoteAddr = SessionStore.getRemoteAddr();
        if( remoteAddr != null ) {
            return countAttempt( remoteAddr );
        }
        return 0;
    }

    private static int countAttempt( @Nonnull String key ) {
        // The get and put are not atomic, so concurrent first failures may overwrite each other's
        // counter and lose a count.
        FrequencyCounter counter = loginCounters.get( key );
        if( counter == null ) {
            counter = newAttemptCounter();
            loginCounters.put( key, counter );
        }
        counter.increment();
        return counter.getCount();
    }

    @Nonnull
    private static FrequencyCounter newAttemptCounter() {
        // The 30-minute window applies to all login counters, matching the documented period.
        return new FrequencyCounter( 30, TimeUnit.MINUTES );
    }

    private static int backoffSquared( int count, int limit ) {
        // round up
        int k = count - limit;
        // Rounds half of k up: k=5 gives 3, and k=1 gives 1.
        k = k - k/2;
        return k*k;
    }
}

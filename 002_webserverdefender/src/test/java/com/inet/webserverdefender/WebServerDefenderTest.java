/*
 * Checks the throttle that delays rather than refuses: a failed sign-in carries Retry-After, and
 * later requests for a counted name are held about a second before the host answers as usual. An
 * unknown name or an unreadable header is answered at once.
 */
package com.inet.webserverdefender;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.standin.ThrottleJobs;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.concurrent.Callable;

import javax.servlet.Filter;
import javax.servlet.http.HttpSessionListener;

/**
 * The jobs of 002's plug-in in the stand-in host.
 */
class WebServerDefenderTest extends ThrottleJobs
{
    WebServerDefenderTest()
    {
        super( Filter.class, HttpSessionListener.class );
    }

    @Test
    void loginThrottleHoldsAttempt() throws Exception
    {
        reset( 1000, 0 );
        HttpResponse<String> failed = signIn( "alice", "wrong" );
        assertEquals( 401, failed.statusCode() );
        assertEquals( "1", failed.headers().firstValue( "Retry-After" ).orElse( null ) );
        assertEquals( 401, held( true, () -> signIn( "alice", "wrong" ) ).statusCode() );
    }

    @Test
    void authorizationHeadersCountedByName() throws Exception
    {
        failAsBobAndErin();
        assertEquals( 401, held( false, () -> get( "/", "Authorization", basic( "carol", "wrong" ) ) ).statusCode() );
        assertEquals( 401, held( false, () -> get( "/", "Authorization", "Basic !!!" ) ).statusCode() );
        // The host's sign-in only reads Basic headers, so after the hold this NTLM request reaches
        // the page and gets 200.
        assertEquals( 200, held( true, () -> get( "/", "Authorization", ntlm( "bob" ) ) ).statusCode() );
        assertEquals( 401, held( true, () -> get( "/", "Authorization", basic( "erin", "wrong" ) ) ).statusCode() );
    }

    /**
     * Sends a request and checks whether the throttle held it for about a second or more.
     */
    private static HttpResponse<String> held( boolean expected, Callable<HttpResponse<String>> request ) throws Exception
    {
        long start = System.nanoTime();
        HttpResponse<String> response = request.call();
        // Half a second splits a hold of about one second from a prompt answer, and nanoTime is
        // used because wall-clock changes do not move it.
        assertEquals( expected, System.nanoTime() - start > 500_000_000L );
        return response;
    }
}

/*
 * Checks that failed sign-ins are counted per login name: after a throttle reset, the third
 * failure for one name is refused with 429 and a Retry-After header. A name carried in a Basic or
 * NTLM Authorization header counts the same way, while an unknown name or an unreadable header
 * still gets the host's 401.
 */
package com.inet.webserverdefender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.standin.ThrottleJobs;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpSessionListener;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

/**
 * The jobs of 001's plug-in in the stand-in host.
 */
class WebServerDefenderTest extends ThrottleJobs
{
    WebServerDefenderTest()
    {
        super( Filter.class, HttpSessionListener.class );
    }

    @Test
    void loginThrottle() throws Exception
    {
        reset( 1000, 1 );
        assertEquals( 401, signIn( "alice", "wrong" ).statusCode() );
        assertEquals( 401, signIn( "alice", "wrong" ).statusCode() );
        HttpResponse<String> throttled = signIn( "alice", "wrong" );
        assertEquals( 429, throttled.statusCode() );
        assertEquals( "4", throttled.headers().firstValue( "Retry-After" ).orElse( null ) );
    }

    @Test
    void authorizationHeadersCountedByName() throws Exception
    {
        failAsBobAndErin();
        assertEquals( 401, get( "/", "Authorization", basic( "carol", "wrong" ) ).statusCode() );
        assertEquals( 401, get( "/", "Authorization", "Basic !!!" ).statusCode() );
        // The host's sign-in skips NTLM headers and would hand this request on to the page, so the
        // 429 can only come from the plug-in's filter counting bob.
        assertEquals( 429, get( "/", "Authorization", ntlm( "bob" ) ).statusCode() );
        HttpResponse<String> throttled = get( "/", "Authorization", basic( "erin", "wrong" ) );
        assertEquals( 429, throttled.statusCode() );
        assertTrue( throttled.headers().firstValue( "Retry-After" ).isPresent() );
    }
}

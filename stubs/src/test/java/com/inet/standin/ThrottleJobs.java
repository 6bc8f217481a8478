// Test helper: the job tests that 001 and 002, each with its own filter and login throttle, share.
package com.inet.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigValue;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type3Message;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Session-flood block, the settings page, and the login counts of a part with its own filter and throttle.
 */
public abstract class ThrottleJobs extends PluginJobs
{
    /**
     * @param filterType the servlet Filter type of the part's flavour
     * @param sessionListenerType the servlet HttpSessionListener type of the part's flavour
     */
    protected ThrottleJobs( Class<?> filterType, Class<?> sessionListenerType )
    {
        super( filterType, sessionListenerType );
    }

    @Test
    void sessionFloodBlock() throws Exception
    {
        reset( 3, -1 );
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr( new PrintStream( log, true ) );
        try
        {
            for( int i = 0; i < 4; i++ )
            {
                assertEquals( 200, get( "/" ).statusCode() );
            }
            assertEquals( 429, get( "/" ).statusCode() );
            assertEquals( 429, get( "/config/" ).statusCode() );
        }
        finally
        {
            System.setErr( err );
        }
        assertEquals( 1, log.toString().split( "TooManyRequests", -1 ).length - 1, log.toString() );
    }

    @Test
    void successClearsCounts() throws Exception
    {
        reset( 1000, 2 );
        assertEquals( 401, signIn( "alice", "wrong" ).statusCode() );
        assertEquals( 401, signIn( "alice", "wrong" ).statusCode() );
        assertEquals( 200, signIn( "alice", "secret" ).statusCode() );
        assertEquals( 401, signIn( "alice", "wrong" ).statusCode() );
        HttpResponse<String> failed = signIn( "alice", "wrong" );
        assertEquals( 401, failed.statusCode() );
        assertTrue( failed.headers().firstValue( "Retry-After" ).isEmpty() );
    }

    @Test
    void settingsPage() throws Exception
    {
        reset( 1000, 10 );
        String page = get( "/config/" ).body();
        assertTrue( page.startsWith( "Defender (category.defender), icon " ) && page.contains( "/structure/defender_48.png\n  group.defender\n" ), page );
        assertTrue( page.contains( "(" + SESSIONS + ", SimpleText) = 1000\n" ) && page.contains( "(" + LOGINS + ", SimpleText) = 10\n" ), page );
        HttpResponse<String> refused = post( "/config/", SESSIONS + "=many" );
        assertEquals( 400, refused.statusCode() );
        assertTrue( refused.body().startsWith( SESSIONS + ": " ), refused.body() );
        assertEquals( page, get( "/config/" ).body() );
    }

    @Test
    void longDelayHasNoRetryAfter() throws Exception
    {
        reset( 1000, 100 );
        for( int i = 0; i < 50; i++ )
        {
            assertEquals( 401, signIn( "dave", "wrong" ).statusCode() );
        }
        ConfigValue.change( LOGINS, "0" );
        HttpResponse<String> refused = signIn( "dave", "wrong" );
        assertEquals( 429, refused.statusCode() );
        assertTrue( refused.headers().firstValue( "Retry-After" ).isEmpty() );
    }

    /**
     * Fails Basic sign-ins as bob 4 times and as erin 6 times, and lets alice clear the address's count; then 3
     * failures are accepted, so only the names of bob and erin are over the limit.
     */
    protected void failAsBobAndErin() throws Exception
    {
        reset( 1000, 1000 );
        for( int i = 0; i < 10; i++ )
        {
            assertEquals( 401, get( "/", "Authorization", basic( i < 4 ? "bob" : "erin", "wrong" ) ).statusCode() );
        }
        assertEquals( 200, signIn( "alice", "secret" ).statusCode() );
        ConfigValue.change( LOGINS, "3" );
    }

    protected static String basic( String user, String password )
    {
        return "Basic " + Base64.getEncoder().encodeToString( (user + ":" + password).getBytes( StandardCharsets.UTF_8 ) );
    }

    protected static String ntlm( String user )
    {
        return "NTLM " + Base64.getEncoder().encodeToString( new Type3Message( NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE, new byte[24], new byte[24], "DOMAIN", user, "HOST" ).toByteArray() );
    }
}

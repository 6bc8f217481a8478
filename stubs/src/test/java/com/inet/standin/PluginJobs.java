// Test helper: starts the part's plug-in in the stand-in host in-process, and holds the job tests that 001, 002 and 003 share.
package com.inet.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.authentication.LoginListener;
import com.inet.config.ConfigValue;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.DynamicExtensionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Stream;

/**
 * The jobs of the plug-in over HTTP. The client keeps no cookies, so each request that opens a session opens a new one.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
public abstract class PluginJobs
{
    protected static final String SESSIONS = "wsd.MaxSessiosPerAddress";

    protected static final String LOGINS = "wsd.AcceptedLoginFailCount";

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static final DynamicExtensionManager EXTENSIONS = DynamicExtensionManager.getInstance();

    private static StandInHost host;

    private static String base;

    private final Class<?> filterType;

    private final Class<?> sessionListenerType;

    /**
     * @param filterType the servlet Filter type of the part's flavour
     * @param sessionListenerType the servlet HttpSessionListener type of the part's flavour
     */
    protected PluginJobs( Class<?> filterType, Class<?> sessionListenerType )
    {
        this.filterType = filterType;
        this.sessionListenerType = sessionListenerType;
    }

    @BeforeAll
    static void startHost() throws Exception
    {
        System.setProperty( "users", "alice:secret,bob:pw" );
        host = new StandInHost( "com.inet.webserverdefender.WebServerDefenderPlugin" );
        base = "http://127.0.0.1:" + host.start( 0 );
        // the plug-in registers its filter and listeners asynchronously, the login listener last
        for( int i = 0; i < 100 && EXTENSIONS.get( LoginListener.class ).isEmpty(); i++ )
        {
            Thread.sleep( 100 );
        }
    }

    @Test
    @Order( 1 )
    void start()
    {
        assertEquals( 1, EXTENSIONS.get( ConfigStructureProvider.class ).size() );
        assertEquals( 1, host.getHelp().getProviders().size() );
        assertEquals( List.of( 1, 1, 1 ), registered() );
    }

    @Test
    void liveSettings() throws Exception
    {
        reset( 1000, 10 );
        post( "/config/", LOGINS + "=-1" );
        assertEquals( List.of( 1, 1, 0 ), registered() );
        post( "/config/", SESSIONS + "=0" );
        assertEquals( List.of( 0, 0, 0 ), registered() );
        post( "/config/", LOGINS + "=0" );
        assertEquals( List.of( 1, 1, 1 ), registered() );
    }

    /**
     * @return how many filters, session listeners and login listeners are registered
     */
    private List<Integer> registered()
    {
        return Stream.of( filterType, sessionListenerType, LoginListener.class ).map( type -> EXTENSIONS.get( type ).size() ).toList();
    }

    /**
     * Sets the limits with a fresh filter pair and login listener, after a sign-in that clears the address's count.
     */
    protected void reset( int sessions, int logins ) throws Exception
    {
        ConfigValue.change( SESSIONS, "0" );
        ConfigValue.change( LOGINS, "1000" );
        assertEquals( 200, signIn( "alice", "secret" ).statusCode() );
        ConfigValue.change( LOGINS, "-1" );
        ConfigValue.change( SESSIONS, String.valueOf( sessions ) );
        ConfigValue.change( LOGINS, String.valueOf( logins ) );
    }

    protected HttpResponse<String> signIn( String user, String password ) throws Exception
    {
        return post( "/login/", "method=login_execute&username=" + user + "&password=" + password );
    }

    protected HttpResponse<String> get( String path, String... headers ) throws Exception
    {
        return send( HttpRequest.newBuilder().GET(), path, headers );
    }

    protected HttpResponse<String> post( String path, String form ) throws Exception
    {
        return send( HttpRequest.newBuilder().POST( HttpRequest.BodyPublishers.ofString( form ) ), path, "Content-Type", "application/x-www-form-urlencoded" );
    }

    private HttpResponse<String> send( HttpRequest.Builder request, String path, String... headers ) throws Exception
    {
        if( headers.length > 0 )
        {
            request.headers( headers );
        }
        return CLIENT.send( request.uri( URI.create( base + path ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }
}

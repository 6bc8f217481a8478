// Stand-in for the web server that loads the plug-in: it starts one plug-in, signs users in and serves HTTP with Jetty; no more of the host.
package com.inet.standin;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigValue;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Starts a plug-in and serves it on 127.0.0.1: the plug-in's filters, the sign-in at /login/ or by Basic
 * authentication with the users of the system property "users" (such as alice:secret,bob:pw), the settings page at
 * /config/ and, on every other path, a page that opens a session and names the current user.
 */
public class StandInHost
{
    private final DynamicExtensionManager extensions = DynamicExtensionManager.getInstance();

    private final HelpProviderContainer help = new HelpProviderContainer();

    /**
     * Starts the plug-in named by the first argument and serves it at the port of the system property "port".
     *
     * @param args the class name of the plug-in
     * @throws Exception if the plug-in or the server does not start
     */
    public static void main( String[] args ) throws Exception
    {
        int port = new StandInHost( args[0] ).start( Integer.getInteger( "port", 8080 ) );
        System.out.println( "Serving http://127.0.0.1:" + port + "/" );
    }

    /**
     * Loads the plug-in and calls init, registerExtension and registerHelp.
     *
     * @param pluginClass the class name of the plug-in
     * @throws ReflectiveOperationException if the plug-in can not be created
     */
    public StandInHost( String pluginClass ) throws ReflectiveOperationException
    {
        Class<?> type = Class.forName( pluginClass );
        PluginInfo info = type.getAnnotation( PluginInfo.class );
        System.out.println( "Plug-in " + info.id() + " " + info.version() );
        ServerPlugin plugin = (ServerPlugin)type.getDeclaredConstructor().newInstance();
        ServerPluginManager manager = new ServerPluginManager();
        plugin.init( manager );
        plugin.registerExtension( manager );
        plugin.registerHelp( help );
        for( ConfigHelpProvider provider : help.getProviders() )
        {
            System.out.println( "Help page " + provider );
        }
    }

    /**
     * @return the help providers that the plug-in registered
     */
    public HelpProviderContainer getHelp()
    {
        return help;
    }

    /**
     * Serves HTTP on 127.0.0.1.
     *
     * @param port the port, 0 for any free one
     * @return the port served
     * @throws Exception if the server does not start
     */
    public int start( int port ) throws Exception
    {
        Server server = new Server( new InetSocketAddress( "127.0.0.1", port ) );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.getSessionHandler().addEventListener( new HttpSessionListener()
        {
            @Override
            public void sessionCreated( HttpSessionEvent event )
            {
                extensions.get( HttpSessionListener.class ).forEach( listener -> listener.sessionCreated( event ) );
            }

            @Override
            public void sessionDestroyed( HttpSessionEvent event )
            {
                extensions.get( HttpSessionListener.class ).forEach( listener -> listener.sessionDestroyed( event ) );
            }
        } );
        FilterHolder filter = new FilterHolder( (Filter)this::filter );
        filter.setAsyncSupported( true );
        context.addFilter( filter, "/*", EnumSet.of( DispatcherType.REQUEST, DispatcherType.ASYNC ) );
        context.addServlet( new ServletHolder( new HttpServlet()
        {
            @Override
            protected void service( HttpServletRequest request, HttpServletResponse response ) throws IOException
            {
                showSettings( request, response );
            }
        } ), "/config/*" );
        ServletHolder home = new ServletHolder( new HttpServlet()
        {
            @Override
            protected void service( HttpServletRequest request, HttpServletResponse response ) throws IOException
            {
                request.getSession( true );
                String user = UserManager.getInstance().getCurrentUserAccountID();
                response.getWriter().println( "Current user: " + (user == null ? "guest" : user) );
            }
        } );
        home.setAsyncSupported( true );
        context.addServlet( home, "/" );
        server.setHandler( context );
        server.start();
        return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Serves a request: the registered filters, then the sign-in, then the servlet, with SessionStore set meanwhile.
     */
    private void filter( ServletRequest request, ServletResponse response, FilterChain servlet ) throws IOException, ServletException
    {
        SessionStore.setRequest( (HttpServletRequest)request );
        try
        {
            Iterator<Filter> filters = extensions.get( Filter.class ).iterator();
            new FilterChain()
            {
                @Override
                public void doFilter( ServletRequest req, ServletResponse resp ) throws IOException, ServletException
                {
                    if( filters.hasNext() )
                    {
                        filters.next().doFilter( req, resp, this );
                    }
                    else if( !signIn( (HttpServletRequest)req, (HttpServletResponse)resp ) )
                    {
                        servlet.doFilter( req, resp );
                    }
                }
            }.doFilter( request, response );
        }
        finally
        {
            SessionStore.setRequest( null );
        }
    }

    /**
     * Signs in the user of a login form post or of a Basic Authorization header, and tells the LoginListeners.
     *
     * @return true if the request was answered
     */
    private boolean signIn( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        boolean form = request.getRequestURI().endsWith( "/login/" ) && "login_execute".equals( request.getParameter( "method" ) );
        String authorization = request.getHeader( "Authorization" );
        String name;
        String password;
        if( form )
        {
            name = request.getParameter( "username" );
            password = request.getParameter( "password" );
        }
        else if( authorization != null && authorization.startsWith( "Basic " ) )
        {
            String pair = new String( Base64.getMimeDecoder().decode( authorization.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
            int colon = pair.indexOf( ':' );
            name = colon < 0 ? pair : pair.substring( 0, colon );
            password = colon < 0 ? null : pair.substring( colon + 1 );
        }
        else
        {
            return false;
        }
        HttpSession session = request.getSession( true );
        LoginProcessor processor = new LoginProcessor( name );
        session.setAttribute( LoginManager.PENDING_LOGIN, processor );
        if( password != null && password.equals( users().get( name ) ) )
        {
            session.removeAttribute( LoginManager.PENDING_LOGIN );
            UserAccount user = new UserAccount( name );
            session.setAttribute( UserManager.CURRENT_USER, user );
            extensions.get( LoginListener.class ).forEach( listener -> listener.userLoggedIn( user, processor ) );
            if( form )
            {
                response.getWriter().println( "Signed in: " + name );
            }
            return form;
        }
        extensions.get( LoginListener.class ).forEach( listener -> listener.userLoginFailed( name, request, response ) );
        if( !form )
        {
            response.setHeader( "WWW-Authenticate", "Basic realm=\"Security\"" );
        }
        response.setStatus( 401 );
        response.getWriter().println( "Sign-in failed: " + name );
        return true;
    }

    /**
     * @return the passwords by login name, from the system property "users"
     */
    private static Map<String, String> users()
    {
        Map<String, String> users = new HashMap<>();
        for( String user : System.getProperty( "users", "" ).split( "," ) )
        {
            int colon = user.indexOf( ':' );
            if( colon > 0 )
            {
                users.put( user.substring( 0, colon ), user.substring( colon + 1 ) );
            }
        }
        return users;
    }

    /**
     * Shows the category group categorygroup.system in advanced mode; a POST of key=value validates and changes settings.
     */
    private void showSettings( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        PrintWriter out = response.getWriter();
        if( "POST".equals( request.getMethod() ) )
        {
            Map<String, String> changes = new HashMap<>();
            request.getParameterMap().forEach( ( key, values ) -> changes.put( key, values[0] ) );
            ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
            for( ConfigStructureProvider provider : extensions.get( ConfigStructureProvider.class ) )
            {
                provider.validate( null, messages, new ArrayList<>(), new ConfigStructureSettings( changes, request.getLocale() ) );
            }
            if( !messages.isEmpty() )
            {
                response.setStatus( 400 );
                messages.forEach( message -> out.println( message.key() + ": " + message.message() ) );
                return;
            }
            changes.forEach( ConfigValue::change );
        }
        ConfigStructureSettings settings = new ConfigStructureSettings( Map.of(), request.getLocale() );
        for( ConfigStructureProvider provider : extensions.get( ConfigStructureProvider.class ) )
        {
            Set<ConfigCategory> categories = new LinkedHashSet<>();
            provider.addCategoriesTo( categories, "categorygroup.system", true, settings );
            for( ConfigCategory category : categories )
            {
                out.println( category.displayName() + " (" + category.key() + "), icon " + provider.getCategoryIcon( category.key() ) );
                Set<ConfigPropertyGroup> groups = new LinkedHashSet<>();
                provider.addPropertyGroupsTo( groups, category.key(), true, settings );
                for( ConfigPropertyGroup group : groups )
                {
                    out.println( "  " + group.key() );
                    Set<ConfigProperty> properties = new LinkedHashSet<>();
                    provider.addPropertiesTo( properties, group.key(), true, settings );
                    for( ConfigProperty property : properties )
                    {
                        out.println( "    " + property.label() + " (" + property.key() + ", " + property.editorType() + ") = " + property.value() );
                    }
                }
            }
        }
    }
}

// Stand-in for the host web server's API: an NTLM message of an Authorization header, parsed with jcifs.
package com.inet.authentication.base;

import jcifs.ntlmssp.Type3Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * An NTLMSSP message sent with the scheme NTLM or Negotiate.
 */
public class NtlmMessage
{
    private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes( StandardCharsets.US_ASCII );

    private final String user;

    private NtlmMessage( String user )
    {
        this.user = user;
    }

    /**
     * @param header the value of the Authorization header
     * @return the message, or null if the header carries no readable NTLMSSP message
     */
    public static NtlmMessage parseAuthorizationHttpHeader( String header )
    {
        String[] parts = header.trim().split( " +", 2 );
        if( parts.length < 2 || !(parts[0].equalsIgnoreCase( "NTLM" ) || parts[0].equalsIgnoreCase( "Negotiate" )) )
        {
            return null;
        }
        try
        {
            byte[] message = Base64.getDecoder().decode( parts[1] );
            if( message.length < 12 || !Arrays.equals( message, 0, 8, SIGNATURE, 0, 8 ) )
            {
                return null;
            }
            return new NtlmMessage( message[8] == 3 ? new Type3Message( message ).getUser() : null );
        }
        catch( IOException | RuntimeException e )
        {
            return null;
        }
    }

    /**
     * @return the user name of a type 3 message, null for the other types
     */
    public String getUser()
    {
        return user;
    }
}

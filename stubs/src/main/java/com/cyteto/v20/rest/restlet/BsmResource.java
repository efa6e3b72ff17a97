// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): base of the
// REST resources: who calls (HTTP basic authentication, client id and application key), error
// statuses, and replies written as JSON or XML.
package com.cyteto.v20.rest.restlet;

import com.cyteto.bsm.api.rest.Reply;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Base64;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ServerResource;

public abstract class BsmResource extends ServerResource {

   /** The client a call is for when it names none (query parameter or header "clientId"). */
   public static final String DEFAULT_CLIENT_ID = "0";

   /** Decodes a path segment (URL encoding, UTF-8); null stays null. */
   protected String decode( String value ) {
      if( value == null ) {
         return null;
      }
      try {
         return URLDecoder.decode( value.replace( "+", "%2B" ), "UTF-8" );
      } catch( UnsupportedEncodingException ex ) {
         return value;
      } catch( IllegalArgumentException ex ) {
         return value;
      }
   }

   /**
    * Login and password from the HTTP basic authentication header (both null without one), the
    * client id and the application key from the query or the headers of the same names.
    */
   protected AuthenticationInfo getAuthenticationInfo() {
      String login = null;
      String password = null;
      String authorization = getRequest().getHeaders().getFirstValue( "Authorization" );
      if( authorization != null && authorization.regionMatches( true, 0, "Basic ", 0, 6 ) ) {
         try {
            String pair = new String( Base64.getDecoder().decode( authorization.substring( 6 ).trim() ),
               Charset.forName( "UTF-8" ) );
            int colon = pair.indexOf( ':' );
            login = colon < 0 ? pair : pair.substring( 0, colon );
            password = colon < 0 ? "" : pair.substring( colon + 1 );
         } catch( IllegalArgumentException ex ) {
            login = null;
         }
      }
      String clientId = parameter( "clientId" );
      return new AuthenticationInfo( login, password, clientId == null ? DEFAULT_CLIENT_ID : clientId,
         parameter( "applicationKey" ) );
   }

   private String parameter( String name ) {
      String value = getQueryValue( name );
      return value != null ? value : getRequest().getHeaders().getFirstValue( name );
   }

   protected void doError( Status status ) {
      doError( status, null );
   }

   /** Sets the status; an unauthorized call is also told the realm to authenticate in. */
   protected void doError( Status status, String message ) {
      setStatus( status, message );
      if( status.getCode() == 401 ) {
         Object app = getRequest().getAttributes().get( BaseRestletApplication.class.getName() );
         String realm = app == null ? "REST API"
            : ((BaseRestletApplication) app).getConfig().getAuthenticationRealmName();
         getResponse().getHeaders().add( "WWW-Authenticate", "Basic realm=\"" + realm + "\"" );
      }
   }

   /** The reply as JSON when the format starts with "j", else as XML. */
   public Representation representation( String format, Reply<?> reply ) {
      if( format != null && format.toLowerCase().startsWith( "j" ) ) {
         return json( reply );
      }
      return new StringRepresentation( RestletUtils.toXml( reply ), MediaType.TEXT_XML );
   }

   public Representation json( Reply<?> reply ) {
      return new StringRepresentation( RestletUtils.toJson( reply ), MediaType.APPLICATION_JSON );
   }

}

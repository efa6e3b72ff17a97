// Stand-in for Restlet (org.restlet, not served by any registry here): routes a call by the path
// below the application's root to the resource class of the first template that matches; the
// template's variables ("{id}") become request attributes.
package org.restlet.routing;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;

/**
 * Splits each template and the remaining path on "/" after trimming one leading and one trailing
 * slash, then picks the first template with the same segment count whose literal segments match
 * ignoring case and whose variables are non-empty.
 */
public class Router extends Restlet {

   private final List<String[]> templates = new ArrayList<String[]>();
   private final List<Class<? extends ServerResource>> targets = new ArrayList<Class<? extends ServerResource>>();

   public void attach( String template, Class<? extends ServerResource> target ) {
      templates.add( segments( template ) );
      targets.add( target );
   }

   private static String[] segments( String path ) {
      String p = path.startsWith( "/" ) ? path.substring( 1 ) : path;
      if( p.endsWith( "/" ) ) {
         p = p.substring( 0, p.length() - 1 );
      }
      return p.isEmpty() ? new String[0] : p.split( "/", -1 );
   }

   @Override
   public void handle( Request request, Response response ) {
      String[] path = segments( request.getRemainingPart() );
      for( int i = 0; i < templates.size(); i++ ) {
         String[] template = templates.get( i );
         if( template.length != path.length || !matches( template, path ) ) {
            continue;
         }
         for( int s = 0; s < template.length; s++ ) {
            if( isVariable( template[s] ) ) {
               request.getAttributes().put( template[s].substring( 1, template[s].length() - 1 ),
                  path[s] );
            }
         }
         ServerResource resource;
         try {
            resource = targets.get( i ).newInstance();
         } catch( Exception ex ) {
            response.setStatus( new Status( Status.SERVER_ERROR_INTERNAL, ex ) );
            return;
         }
         resource.init( request, response );
         Representation representation = resource.handle();
         if( representation != null ) {
            response.setEntity( representation );
         }
         return;
      }
      response.setStatus( Status.CLIENT_ERROR_NOT_FOUND );
   }

   private static boolean isVariable( String segment ) {
      return segment.startsWith( "{" ) && segment.endsWith( "}" );
   }

   private static boolean matches( String[] template, String[] path ) {
      for( int s = 0; s < template.length; s++ ) {
         if( !isVariable( template[s] ) && !template[s].equalsIgnoreCase( path[s] ) ) {
            return false;
         }
         if( isVariable( template[s] ) && path[s].isEmpty() ) {
            return false;
         }
      }
      return true;
   }

}

// Stand-in for the Restlet servlet adapter org.restlet.ext.servlet.ServerServlet (Restlet is not
// served by any registry here): the servlet that hosts the Restlet application named by the
// parameter org.restlet.application and hands each HTTP request to it.
package org.restlet.ext.servlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;

/**
 * Every response body is labelled with the entity's media type plus a forced "; charset=UTF-8",
 * and an error status without an entity gets the plain-text "code description" line as its body.
 * Real Restlet takes the charset from the representation's own character set, and its default
 * status service renders an HTML error page instead.
 */
public class ServerServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;

   public static final String APPLICATION_KEY = "org.restlet.application";

   private transient Application application;

   /**
    * The application is created on the first request, from the servlet's or the context's
    * parameter, so the servlet may be initialised before its context holds the parameter.
    */
   protected synchronized Application getApplication() throws ServletException {
      if( application == null ) {
         String name = getInitParameter( APPLICATION_KEY );
         if( name == null ) {
            name = getServletContext().getInitParameter( APPLICATION_KEY );
         }
         if( name == null ) {
            throw new ServletException( "No " + APPLICATION_KEY + " parameter" );
         }
         try {
            application = (Application) Class.forName( name ).newInstance();
         } catch( Exception ex ) {
            throw new ServletException( "Cannot create " + name, ex );
         }
      }
      return application;
   }

   @Override
   protected void service( HttpServletRequest request, HttpServletResponse response )
      throws ServletException, IOException {
      Application app;
      try {
         app = getApplication();
      } catch( ServletException ex ) {
         log( "REST application not available", ex );
         response.sendError( HttpServletResponse.SC_SERVICE_UNAVAILABLE, ex.getMessage() );
         return;
      }
      // The path below the servlet stays URL encoded; the resources decode what they read.
      String base = request.getContextPath() + request.getServletPath();
      String uri = request.getRequestURI();
      String remaining = uri.startsWith( base ) ? uri.substring( base.length() ) : "";
      String url = request.getRequestURL().toString();
      String root = url.endsWith( remaining ) ? url.substring( 0, url.length() - remaining.length() ) : url;
      Request call = new Request( request.getMethod(), new Reference( root ), remaining );
      for( Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements(); ) {
         String name = names.nextElement();
         call.getHeaders().add( name, request.getHeader( name ) );
      }
      parseQuery( request.getQueryString(), call );
      boolean hasBody = request.getContentLength() > 0
         || (request.getContentLength() < 0 && request.getHeader( "Transfer-Encoding" ) != null);
      if( hasBody ) {
         call.setEntity( new InputRepresentation( request.getInputStream(),
            new MediaType( request.getContentType() ) ) );
      }
      Response answer = new Response();
      app.handle( call, answer );
      response.setStatus( answer.getStatus().getCode() );
      for( String[] header : answer.getHeaders().all() ) {
         response.addHeader( header[0], header[1] );
      }
      Representation entity = answer.getEntity();
      if( entity != null ) {
         if( entity.getMediaType() != null ) {
            response.setContentType( entity.getMediaType() + "; charset=UTF-8" );
         }
         entity.write( response.getOutputStream() );
      } else if( answer.getStatus().isError() ) {
         response.setContentType( "text/plain; charset=UTF-8" );
         response.getOutputStream().write( answer.getStatus().toString().getBytes( "UTF-8" ) );
      }
   }

   private static void parseQuery( String query, Request call ) throws UnsupportedEncodingException {
      if( query == null || query.isEmpty() ) {
         return;
      }
      for( String pair : query.split( "&" ) ) {
         if( pair.isEmpty() ) {
            continue;
         }
         int eq = pair.indexOf( '=' );
         String name = URLDecoder.decode( eq < 0 ? pair : pair.substring( 0, eq ), "UTF-8" );
         String value = eq < 0 ? "" : URLDecoder.decode( pair.substring( eq + 1 ), "UTF-8" );
         call.getQuery().add( name, value );
      }
   }

}

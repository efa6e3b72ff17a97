// Stand-in for Restlet (org.restlet, not served by any registry here): an HTTP request as the
// resources see it: method, references, attributes (route variables and the HTTP headers under
// "org.restlet.http.headers"), query parameters and body.
package org.restlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.restlet.data.Form;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;
import org.restlet.util.Series;

public class Request {

   public static final String HEADERS_KEY = "org.restlet.http.headers";

   private final String method;
   private final Reference rootRef;
   private final String remainingPart;
   private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
   private final Form query = new Form();
   private Representation entity;

   public Request( String method, Reference rootRef, String remainingPart ) {
      this.method = method;
      this.rootRef = rootRef;
      this.remainingPart = remainingPart == null ? "" : remainingPart;
      attributes.put( HEADERS_KEY, new Series<Object>() );
   }

   /**
    * The method is a plain String here; Restlet's Request gives an org.restlet.data.Method.
    */
   public String getMethod() {
      return method;
   }

   /** The base of the application, e.g. http://host:8080/projectile/rest. */
   public Reference getRootRef() {
      return rootRef;
   }

   /** The part of the path below the root reference, e.g. /json/HR/Employee/100. */
   public String getRemainingPart() {
      return remainingPart;
   }

   public Map<String, Object> getAttributes() {
      return attributes;
   }

   @SuppressWarnings( "unchecked" )
   public Series<Object> getHeaders() {
      return (Series<Object>) attributes.get( HEADERS_KEY );
   }

   /** The query parameters (decoded). */
   public Form getQuery() {
      return query;
   }

   public Representation getEntity() {
      return entity;
   }

   public void setEntity( Representation entity ) {
      this.entity = entity;
   }

}

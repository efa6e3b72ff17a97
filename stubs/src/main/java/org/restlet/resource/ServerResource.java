// Stand-in for Restlet (org.restlet, not served by any registry here): a resource created for one
// call; handle() runs its method annotated with the call's HTTP method (@Get, @Post, @Put,
// @Delete), handing it the request body, and returns the representation that method returns.
package org.restlet.resource;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

public abstract class ServerResource {

   private Request request;
   private Response response;

   public void init( Request request, Response response ) {
      this.request = request;
      this.response = response;
   }

   public Request getRequest() {
      return request;
   }

   public Response getResponse() {
      return response;
   }

   /** The decoded value of a query parameter, or null. */
   public String getQueryValue( String name ) {
      return request.getQuery().getFirstValue( name );
   }

   public Form getQuery() {
      return request.getQuery();
   }

   public Status getStatus() {
      return response.getStatus();
   }

   public void setStatus( Status status ) {
      response.setStatus( status );
   }

   public void setStatus( Status status, String message ) {
      response.setStatus( new Status( status, message ) );
   }

   public void setStatus( Status status, Throwable throwable ) {
      response.setStatus( new Status( status, throwable ) );
   }

   public Representation handle() {
      Class<? extends Annotation> annotation = annotationFor( request.getMethod() );
      Method method = annotation == null ? null : findMethod( annotation );
      if( method == null ) {
         setStatus( Status.CLIENT_ERROR_METHOD_NOT_ALLOWED );
         return null;
      }
      try {
         Object result = method.getParameterTypes().length == 0
            ? method.invoke( this )
            : method.invoke( this, request.getEntity() );
         // The method must return a Representation or null here; Restlet also converts other
         // returned objects, such as a String.
         return (Representation) result;
      } catch( InvocationTargetException ex ) {
         // Any exception gives 500 here; Restlet keeps the status carried by a ResourceException.
         setStatus( Status.SERVER_ERROR_INTERNAL, ex.getCause() );
         return null;
      } catch( IllegalAccessException ex ) {
         setStatus( Status.SERVER_ERROR_INTERNAL, ex );
         return null;
      }
   }

   private static Class<? extends Annotation> annotationFor( String httpMethod ) {
      if( "GET".equalsIgnoreCase( httpMethod ) ) {
         return Get.class;
      }
      if( "POST".equalsIgnoreCase( httpMethod ) ) {
         return Post.class;
      }
      if( "PUT".equalsIgnoreCase( httpMethod ) ) {
         return Put.class;
      }
      if( "DELETE".equalsIgnoreCase( httpMethod ) ) {
         return Delete.class;
      }
      return null;
   }

   /** The public method whose declaration here or in a superclass carries the annotation. */
   private Method findMethod( Class<? extends Annotation> annotation ) {
      for( Method method : getClass().getMethods() ) {
         if( method.getParameterTypes().length > 1 ) {
            continue;
         }
         for( Class<?> c = getClass(); c != null; c = c.getSuperclass() ) {
            try {
               Method declared = c.getDeclaredMethod( method.getName(), method.getParameterTypes() );
               if( declared.isAnnotationPresent( annotation ) ) {
                  return method;
               }
            } catch( NoSuchMethodException ex ) {
               // not declared at this level
            }
         }
      }
      return null;
   }

}

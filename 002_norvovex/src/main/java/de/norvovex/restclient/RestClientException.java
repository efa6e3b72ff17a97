package de.norvovex.restclient;

/**
 * A call to the application's REST API failed: no connection, an HTTP error or an error reply.
 */
public class RestClientException extends RuntimeException {

   /**
    * Unchecked, so EntityManager methods throw it without declaring it.
    */
   private static final long serialVersionUID = 1L;

   public RestClientException( String message ) {
      super( message );
   }

   public RestClientException( String message, Throwable cause ) {
      super( message, cause );
   }

}

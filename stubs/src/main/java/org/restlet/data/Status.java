// Stand-in for Restlet (org.restlet, not served by any registry here): an HTTP status.
package org.restlet.data;

public final class Status {

   public static final Status SUCCESS_OK = new Status( 200, "OK" );
   public static final Status CLIENT_ERROR_BAD_REQUEST = new Status( 400, "Bad Request" );
   public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status( 401, "Unauthorized" );
   public static final Status CLIENT_ERROR_FORBIDDEN = new Status( 403, "Forbidden" );
   public static final Status CLIENT_ERROR_NOT_FOUND = new Status( 404, "Not Found" );
   public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status( 405, "Method Not Allowed" );
   public static final Status SERVER_ERROR_INTERNAL = new Status( 500, "Internal Server Error" );
   public static final Status SERVER_ERROR_SERVICE_UNAVAILABLE = new Status( 503, "Service Unavailable" );

   private final int code;
   private final String description;
   private final Throwable throwable;

   public Status( int code, String description ) {
      this( code, description, null );
   }

   private Status( int code, String description, Throwable throwable ) {
      this.code = code;
      this.description = description;
      this.throwable = throwable;
   }

   public Status( Status status, String description ) {
      this( status.code, description == null ? status.description : description, null );
   }

   public Status( Status status, Throwable throwable ) {
      this( status.code, throwable == null ? status.description : String.valueOf( throwable ),
         throwable );
   }

   public int getCode() {
      return code;
   }

   public String getDescription() {
      return description;
   }

   public Throwable getThrowable() {
      return throwable;
   }

   public boolean isError() {
      return code >= 400;
   }

   @Override
   public boolean equals( Object o ) {
      return o instanceof Status && ((Status) o).code == code;
   }

   @Override
   public int hashCode() {
      return code;
   }

   @Override
   public String toString() {
      return code + " " + description;
   }

}

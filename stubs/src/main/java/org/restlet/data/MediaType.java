// Stand-in for Restlet (org.restlet, not served by any registry here): a media type with
// optional parameters (e.g. "multipart/form-data; boundary=...").
package org.restlet.data;

public final class MediaType {

   public static final MediaType APPLICATION_JSON = new MediaType( "application/json" );
   public static final MediaType TEXT_XML = new MediaType( "text/xml" );
   public static final MediaType TEXT_PLAIN = new MediaType( "text/plain" );
   public static final MediaType MULTIPART_FORM_DATA = new MediaType( "multipart/form-data" );
   public static final MediaType APPLICATION_OCTET_STREAM = new MediaType( "application/octet-stream" );

   private final String full;

   public MediaType( String full ) {
      this.full = full == null ? "" : full.trim();
   }

   /** The type without parameters, e.g. "multipart/form-data". */
   public String getName() {
      int semicolon = full.indexOf( ';' );
      return (semicolon < 0 ? full : full.substring( 0, semicolon )).trim().toLowerCase();
   }

   public boolean equals( MediaType other, boolean ignoreParameters ) {
      if( other == null ) {
         return false;
      }
      return ignoreParameters ? getName().equals( other.getName() ) : full.equalsIgnoreCase( other.full );
   }

   @Override
   public boolean equals( Object o ) {
      return o instanceof MediaType && equals( (MediaType) o, false );
   }

   @Override
   public int hashCode() {
      return full.toLowerCase().hashCode();
   }

   @Override
   public String toString() {
      return full;
   }

}

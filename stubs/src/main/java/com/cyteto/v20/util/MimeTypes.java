// Stand-in for the platform's com.cyteto.v20.util.MimeTypes (the platform is not available
// here). Holds only the members the project calls.
package com.cyteto.v20.util;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class MimeTypes {

   private static final Map<String,String> TYPES = new HashMap<String,String>();

   static {
      TYPES.put( "zip", "application/zip" );
      TYPES.put( "jar", "application/java-archive" );
      TYPES.put( "war", "application/java-archive" );
      TYPES.put( "gz", "application/gzip" );
      TYPES.put( "tgz", "application/gzip" );
      TYPES.put( "tar", "application/x-tar" );
      TYPES.put( "pdf", "application/pdf" );
      TYPES.put( "log", "text/plain" );
      TYPES.put( "properties", "text/plain" );
      TYPES.put( "css", "text/css" );
      TYPES.put( "js", "application/javascript" );
      TYPES.put( "json", "application/json" );
   }

   /**
    * The mime type for a file name by its extension; "application/octet-stream" if unknown.
    */
   public static String getMimeType( String fileName ) {
      int dot = fileName.lastIndexOf( '.' );
      String type = dot < 0 ? null : TYPES.get( fileName.substring( dot + 1 ).toLowerCase() );
      if( type == null ) {
         type = URLConnection.getFileNameMap().getContentTypeFor( fileName );
      }
      return type == null ? "application/octet-stream" : type;
   }

}

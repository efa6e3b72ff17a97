// Stand-in for the platform's HTML helper com.cyteto.v20.util.html.Html (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.html;

public class Html {

   private final String html;

   /** A piece of HTML text. */
   public Html( String html ) {
      this.html = html;
   }

   public String toString() {
      return html;
   }

   /**
    * The base URL and the path joined by exactly one "/".
    */
   public static String url( String base, String path ) {
      if( base == null || base.isEmpty() ) {
         return path;
      }
      if( path == null || path.isEmpty() ) {
         return base;
      }
      boolean slashBefore = base.endsWith( "/" );
      boolean slashAfter = path.startsWith( "/" );
      if( slashBefore && slashAfter ) {
         return base + path.substring( 1 );
      }
      return slashBefore || slashAfter ? base + path : base + "/" + path;
   }

}

// Stand-in for the platform's IDQL parse error com.cyteto.v20.parser.query.ParseException (the
// platform is not available here).
package com.cyteto.v20.parser.query;

/**
 * IDQL text that cannot be read.
 */
public class ParseException extends Exception {

   private static final long serialVersionUID = 1L;

   public ParseException( String message ) {
      super( message );
   }

}

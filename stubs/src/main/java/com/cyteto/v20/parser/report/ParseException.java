// Stand-in for the platform's report formula parser (not in this repository): thrown when a report
// definition (its formulas or settings) cannot be read.
package com.cyteto.v20.parser.report;

public class ParseException extends Exception {

   public ParseException( String message ) {
      super( message );
   }
}

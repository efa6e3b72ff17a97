// Stand-in for the platform's report formula parser (not in this repository): thrown when a report
// definition (its formulas or settings) cannot be read.
package com.cyteto.v20.parser.report;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

public class ParseException extends BaseException {

   public ParseException( String message ) {
      super( new LocalizedString( "Error", message ) );
   }
}

// Stand-in for the platform's com.cyteto.v20.openoffice.templating.SimpleContextData (the data of an
// office template fill; the platform is not available here): the placeholder values set so far.
package com.cyteto.v20.openoffice.templating;

import java.util.Map;

public class SimpleContextData {

   private final Map<String, String> values;

   public SimpleContextData( Map<String, String> values ) {
      this.values = values;
   }

   /** The value set for the placeholder, or null. */
   public Object getValue( String placeholder ) {
      return values.get( placeholder );
   }

}

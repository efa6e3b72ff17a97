// Stand-in for the platform's document API (com.cyteto.bsm.api.document, not available here): how
// a numeric field's value is meant (a duration, an amount of money).
package com.cyteto.bsm.api.document;

public enum SubType {
   DURATION( "Duration" ),
   MONEY( "Money" );

   private final String name;

   private SubType( String name ) {
      this.name = name;
   }

   /** The name stored in a field's "SubType" setting. */
   public String getName() {
      return name;
   }
}

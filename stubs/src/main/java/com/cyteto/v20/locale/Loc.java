// Stand-in for the platform's factory of translatable texts com.cyteto.v20.locale.Loc (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.locale;

/**
 * Makes localized strings of the usual categories.
 */
public class Loc {

   private Loc() {
   }

   /**
    * The name of a thing, e.g. a document type or field.
    */
   public static LocalizedString name( String key ) {
      return new LocalizedString( "Name", key );
   }

   /**
    * The name of a thing in the form for the given count (2 is the plural).
    */
   public static LocalizedString name( int count, String key ) {
      return new LocalizedString( count == 1 ? "Name" : "Names", key );
   }

}

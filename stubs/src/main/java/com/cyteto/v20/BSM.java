// Stand-in for the platform's facade com.cyteto.v20.BSM (the platform is not available here).
// Holds only the members the project calls.
package com.cyteto.v20;

public class BSM {

   /**
    * The platform setting of that name (a system property here) as a number, or the default when
    * it is not set or not a number.
    */
   public static long getProperty( String name, long defaultValue ) {
      String value = System.getProperty( name );
      if( value == null ) {
         return defaultValue;
      }
      try {
         return Long.parseLong( value.trim() );
      } catch( NumberFormatException ex ) {
         return defaultValue;
      }
   }

   /**
    * The shown name of a document type or thing, e.g. name( "Training" ).
    */
   public static com.cyteto.v20.locale.LocalizedString name( String key ) {
      return com.cyteto.v20.locale.Loc.name( key );
   }

   /**
    * The color of a hex code such as "#33648a".
    */
   public static java.awt.Color color( String hex ) {
      return java.awt.Color.decode( hex );
   }

}

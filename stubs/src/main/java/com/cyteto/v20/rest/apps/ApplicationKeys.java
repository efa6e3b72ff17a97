// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): the keys of
// the applications allowed to call the REST API without the REST user credential. The keys are
// set (comma separated) in the system property bsm.rest.applicationKeys; none are valid by
// default.
package com.cyteto.v20.rest.apps;

public class ApplicationKeys {

   public static final String PROPERTY = "bsm.rest.applicationKeys";

   public static boolean isValid( String applicationKey ) {
      if( applicationKey == null || applicationKey.trim().isEmpty() ) {
         return false;
      }
      String keys = System.getProperty( PROPERTY, "" );
      for( String key : keys.split( "," ) ) {
         if( key.trim().equals( applicationKey.trim() ) ) {
            return true;
         }
      }
      return false;
   }

}

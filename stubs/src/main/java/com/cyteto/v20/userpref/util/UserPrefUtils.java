// Stand-in for the platform's helpers com.cyteto.v20.userpref.util.UserPrefUtils (the platform is not
// available here): a list of values kept under one key of the user's settings. Holds only the members
// the project calls.
package com.cyteto.v20.userpref.util;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.userpref.UserPreferences;

public class UserPrefUtils {

   private UserPrefUtils() {
   }

   /**
    * All values under the key, in their order (empty if there is none).
    */
   public static ValueList getValues( UserPreferences preferences, String key ) {
      ValueList values = new ValueList();
      for( int i = 0; i < preferences.count( key ); i++ ) {
         values.add( preferences.get( key, i ) );
      }
      return values;
   }

   /**
    * Makes the values the ones under the key.
    */
   public static void setValues( UserPreferences preferences, String key, ValueList values ) {
      preferences.remove( key );
      for( Value value : values ) {
         preferences.add( key, value );
      }
   }

}

// Stand-in for the platform's per-user settings com.cyteto.v20.userpref.UserPreferences (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.userpref;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of one user of a client: under each key a list of values (one for a plain
 * setting). Kept while the server runs.
 */
public class UserPreferences {

   private static final Map<String, UserPreferences> instances = new HashMap<String, UserPreferences>();

   private final Map<String, List<Value>> values = new HashMap<String, List<Value>>();

   /**
    * The settings of the application's user (one set for all without a user).
    */
   public static synchronized UserPreferences getInstance( Application application ) {
      String user = application.getClientId() + "/" + ( application.getUser() == null ? "" : application.getUser().getName() );
      UserPreferences preferences = instances.get( user );
      if( preferences == null ) {
         preferences = new UserPreferences();
         instances.put( user, preferences );
      }
      return preferences;
   }

   /**
    * The (first) value under the key, null if there is none.
    */
   public synchronized Value get( String key ) {
      return get( key, 0 );
   }

   public synchronized Value get( String key, int index ) {
      List<Value> list = values.get( key );
      return list == null || index >= list.size() ? null : list.get( index );
   }

   public synchronized int count( String key ) {
      List<Value> list = values.get( key );
      return list == null ? 0 : list.size();
   }

   public synchronized boolean has( String key ) {
      return count( key ) > 0;
   }

   /**
    * Makes the value the only one under the key.
    */
   public synchronized void set( String key, Value value ) {
      List<Value> list = new ArrayList<Value>();
      list.add( value );
      values.put( key, list );
   }

   /**
    * Appends the value to those under the key.
    */
   public synchronized void add( String key, Value value ) {
      List<Value> list = values.get( key );
      if( list == null ) {
         list = new ArrayList<Value>();
         values.put( key, list );
      }
      list.add( value );
   }

   public synchronized void remove( String key ) {
      values.remove( key );
   }

}

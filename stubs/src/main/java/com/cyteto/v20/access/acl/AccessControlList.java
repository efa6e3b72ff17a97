// Stand-in for the platform's access control list com.cyteto.v20.access.acl.AccessControlList (the
// platform is not available here): the feature permissions of one application's user, read from
// the grants the access manager keeps per client.
package com.cyteto.v20.access.acl;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;

import java.util.Map;

/**
 * A key's level for the user is the highest one granted to a group of the user on the key, else
 * on its nearest parent key that has grants; 1 makes a feature visible, 2 enabled, 3 editable.
 * Without a user every feature is fully enabled.
 */
public class AccessControlList {

   public static final byte VISIBLE = 1;
   public static final byte ENABLED = 2;
   public static final byte FULL = 4;

   /**
    * The level the user has on a key.
    */
   public static class Entry {

      private final AccessControlKey key;
      private final int access;

      Entry( AccessControlKey key, int access ) {
         this.key = key;
         this.access = access;
      }

      public AccessControlKey getKey() {
         return key;
      }

      public int getAccess() {
         return access;
      }

   }

   private final Application application;

   public AccessControlList( Application application ) {
      this.application = application;
   }

   /**
    * The path of the key from the root, e.g. "Intro/ShowNew".
    */
   public static String path( AccessControlKey key ) {
      if( key == null || key.getParent() == null ) {
         return key == null ? "" : key.getId();
      }
      String parent = path( key.getParent() );
      return parent.length() == 0 ? key.getId() : parent + "/" + key.getId();
   }

   /**
    * The user's entry for the key; where no group of the user has a grant on the key or a parent,
    * the entry is fully enabled if defaultEnabled, else none.
    */
   public Entry get( AccessControlKey key, boolean defaultEnabled ) {
      User user = application.getUser();
      if( user == null ) {
         return new Entry( key, FULL );
      }
      // permissions still stored under old action names are moved to their keys first
      application.getActionManager().migrateActions();
      AccessManager accessManager = application.getAccessManager();
      for( AccessControlKey k = key; k != null; k = k.getParent() ) {
         Map<Integer, Byte> grants = accessManager.getAclGrants( application.getClientId(), path( k ) );
         if( grants != null && !grants.isEmpty() ) {
            int access = 0;
            for( Group group : accessManager.getGroupsOfUser( user ) ) {
               Byte granted = grants.get( group.getId() );
               if( granted != null ) {
                  access = Math.max( access, granted.intValue() );
               }
            }
            return new Entry( key, access );
         }
      }
      return new Entry( key, defaultEnabled ? FULL : 0 );
   }

   public boolean enabledOrNull( Entry entry ) {
      return entry != null && entry.getAccess() >= ENABLED;
   }

   public boolean enabledOrNull( AccessControlKey key, boolean defaultEnabled ) {
      return enabledOrNull( get( key, defaultEnabled ) );
   }

   public boolean enabled( AccessControlKey key, boolean defaultEnabled ) {
      return enabledOrNull( key, defaultEnabled );
   }

   public boolean visibleOrNull( AccessControlKey key, boolean defaultVisible ) {
      return get( key, defaultVisible ).getAccess() >= VISIBLE;
   }

   /**
    * Grants the group the level on the key for this application's client.
    */
   public void grant( AccessControlKey key, Integer groupId, byte access ) {
      application.getAccessManager().getAclGrants( application.getClientId(), path( key ), true ).put( groupId, Byte.valueOf( access ) );
   }

   /**
    * Moves the grants stored for the old action onto the key (keeping a higher grant already on
    * the key) and deletes the action.
    */
   public void migrate( String actionName, AccessControlKey key, Application application ) throws DatastoreException, AccessException, ApplicationException {
      ActionManager actionManager = application.getActionManager();
      Map<Integer, Byte> target = application.getAccessManager().getAclGrants( application.getClientId(), path( key ), true );
      for( Map.Entry<Integer, Byte> grant : actionManager.getGrants( actionName ).entrySet() ) {
         Byte old = target.get( grant.getKey() );
         if( old == null || old.byteValue() < grant.getValue().byteValue() ) {
            target.put( grant.getKey(), grant.getValue() );
         }
      }
      actionManager.delete( actionName );
   }

}

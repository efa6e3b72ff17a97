// Stand-in for the platform's access helpers com.cyteto.v20.access.AccessUtils (the platform is not
// available here).
package com.cyteto.v20.access;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;

import java.util.Iterator;

public class AccessUtils {

   private AccessUtils() {
   }

   /** Whether the access is asked for while archiving (the document itself or a dependant). */
   public static boolean isArchiving( AccessContext context ) {
      return context != null && context.isArchiving();
   }

   /** Whether the access is asked for a document that goes along with another one. */
   public static boolean isDependentContext( AccessContext context ) {
      return context != null && context.isDependent();
   }

   /**
    * Creates the group of that name for the client unless it is there.
    */
   public static void assureGroup( AccessManager accessManager, String clientId, String name ) throws DatastoreException, ApplicationException {
      if( accessManager.getGroupByName( clientId, name ) != null ) {
         return;
      }
      int id = 0;
      for( Iterator<Group> i = accessManager.getGroups( clientId ); i.hasNext(); ) {
         id = Math.max( id, i.next().getId().intValue() );
      }
      accessManager.update( new Group( Integer.valueOf( id + 1 ), clientId, name, false ) );
   }

   /**
    * The name of the user's role: the first role group the user is in; null if none.
    */
   public static String getRoleName( AccessManager accessManager, User user ) {
      for( Group group : accessManager.getGroupsOfUser( user ) ) {
         if( group.isRole() ) {
            return group.getName();
         }
      }
      return null;
   }

   /** Whether both rights name the same relatives and friends groups. */
   public static boolean equalRelativesAndFriends( IndividualAccessRights a, IndividualAccessRights b ) {
      return eq( a.getRelatives(), b.getRelatives() ) && eq( a.getFriends(), b.getFriends() );
   }

   private static boolean eq( Object a, Object b ) {
      return a == null ? b == null : a.equals( b );
   }

   /**
    * Whether the application's user may create documents of the type: always without a user,
    * else when the create rights the access manager holds for the type let one of the user's
    * groups (or everyone) do it.
    */
   public static boolean isCreatable( Application application, String datastoreName, String documentType ) {
      User user = application.getUser();
      return user == null || application.getAccessManager().mayCreate( user, datastoreName, documentType );
   }

}

// Stand-in for the platform's link to a role com.cyteto.v20.access.persistence.RoleLink (the
// platform is not available here).
package com.cyteto.v20.access.persistence;

import com.cyteto.v20.access.Group;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.link.Links;

/**
 * Points at the user group that stands for a role; the group may be null.
 */
public class RoleLink {

   private final Group group;

   public RoleLink( Group group ) {
      this.group = group;
   }

   /**
    * The role a link to a group document names (its first key is the group id); a null link, or
    * one to no group of the client, gives a null role.
    */
   public static RoleLink forLink( Application application, String clientId, DocumentLink link ) {
      if( link == null || link.isNull() ) {
         return new RoleLink( null );
      }
      try {
         String key = Links.getFirstKey( application, link );
         return new RoleLink( application.getAccessManager().getGroupById( clientId, Integer.valueOf( key ) ) );
      }
      catch( DataNotFoundException ex ) {
         return new RoleLink( null );
      }
      catch( NumberFormatException ex ) {
         return new RoleLink( null );
      }
   }

   public Group getGroup() {
      return group;
   }

   public boolean isNull() {
      return group == null;
   }

   public boolean equals( Object other ) {
      if( !( other instanceof RoleLink ) ) {
         return false;
      }
      Group that = ( (RoleLink) other ).group;
      return group == null ? that == null
         : that != null && group.getId().equals( that.getId() ) && group.getClientId().equals( that.getClientId() );
   }

   public int hashCode() {
      return group == null ? 0 : group.getId().hashCode();
   }

}

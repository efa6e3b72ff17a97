// Stand-in for the platform's workflow participant standing for a platform user, written from the application's
// callers. Two participants are the same when their users have the same client and id.
package com.cyteto.v20.workflow.user;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowUser;

public class BsmWorkflowUser implements WorkflowUser, Voter
{
   private final User user;

   public BsmWorkflowUser( User user )
   {
      this.user = user;
   }

   /** The participant for the user the application runs for, or null if it has none. */
   public static BsmWorkflowUser of( Application application )
   {
      User user = application.getUser();
      return user == null ? null : new BsmWorkflowUser( user );
   }

   public Object getRealUser()
   {
      return user;
   }

   public Integer getId()
   {
      return user.getId();
   }

   public String getName()
   {
      return user.getName();
   }

   public boolean isVoter( WorkflowUser other )
   {
      return equals( other );
   }

   public boolean equals( Object other )
   {
      if ( !( other instanceof WorkflowUser ) || !( ( (WorkflowUser) other ).getRealUser() instanceof User ) )
         return false;
      User otherUser = (User) ( (WorkflowUser) other ).getRealUser();
      return String.valueOf( user.getClientId() ).equals( String.valueOf( otherUser.getClientId() ) )
         && String.valueOf( user.getId() ).equals( String.valueOf( otherUser.getId() ) );
   }

   public int hashCode()
   {
      return String.valueOf( user.getId() ).hashCode();
   }

   public String toString()
   {
      return getName();
   }
}

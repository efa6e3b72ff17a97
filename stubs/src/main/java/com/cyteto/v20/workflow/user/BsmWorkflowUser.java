package com.cyteto.v20.workflow.user;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowUser;

import java.lang.reflect.Method;

// Stand-in for the platform's workflow participant standing for a platform user, written from the application's
// callers. The user is typed Object until the platform's access stand-ins (User) exist; its id and name are read
// from its getId() and getName() where it has them.
public class BsmWorkflowUser implements WorkflowUser, Voter
{
   private final Object user;

   public BsmWorkflowUser( Object user )
   {
      this.user = user;
   }

   /** The participant for the user the application runs for, or null if it has none. */
   public static BsmWorkflowUser of( Application application )
   {
      Object user = call( application, "getUser" );
      return user == null ? null : new BsmWorkflowUser( user );
   }

   private static Object call( Object target, String method )
   {
      try
      {
         Method m = target.getClass().getMethod( method );
         return m.invoke( target );
      }
      catch ( Exception ex )
      {
         return null;
      }
   }

   public Object getRealUser()
   {
      return user;
   }

   public Integer getId()
   {
      Object id = call( user, "getId" );
      return id instanceof Integer ? (Integer) id : null;
   }

   public String getName()
   {
      Object name = call( user, "getName" );
      return name != null ? name.toString() : String.valueOf( user );
   }

   public boolean isVoter( WorkflowUser other )
   {
      return equals( other );
   }

   public boolean equals( Object other )
   {
      return other instanceof WorkflowUser && user != null && user.equals( ( (WorkflowUser) other ).getRealUser() );
   }

   public int hashCode()
   {
      return user == null ? 0 : user.hashCode();
   }

   public String toString()
   {
      return getName();
   }
}

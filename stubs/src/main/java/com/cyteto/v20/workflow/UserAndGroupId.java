// Stand-in for the platform's id of a workflow participant, written from the application's callers.
package com.cyteto.v20.workflow;

public class UserAndGroupId
{
   private final Integer id;

   public UserAndGroupId( Integer id )
   {
      this.id = id;
   }

   public Integer getId()
   {
      return id;
   }
}

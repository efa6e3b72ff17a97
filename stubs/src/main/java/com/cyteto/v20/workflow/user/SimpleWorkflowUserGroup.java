// Stand-in for the platform's group of workflow participants, written from the application's callers.
package com.cyteto.v20.workflow.user;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class SimpleWorkflowUserGroup implements WorkflowUserGroup
{
   private final String id;
   private final Set<WorkflowUser> users = new LinkedHashSet<WorkflowUser>();
   private final LocalizedString description;

   public SimpleWorkflowUserGroup( String id, LocalizedString description )
   {
      this.id = id;
      this.description = description;
   }

   public SimpleWorkflowUserGroup( String id, Set<? extends WorkflowUser> users, LocalizedString description )
   {
      this( id, description );
      this.users.addAll( users );
   }

   public void add( WorkflowUser user )
   {
      users.add( user );
   }

   public Collection<WorkflowUser> getUsers()
   {
      return new ArrayList<WorkflowUser>( users );
   }

   public boolean isVoter( WorkflowUser user )
   {
      return users.contains( user );
   }

   public String toString()
   {
      return id + " " + description;
   }
}

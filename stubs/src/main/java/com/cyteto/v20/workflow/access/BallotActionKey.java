// Stand-in for the platform's BallotActionKey (com.cyteto.v20.workflow.access), written from the application's callers:
// the key under which the access list allows or denies an extra action of a ballot.
package com.cyteto.v20.workflow.access;

import com.cyteto.v20.application.Action;

public class BallotActionKey
{
   private final String name;

   public BallotActionKey( Action action )
   {
      this.name = action.getName();
   }

   public boolean equals( Object other )
   {
      return other instanceof BallotActionKey && String.valueOf( name ).equals( String.valueOf( ( (BallotActionKey) other ).name ) );
   }

   public int hashCode()
   {
      return String.valueOf( name ).hashCode();
   }

   public String toString()
   {
      return "BallotAction." + name;
   }
}

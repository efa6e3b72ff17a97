// Stand-in for the platform's workflow exception, written from the application's callers.
package com.cyteto.v20.workflow;

public class WorkflowException extends Exception
{
   public WorkflowException( String message )
   {
      super( message );
   }

   public WorkflowException( String message, Throwable cause )
   {
      super( message, cause );
   }

   public WorkflowException( Throwable cause )
   {
      super( cause );
   }
}

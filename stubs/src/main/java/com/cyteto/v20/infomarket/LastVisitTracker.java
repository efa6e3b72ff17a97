// Stand-in for the platform's record of the object each user visited last, written from the application's
// callers.
package com.cyteto.v20.infomarket;

public interface LastVisitTracker
{
   /** The object the user visited last, or null. */
   Visitable getLastVisit( Integer userId );

   void setLastVisit( Integer userId, Visitable visited );
}

// Stand-in for the platform's lock of a file in the file store (who holds it, since when, why), written from
// the application's callers.
package com.cyteto.v20.flyer2;

import java.util.Date;

public class Lock
{
   private final String user;
   private final Date time;
   private final String comment;

   public Lock( String user, Date time, String comment )
   {
      this.user = user;
      this.time = time;
      this.comment = comment;
   }

   public String getUser()
   {
      return user;
   }

   public Date getTime()
   {
      return time;
   }

   public String getComment()
   {
      return comment;
   }
}

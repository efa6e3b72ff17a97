// Stand-in for the platform's counts of a client's information market, written from the application's callers.
package com.cyteto.v20.infomarket;

import java.util.Date;

public class Statistics
{
   private final Date createdTime;
   private final int keyWordCount;
   private final int infoNodeCount;
   private final int softLinkCount;

   public Statistics( Date createdTime, int keyWordCount, int infoNodeCount, int softLinkCount )
   {
      this.createdTime = createdTime;
      this.keyWordCount = keyWordCount;
      this.infoNodeCount = infoNodeCount;
      this.softLinkCount = softLinkCount;
   }

   public Date getCreatedTime()
   {
      return createdTime;
   }

   public int getKeyWordCount()
   {
      return keyWordCount;
   }

   public int getInfoNodeCount()
   {
      return infoNodeCount;
   }

   public int getSoftLinkCount()
   {
      return softLinkCount;
   }
}

// Stand-in for the platform's keyword of a client's information market. The stand-in keeps keywords in the
// InfoMarket store; a new keyword gets its id when its first info node is inserted.
package com.cyteto.v20.infomarket.persistence;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.infomarket.InfoMarket;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;

import java.util.Date;
import java.util.List;

public class DocumentBasedKeyWord implements KeyWord
{
   private final String clientId;
   private String id;
   private String keyWord;
   private final Date timeCreated = new Date();
   private Date lastModifiedTime = timeCreated;
   private int visitCount;

   public DocumentBasedKeyWord( Application application, String keyWord, boolean create )
   {
      this.clientId = application.getClientId();
      this.keyWord = keyWord;
   }

   public String getId()
   {
      return id;
   }

   public void setId( String id )
   {
      this.id = id;
   }

   public String getKeyWord()
   {
      return keyWord;
   }

   public void setKeyWord( String keyWord )
   {
      this.keyWord = keyWord;
      lastModifiedTime = new Date();
   }

   public Date getTimeCreated()
   {
      return timeCreated;
   }

   public Date getLastModifiedTime()
   {
      return lastModifiedTime;
   }

   public void touch()
   {
      lastModifiedTime = new Date();
   }

   public synchronized int getVisitCount()
   {
      return visitCount;
   }

   public synchronized void visited()
   {
      visitCount++;
   }

   public int getStars()
   {
      int stars = 0;
      for ( InfoNode node : getInfoNodes( true ) )
         stars += node.getStars();
      return stars;
   }

   /** Everyone may change keywords here (the stand-ins keep no access rights for them). */
   public int getAccess()
   {
      return 3;
   }

   public List<InfoNode> getInfoNodes( boolean all )
   {
      return InfoMarket.getInstance().getInfoNodes( clientId, this );
   }

   public String toString()
   {
      return keyWord;
   }
}

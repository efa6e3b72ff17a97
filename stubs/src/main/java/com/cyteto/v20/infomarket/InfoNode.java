// Stand-in for the platform's info node (an entry on a keyword), written from the application's callers.
package com.cyteto.v20.infomarket;

import java.util.Date;

public class InfoNode implements Visitable
{
   private final String uid;
   private KeyWord keyWord;
   private String category;
   private String content;
   private Date createdTime;
   private Date lastModifiedTime;
   private Integer ownerId;
   private int stars;

   public InfoNode( String uid )
   {
      this.uid = uid;
   }

   public String getUid()
   {
      return uid;
   }

   public String getId()
   {
      return uid;
   }

   public KeyWord getKeyWord()
   {
      return keyWord;
   }

   public void setKeyWord( KeyWord keyWord )
   {
      this.keyWord = keyWord;
   }

   public String getCategory()
   {
      return category;
   }

   public void setCategory( String category )
   {
      this.category = category;
   }

   public String getContent()
   {
      return content;
   }

   public void setContent( String content )
   {
      this.content = content;
   }

   public Date getCreatedTime()
   {
      return createdTime;
   }

   public void setCreatedTime( Date createdTime )
   {
      this.createdTime = createdTime;
   }

   public Date getLastModifiedTime()
   {
      return lastModifiedTime;
   }

   public void setLastModifiedTime( Date lastModifiedTime )
   {
      this.lastModifiedTime = lastModifiedTime;
   }

   public Integer getOwnerId()
   {
      return ownerId;
   }

   public void setOwnerId( Integer ownerId )
   {
      this.ownerId = ownerId;
   }

   public int getStars()
   {
      return stars;
   }

   void addStar()
   {
      stars++;
   }

   /** Everyone may read and change info nodes here (the stand-ins keep no access rights for them). */
   public int getAccess()
   {
      return 3;
   }
}

/*
 * Plain data holder for one keyword of the information market, with its id, text, creation and
 * change times, visit count and stars; each field has only a getter and setter and nothing is
 * computed.
 */
package de.norvovex.api.infomarket;

import java.util.Date;

/**
 * A keyword of the information market.
 */
public class Keyword {

   private String id;
   private String keyword;
   private Date lastModified;
   private Date timeCreated;
   /**
    * Both counts are boxed Integer, so a keyword built by the no-argument constructor reports null
    * rather than zero until a setter runs.
    */
   private Integer visitCount;
   private Integer stars;


   public Keyword() {
   }


   public String getId() {
      return id;
   }


   public void setId( String id ) {
      this.id = id;
   }


   public String getKeyword() {
      return keyword;
   }


   public void setKeyword( String keyword ) {
      this.keyword = keyword;
   }


   public Date getLastModified() {
      return lastModified;
   }


   public void setLastModified( Date lastModified ) {
      this.lastModified = lastModified;
   }


   public Date getTimeCreated() {
      return timeCreated;
   }


   public void setTimeCreated( Date timeCreated ) {
      this.timeCreated = timeCreated;
   }


   public Integer getVisitCount() {
      return visitCount;
   }


   public void setVisitCount( Integer visitCount ) {
      this.visitCount = visitCount;
   }


   public Integer getStars() {
      return stars;
   }


   public void setStars( Integer stars ) {
      this.stars = stars;
   }

}

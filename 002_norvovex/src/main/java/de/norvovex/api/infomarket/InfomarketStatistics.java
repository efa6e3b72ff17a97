/*
 * Holds counts of the information market as a mutable bean: a created date and Integer counts of
 * keywords, info nodes and soft links, each with a plain getter and setter.
 */
package de.norvovex.api.infomarket;

import java.util.Date;

/**
 * Counts of the information market of the client.
 */
public class InfomarketStatistics {

   private Date created;
   /**
    * The counts are boxed, so an unset count is null, not 0.
    */
   private Integer keywords;
   private Integer infonodes;
   private Integer softlinks;


   public InfomarketStatistics() {
   }


   public Date getCreated() {
      return created;
   }


   public void setCreated( Date created ) {
      this.created = created;
   }


   public Integer getKeywords() {
      return keywords;
   }


   public void setKeywords( Integer keywords ) {
      this.keywords = keywords;
   }


   public Integer getInfonodes() {
      return infonodes;
   }


   public void setInfonodes( Integer infonodes ) {
      this.infonodes = infonodes;
   }


   public Integer getSoftlinks() {
      return softlinks;
   }


   public void setSoftlinks( Integer softlinks ) {
      this.softlinks = softlinks;
   }

}

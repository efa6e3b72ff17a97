/*
 * Plain data holder for a soft link from a keyword to a target keyword, carrying the link id, the
 * target's id and text, and a strength value; nothing is validated or computed.
 */
package de.norvovex.api.infomarket;

/**
 * A soft link between a keyword and another keyword, with its strength.
 */
public class SoftLink {

   private String id;
   private String keyword;
   private String targetKeywordId;
   private String targetKeyword;
   private Double strength;


   /**
    * Leaves every field null, so callers fill the link through the setters.
    */
   public SoftLink() {
   }


   /**
    * Sets all five fields at once in parameter order; null arguments are stored as given, and
    * strength is not range-checked.
    */
   public SoftLink( String id, String keyword, String targetKeywordId, String targetKeyword,
            Double strength ) {
      this.id = id;
      this.keyword = keyword;
      this.targetKeywordId = targetKeywordId;
      this.targetKeyword = targetKeyword;
      this.strength = strength;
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


   public String getTargetKeywordId() {
      return targetKeywordId;
   }


   public void setTargetKeywordId( String targetKeywordId ) {
      this.targetKeywordId = targetKeywordId;
   }


   public String getTargetKeyword() {
      return targetKeyword;
   }


   public void setTargetKeyword( String targetKeyword ) {
      this.targetKeyword = targetKeyword;
   }


   public Double getStrength() {
      return strength;
   }


   public void setStrength( Double strength ) {
      this.strength = strength;
   }

}

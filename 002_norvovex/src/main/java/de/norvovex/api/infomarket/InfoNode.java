/*
 * Holds an info node as a mutable bean: its id, its keyword, its owner and owner name, created and
 * updated times, category, content, a star count and html, plus the text of a new keyword. It can
 * be built empty and filled through setters, or built in one step with every field except
 * keywordText.
 */
package de.norvovex.api.infomarket;

import java.util.Date;

/**
 * An info node of the information market: the content an owner wrote under a keyword.
 */
public class InfoNode {

   private String id;
   private String keyword;
   private String owner;
   private String ownerName;
   private Date createdTime;
   private Date updatedTime;
   private String category;
   private String content;
   /**
    * Boxed, so it is null after the no-argument constructor. The full constructor always sets a
    * number here.
    */
   private Integer stars;
   private String html;
   /** The text of a new keyword, for a node created without a keyword id. */
   private String keywordText;


   /**
    * Leaves every field null, for filling through the setters.
    */
   public InfoNode() {
   }


   /**
    * stars is an int that is boxed into the Integer field, so this constructor cannot leave stars
    * null. keywordText is not a parameter and stays null.
    */
   public InfoNode( String id, String keyword, String owner, String ownerName, Date createdTime,
            Date updatedTime, String category, String content, int stars, String html ) {
      this.id = id;
      this.keyword = keyword;
      this.owner = owner;
      this.ownerName = ownerName;
      this.createdTime = createdTime;
      this.updatedTime = updatedTime;
      this.category = category;
      this.content = content;
      this.stars = stars;
      this.html = html;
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


   public String getKeywordText() {
      return keywordText;
   }


   public void setKeywordText( String keywordText ) {
      this.keywordText = keywordText;
   }


   public String getOwner() {
      return owner;
   }


   public void setOwner( String owner ) {
      this.owner = owner;
   }


   public String getOwnerName() {
      return ownerName;
   }


   public void setOwnerName( String ownerName ) {
      this.ownerName = ownerName;
   }


   public Date getCreatedTime() {
      return createdTime;
   }


   public void setCreatedTime( Date createdTime ) {
      this.createdTime = createdTime;
   }


   public Date getUpdatedTime() {
      return updatedTime;
   }


   public void setUpdatedTime( Date updatedTime ) {
      this.updatedTime = updatedTime;
   }


   public String getCategory() {
      return category;
   }


   public void setCategory( String category ) {
      this.category = category;
   }


   public String getContent() {
      return content;
   }


   public void setContent( String content ) {
      this.content = content;
   }


   public Integer getStars() {
      return stars;
   }


   public void setStars( Integer stars ) {
      this.stars = stars;
   }


   public String getHtml() {
      return html;
   }


   public void setHtml( String html ) {
      this.html = html;
   }

}

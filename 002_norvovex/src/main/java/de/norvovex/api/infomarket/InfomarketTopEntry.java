package de.norvovex.api.infomarket;

/**
 * An entry of a top list of the information market (see TopList): a category or an
 * author with the number of its info nodes.
 */
public class InfomarketTopEntry {

   /**
    * The top list is held as a plain string here, while InfomarketTopEntryFilter uses the TopList
    * enum.
    */
   private String topList;
   private String category;
   private String author;
   private String authorName;
   /**
    * The count is an Integer, so it may be null when not set.
    */
   private Integer count;


   public InfomarketTopEntry() {
   }


   public String getTopList() {
      return topList;
   }


   public void setTopList( String topList ) {
      this.topList = topList;
   }


   public String getCategory() {
      return category;
   }


   public void setCategory( String category ) {
      this.category = category;
   }


   public String getAuthor() {
      return author;
   }


   public void setAuthor( String author ) {
      this.author = author;
   }


   public String getAuthorName() {
      return authorName;
   }


   public void setAuthorName( String authorName ) {
      this.authorName = authorName;
   }


   public Integer getCount() {
      return count;
   }


   public void setCount( Integer count ) {
      this.count = count;
   }

}

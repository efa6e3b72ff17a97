package de.norvovex.api.infomarket;

/**
 * A visit of the current user to a keyword.
 */
public class Visit {

   /**
    * Holds only the keyword; the visiting user is not part of this object.
    */
   private String keyword;


   public Visit() {
   }


   public String getKeyword() {
      return keyword;
   }


   public void setKeyword( String keyword ) {
      this.keyword = keyword;
   }

}

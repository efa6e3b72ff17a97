package de.norvovex.api.infomarket;

/**
 * A category of the information market; the category name is also its id.
 */
public class KeywordCategory {

   /**
    * The setters do not keep id and name equal; each one is set on its own.
    */
   private String id;
   private String name;


   public KeywordCategory() {
   }


   public String getId() {
      return id;
   }


   public void setId( String id ) {
      this.id = id;
   }


   public String getName() {
      return name;
   }


   public void setName( String name ) {
      this.name = name;
   }

}

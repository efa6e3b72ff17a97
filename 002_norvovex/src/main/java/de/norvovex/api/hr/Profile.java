/*
 * Holds a user profile as a mutable bean: an id, a name and an image, each a string with a plain
 * getter and setter.
 */
package de.norvovex.api.hr;

/**
 * The profile of a user: name and image.
 */
public class Profile {

   private String id;
   private String name;
   private String image;


   public Profile() {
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


   public String getImage() {
      return image;
   }


   public void setImage( String image ) {
      this.image = image;
   }

}

package de.norvovex.api.flyer;

import java.util.List;

/**
 * A Flyer folder as the REST API shows it: its id, name, description, parent folder,
 * the document it belongs to (link) and the ids of its file histories.
 */
public class Folder {

   /**
    * Parent and link are id strings and may be null. The fileHistories list is stored and returned
    * as the same instance, not a copy.
    */
   private String id;
   private String name;
   private String description;
   private String parent;
   private String link;
   private List<String> fileHistories;


   public Folder() {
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


   public String getDescription() {
      return description;
   }


   public void setDescription( String description ) {
      this.description = description;
   }


   public String getParent() {
      return parent;
   }


   public void setParent( String parent ) {
      this.parent = parent;
   }


   public String getLink() {
      return link;
   }


   public void setLink( String link ) {
      this.link = link;
   }


   public List<String> getFileHistories() {
      return fileHistories;
   }


   public void setFileHistories( List<String> fileHistories ) {
      this.fileHistories = fileHistories;
   }

}

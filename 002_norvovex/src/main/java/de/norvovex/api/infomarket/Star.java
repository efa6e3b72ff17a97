package de.norvovex.api.infomarket;

/**
 * A star given by the current user to an info node.
 */
public class Star {

   /**
    * Holds only the info node; the user is not stored here.
    */
   private String infoNode;


   public Star() {
   }


   public String getInfoNode() {
      return infoNode;
   }


   public void setInfoNode( String infoNode ) {
      this.infoNode = infoNode;
   }

}

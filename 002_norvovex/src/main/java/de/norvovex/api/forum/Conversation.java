package de.norvovex.api.forum;

import java.util.List;

/**
 * The thread a forum entry belongs to: the ids of the entries it replies to, from the direct
 * parent up to the thread root.
 */
public class Conversation {

   /**
    * The entries list is stored and returned as the same instance. Its order is the order in which
    * it was set.
    */
   private String id;
   private List<String> entries;


   public Conversation() {
   }


   public String getId() {
      return id;
   }


   public void setId( String id ) {
      this.id = id;
   }


   public List<String> getEntries() {
      return entries;
   }


   public void setEntries( List<String> entries ) {
      this.entries = entries;
   }

}

// Stand-in for the platform's link content of one key com.cyteto.v20.document.link.DefaultSingleKey
// (the platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document.link;

/**
 * A link by a single key: either the key text, or (a standard link) the primary key number the
 * datastore keeps the document under.
 */
public abstract class DefaultSingleKey implements LinkData {

   private static final long serialVersionUID = 1L;

   protected String key;

   protected Long primaryKey;

   public DefaultSingleKey( String key ) {
      this.key = key;
   }

   public DefaultSingleKey( Long primaryKey ) {
      this.primaryKey = primaryKey;
   }

   /**
    * True for a link by primary key.
    */
   public boolean isStandardLink() {
      return primaryKey != null;
   }

}

// Stand-in for the platform's parsed document link com.cyteto.v20.document.link.ParseResult (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document.link;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a link read from its text: datastore, document type and the key texts, or (a
 * standard link) the primary key number.
 */
public class ParseResult {

   public String datastore;

   public String documentType;

   public List keys = new ArrayList();

   private Long primaryKey;

   public ParseResult( String datastore, String documentType, Long primaryKey, List keys ) {
      this.datastore = datastore;
      this.documentType = documentType;
      this.primaryKey = primaryKey;
      if( keys != null ) {
         this.keys = keys;
      }
   }

   public boolean isStandardLink() {
      return primaryKey != null;
   }

   public Long getPrimaryKey() {
      return primaryKey;
   }

}

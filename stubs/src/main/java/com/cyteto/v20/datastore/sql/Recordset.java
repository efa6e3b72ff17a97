// Stand-in for the platform's SQL record helpers com.cyteto.v20.datastore.sql.Recordset (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.locale.encoding.EncodingManager;

public class Recordset {

   private Recordset() {
   }

   /**
    * The text as read from a column: with autoEncoding the numeric references the encoding
    * manager wrote are turned back into characters.
    */
   public static String prepareStringFromDB( String text, Datastore datastore, EncodingManager encoding, boolean autoEncoding ) {
      return autoEncoding ? encoding.db2unicode( text ) : text;
   }

   /**
    * The text as written to a column: with encodeUnicode the characters a Latin-1 column cannot
    * hold are written as numeric references.
    */
   public static String prepareStringToDB( String text, Datastore datastore, boolean unused, EncodingManager encoding,
         boolean encodeUnicode ) {
      return encodeUnicode ? encoding.unicode2db( text ) : text;
   }

}

// Stand-in for the platform's com.cyteto.v20.document.flag.Flags (host program not in this repository):
// marks a stored document with a flag (its "Flag" value) and saves it. Holds only the members the
// project calls.
package com.cyteto.v20.document.flag;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

public class Flags {

   /** The document's value that holds its flag. */
   public static final String FIELD = "Flag";

   public static void setFlag( Document document, FlagType flag ) throws DatastoreException, ApplicationException {
      document.setValue( FIELD, new Value( flag.name() ) );
      document.save( false );
   }

}

// Stand-in for the platform's save options com.cyteto.v20.datastore.UpdateHints (the platform is
// not available here).
package com.cyteto.v20.datastore;

/**
 * Options handed to a save; the stand-in datastore stores every save alike.
 */
public class UpdateHints {

   /**
    * A save that writes only the document's rights.
    */
   public static final UpdateHints RIGHTS_ONLY = new UpdateHints();

   public UpdateHints() {
   }

}

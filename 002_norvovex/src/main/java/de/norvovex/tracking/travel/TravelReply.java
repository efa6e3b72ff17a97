package de.norvovex.tracking.travel;

import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Result of starting a travel workflow: ok starts true; message tells the user what happened.
 */
public class TravelReply {

   /**
    * Only failures set it false, so a reply nobody touched counts as success.
    */
   public boolean ok = true;

   /**
    * Null where the caller sets none, as after a started confirmation.
    */
   public LocalizeableObject message;

}

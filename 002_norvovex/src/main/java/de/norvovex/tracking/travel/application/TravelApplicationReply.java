package de.norvovex.tracking.travel.application;

import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Result of starting a travel application: ok starts true; message tells the user what happened.
 */
public class TravelApplicationReply {

   /**
    * Only failures set it false.
    */
   public boolean ok = true;

   /**
    * Every path of startTravelApplication sets it.
    */
   public LocalizeableObject message;

}

package de.norvovex.tracking.travel;

import com.cyteto.v20.document.Document;

/**
 * The travel whose clearance is applied for.
 */
public class TravelRequest {

   /**
    * Its "TravelChecked" text decides whether the clearance may be applied for.
    */
   public Document travelDoc;

}

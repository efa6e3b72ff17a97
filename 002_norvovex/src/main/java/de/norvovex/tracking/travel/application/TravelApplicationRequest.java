package de.norvovex.tracking.travel.application;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel2.constants.TravelApplicationStatus;

/**
 * The travel application whose approval is applied for, with its status before the change.
 */
public class TravelApplicationRequest {

   /**
    * Compared by identity; only APPLIED_FOR_CLEARANCE and CLEARED block the start.
    */
   public TravelApplicationStatus currentStatus;
   public Document employee;
   public Document travelApplicationDoc;
   public Document foreignInvoice;
   /**
    * Used only where the document has no non-null "TimeBegin".
    */
   public DateTime travelBeginDate;

}

package de.norvovex.util.intro;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import de.norvovex.tracking.travel.TravelManager;
import de.norvovex.tracking.travel.TravelReply;

/**
 * Starts the confirmation of the travels of a travel header's period from its view (the
 * CompoundTravelConfirmation workflow of TravelManager) and tells the user when it can't start.
 */
public class TravelConfirmationViewStarter {

   /**
    * Starts the confirmation of the header's travels between begin and end; the travels are those
    * the workflow finds in that period of the header.
    */
   public static void startWorkflow( Application application, Document travelHeader, CollectionDocument travels,
         DateTime begin, DateTime end ) {
      TravelReply reply = TravelManager.startTravelHeaderWorkflow( application, travelHeader, begin, end );
      // A refusal without a message shows nothing, and a started workflow shows nothing either.
      if( !reply.ok && reply.message != null ) {
         // toString( application ) turns the reply message into the text shown to the user.
         application.showMessage( reply.message.toString( application ) );
      }
   }

}

package de.norvovex.tracking.travel;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowStarting;

import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the workflows of travels: the clearance of one travel (TravelApplication) and the
 * confirmation of the travels of a travel header's period (CompoundTravelConfirmation).
 */
public class TravelManager {

   /**
    * Category of every localized message these replies carry.
    */
   private static final String CATEGORY = "Workflow";

   /**
    * Starts the clearance of the request's travel, unless it is applied for or cleared already.
    */
   public static TravelReply startTravelWorkflow( Application application, TravelRequest request ) {
      TravelReply reply = new TravelReply();
      // The status is read as text and compared by name, so an unset or unknown status lets the
      // clearance start.
      String status = request.travelDoc.stringValue( "TravelChecked" );
      if( TravelStatus.APPLIED_FOR_CLEARANCE.getName().equals( status ) || TravelStatus.CLEARED.getName().equals( status ) ) {
         reply.ok = false;
         reply.message = new LocalizedString( CATEGORY, "Clearance of the travel was applied for already" );
         return reply;
      }
      Map<String, Object> args = new HashMap<String, Object>();
      // The workflow gets the travel as a document link under "travel".
      args.put( "travel", request.travelDoc.createDocumentLink() );
      start( application, ProjectileWorkflow.Type.TravelApplication.name(), args, reply );
      // On failure start has already set the message; it is only replaced on success.
      if( reply.ok ) {
         reply.message = new LocalizedString( CATEGORY, "Clearance of the travel was applied for" );
      }
      return reply;
   }

   /**
    * Starts the confirmation of the travels between begin and end (a missing bound is the other
    * one) of the header's employee.
    */
   public static TravelReply startTravelHeaderWorkflow( Application application, Document travelHeader, DateTime begin,
         DateTime end ) {
      TravelReply reply = new TravelReply();
      Map<String, Object> args = new HashMap<String, Object>();
      // A missing bound takes the other one, so one of begin and end must be given; with both null
      // this throws a NullPointerException.
      args.put( "startDate", ( begin != null ? begin : end ).getTime() );
      args.put( "endDate", ( end != null ? end : begin ).getTime() );
      args.put( "travelHeader", travelHeader.createDocumentLink() );
      // A started confirmation leaves the message null; only a failure sets one.
      start( application, ProjectileWorkflow.Type.CompoundTravelConfirmation.name(), args, reply );
      return reply;
   }

   /**
    * Starts the workflow configured under the name for the application's client, without a
    * dialog; a missing configuration fails the reply.
    */
   static void start( Application application, String name, Map<String, Object> args, TravelReply reply ) {
      WorkflowConfigRealm realm = application.getComponentOfType( WorkflowConfigRealm.class );
      WorkflowStarting starting = application.getComponentOfType( WorkflowStarting.class );
      WorkflowConfig config = realm == null ? null
            : (WorkflowConfig) realm.find( application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG, name );
      // A missing realm, a missing starter and a missing configuration all give the same reply.
      if( config == null || starting == null ) {
         reply.ok = false;
         reply.message = new LocalizedString( CATEGORY, "No workflow $0 is configured", name );
         return;
      }
      try {
         starting.startWorkflowNoDialog( config, args, null, application );
      }
      catch( RuntimeException ex ) {
         // Only runtime exceptions are caught; they are logged and fail the reply. On success
         // start sets no message.
         application.log( ex );
         reply.ok = false;
         reply.message = new LocalizedString( CATEGORY, "Workflow $0 could not be started", name );
      }
   }

}

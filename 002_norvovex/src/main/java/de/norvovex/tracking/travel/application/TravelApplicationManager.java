/*
 * Checks the status the request carried before the change, then collects the workflow arguments
 * from the travel application document and the request. It looks up the client's
 * TravelApplicationDraft workflow configuration and starts it without a dialog. Every path sets a
 * message. ok stays true only if the workflow was started.
 */
package de.norvovex.tracking.travel.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowStarting;

import de.norvovex.pmkernel2.constants.TravelApplicationStatus;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the approval workflow of a travel application (TravelApplicationDraft).
 */
public class TravelApplicationManager {

   /**
    * Localization category for every message of the reply.
    */
   private static final String CATEGORY = "Workflow";

   /**
    * Starts the approval of the request's travel application, unless it was applied for or
    * cleared before the change. The workflow gets the application, its period, project, purpose,
    * destination and travel resource, the employee and the foreign invoice.
    */
   public static TravelApplicationReply startTravelApplication( Application application, TravelApplicationRequest request ) {
      TravelApplicationReply reply = new TravelApplicationReply();
      // The check uses the request's status, not a field of the document, and runs before any
      // argument is built.
      if( request.currentStatus == TravelApplicationStatus.APPLIED_FOR_CLEARANCE
            || request.currentStatus == TravelApplicationStatus.CLEARED ) {
         reply.ok = false;
         reply.message = new LocalizedString( CATEGORY, "The travel application was applied for already" );
         return reply;
      }
      Document document = request.travelApplicationDoc;
      Map<String, Object> args = new HashMap<String, Object>();
      args.put( "travelApplication", document.createDocumentLink() );
      // The begin comes from the document's TimeBegin when that has a value, else from the
      // request's travelBeginDate. If neither is set, no begin argument is passed.
      if( document.has( "TimeBegin" ) && !document.getValue( "TimeBegin" ).isNull() ) {
         args.put( "travelApplicationBegin", document.getValue( "TimeBegin" ) );
      }
      else if( request.travelBeginDate != null && !request.travelBeginDate.isNull() ) {
         // This path passes the date from getTime(), while the document path passes the field's
         // Value.
         args.put( "travelApplicationBegin", request.travelBeginDate.getTime() );
      }
      // TimeEnd, Project and the three fields below are passed whenever the document has the
      // field, even if its value is null.
      if( document.has( "TimeEnd" ) ) {
         args.put( "travelApplicationEnd", document.getValue( "TimeEnd" ) );
      }
      if( document.has( "Project" ) ) {
         args.put( "project", document.getValue( "Project" ) );
      }
      // These argument keys are the field names themselves.
      for( String field : new String[] { "Purpose", "Destination", "TravelResource" } ) {
         if( document.has( field ) ) {
            args.put( field, document.getValue( field ) );
         }
      }
      // The employee and the foreign invoice are optional and are passed as document links.
      if( request.employee != null ) {
         args.put( "employee", request.employee.createDocumentLink() );
      }
      if( request.foreignInvoice != null ) {
         args.put( "foreignInvoice", request.foreignInvoice.createDocumentLink() );
      }

      String name = ProjectileWorkflow.Type.TravelApplicationDraft.name();
      WorkflowConfigRealm realm = application.getComponentOfType( WorkflowConfigRealm.class );
      WorkflowStarting starting = application.getComponentOfType( WorkflowStarting.class );
      // A missing realm leaves config null, which fails the reply just like a missing
      // configuration.
      WorkflowConfig config = realm == null ? null
            : (WorkflowConfig) realm.find( application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG, name );
      if( config == null || starting == null ) {
         reply.ok = false;
         reply.message = new LocalizedString( CATEGORY, "No workflow $0 is configured", name );
         return reply;
      }
      try {
         // The success message is set only after the start returns without throwing.
         starting.startWorkflowNoDialog( config, args, null, application );
         reply.message = new LocalizedString( CATEGORY, "The travel application was applied for" );
      }
      catch( RuntimeException ex ) {
         application.log( ex );
         reply.ok = false;
         reply.message = new LocalizedString( CATEGORY, "Workflow $0 could not be started", name );
      }
      return reply;
   }

}

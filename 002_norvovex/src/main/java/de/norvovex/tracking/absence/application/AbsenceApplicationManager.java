/*
 * Handles absence applications and absence removals, each in two steps. Step 1 runs checkDates;
 * for a removal it also asks the WorkflowConfigRealm whether a removal workflow is configured for
 * the client. Step 2 either books the absence directly, starts an absence or removal workflow, or
 * removes the absences at once. Every method reports through an AbsenceApplicationReply: a refusal
 * or error sets ok to false and a localized message, and exceptions are logged into the reply
 * rather than thrown. printAbsentTimesSheet writes a small HTML sheet of the request to a
 * temporary file and attaches it as a downloadable fileset.
 */
package de.norvovex.tracking.absence.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.util.EntityUtils;
import de.norvovex.projectile.Projectile;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.workflows.AbsenceRemovalApplication;
import de.norvovex.workflow.workflows.AbstractAbsenceApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Applies for absences and for their removal, in two steps: step 1 checks the request, step 2
 * starts the workflow (or, where no approval is needed, changes the absences at once).
 */
public class AbsenceApplicationManager {

   /**
    * Every LocalizedString in this class pairs its text key with this category.
    */
   private static final String CATEGORY = "Holiday";

   /**
    * Checks the request of an absence application.
    */
   public static AbsenceApplicationReply applyForAbsenceStep1( AbsenceApplicationRequest request, Projectile projectile ) {
      // This is neither a sheet nor a delete, so the restriction and last booking checks apply,
      // and a past start only adds a warning.
      return checkDates( request, false, false, projectile );
   }

   /**
    * Creates scheduled vacation at once; starts the absence application workflow for every other
    * type (the workflow for past absences when the absence ends before today).
    */
   public static AbsenceApplicationReply applyForAbsenceStep2( AbsenceApplicationRequest request, Projectile projectile ) {
      AbsenceApplicationReply reply = new AbsenceApplicationReply();
      Application application = projectile.getApplication();
      try {
         // Full and half scheduled vacation are created directly through the employee, without a
         // workflow.
         if( request.absenceType == WorkingTimeType.SCHEDULED_VACATION
               || request.absenceType == WorkingTimeType.HALF_SCHEDULED_VACATION ) {
            request.employee.createAbsences( projectile, request.start.getTime(), request.end.getTime(),
                  request.absenceType, request.comment, new DocumentEntityFactory( application.getDefaultDatastore() ) );
            reply.message = new LocalizedString( CATEGORY, "$0 was created: $1 - $2",
                  application.getCaption( "Value.Presence", request.absenceType.getName() ),
                  request.start.getDateString(), request.end.getDateString() );
            return reply;
         }
         // past is true only when the end is strictly before today. An absence that ends today
         // takes the normal workflow.
         boolean past = request.end.compare( application.getLocalTime().today() ) < 0;
         AbstractAbsenceApplication.start( application, request.start.getTime(), request.end.getTime(),
               request.employee, request.absenceType, request.comment, request.extraField1,
               request.extraDate, request.extraField3, past, request.mandatoryLeave, request.afterStart );
         // Marks that a workflow was started, not that the absences were created.
         reply.workflow = true;
         reply.message = new LocalizedString( CATEGORY, "Application for $0 was started: $1 - $2",
               application.getCaption( "Value.Presence", request.absenceType.getName() ),
               request.start.getDateString(), request.end.getDateString() );
      }
      catch( Exception ex ) {
         // Any exception from the booking or the workflow start ends here; the reply carries a
         // generic message, and the exception is logged into it.
         reply.ok = false;
         reply.message = new LocalizedString( CATEGORY, "Absence application failed" );
         reply.log( LogLevel.ERROR, ex );
      }
      return reply;
   }

   /**
    * Checks the request of an absence removal and tells whether it needs the removal workflow
    * (a removal workflow is configured for the client).
    */
   public static AbsenceApplicationReply removeAbsenceStep1( AbsenceApplicationRequest request, Projectile projectile ) {
      AbsenceApplicationReply reply = checkDates( request, false, true, projectile );
      if( reply.ok ) {
         Application application = projectile.getApplication();
         // Without a WorkflowConfigRealm component, workflow stays false and the removal takes the
         // direct route.
         WorkflowConfigRealm realm = application.getComponentOfType( WorkflowConfigRealm.class );
         // The lookup uses the client id, the workflow config type and the enum name of
         // AbsenceRemovalApplication; a null result also means no workflow.
         reply.workflow = realm != null && realm.find( application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG,
               ProjectileWorkflow.Type.AbsenceRemovalApplication.name() ) != null;
      }
      return reply;
   }

   /**
    * Starts the absence removal workflow.
    */
   public static AbsenceApplicationReply removeAbsenceStep2_withWorkflow( AbsenceApplicationRequest request, Projectile projectile ) {
      AbsenceApplicationReply reply = new AbsenceApplicationReply();
      reply.workflow = true;
      try {
         AbsenceRemovalApplication.start( projectile.getApplication(), request.start.getTime(), request.end.getTime(),
               request.employee, request.absenceType, request.mandatoryLeave, request.comment );
         reply.message = new LocalizedString( CATEGORY, "Application for removal was started: $0 - $1",
               request.start.getDateString(), request.end.getDateString() );
      }
      catch( Exception ex ) {
         reply.ok = false;
         reply.message = new LocalizedString( CATEGORY, "Application for removal failed" );
         reply.log( LogLevel.ERROR, ex );
      }
      return reply;
   }

   /**
    * Removes the absences of the period at once.
    */
   public static AbsenceApplicationReply removeAbsenceStep2_noWorkflow( AbsenceApplicationRequest request, Projectile projectile ) {
      AbsenceApplicationReply reply = new AbsenceApplicationReply();
      try {
         // None of step 1's checks are repeated here, so removeAbsenceStep1 must have passed
         // before this is called.
         request.employee.removeAbsence( request.start.getTime(), request.end.getTime(), request.absenceType );
         reply.message = new LocalizedString( CATEGORY, "Absence was removed: $0 - $1",
               request.start.getDateString(), request.end.getDateString() );
      }
      catch( Exception ex ) {
         reply.ok = false;
         reply.message = new LocalizedString( CATEGORY, "Could not remove absence" );
         reply.log( LogLevel.ERROR, ex );
      }
      return reply;
   }

   /**
    * Checks the request: employee, absence type and both dates given, the start not after the end,
    * and (unless for the absent times sheet) no day before the employee's tracking restriction or
    * last holiday booking date. A start in the past is only noted in the log.
    */
   public static AbsenceApplicationReply checkDates( AbsenceApplicationRequest request, boolean sheet, boolean delete,
         Projectile projectile ) {
      AbsenceApplicationReply reply = new AbsenceApplicationReply();
      // The checks run in a fixed order, and the first one that fails decides the message; later
      // checks are not reached.
      if( request.employee == null ) {
         return refuse( reply, new LocalizedString( CATEGORY, "Please select an employee" ) );
      }
      if( request.absenceType == null ) {
         return refuse( reply, new LocalizedString( CATEGORY, "Please enter absence type" ) );
      }
      if( request.start == null || request.end == null ) {
         return refuse( reply, new LocalizedString( CATEGORY, "Please enter start and end of the absence" ) );
      }
      // compare greater than zero means the start lies after the end. A start equal to the end
      // passes, which gives a single-day absence.
      if( request.start.compare( request.end ) > 0 ) {
         return refuse( reply, new LocalizedString( CATEGORY, "The start of the absence lies after its end" ) );
      }
      // With sheet set to true, the restriction, last booking and past-start checks are all
      // skipped.
      if( !sheet ) {
         Date restriction = request.employee.getTrackingRestriction();
         // before is strict, so a start equal to the restriction passes and only an earlier start
         // is refused.
         if( restriction != null && request.start.getTime().before( restriction ) ) {
            return refuse( reply, new LocalizedString( CATEGORY,
                  delete ? "Deleting holiday before restriction as set in employee ($0) is not allowed"
                        : "Holiday before restriction as set in employee ($0) is not allowed",
                  new DateTime( restriction ).getDateString() ) );
         }
         Date booking = request.employee.getLastHolidayBookingDate();
         if( booking != null && request.start.getTime().before( booking ) ) {
            return refuse( reply, new LocalizedString( CATEGORY,
                  delete ? "Deleting holiday before last booking date as set in employee ($0) is not allowed"
                        : "Holiday before last booking date as set in employee ($0) is not allowed",
                  new DateTime( booking ).getDateString() ) );
         }
         // Only applications warn about a start before today; removals do not. The reply stays ok
         // in either case.
         if( !delete && request.start.compare( projectile.getApplication().getLocalTime().today() ) < 0 ) {
            reply.log( LogLevel.WARNING, new LocalizedString( CATEGORY, "Start of holiday application begin in the past" ) );
         }
      }
      return reply;
   }

   /**
    * Sets ok to false and the message on the given reply and returns that same reply, so callers
    * can return it directly.
    */
   private static AbsenceApplicationReply refuse( AbsenceApplicationReply reply, LocalizedString message ) {
      reply.ok = false;
      reply.message = message;
      return reply;
   }

   /**
    * Writes the absent times sheet of the request (employee, absence type, period, applied for or
    * removed) as a page into the reply's fileset; with a group, the sheet is noted as sent to it.
    */
   public static void printAbsentTimesSheet( AbsenceApplicationRequest request, boolean applied, String sendGroup,
         AbsenceApplicationReply reply ) {
      Application application = request.employee == null ? null : EntityUtils.getApplication( request.employee );
      DownloadableFileset fileset = new DownloadableFileset( "$absentTimesSheets/", application, false );
      try {
         // The temporary file name contains the employee id. Its full path is what goes into the
         // fileset and the log entry.
         File file = File.createTempFile( "AbsentTimesSheet_" + request.employee.getId() + "_", ".html" );
         String name = file.getPath();
         // Written as UTF-8. The writer is closed in the finally block even when a write fails.
         Writer out = new OutputStreamWriter( new FileOutputStream( file ), StandardCharsets.UTF_8 );
         try {
            out.write( "<html><body><h1>" + ( applied ? "Absence" : "Absence removal" ) + "</h1><table>" );
            out.write( "<tr><td>Employee</td><td>" + request.employee.getId() + "</td></tr>" );
            out.write( "<tr><td>Type</td><td>" + request.absenceType.getName() + "</td></tr>" );
            out.write( "<tr><td>From</td><td>" + request.start.getDateString() + "</td></tr>" );
            out.write( "<tr><td>To</td><td>" + request.end.getDateString() + "</td></tr>" );
            if( request.comment != null ) {
               out.write( "<tr><td>Comment</td><td>" + StringUtils.encodeXML( request.comment, "UTF-8", false, false ) + "</td></tr>" );
            }
            out.write( "</table></body></html>" );
         }
         finally {
            out.close();
         }
         // The fileset is attached only after the file has been fully written and closed. An
         // IOException leaves reply.fileset unchanged and sets ok to false instead.
         fileset.add( name );
         reply.fileset = fileset;
         // A group only adds an info log entry with the group and the file path; nothing is sent
         // here.
         if( sendGroup != null ) {
            reply.log( LogLevel.INFO, new LocalizedString( CATEGORY, "Absent times sheet for group $0: $1", sendGroup, name ) );
         }
      }
      catch( IOException ex ) {
         reply.ok = false;
         reply.log( LogLevel.ERROR, ex );
      }
   }

}

package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Duration;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.JobDocument;

import java.util.Date;
import java.util.Map;

/**
   Set the cleared time for a job.
   
   <p>Arguments:</p>
   
   <p>clearJob - The variable that contains the "Job" from the clearing.
   It is the ID of an Document "Job" as a string; a prefix "string:" is removed.
   Type is java.lang.String.</p>
   <p>begin - The variable that contains the begin date of the clearance.
   Type is java.util.Date or com.cyteto.v20.util.DateTime.</p>
   <p>end - The variable that contains the end date of the clearance.
   Type is java.util.Date or com.cyteto.v20.util.DateTime.</p>
   <p>original_begin - The variable that contains the ORIGINAL begin date of the clearance.
   This is used if the clearance already failed partially or so.
   Type is java.util.Date or com.cyteto.v20.util.DateTime.
   Default is "begin".</p>
   <p>original_end - The variable that contains the ORIGINAL end date of the clearance.
   This is used if the clearance already failed partially or so.
   Type is java.util.Date or com.cyteto.v20.util.DateTime.
   Default is "end".</p>
   <p>time - The variable that contains the amount of time that is cleared.
   Type is java.lang.Double.</p>
   <p>original_time - The variable that contains the ORIGINAL amount of time that was requested for the clearance.
   This is used if the clearance already failed partially or so.
   Type is java.lang.Double.
   Default is "time".</p>
   <p>clearingMessage - Variable to store the a text that describes the clearing.
   Type is java.lang.String.</p>
*/
public class SetJobClearedTime extends AbstractProjectileFunction {

   public SetJobClearedTime() {

   }


   @Override
   public void execute(
         Map transientVars, 
         Map args,
         PropertySet ps)
   throws WorkflowException {
      
      BsmActionContext context =
         (BsmActionContext)transientVars.get("context");
         
      Application application = context.getApplication();
      
      // Every occurrence of "string:" is removed from the job ID, as in JobName.
      final String rubbish = "string:";
      
      
      // Get the Job's ID:
      String jobVar = OsWorkflowUtils.getArg( this, args, "clearJob");
      String jobId = (String)transientVars.get(jobVar);
      jobId = StringUtils.replace(jobId, rubbish, "");
      
      
      // Get the time:
      String timeVar = OsWorkflowUtils.getArg( this, args, "time");
      String original_timeVar = OsWorkflowUtils.getArg( this, args, "original_time");
      
      Double time = (Double)transientVars.get(timeVar);
      // Each original_* value defaults to its current counterpart, but only when the variable key
      // is absent; a key that is present but null gives null.
      Double original_time = time;
      if (transientVars.containsKey(original_timeVar)) {
         original_time = (Double)transientVars.get(original_timeVar);
      }
      
      
      // Get the begin-date:
      String beginVar = OsWorkflowUtils.getArg( this, args, "begin");
      String original_beginVar = OsWorkflowUtils.getArg( this, args, "original_begin");
      
      Object beginObject = transientVars.get(beginVar);
      Object original_beginObject = beginObject;
      if (transientVars.containsKey(original_beginVar)) {
         original_beginObject = transientVars.get(original_beginVar);
      }
      
      // Accepts either a Date or a DateTime. Any other type, or a missing value, leaves begin
      // null, and then getDateString below throws a NullPointerException.
      DateTime begin = null;
      if (beginObject instanceof Date) {
         begin = new DateTime((Date)beginObject);
      } else if (beginObject instanceof DateTime) {
         begin = (DateTime)beginObject;
      }
      
      DateTime original_begin = null;
      if (original_beginObject instanceof Date) {
         original_begin = new DateTime((Date)original_beginObject);
      } else if (original_beginObject instanceof DateTime) {
         original_begin = (DateTime)original_beginObject;
      }
      
      
      // Get the end-date:
      String endVar = OsWorkflowUtils.getArg( this, args, "end");
      String original_endVar = OsWorkflowUtils.getArg( this, args, "original_end");
      
      Object endObject = transientVars.get(endVar);
      Object original_endObject = endObject;
      if (transientVars.containsKey(original_endVar)) {
         original_endObject = transientVars.get(original_endVar);
      }
      
      DateTime end = null;
      if (endObject instanceof Date) {
         end = new DateTime((Date)endObject);
      } else if (endObject instanceof DateTime) {
         end = (DateTime)endObject;
      }
      
      DateTime original_end = null;
      if (original_endObject instanceof Date) {
         original_end = new DateTime((Date)original_endObject);
      } else if (original_endObject instanceof DateTime) {
         original_end = (DateTime)original_endObject;
      }
      
      
      // Get the job-document and write the data:
      Document jobDoc = null;
      
      DocumentLink jobLink = new DocumentLink(
         "Default",
         "Job",
         new Value(jobId)
      );
      jobLink.setAccessControl(false);
      
      try {
         jobDoc = application.getDocument(jobLink);
      } catch (AccessException ex) {
         // No access => keep document null
      } catch (DatastoreException ex) {
         // Datastore error:
         application.log(ex);
      }

      // The data is written only if the job was found. The message is built and returned even when
      // the job could not be loaded; a failed write stops here with a WorkflowException.
      if (jobDoc != null) {
         setJobData(jobDoc, time, begin, end);
      }
      
      
      // Prepare a message:
      String message = application.getCaption(
         "Workflow",
         "Resources have been cleared"
      );
      
      // The Duration is built with 8.0, presumably hours per day; the time is then shown in hours.
      String t = new Duration(8.0, time.doubleValue()).hoursString();
      String b = begin.getDateString();
      String e = end.getDateString();
      String ot = new Duration(8.0, original_time.doubleValue()).hoursString();
      String ob = original_begin.getDateString();
      String oe = original_end.getDateString();
      
      // The clearance counts as complete only when time, begin and end all equal their originals;
      // otherwise the partial message shows the cleared values against the requested ones.
      if (
         time.equals( original_time ) &&
         begin.equals( original_begin ) &&
         end.equals( original_end )
      ) {
         // Complete success:
         message += " (" + 
            new LocalizedString(
               "Workflow",
               "Complete clearance: $0h $1-$2",
               t, b, e
            ).toString(application) + ")";
      } else {
         // Partial success:
         message += " (" +
            new LocalizedString(
               "Workflow",
               "Partial clearance: $0h of $1h $2-$3 (requested $4-$5)",
               t, ot, b, e,
               ob, oe
            ).toString(application) +
         ")";
      }
      
      
      // Write back the message:
      String clearingMessageVar = OsWorkflowUtils.getArg( this, args, "clearingMessage");
      transientVars.put(clearingMessageVar, message);
         
   }


   /**
      Write the clearing data to a Job; a failed save is passed on as a WorkflowException.
   */
   public static void setJobData(
      Document jobDoc,
      double time,
      DateTime begin,
      DateTime end
   ) throws WorkflowException {
      
      Application application = jobDoc.getApplication();

      try {

         final Job job = new JobDocument(jobDoc);

         // Datastore actions are disabled while the job is saved and are re-enabled afterwards,
         // also on an exception.
         application.getDatastore("Default").activateActions(false);
         try {
            // Cleared time accumulates: 4h already cleared plus 2.5h gives 6.5h. Planning dates are
            // overwritten.
            job.setClearedEstimatedTime( job.getClearedEstimatedTime() + time );
            job.setClearedBeginDatePlanning( begin.getTime() );
            job.setClearedEndDatePlanning( end.getTime() );
            job.save();
         } finally {
            application.getDatastore("Default").activateActions(true);
         }

      } catch (ApplicationException ex) {

         application.log(ex);
         throw new WorkflowException(ex);

      } catch (DatastoreException ex) {

         application.log(ex);
         throw new WorkflowException(ex);
      
      }
   }


   @Override
   public void execute(ContextData contextData)
   throws WorkflowException {
   }

}

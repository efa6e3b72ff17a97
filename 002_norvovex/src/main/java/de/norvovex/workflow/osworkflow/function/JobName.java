package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
   Get the name of a job.
   
   <p>Arguments:</p>

   <p>name - The variable where the job's name is stored.
   Type is java.lang.String.</p>
   <p>clearJob - The variable that contains the "Job" from the clearing.
   It is the ID of an Document "Job" as a string; a prefix "string:" is removed.
   Type is java.lang.String.</p>   
*/
public class JobName extends AbstractProjectileFunction {

   public JobName() {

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
      
      // Job IDs arrive as "string:<id>". Every occurrence of the prefix is removed, not only a
      // leading one.
      final String rubbish = "string:";
      
      // Get the Job's ID:
      String jobVar = OsWorkflowUtils.getArg( this, args, "clearJob");
      String jobId = (String)transientVars.get(jobVar);
      jobId = StringUtils.replace(jobId, rubbish, "");
      
      Document jobDoc = null;
      Document jobEmployee = null;
      
      // Access control is switched off so that the lookup sees the job regardless of the calling
      // user.
      DocumentLink jobLink = new DocumentLink(
         "Default",
         "Job",
         new Value(jobId)
      );
      jobLink.setAccessControl(false);
      
      // On an access or datastore failure jobDoc may remain null, and then no name is written. A
      // job without a linked employee is named without the parenthesised suffix.
      try {
         jobDoc = application.getDocument(jobLink);
         jobEmployee = jobDoc.followLink("Employee", false);
      } catch (AccessException ex) {
         // No access => keep document null
      } catch (DatastoreException ex) {
         // Datastore error:
         application.log(ex);
      }

      if (jobDoc != null) {
         String jobName = jobDoc.getDisplayName(false);
         if (jobEmployee != null) {
            // For example, "Design" becomes "Design (Smith)".
            jobName += " (" + jobEmployee.getDisplayName(false) + ")";
         }
         transientVars.put(
            OsWorkflowUtils.getArg(this, args, "name"), 
            jobName
         );
      }
         
   }


   @Override
   public void execute(ContextData contextData)
   throws WorkflowException {
   }

}

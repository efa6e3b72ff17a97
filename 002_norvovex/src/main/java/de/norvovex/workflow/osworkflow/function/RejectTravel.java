/*
 * Marks a travel document as rejected: it loads the document through TravelUtil.getTravel from the
 * variable named by the "travel" argument, sets its TravelChecked value to "checked but rejected"
 * and saves it. Not-found, datastore and application failures are each turned into a
 * WorkflowException that carries a message localized through the application's captions.
 */
package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
   Reject the travel expenses document.
   
   <p>Arguments:</p>
   
   <p>travel - The variable where the id of the travel is contained, prefixed with "string:".
   Type is java.lang.String.</p>
*/
public class RejectTravel extends AbstractProjectileFunction {

   public RejectTravel() {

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
      // The message is resolved before the try block so that every catch branch can reuse the same
      // localized text without repeating the lookup.
      String exceptionMessage = application.getCaption(
         "Workflow",
         "Cannot reject travel document"
      );

      try {

         // Get the travel:
         Document travelDoc = TravelUtil.getTravel(
            this,
            "travel",
            context,
            args,
            transientVars
         );

         // The value is set before save, so the saved document carries the rejection mark.
         travelDoc.setValue("TravelChecked", "checked but rejected");
         travelDoc.save( true );
            
      } catch (DataNotFoundException ex) {
         
         throw new WorkflowException(exceptionMessage, ex);
         
      } catch (DatastoreException ex) {
         
         throw new WorkflowException(exceptionMessage, ex);
         
      } catch (ApplicationException ex) {

         throw new WorkflowException(exceptionMessage, ex);
      
      }
   }


   @Override
   public void execute(ContextData contextData)
   throws WorkflowException {
   }

}

/*
 * Loads a "Travel" document from the "Default" store. The document id is looked up in the
 * transient variables under a name that is itself given by a workflow argument. Access control is
 * switched off for the lookup. An access denial yields null, while a missing document raises
 * DataNotFoundException.
 */
package de.norvovex.workflow.osworkflow.function;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class TravelUtil {

	public final static String UNCHECKED = "unchecked"; 
	public final static String APPROVED = "checked and confirmed"; 
	public final static String REJECTED = "checked but rejected"; 
	public final static String TYPE_1 = "Typ 1";
	public final static String TYPE_2 = "Typ 2";
	
	
	public static Document getTravel(Object caller, String arg, BsmActionContext context, Map args, Map transientVars) throws DataNotFoundException, 
			WorkflowException {
		
		// travel
		String var = OsWorkflowUtils.getArg(caller, args, arg);
		// The argument names the transient variable, for example arg "travel" mapping to variable
		// "travelId", whose String value is the document id.
		String id = (String) transientVars.get(var);
		Application application = context.getApplication();
		Document travelDoc;
		DocumentLink link = new DocumentLink(
				"Default",
				"Travel", 
				new Value(id));
		link.setAccessControl(false);
		try {
			travelDoc = application.getDocument(link);
		} catch (AccessException e) {
			// Callers must check for null, because an access refusal is turned into a null result
			// instead of an exception.
			travelDoc = null;
		}
		return travelDoc;

	}
}

/*
 * Starts the official-travel-confirmation workflow for a saved OfficialTravelRequest, on behalf of
 * the employee named on the request. The request must have state 1, and its TravelChecked status
 * must show that clearance is done and that it is not already approved. When the directory maps
 * the employee to a user other than the current one, the workflow components come from an
 * application created for that user. The after-start callback does nothing.
 */
package de.norvovex.tracking.officialTravelRequest;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.ViewAction;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.cyteto.v20.workflow.base.AbstractAfterWorkflowStart;

import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.util.HashMap;
import java.util.Map;

public class WorkflowStarter extends  ViewAction {

    public void perform() {
        
        Application application = view.getApplication();
        Document officialTravelDoc = view.getDocument();
        Map<String,Object> args = new HashMap<String,Object>();
        // Documents of other types end the action silently.
        if ( officialTravelDoc.getType().equals( "OfficialTravelRequest" ) ) {
            // Any state other than 1 prompts the user to save and returns before the status is
            // checked.
            if ( officialTravelDoc.getState() != 1 ) {
                view.showDialog( new ViewDialog(
                        (byte) 1,
                        application.getCaption("System", "Please save the Document before performing Actions with it"),
                        null
                ) );
                return;
            }
            // The link is added before the status checks. It is only used if every check passes.
            args.put("officialTravel", officialTravelDoc.createDocumentLink());
            // An empty or unknown TravelChecked value stays UNCHECKED, which passes both checks
            // below and starts the workflow.
            TravelStatus travelStatus = TravelStatus.UNCHECKED;
            if ( !officialTravelDoc.getValue("TravelChecked").isNull() ) {
                try {
                    travelStatus = TravelStatus.forName( officialTravelDoc.stringValue( "TravelChecked" ));
                } catch ( ClassNotFoundException cnfe ) { ; /* stays UNCHECKED */ }
            }
            // These three statuses mean clearance is missing, pending or denied, so the travel
            // must be cleared first. CHECKED_AND_CONFIRMED is reported as already approved. Every
            // other status proceeds.
            if ( travelStatus == TravelStatus.NO_CLEARANCE ||
                    travelStatus == TravelStatus.APPLIED_FOR_CLEARANCE ||
                    travelStatus == TravelStatus.CLEARANCE_DENIED ) {
                view.showInfo( application.getCaption("Workflow", "Travel has to be cleared first" ) );
                return;
            }
            if ( travelStatus == TravelStatus.CHECKED_AND_CONFIRMED ) {
                view.showInfo( application.getCaption("Workflow", "Officialtravel has already been approved"));
                return;
            }
            // A DatastoreException from loading the employee or from the lookups below is logged,
            // and no workflow is started.
            try {
                // we now run and create the Workflow for the user
                // who is the employee of this Officialtrip.
                Document user = application.load( officialTravelDoc.documentLinkValue("Employee") );
                Application workflowApplication = application;
                DirectoryService ds = application.getComponentOfType(DirectoryService.class);
                User workflowUser = ds.getUser(application.getClientId(),user);
                // If the directory returns no user, or returns the current user, the current
                // application is kept. Otherwise the factory creates an application for the
                // employee's user.
                if ( workflowUser != null && !workflowUser.equals( application.getUser() ) ) {
                    ApplicationFactory af = application.getComponentOfType(ApplicationFactory.class);
                    workflowApplication = af.create(workflowUser);
                }

                // Only the starter and the realm come from workflowApplication. The client id, the
                // application passed to startWorkflow and the callback's application are all the
                // original one.
                WorkflowStarting ws = workflowApplication.getComponentOfType(WorkflowStarting.class);
                WorkflowConfigRealm realm = workflowApplication.getComponentOfType(WorkflowConfigRealm.class);
                WorkflowConfig wc = (WorkflowConfig)realm.find( application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG, ProjectileWorkflow.Type.OfficialTravelConfirmation.name() );
                AfterWorkflowStart afterStart = new AbstractAfterWorkflowStart(application,officialTravelDoc) {

                    // The empty body means that nothing on the request is changed after the start.
                    public void wasStarted() {
                        // currently we do not do anything
                    }
                };
                ws.startWorkflow( application,wc,args,afterStart );

            } catch ( DatastoreException dse ) {
                application.log( dse );
            }
        }
    }

}

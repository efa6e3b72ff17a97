/*
 * Starts the offer-confirmation workflow from an offer view and, once it has started, updates the
 * offer and its project. perform first checks that a document is present, is an OfferHeader and
 * has state 1, and that its OfferStatus does not block a new start. It then passes a link to the
 * offer to the workflow. The callback built here sets the status to APPLIED_FOR, saves the offer,
 * reopens its views and moves an attached PASSIVE project to OFFER_CALCULATION.
 */
package de.norvovex.tracking.offer;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewAction;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.cyteto.v20.workflow.base.AbstractAfterWorkflowStart;

import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.util.HashMap;
import java.util.Map;

public class WorkflowStarter extends  ViewAction {

    public void perform() {
        
        Application application = view.getApplication();
        Document offerDoc = view.getDocument();
        // A view without a document, or a document of any type other than OfferHeader, ends the
        // action silently with no message.
        if ( offerDoc != null ) {
            Map<String,Object> args = new HashMap<String,Object>();
            if ( offerDoc.getType().equals( "OfferHeader" ) ) {
                // Any state other than 1 stops here with a prompt asking the user to save, before
                // the status is read or a workflow is looked up.
                if ( offerDoc.getState() != 1 ) {
                    view.showDialog( new ViewDialog(
                            (byte) 1,
                            application.getCaption("System", "Please save the Document before performing Actions with it"),
                            null
                    ) );
                    return;
                }
                // An empty OfferStatus keeps NO_OFFER. An unknown name makes forName throw, which
                // is logged and also falls back to NO_OFFER, so the workflow can still start.
                OfferStatus offerStatus = OfferStatus.NO_OFFER;
                if ( !offerDoc.getValue("OfferStatus").isNull() ) {
                    try {
                        offerStatus = OfferStatus.forName( offerDoc.stringValue( "OfferStatus" ));
                    } catch ( ClassNotFoundException cnfe ) {
                        application.log( cnfe );
                        offerStatus = OfferStatus.NO_OFFER;
                    }
                }
                // APPLIED_FOR, INCLUDED, CANCELLED and LOST each show a message and return.
                // NO_OFFER and any other status carry on to the start.
                if ( offerStatus == OfferStatus.APPLIED_FOR )  {
                    view.showInfo( application.getCaption("Workflow", "Offer is already being applied for" ) );
                    return;
                }
                if ( offerStatus == OfferStatus.INCLUDED )  {
                    view.showInfo( application.getCaption("Workflow", "Offer has already been approved" ) );
                    return;
                }
                if ( offerStatus == OfferStatus.CANCELLED )  {
                    view.showInfo( application.getCaption("Workflow", "Offer has already been cancelled" ) );
                    return;
                }
                if ( offerStatus == OfferStatus.LOST )  {
                    view.showInfo( application.getCaption("Workflow", "Offer has already been lost" ) );
                    return;
                }

                // The workflow receives the offer only as a document link under the key "offer".
                args.put("offer", offerDoc.createDocumentLink());
                WorkflowStarting ws = application.getComponentOfType(WorkflowStarting.class);
                WorkflowConfigRealm realm = application.getComponentOfType(WorkflowConfigRealm.class);
                // The configuration is found by client id and the name of the OfferConfirmation
                // type. The cast expects the realm to return a WorkflowConfig for that key.
                WorkflowConfig wc = (WorkflowConfig)realm.find( application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG, ProjectileWorkflow.Type.OfferConfirmation.name());
                AfterWorkflowStart afterStart = new AbstractAfterWorkflowStart(application,offerDoc) {

                    public void wasStarted() {
                        // The status is written before the save so that the stored offer carries
                        // APPLIED_FOR. rightsChanged follows the save so that access is recomputed
                        // from the new status.
                        try {
                            // Set OfferStatus of Offer to APPLIED
                            document.setValue( "OfferStatus", OfferStatus.APPLIED_FOR.toString());

                            // Save the Offerheader
                            document.save( true );
                            document.rightsChanged();  // The IRA right will be different now.
                            // Refresh all the views coming from the offer
                            for ( View v:application.getViewManager().getViewsForDocument( document.createDocumentLink() ) ) {
                                // Unsaved-data warnings are switched off so that closing each open
                                // view of the offer does not prompt the user. The view is then
                                // redisplayed and the document shown again.
                                v.setWarnUnsavedData(false);
                                application.close(v);
                                v.redisplay();
                                application.show(document);
                            }
                            // If there is a project attached to the offer we should
                            // change its state to OFFER_CALCULATION if it was PASSIVE before
                            Document project = null;
                            // The project is touched only when the Project link is set and
                            // resolves. A missing Active value counts as PASSIVE, and any other
                            // activity is left unchanged.
                            if ( !document.getValue( "Project" ).isNull() ) {
                                project = document.followLink("Project", false);
                                if ( project != null ) {
                                    ProjectActivity activity = ProjectActivity.PASSIVE;
                                    if ( !project.getValue("Active").isNull() )
                                        activity = ProjectActivity.forName( project.stringValue("Active") );
                                    if ( activity == ProjectActivity.PASSIVE )
                                        ProjectUtils.changeState(project,ProjectActivity.OFFER_CALCULATION, view );
                                }
                            }
                        } catch ( DatastoreException dse ){
                            // The first failing step ends the callback: a failed save, for
                            // example, leaves the views and the project untouched. Datastore and
                            // application errors are logged, and access errors are dropped without
                            // a trace.
                            application.log( dse );
                        } catch (ApplicationException ae ) {
                            application.log( ae );
                        } catch (AccessException ae ) {
                            // ignored
                        }
                    }
                };
                // The callback is handed over with the start request, together with the current
                // user's application, the configuration and the offer link.
                ws.startWorkflow( application,wc,args,afterStart );
            }
        }
    }
}

/*
 * Starts the receipt workflow for the document shown in the view. It first checks that the
 * document is a receipt, that its state is 1, and that its DocumentChecked status is neither
 * CHECKING nor CHECKED_AND_CONFIRMED. The workflow configuration is looked up by client id under
 * the ReceiptApplication type name, and the document is passed on as a link under the key
 * "document".
 */
package de.norvovex.tracking.receipt;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.ViewAction;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowStarting;

import de.norvovex.pmkernel2.constants.DocumentStatus;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.util.HashMap;
import java.util.Map;

/**
 * An action to start a receipt workflow for the current receipt document.
 */
public class WorkflowStarter extends ViewAction {
    
    
    
    public void perform() {
        
        Application application = view.getApplication();
        Document receiptDoc = view.getDocument();
        
        Map<String, Object> args = new HashMap<String, Object>();
        
        // Documents of any other type are ignored without a message.
        if( receiptDoc.getType().equals( "Receipt" ) ) {
                        
            // Any document state other than 1 stops here with a dialog asking the user to save
            // first; no workflow is started.
            if( receiptDoc.getState() != 1 ) {

                view.showDialog( new ViewDialog( (byte) 1,
                    application.getCaption( "System", "Please save the Document before performing Actions with it" ),
                        null ) );

                return;
            }
            
            args.put( "document", receiptDoc.createDocumentLink() );
            
            //Check if the current Dokument is already in another state:
            DocumentStatus receiptStatus = DocumentStatus.UNCHECKED;
            
            // An empty or unknown DocumentChecked value leaves the receipt treated as UNCHECKED,
            // which lets the workflow start.
            if (!receiptDoc.getValue( "DocumentChecked" ).isNull()) {
                try {
                    receiptStatus = DocumentStatus.forName( receiptDoc.stringValue( "DocumentChecked" ) );
                } catch ( ClassNotFoundException ex ) {
                    // Unknown status: treat the receipt as unchecked
                }
            }
    
            if( receiptStatus == DocumentStatus.CHECKING ) {
                
                view.showInfo( application.getCaption( "Workflow", "Receipt is in the process of being cleared" ) );
                
            } else if ( receiptStatus == DocumentStatus.CHECKED_AND_CONFIRMED ) {
                
                view.showInfo( application.getCaption( "Workflow", "Receipt has already been cleared" ) );
                
            } else {
                
                WorkflowStarting workflowStarting = application.getComponentOfType( WorkflowStarting.class );

                WorkflowConfigRealm workflowConfigRealm = application.getComponentOfType( WorkflowConfigRealm.class );
                // The cast requires the realm to return a WorkflowConfig for this client, realm
                // type and name.
                WorkflowConfig workflowConfig = (WorkflowConfig)workflowConfigRealm.find( application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG, ProjectileWorkflow.Type.ReceiptApplication.name() );
                workflowStarting.startWorkflow( application, workflowConfig, args, AfterWorkflowStart.NO_ACTION );
            }
            
        }
        
    } // perform()
    
       
} // WorkflowStarter

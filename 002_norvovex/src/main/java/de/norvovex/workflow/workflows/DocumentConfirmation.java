/*
 * Attaches a document to a confirmation workflow and moves its "DocumentChecked" state through the
 * workflow's life. The constructor chooses, by document type, which disabled fields the ballot
 * view and the messages show. On level one, initActions persists the matching workflow variable
 * and marks the document CHECKING. Later, approvalActions or rejectionActions read that persisted
 * link back and set the final state. The variable name is chosen from the workflow name prefix, so
 * it must match the field name the constructor added: "foreignInvoiceLine" for foreign invoice
 * line workflows and "document" for every other workflow. Subclasses decide when a workflow counts
 * as started.
 */
package de.norvovex.workflow.workflows;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel2.constants.DocumentStatus;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.projectile.ProjectileImpl;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;
import java.util.Map;

public abstract class DocumentConfirmation extends AbstractWorkflowClass
        implements ProjectileWorkflowStandards {

	/**
	 * The documentType string selects the fields: "ForeignInvoiceLine" adds two, "Training" and
	 * "Receipt" each add one field named "document", and any other value adds none.
	 */
	public DocumentConfirmation(Application application, 
			String documentType) {
		
		super( application.getComponentOfType(
				Voters.class ) );
		
		if ( documentType.equals( 
				"ForeignInvoiceLine" ) ) {
        	
			// Attach the foreign invoice line to the workflow
            SimpleDocumentField documentField = 
            		new SimpleDocumentField(
            				application.getTemplate( "Default", 
            						"InvoiceLine" ).getField( "Source" ) );
            // The copied field is flagged with Enabled set to false, so the workflow shows the
            // link as a disabled field.
            documentField.getPropertiesMap().put( 
            		"Enabled", new Value( false ) );
            documentField.setCaption( new LocalizedString( 
            		"Document", "ForeignInvoiceLine" ) );
            
            // "foreignInvoiceLine" is the variable name that initActions, approvalActions and
            // rejectionActions use for foreign invoice line workflows, so these names must stay in
            // step.
            SimpleWorkflowField workflowField = 
            		new SimpleWorkflowField( 
            				"foreignInvoiceLine",
            				documentField );
            workflowField.setShowInBallotView( true );
            workflowField.setShowInShortMessage( true );
            workflowField.setShowInLongMessage( true );
            workflowProperties.addField( workflowField );
            
            // Attach the net amount to the workflow
            documentField = 
            		new SimpleDocumentField(
            				application.getTemplate( "Default", 
            						"ForeignInvoiceLine" ).getField( "AmountInternal" ) );
            documentField.getPropertiesMap().put( 
            		"Enabled", new Value( false ) );
            
            // For foreign invoice line workflows, initActions persists "document net amount" next
            // to the line link, so the amount stays stored with the workflow.
            workflowField = 
            		new SimpleWorkflowField( 
            				"document net amount",
                            documentField );
            
            workflowField.setShowInBallotView( true );
            workflowField.setShowInShortMessage( true );
            workflowField.setShowInLongMessage( true );
            workflowProperties.addField( workflowField );
		}
		
		if ( documentType.equals( 
				"Training" ) ) {
        	
			// Attach the document to the workflow
            SimpleDocumentField documentField = 
            		new SimpleDocumentField(
            				application.getTemplate( "Default", 
            						"InvoiceLine" ).getField( "Source" ) );
            documentField.getPropertiesMap().put( 
            		"Enabled", new Value( false ) );
            documentField.setCaption( new LocalizedString( 
            		"Document", "Document" ) );
            
            SimpleWorkflowField workflowField = 
            		new SimpleWorkflowField( 
                            "document",
                            documentField );
            workflowField.setShowInBallotView( true );
            workflowField.setShowInShortMessage( true );
            workflowField.setShowInLongMessage( true );
            workflowProperties.addField( workflowField );
		}
		
		if ( documentType.equals( 
				"Receipt" ) ) {
        	
			// Attach the document to the workflow
            SimpleDocumentField documentField = 
            		new SimpleDocumentField(
            				application.getTemplate( "Default", 
            						"InvoiceLine" ).getField( "Source" ) );
            documentField.getPropertiesMap().put( 
            		"Enabled", new Value( false ) );
            documentField.setCaption( new LocalizedString( 
            		"Document", "Document" ) );
            
            SimpleWorkflowField workflowField = 
            		new SimpleWorkflowField( 
            				"document",
            				documentField );
            workflowField.setShowInBallotView( true );
            workflowField.setShowInShortMessage( true );
            workflowField.setShowInLongMessage( true );
            workflowProperties.addField( workflowField );
		}

	}

	/**
	 * Returns the inherited extraActions list as it is; this class adds no entries to it.
	 */
	public List<Action> getActions() {
		return extraActions;
	}

	public WorkflowProperties getWorkflowProperties() {
		return workflowProperties;
	}

	/**
	 * Only level 1 changes anything; calls for later levels leave the document state untouched.
	 */
	public void initActions( 
			ContextData contextData, 
			int level ) throws WorkflowException {
		// if this is the first level, we set the state for this document
        // to CHECKING
        if( level == 1 ) {
        	String varName = "document";
        	// Example: a workflow whose name starts with "ForeignInvoiceLineConfirmation" reads
        	// its link from "foreignInvoiceLine", and any other name reads it from "document".
        	if ( contextData.getWorkflowName().startsWith( ProjectileWorkflow.Type.ForeignInvoiceLineConfirmation.name() ) ) {
        		varName = "foreignInvoiceLine";
        		contextData.persistVar( "document net amount" );
        	} 
        	
        	contextData.persistVar( varName );
        	
        	Application application = contextData.getApplication();
            
            // The link is taken from the transient variables, so the caller must pass it under
            // varName when the workflow starts.
            DocumentLink link = ( DocumentLink ) contextData.getTransientVars().get( varName );
            
            try {
            	// Access control is switched off on the link, so loading and saving do not depend
            	// on the current user's rights.
            	link.setAccessControl( false );
                Document document = application.getDocument( link );
                document.setValue( "DocumentChecked", DocumentStatus.CHECKING.getName() );
                document.save( true, false );
                // rightsChanged is called after the save so that rights depending on the document
                // can follow its new state.
                document.rightsChanged();
                
                // Open views of the document are closed so that none keeps showing the old state.
                // Only a servlet application then shows the document again.
                for( View view : application.getViewManager().getViewsForDocument( link ) ) {
                    application.close( view );
                }
                
                if( application instanceof ServletApplication ) {
                    // reopen in document view
                    application.show( document );
                }
                ProjectileDefault projectileDefault = ProjectileImpl.getInstance( application ).getDefault();
                
                // The info dialog appears only when the project defaults enable confirmation
                // workflow info.
                if ( projectileDefault.getInfoConfirmationWorkflow() ) {
	                // The view is looked up again after the reopen. It is null when no view is
	                // open, for example outside a servlet application, and then no dialog is
	                // shown.
	                View view2 = application.getViewManager().getViewForDocument( document.createDocumentLink() );
	                if( view2 != null ) {
	                    String message = new LocalizedString( 
	                            "System", 
	                            "Workflow has been started to set new check state: $0", 
	                            application.getCaption( "Value.TravelChecked", 
	                                                    TravelStatus.CHECKED_AND_CONFIRMED.toString() ) ).toString( application );
	                    
	                    view2.showDialog( new ViewDialog( (byte)1, message, "" ) );
	                }
                }
            }
            catch( DataNotFoundException ex ) {
            	// A load failure, or a datastore or application error, aborts the start as a
            	// WorkflowException that names the link. An AccessException is swallowed, so the
            	// workflow continues without the state change.
            	throw new WorkflowException( "Cannot load document '" + link + "'", ex );
            }
            catch( AccessException ex ) {
                // don't care, this is a service event
            }            
			catch ( DatastoreException e ) {  
				throw new WorkflowException( "Error setting document state to CHECKING '" + link + "'", e );
			}
			catch ( ApplicationException e ) {  
				throw new WorkflowException( "Error setting document state to CHECKING '" + link + "'", e );
			} 
        	if ( contextData.getWorkflowName().startsWith( ProjectileWorkflow.Type.ForeignInvoiceLineConfirmation.name() ) ) {
        		contextData.persistVar( "document net amount" );
        	}
        }
	}

	/**
	 * Reads back the link that initActions persisted and sets DocumentChecked to
	 * CHECKED_AND_CONFIRMED. When no link is stored, nothing changes.
	 */
	public void approvalActions( 
			ContextData contextData ) 
    throws WorkflowException {

		Application application = contextData.getApplication();
		String exceptionMessage = application.getCaption( 
				"Workflow", 
				"Cannot approve document " + "document" );
        
		try {
	        // Get the document to confirm
	        String var = "document";
	        if ( contextData.getWorkflowName().startsWith( ProjectileWorkflow.Type.ForeignInvoiceLineConfirmation.name() ) ) {
	        	var = "foreignInvoiceLine";
	        }
            // unpersist returns the stored value, or null, under the same name that initActions
            // chose by workflow name.
            Value documentLink = contextData.unpersist( var );
            if( documentLink == null || documentLink.documentLinkValue() == null ) {

            }
            else {
            	DocumentLink link = documentLink.documentLinkValue();
        		link.setAccessControl( false );
            	Document documentDoc = application.getDocument( link );
            	documentDoc.setValue( "DocumentChecked", DocumentStatus.CHECKED_AND_CONFIRMED.getName() );
            	documentDoc.save( true );
            }
		}
		catch( Exception ex ) {
			// Any failure, including a failed load or save, is rethrown as a WorkflowException
			// with the localized caption.
			throw new WorkflowException( exceptionMessage, ex );
		}
	}

	/**
	 * Works like approvalActions but writes CHECKED_BUT_REJECTED.
	 */
	public void rejectionActions( 
			ContextData contextData ) 
	throws WorkflowException {

		Application application = contextData.getApplication();
		String exceptionMessage = application.getCaption( 
				"Workflow", 
				"Cannot reject document " + "document" );
		
		try {
	        // Get the document to reject
	        String var = "document";
	        if ( contextData.getWorkflowName().startsWith( ProjectileWorkflow.Type.ForeignInvoiceLineConfirmation.name() ) ) {
	        	var = "foreignInvoiceLine";
	        }
            Value documentLink = contextData.unpersist( var );
            if( documentLink == null || documentLink.documentLinkValue() == null ) {

            }
            else {
            	DocumentLink link = documentLink.documentLinkValue();
        		link.setAccessControl( false );
            	Document documentDoc = application.getDocument( link );
            	documentDoc.setValue( "DocumentChecked", DocumentStatus.CHECKED_BUT_REJECTED.getName() );
            	documentDoc.save( true, false );
            }
		}
		catch( Exception ex ) {
			throw new WorkflowException( exceptionMessage, ex );
		}
	}

	/**
	 * Cancelling writes nothing, so the document stays in the state it had when cancelled,
	 * typically CHECKING.
	 */
	public void cancelActions( 
			ContextData contextData ) 
	throws WorkflowException {
		// Just keep the current check state
	}

	/**
	 * Subclasses decide, from the arguments map passed at start, whether a workflow for the
	 * document is already running.
	 */
	@Override
	public abstract boolean hasStarted(
            Application application, 
            Map<String, Object> argsMap );

	
	/**
     * Gets the name of the field in the workflow, that is related to the 
     * document to confirm.
     * 
     * @return  the field name 
     */
    protected String getRelatedDocumentFieldName() {
        // The default name matches the "document" field; subclasses that attach under another name
        // override it.
        return "document";
    }
    
	/**
	 * Does nothing, because the actions and fields are fixed once in the constructor.
	 */
	public void reloadActionsAndFields(
            Application application, 
            WorkflowUser delegator ) {
	}
}

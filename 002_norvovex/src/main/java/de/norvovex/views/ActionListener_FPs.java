package de.norvovex.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.project.Project;

import java.awt.event.ActionEvent;

/**
 * Listener for function-point (FP) documents: toggles the DET/FTR input fields by category and
 * pushes FP estimates into Job documents of the needed projects.
 */
public class ActionListener_FPs implements ExtendedActionListener {

    public void actionPerformed( ActionEvent e )
            throws Exception {

        View view = (View) e.getSource();
        Application application = view.getApplication();
        Document fpDocument = view.getDocument();
        String actionCommand = e.getActionCommand();

        // Runs both before the view is built and after any toolbar action, so the enabled state
        // follows a category change; with no category set the fields keep their current state.
        if( ( actionCommand.equals( "BeforeViewCreation" ) || actionCommand.equals( "AfterToolbarAction" ) )
                && !fpDocument.getValue( "Category" ).isNull() ) {

            String category = fpDocument.stringValue( "Category" );

            String[] disEnableFields = { "OutDETs", "OutTrivialDETs", "OutSichtDETs", "InDETs", "DETs",
                    "SetOfDETs", "FTRs", "NumberFTRs" };

            // Category "N" disables all listed DET and FTR fields; any other category enables
            // them.
            if( category.equals( "N" ) ) {
                for( int i = 0; i < disEnableFields.length; i++ ) {
                    fpDocument.setProperty( disEnableFields[i], "Enabled", new Value( "0" ) );
                }
            } else {
                for( int i = 0; i < disEnableFields.length; i++ ) {
                    fpDocument.setProperty( disEnableFields[i], "Enabled", new Value( "1" ) );
                }

            }


        }

        if( actionCommand.equals( "SynchronizeJobs" ) ) {

            // Only a root FP (no ParentFP) may start the sync, so the whole subtree is walked once
            // from the top with the root's NeededProjects as the default.
            if( !fpDocument.getValue( "ParentFP" ).isNull() ) {
                view.showDialog( new ViewDialog(
                        (byte) 1,
                        application.getCaption( "Error", "Action may only be performed in root document" ),
                        null ) );
                return;
            }
            syncNeededJobs( application, fpDocument, fpDocument.collectionValue( "NeededProjects" ) );
        }

    }

    /**
     * Walks the SubFPs tree depth first; sub FPs with category "N" are recursed into, any other
     * category gets its jobs synced, and sub FPs without a category are skipped together with
     * their subtree.
     */
    private void syncNeededJobs( Application application, Document fpDocument, ValueList topNeededProjects )
            throws AccessException, DatastoreException, ApplicationException {

        // Wenn keine NeededProjects angegeben sind, sollen die der
        // Vaterknoten angegebenen NeededProjects verwendet werden
        ValueList neededProjects = topNeededProjects;

        // neededProjects is reset for every sub FP, so a sub FP without its own list uses the
        // parent's list rather than a previous sibling's.
        ValueList subFPs = fpDocument.collectionValue( "SubFPs" );
        for( int i = 0; i < subFPs.size(); i++ ) {
            DocumentLink subFPLink = subFPs.get( i ).documentLinkValue();
            Document subFPDocument = null;
            // Access control is switched off so the sync reaches sub FPs the current user may not
            // open.
            subFPLink.setAccessControl( false );
            // An unreadable sub FP is skipped silently; a datastore failure is logged and also
            // skipped, so one bad link does not abort the sync.
            try {
                subFPDocument = application.getDocument( subFPLink );
            } catch( AccessException ex ) {
            } catch( DatastoreException ex ) {
                application.log( ex );
            }
            if( subFPDocument != null ) {
                neededProjects = topNeededProjects;
                ValueList localNeededProjects = subFPDocument.collectionValue( "NeededProjects" );
                if( localNeededProjects.size() > 0 ) {
                    neededProjects = localNeededProjects;
                }

                if( !subFPDocument.getValue( "Category" ).isNull() ) {

                    String category = subFPDocument.stringValue( "Category" );
                    if( !category.equals( "N" ) ) {
                        syncProjects( application, subFPDocument, neededProjects );
                    } else {
                        syncNeededJobs( application, subFPDocument, neededProjects );
                    }
                }

            }
        }
    }

    /**
     * Creates or updates one Job per needed project for this FP, setting its description and
     * estimated time; a project that cannot be loaded is skipped.
     */
    private void syncProjects( Application application, Document fpDocument, ValueList neededProjects )
            throws AccessException, DatastoreException, ApplicationException {

        // Check whether field FP exists in document of type Job
        DocumentTemplate template = application.getTemplate( "Job" );
        // Checked once up front, because the job lookup and creation below both rely on the Job
        // field FP.
        if( !template.hasValue( "FP" ) ) {
            throw new ApplicationException( new LocalizedString(
                    "Error",
                    "Document of type $0 does not have field $1",
                    application.getCaption( "Document", "Job" ),
                    application.getCaption( "Document", "FP" ) ) );
        }

        for( int projectIndex = 0; projectIndex < neededProjects.size(); projectIndex++ ) {
            DocumentLink projectLink = neededProjects.get( projectIndex ).documentLinkValue();
            Document projectDoc = null;
            projectLink.setAccessControl( false );
            try {
                projectDoc = application.getDocument( projectLink );
            } catch( AccessException ex ) {
            } catch( DatastoreException ex ) {
                application.log( ex );
            }
            if( projectDoc != null ) {

                Project projectUtil = new Project( projectDoc );
                CollectionDocument localJobs = projectUtil.getJobs( false, false );
                Document fpJob = null;

                // Search for job to update
                for( int jobIndex = 0; jobIndex < localJobs.getDocumentCount(); jobIndex++ ) {
                    Document jobDoc = localJobs.getDocument( jobIndex );
                    // Check if the job contains a link to a fp document
                    if( !jobDoc.getValue( "FP" ).isNull() ) {
                        DocumentLink fpLink = jobDoc.documentLinkValue( "FP" );
                        try {
                            String fpKey = Links.getFirstKey( application, fpLink );

                            if( fpDocument.stringValue( "FP" ).equals( fpKey ) ) {
                                fpJob = jobDoc;
                                break;
                            }

                        } catch( DataNotFoundException ex ) {
                            application.log( ex );
                        }

                    }
                }

                // Tracks whether anything differs so an unchanged job is not saved again.
                boolean jobChanged = false;

                // Create a new job if it has not been found by the above code
                if( fpJob == null ) {
                    fpJob = application.createDocument( "Job" );
                    fpJob.setValue( "Project", new DocumentLink( projectDoc ) );

                    // Get the default occupation for the job (recursive)
                    Value occupation = getDocumentValueRecursive( projectDoc, "DefaultOccupation", "ParentProject",
                            false );
                    fpJob.setValue( "Occupation", occupation );
                    fpJob.setValue( "FP", new DocumentLink( fpDocument ) );
                    jobChanged = true;
                }

                // Get the job prefix (if any)
                Value jobPrefix = getDocumentValueRecursive( projectDoc, "JobPrefix", "ParentProject", true );

                // Set a new description in the job document
                StringBuffer jobName = new StringBuffer();
                if( jobPrefix != null ) {
                    jobName.append( jobPrefix.stringValue() );
                }
                jobName.append( fpDocument.stringValue( "Description" ) );

                Value oldDescription = fpJob.getValue( "Description" );
                // Description is rewritten only when it differs from prefix plus FP description,
                // e.g. prefix "P1-" and description "Login" give "P1-Login".
                if( !oldDescription.compareTo( (byte) 0, new Value( jobName.toString() ) ) ) {
                    fpJob.setValue( "Description", jobName.toString() );
                    jobChanged = true;
                }

                // Get the hours per FP value (recursive)
                double hoursPerFP = getDocumentValueRecursive( projectDoc, "HoursPerFP", "ParentProject", false )
                        .doubleValue();

                // Get the MKII function points of the FP document
                double mkii = fpDocument.doubleValue( "MKII" );

                // Set a new EstimatedTime value
                Value oldEstimatedTime = fpJob.getValue( "EstimatedTime" );
                // Estimated time is HoursPerFP times MKII, e.g. 2.5 hours times 12 points gives
                // 30; it is written only when the stored value differs.
                if( !oldEstimatedTime.compareTo( (byte) 0, new Value( hoursPerFP * mkii ) ) ) {
                    fpJob.setValue( "EstimatedTime", ( hoursPerFP * mkii ) );
                    jobChanged = true;
                }

                if( jobChanged ) {
                    // Saved only on creation or an actual change of description or estimate.
                    fpJob.save( false );
                }
            }
        }
    }

    /**
     * Returns a document field value. If no value is set it searches for an
     * document that contains the value and is linked with the given document.
     * 
     * @param doc the document
     * @param fieldName the field name
     * @param topFieldName the top field name
     * @param mayBeEmpty true if the value may be empty
     * @return the Value if the field in a linked document has been filled
     * @exception DataNotFoundException
     * @exception AccessException
     * @exception ApplicationException
     */
    private Value getDocumentValueRecursive( Document doc, String fieldName, String topFieldName, boolean mayBeEmpty )
            throws DataNotFoundException, AccessException, ApplicationException {

        Value value = null;
        Application application = doc.getApplication();
        String docType = doc.getType();
        String docTypeTrans = application.getCaption( "Document", docType );
        String fieldNameTrans = application.getCaption( "Document", fieldName );

        // Check whether field fieldName exists in document of type docType
        DocumentTemplate template = application.getTemplate( docType );
        // The check is made again for every document in the chain, so each parent's type must also
        // define the field.
        if( !template.hasValue( fieldName ) ) {
            throw new ApplicationException( new LocalizedString(
                    "Error",
                    "Document of type $0 does not have field $1",
                    docTypeTrans,
                    fieldNameTrans ) );
        }

        // Get value of field fieldName
        if( !doc.getValue( fieldName ).isNull() ) {

            value = doc.getValue( fieldName );

        } else {

            // Get value of field topFieldName to check for the next
            // document
            DocumentLink parentDocLink = doc.getValue( topFieldName ).documentLinkValue();

            // A missing parent link ends the chain, which either leaves value null or raises the
            // error, depending on mayBeEmpty.
            if( parentDocLink != null ) {

                // Get next document
                parentDocLink.setAccessControl( false );
                Document parentDoc = null;
                try {
                    parentDoc = application.getDocument( parentDocLink );
                } catch( AccessException e ) {
                }

                // Get recursively the desired value
                value = getDocumentValueRecursive( parentDoc, fieldName, topFieldName, mayBeEmpty );
            } else if( !mayBeEmpty ) {
                throw new ApplicationException( new LocalizedString(
                        "Error",
                        "No document of type $0 found where $1 was filled",
                        docTypeTrans,
                        fieldNameTrans ) );
            }
        }

        return value;
    }
}
